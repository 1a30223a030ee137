package com.BRIRARO.jishismart.greendao;

import android.content.Context;

/**
 * Opens the app database once and hands out one shared DaoSession. GreenDaoManager opens its own
 * sessions over the same DaoMaster, so both see the same tables.
 */
public class DbManager {

    private static final String DB_NAME = "jshouse.db";

    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    public static synchronized DaoMaster getDaoMaster(Context context) {
        if (daoMaster == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context.getApplicationContext(), DB_NAME);
            daoMaster = new DaoMaster(helper.getWritableDb());
        }
        return daoMaster;
    }

    public static synchronized DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            daoSession = getDaoMaster(context).newSession();
        }
        return daoSession;
    }
}
