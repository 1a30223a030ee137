/*
 * Stores one optional image string per room id in USER_INFO, with the room id itself as the
 * primary key. The key is a primitive long that is always bound, so SQLite never chooses it and no
 * row is inserted without one. Reads take the key without a NULL check because the column is
 * declared NOT NULL.
 */
package com.BRIRARO.jishismart.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.BRIRARO.jishismart.model.UserInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps UserInfo to the USER_INFO table: one room picture per room, keyed by the room id stored in
 * column _id.
 */
public class UserInfoDao extends AbstractDao<UserInfo, Long> {

    public static final String TABLENAME = "USER_INFO";

    public UserInfoDao(DaoConfig config) {
        super(config);
    }

    public UserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: room_id
                "\"ROOM_IMG\" TEXT);"); // 1: room_img
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfo entity) {
        stmt.clearBindings();
        // Bound unconditionally: a room id of 0 is stored as key 0, not left for SQLite to assign.
        stmt.bindLong(1, entity.getRoom_id());

        String room_img = entity.getRoom_img();
        if (room_img != null) {
            // A null image leaves slot 2 as the NULL set by clearBindings.
            stmt.bindString(2, room_img);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getRoom_id());

        String room_img = entity.getRoom_img();
        if (room_img != null) {
            stmt.bindString(2, room_img);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No isNull check is needed, because the NOT NULL key column always holds a value.
        return cursor.getLong(offset + 0);
    }

    @Override
    public UserInfo readEntity(Cursor cursor, int offset) {
        UserInfo entity = new UserInfo( //
            cursor.getLong(offset + 0), // room_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // room_img
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserInfo entity, int offset) {
        entity.setRoom_id(cursor.getLong(offset + 0));
        entity.setRoom_img(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(UserInfo entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, rowId equals the room id that was bound, so this
        // leaves the entity's key unchanged.
        entity.setRoom_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserInfo entity) {
        if(entity != null) {
            return entity.getRoom_id();
        } else {
            return null;
        }
    }

    /**
     * Runs a COUNT query on every call. For room 7 it answers true only while a USER_INFO row with
     * _id 7 exists, never merely because a key is set.
     */
    @Override
    public boolean hasKey(UserInfo entity) {
        // The key is the room id, set before saving, so the entity is stored only when its row exists.
        return queryBuilder().where(Properties.Room_id.eq(entity.getRoom_id())).count() > 0;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Properties of entity UserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Typed long.class, not Long.class, to match the primitive room id, which cannot be null.
         */
        public final static Property Room_id = new Property(0, long.class, "room_id", true, "_id");
        public final static Property Room_img = new Property(1, String.class, "room_img", false, "ROOM_IMG");
    }

}
