/*
 * Reads and writes CameraInfo rows through greenDAO's AbstractDao. createTable and dropTable
 * manage the schema, bindValues copies the entity's five fields into an insert or update
 * statement, and the readEntity methods copy a cursor row back. The id is optional: an entity
 * without one is inserted with _id left NULL, SQLite picks the row id, and updateKeyAfterInsert
 * writes it back so that later getKey and hasKey calls see it.
 */
package com.BRIRARO.jishismart.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.BRIRARO.jishismart.greendao.model.CameraInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps CameraInfo to the CAMERA_INFO table, keyed by the Long id stored in column _id.
 */
public class CameraInfoDao extends AbstractDao<CameraInfo, Long> {

    public static final String TABLENAME = "CAMERA_INFO";

    public CameraInfoDao(DaoConfig config) {
        super(config);
    }

    public CameraInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so a second call
        // on an existing table does nothing instead of failing. DaoMaster.OpenHelper.onCreate
        // passes false.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals, the bind indexes and the read offsets.
        db.execSQL("CREATE TABLE " + constraint + "\"CAMERA_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FAMILY_ID\" TEXT," + // 1: family_id
                "\"CID\" TEXT," + // 2: cid
                "\"NAME\" TEXT," + // 3: name
                "\"PASS\" TEXT);"); // 4: pass
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // DaoMaster.OpenHelper.onUpgrade passes true, so a table that is already gone does not
        // make the upgrade throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAMERA_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CameraInfo entity) {
        // One statement is reused across entities. Clearing first sets every slot to NULL, so a
        // field skipped below because it is null is stored as NULL instead of the previous
        // entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind slots start at 1 while Properties ordinals start at 0, so field i goes to slot
            // i + 1. A null id leaves _id NULL, and SQLite then assigns the next row id.
            stmt.bindLong(1, id);
        }

        String family_id = entity.getFamily_id();
        if (family_id != null) {
            stmt.bindString(2, family_id);
        }

        String cid = entity.getCid();
        if (cid != null) {
            stmt.bindString(3, cid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String pass = entity.getPass();
        if (pass != null) {
            stmt.bindString(5, pass);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CameraInfo entity) {
        // Same binding for a plain SQLiteStatement. Keep both overloads in step whenever a column
        // is added or moved.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String family_id = entity.getFamily_id();
        if (family_id != null) {
            stmt.bindString(2, family_id);
        }

        String cid = entity.getCid();
        if (cid != null) {
            stmt.bindString(3, cid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String pass = entity.getPass();
        if (pass != null) {
            stmt.bindString(5, pass);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the row can be read out of
        // a wider query. For example, with offset 3 the id comes from cursor column 3 and pass
        // from column 7.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CameraInfo readEntity(Cursor cursor, int offset) {
        CameraInfo entity = new CameraInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CameraInfo entity, int offset) {
        // Refreshes an existing object in place instead of building a new one, and sets every
        // field, including those that are now NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFamily_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPass(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(CameraInfo entity, long rowId) {
        // rowId is the value SQLite gave _id, since an INTEGER PRIMARY KEY column is the row id.
        // Storing it makes the in-memory entity match its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CameraInfo entity) {
        // Unlike hasKey, this accepts a null entity and answers null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CameraInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Answers true, so entities of this type may be updated by key.
        return true;
    }

    /** Properties of entity CameraInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property arguments are the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must equal the column's position in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Family_id = new Property(1, String.class, "family_id", false, "FAMILY_ID");
        public final static Property Cid = new Property(2, String.class, "cid", false, "CID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Pass = new Property(4, String.class, "pass", false, "PASS");
    }

}
