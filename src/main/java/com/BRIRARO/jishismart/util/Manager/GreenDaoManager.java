package com.BRIRARO.jishismart.util.Manager;

import com.BRIRARO.jishismart.MyApp;
import com.BRIRARO.jishismart.greendao.DaoMaster;
import com.BRIRARO.jishismart.greendao.DaoSession;
import com.BRIRARO.jishismart.greendao.DbManager;

/**
 * Gives fresh DaoSessions over the app database that DbManager opens, using the application
 * context, so callers need no Context.
 */
public class GreenDaoManager {

    private static volatile GreenDaoManager greenDaoManager = null;

    private DaoMaster daoMaster;

    private GreenDaoManager() {
        daoMaster = DbManager.getDaoMaster(MyApp.getInstance());
    }

    public static GreenDaoManager getInstance() {
        if (greenDaoManager == null) {
            synchronized (GreenDaoManager.class) {
                if (greenDaoManager == null) {
                    greenDaoManager = new GreenDaoManager();
                }
            }
        }
        return greenDaoManager;
    }

    /**
     * A new session has its own identity scope, so it reads rows as they are in the database now.
     */
    public DaoSession getNewSession() {
        return daoMaster.newSession();
    }
}
