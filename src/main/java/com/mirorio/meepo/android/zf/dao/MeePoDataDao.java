/*
 * Maps MeePoData objects to rows of the MEE_PO_DATA SQLite table through the greenDAO AbstractDao
 * base, keyed by a nullable Long id. The static createTable and dropTable methods manage the
 * schema and an index on ORIENTATION. The overridden hooks convert in both directions: bindValues
 * writes an entity's thirteen fields into a prepared statement, and the two readEntity methods
 * rebuild or refill an entity from cursor columns. Column order is shared by Properties, the
 * CREATE TABLE text, the bind positions and the cursor offsets, so all four must change together.
 */
package com.mirorio.meepo.android.zf.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MEE_PO_DATA".
*/
public class MeePoDataDao extends AbstractDao<MeePoData, Long> {

    public static final String TABLENAME = "MEE_PO_DATA";

    /**
     * Properties of entity MeePoData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal: bindValues binds each field at its ordinal
         * plus one, and the readers fetch it at offset plus the ordinal, so Offset at ordinal 4 is
         * bound to parameter 5 and read from offset + 4. Only Id is flagged as the primary key,
         * and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static Property CloudPath = new Property(2, String.class, "cloudPath", false, "CLOUD_PATH");
        public final static Property LocalPath = new Property(3, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property Offset = new Property(4, Long.class, "offset", false, "OFFSET");
        public final static Property Size = new Property(5, Long.class, "size", false, "SIZE");
        public final static Property Orientation = new Property(6, Boolean.class, "orientation", false, "ORIENTATION");
        public final static Property Stopped = new Property(7, Boolean.class, "stopped", false, "STOPPED");
        public final static Property Status = new Property(8, Short.class, "status", false, "STATUS");
        public final static Property UploadId = new Property(9, String.class, "uploadId", false, "UPLOAD_ID");
        public final static Property Queued = new Property(10, Boolean.class, "queued", false, "QUEUED");
        public final static Property EditTime = new Property(11, Long.class, "editTime", false, "EDIT_TIME");
        public final static Property Error = new Property(12, Boolean.class, "error", false, "ERROR");
    }


    public MeePoDataDao(DaoConfig config) {
        super(config);
    }
    
    public MeePoDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into both the table and the index statements, so with ifNotExists
        // true a second call leaves the existing table and index alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, so SQLite treats it as the rowid and assigns a
        // value when an insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "'MEE_PO_DATA' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'GROUP_ID' TEXT," + // 1: groupId
                "'CLOUD_PATH' TEXT," + // 2: cloudPath
                "'LOCAL_PATH' TEXT," + // 3: localPath
                "'OFFSET' INTEGER," + // 4: offset
                "'SIZE' INTEGER," + // 5: size
                "'ORIENTATION' INTEGER," + // 6: orientation
                "'STOPPED' INTEGER," + // 7: stopped
                "'STATUS' INTEGER," + // 8: status
                "'UPLOAD_ID' TEXT," + // 9: uploadId
                "'QUEUED' INTEGER," + // 10: queued
                "'EDIT_TIME' INTEGER," + // 11: editTime
                "'ERROR' INTEGER);"); // 12: error
        // Only ORIENTATION is indexed; SQLite removes this index along with the table when
        // dropTable runs.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MEE_PO_DATA_ORIENTATION ON MEE_PO_DATA" +
                " (ORIENTATION);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEE_PO_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MeePoData entity) {
        // Clears values left by a previous entity on a reused statement, so a null field below,
        // which is simply not bound, goes in as SQL NULL rather than as an old value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, letting SQLite pick the key, which updateKeyAfterInsert then
        // writes back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
 
        String cloudPath = entity.getCloudPath();
        if (cloudPath != null) {
            stmt.bindString(3, cloudPath);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(4, localPath);
        }
 
        Long offset = entity.getOffset();
        if (offset != null) {
            stmt.bindLong(5, offset);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(6, size);
        }
 
        Boolean orientation = entity.getOrientation();
        if (orientation != null) {
            // Booleans are stored as 1 or 0, and readEntity treats any non-zero stored value as
            // true.
            stmt.bindLong(7, orientation ? 1l: 0l);
        }
 
        Boolean stopped = entity.getStopped();
        if (stopped != null) {
            stmt.bindLong(8, stopped ? 1l: 0l);
        }
 
        Short status = entity.getStatus();
        if (status != null) {
            // The Short widens to long for binding, and readEntity narrows it back with getShort.
            stmt.bindLong(9, status);
        }
 
        String uploadId = entity.getUploadId();
        if (uploadId != null) {
            stmt.bindString(10, uploadId);
        }
 
        Boolean queued = entity.getQueued();
        if (queued != null) {
            stmt.bindLong(11, queued ? 1l: 0l);
        }
 
        Long editTime = entity.getEditTime();
        if (editTime != null) {
            stmt.bindLong(12, editTime);
        }
 
        Boolean error = entity.getError();
        if (error != null) {
            stmt.bindLong(13, error ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of the _id column, so this works when the table's columns
        // start later in a joined row; a NULL id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MeePoData readEntity(Cursor cursor, int offset) {
        // Passes the constructor arguments in column order; for example, a stored STOPPED value of
        // 2 reads back as true, and a NULL SIZE reads back as a null Long.
        MeePoData entity = new MeePoData(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cloudPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localPath
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // offset
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // size
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // orientation
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // stopped
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8), // status
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // uploadId
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // queued
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // editTime
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // error
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MeePoData entity, int offset) {
        // Overwrites every field of an existing entity, including the id, from the same column
        // positions the constructor-based readEntity uses, so a NULL column clears that field to
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCloudPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocalPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOffset(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSize(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setOrientation(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setStopped(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8));
        entity.setUploadId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setQueued(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setEditTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setError(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MeePoData entity, long rowId) {
        // Because _id aliases the rowid, the new row's rowid is its key, and storing it lets later
        // updates and deletes find this entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MeePoData entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the base class that entities can be changed in place, which the setter-based
        // methods above rely on.
        return true;
    }
    
}
