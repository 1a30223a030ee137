/*
 * Maps RoomInfo objects to rows of the ROOM_INFO table and back for the greenDAO base class.
 * createTable and dropTable manage the table, bindValues writes an entity's nine fields into
 * statement placeholders 1 to 9, and readKey and the readEntity methods read the same nine columns
 * back from a cursor starting at a given offset. The CREATE statement, the bind indices, the
 * cursor offsets and the Properties ordinals all share one column order, so adding or moving a
 * column means changing all four together. After an insert the row id becomes the entity's id.
 */
package com.BRIRARO.jishismart.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.BRIRARO.jishismart.greendao.model.RoomInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RoomInfoDao extends AbstractDao<RoomInfo, Long> {

    /**
     * The same name is also written literally inside the SQL of createTable and dropTable; the
     * three must agree.
     */
    public static final String TABLENAME = "ROOM_INFO";

    public RoomInfoDao(DaoConfig config) {
        super(config);
    }
    
    public RoomInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing. Only _id is an INTEGER PRIMARY KEY,
        // so SQLite uses it as the row id; every other column is nullable TEXT.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ROOM_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FAMILY_ID\" TEXT," + // 1: family_id
                "\"ROOM_ID\" TEXT," + // 2: room_id
                "\"ROOM_NAME\" TEXT," + // 3: room_name
                "\"IS_MAIN\" TEXT," + // 4: is_main
                "\"ROOM_IMG\" TEXT," + // 5: room_img
                "\"MAC\" TEXT," + // 6: mac
                "\"IR_ID\" TEXT," + // 7: ir_id
                "\"CAMERA_ID\" TEXT);"); // 8: camera_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // For example ifExists false yields DROP TABLE "ROOM_INFO", which fails when the table is
        // absent; true adds IF EXISTS and avoids that.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROOM_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RoomInfo entity) {
        // Statements are reused across entities, so bindings are cleared first; a null field is
        // then left unbound and stored as NULL instead of keeping the previous entity's value.
        // Placeholder numbers are one-based, one above the column's cursor offset.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves placeholder 1 NULL, so on insert SQLite assigns a new row id, which
        // updateKeyAfterInsert then copies into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String family_id = entity.getFamily_id();
        if (family_id != null) {
            stmt.bindString(2, family_id);
        }
 
        String room_id = entity.getRoom_id();
        if (room_id != null) {
            stmt.bindString(3, room_id);
        }
 
        String room_name = entity.getRoom_name();
        if (room_name != null) {
            stmt.bindString(4, room_name);
        }
 
        String is_main = entity.getIs_main();
        if (is_main != null) {
            stmt.bindString(5, is_main);
        }
 
        String room_img = entity.getRoom_img();
        if (room_img != null) {
            stmt.bindString(6, room_img);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(7, mac);
        }
 
        String ir_id = entity.getIr_id();
        if (ir_id != null) {
            stmt.bindString(8, ir_id);
        }
 
        String camera_id = entity.getCamera_id();
        if (camera_id != null) {
            stmt.bindString(9, camera_id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RoomInfo entity) {
        // Same binding as the DatabaseStatement version, for the raw Android statement; the two
        // overloads must stay identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String family_id = entity.getFamily_id();
        if (family_id != null) {
            stmt.bindString(2, family_id);
        }
 
        String room_id = entity.getRoom_id();
        if (room_id != null) {
            stmt.bindString(3, room_id);
        }
 
        String room_name = entity.getRoom_name();
        if (room_name != null) {
            stmt.bindString(4, room_name);
        }
 
        String is_main = entity.getIs_main();
        if (is_main != null) {
            stmt.bindString(5, is_main);
        }
 
        String room_img = entity.getRoom_img();
        if (room_img != null) {
            stmt.bindString(6, room_img);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(7, mac);
        }
 
        String ir_id = entity.getIr_id();
        if (ir_id != null) {
            stmt.bindString(8, ir_id);
        }
 
        String camera_id = entity.getCamera_id();
        if (camera_id != null) {
            stmt.bindString(9, camera_id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so it sits at offset itself; a NULL
        // key reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RoomInfo readEntity(Cursor cursor, int offset) {
        // Offset is the cursor column where this entity's nine columns begin, so with offset 3 id
        // is read from column 3 and camera_id from column 11. Each NULL column becomes a null
        // field.
        RoomInfo entity = new RoomInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // family_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // room_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // room_name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // is_main
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // room_img
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mac
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ir_id
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // camera_id
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RoomInfo entity, int offset) {
        // Overwrites every field of an existing object from the cursor, setting a field to null
        // wherever its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFamily_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRoom_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRoom_name(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIs_main(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRoom_img(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMac(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIr_id(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCamera_id(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(RoomInfo entity, long rowId) {
        // Stores the row id SQLite assigned on insert so the entity carries its key; the same
        // value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RoomInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(RoomInfo entity) {
        // Unlike getKey this expects a non-null entity; it returns false for an entity whose id is
        // still null, as before its first insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update and refresh of RoomInfo rows through this DAO.
        return true;
    }
    
    /** Properties of entity RoomInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position, matching the cursor offsets and the bind
         * indices minus one; Id alone is flagged as primary key and maps to column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Family_id = new Property(1, String.class, "family_id", false, "FAMILY_ID");
        public final static Property Room_id = new Property(2, String.class, "room_id", false, "ROOM_ID");
        public final static Property Room_name = new Property(3, String.class, "room_name", false, "ROOM_NAME");
        public final static Property Is_main = new Property(4, String.class, "is_main", false, "IS_MAIN");
        public final static Property Room_img = new Property(5, String.class, "room_img", false, "ROOM_IMG");
        public final static Property Mac = new Property(6, String.class, "mac", false, "MAC");
        public final static Property Ir_id = new Property(7, String.class, "ir_id", false, "IR_ID");
        public final static Property Camera_id = new Property(8, String.class, "camera_id", false, "CAMERA_ID");
    }

}
