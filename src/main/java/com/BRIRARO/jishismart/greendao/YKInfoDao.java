/*
 * Reads and writes YKInfo rows through greenDAO's AbstractDao, six columns per row. createTable
 * and dropTable manage YK_INFO, bindValues maps fields to statement slots for inserts and updates,
 * and readEntity maps cursor columns back to fields. An entity with a null id is inserted with _id
 * NULL. SQLite then chooses the row id, and updateKeyAfterInsert stores it on the entity, which
 * makes hasKey true from then on.
 */
package com.BRIRARO.jishismart.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.BRIRARO.jishismart.greendao.model.YKInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps YKInfo to the YK_INFO table, keyed by the Long id stored in column _id.
 */
public class YKInfoDao extends AbstractDao<YKInfo, Long> {

    public static final String TABLENAME = "YK_INFO";

    public YKInfoDao(DaoConfig config) {
        super(config);
    }

    public YKInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true the SQL reads CREATE TABLE IF NOT EXISTS, so creating an
        // existing table succeeds without changes.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals, the bind indexes and the read offsets.
        db.execSQL("CREATE TABLE " + constraint + "\"YK_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FAMILY_ID\" TEXT," + // 1: family_id
                "\"YID\" TEXT," + // 2: yid
                "\"UUID\" TEXT," + // 3: uuid
                "\"NAME\" TEXT," + // 4: name
                "\"MAC\" TEXT);"); // 5: mac
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true a missing table is skipped instead of raising an error, which lets
        // the drop-and-recreate upgrade run on any database state.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"YK_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, YKInfo entity) {
        // Null fields are skipped below, so clearing is what makes them NULL. Without it a reused
        // statement would repeat the previous entity's values in those slots.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Slot equals the Properties ordinal plus one; for example, mac has ordinal 5 and is
            // bound to slot 6. Leaving slot 1 NULL lets SQLite choose _id.
            stmt.bindLong(1, id);
        }

        String family_id = entity.getFamily_id();
        if (family_id != null) {
            stmt.bindString(2, family_id);
        }

        String yid = entity.getYid();
        if (yid != null) {
            stmt.bindString(3, yid);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(4, uuid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(6, mac);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, YKInfo entity) {
        // Same mapping for Android's SQLiteStatement. Both overloads must list the same fields in
        // the same slots.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String family_id = entity.getFamily_id();
        if (family_id != null) {
            stmt.bindString(2, family_id);
        }

        String yid = entity.getYid();
        if (yid != null) {
            stmt.bindString(3, yid);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(4, uuid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(6, mac);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code reads a
        // plain row or a row from a wider select. NULL maps to a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public YKInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow table order: id, family_id, yid, uuid, name, mac. Swapping two would
        // mix up fields silently, since all but the id are strings.
        YKInfo entity = new YKInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, YKInfo entity, int offset) {
        // Updates an existing instance with every column, so a column now NULL also clears the
        // matching field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFamily_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setYid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMac(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(YKInfo entity, long rowId) {
        // rowId equals the new _id, because _id is an INTEGER PRIMARY KEY. Setting it ties the
        // object to its row for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(YKInfo entity) {
        // Returns null for a null entity instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(YKInfo entity) {
        // A set id is taken as a key without checking that its row still exists.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets these entities be updated by key.
        return true;
    }

    /** Properties of entity YKInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must stay equal to the column's index in createTable and its cursor
         * offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Family_id = new Property(1, String.class, "family_id", false, "FAMILY_ID");
        public final static Property Yid = new Property(2, String.class, "yid", false, "YID");
        public final static Property Uuid = new Property(3, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Mac = new Property(5, String.class, "mac", false, "MAC");
    }

}
