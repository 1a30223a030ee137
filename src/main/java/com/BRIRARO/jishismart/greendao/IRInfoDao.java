/*
 * Reads and writes IRInfo rows through greenDAO's AbstractDao, one row per entity with seven
 * columns: the id plus six text fields. createTable and dropTable handle the schema, and the two
 * bindValues overloads fill insert and update statements. The two readEntity methods turn a cursor
 * row into a new or an existing entity. A null id lets SQLite choose _id on insert, and
 * updateKeyAfterInsert then stores that value in the entity so that getKey and hasKey reflect it.
 */
package com.BRIRARO.jishismart.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.BRIRARO.jishismart.greendao.model.IRInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps IRInfo to the IR_INFO table, keyed by the Long id stored in column _id.
 */
public class IRInfoDao extends AbstractDao<IRInfo, Long> {

    public static final String TABLENAME = "IR_INFO";

    public IRInfoDao(DaoConfig config) {
        super(config);
    }

    public IRInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS only when ifNotExists is true. DaoMaster.OpenHelper.onCreate passes
        // false, so there a leftover table makes creation fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals, the bind indexes and the read offsets.
        db.execSQL("CREATE TABLE " + constraint + "\"IR_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"YID\" TEXT," + // 1: yid
                "\"IID\" TEXT," + // 2: iid
                "\"NAME\" TEXT," + // 3: name
                "\"CODE\" TEXT," + // 4: code
                "\"TYPE\" TEXT," + // 5: type
                "\"VERSION\" TEXT);"); // 6: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true a missing table is ignored; DaoMaster.OpenHelper.onUpgrade passes
        // true before recreating the tables.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IR_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, IRInfo entity) {
        // Clearing first is needed because only non-null fields are bound below. Without it, a
        // reused statement would keep the last entity's values in the slots this entity leaves
        // empty.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Parameter slots are 1-based and equal the Properties ordinal plus one; for example,
            // version has ordinal 6 and goes to slot 7. Leaving _id unbound when id is null makes
            // SQLite pick the key.
            stmt.bindLong(1, id);
        }

        String yid = entity.getYid();
        if (yid != null) {
            stmt.bindString(2, yid);
        }

        String iid = entity.getIid();
        if (iid != null) {
            stmt.bindString(3, iid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(5, code);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(7, version);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, IRInfo entity) {
        // Same steps for Android's SQLiteStatement. Any new or reordered column must be changed in
        // both overloads.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String yid = entity.getYid();
        if (yid != null) {
            stmt.bindString(2, yid);
        }

        String iid = entity.getIid();
        if (iid != null) {
            stmt.bindString(3, iid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(5, code);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(7, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Cursor columns are 0-based from offset, the index where this entity's columns begin. A
        // NULL _id reads as a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public IRInfo readEntity(Cursor cursor, int offset) {
        // Arguments are passed in table order: id, yid, iid, name, code, type, version. Each NULL
        // column becomes null rather than 0 or an empty string.
        IRInfo entity = new IRInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, IRInfo entity, int offset) {
        // Refreshes the given object instead of allocating one, writing every field so that
        // columns now NULL clear the old values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setYid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(IRInfo entity, long rowId) {
        // SQLite's row id equals _id for an INTEGER PRIMARY KEY column. Copying it into the entity
        // gives a newly inserted object its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(IRInfo entity) {
        // Tolerates a null entity by returning null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(IRInfo entity) {
        // Only checks that id is set; it does not query the table.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows these entities to be updated by key.
        return true;
    }

    /** Properties of entity IRInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the column's place in createTable and its cursor offset in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Yid = new Property(1, String.class, "yid", false, "YID");
        public final static Property Iid = new Property(2, String.class, "iid", false, "IID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Code = new Property(4, String.class, "code", false, "CODE");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property Version = new Property(6, String.class, "version", false, "VERSION");
    }

}
