package com.BRIRARO.jishismart.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Owns the database schema: registers every DAO class (DaoSession looks each one up in the
 * config map) and creates or drops all tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        CameraInfoDao.createTable(db, ifNotExists);
        GatewayInfoDao.createTable(db, ifNotExists);
        IRInfoDao.createTable(db, ifNotExists);
        RoomInfoDao.createTable(db, ifNotExists);
        YKInfoDao.createTable(db, ifNotExists);
        UserInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        CameraInfoDao.dropTable(db, ifExists);
        GatewayInfoDao.dropTable(db, ifExists);
        IRInfoDao.dropTable(db, ifExists);
        RoomInfoDao.dropTable(db, ifExists);
        YKInfoDao.dropTable(db, ifExists);
        UserInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CameraInfoDao.class);
        registerDaoClass(GatewayInfoDao.class);
        registerDaoClass(IRInfoDao.class);
        registerDaoClass(RoomInfoDao.class);
        registerDaoClass(YKInfoDao.class);
        registerDaoClass(UserInfoDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates all tables on first open. The tables only cache what the server sends, so an upgrade
     * drops and recreates them.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
