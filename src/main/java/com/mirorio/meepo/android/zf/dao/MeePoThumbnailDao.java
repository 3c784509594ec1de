/*
 * Maps MeePoThumbnail objects to the seven-column MEE_PO_THUMBNAIL table for greenDAO. DaoMaster
 * calls the static createTable and dropTable, while AbstractDao calls bindValues when writing and
 * readKey or readEntity when reading query cursors. The same column order runs through the
 * Properties ordinals, the CREATE TABLE text, cursor offsets 0 to 6 and bind indexes 1 to 7.
 * Adding or moving a column therefore means changing all four together.
 */
package com.mirorio.meepo.android.zf.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MEE_PO_THUMBNAIL".
*/
public class MeePoThumbnailDao extends AbstractDao<MeePoThumbnail, Long> {

    public static final String TABLENAME = "MEE_PO_THUMBNAIL";

    /**
     * Properties of entity MeePoThumbnail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's ordinal is the column's position, and _id is flagged as the primary key;
         * query conditions use the last argument as the column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static Property CloudPath = new Property(2, String.class, "cloudPath", false, "CLOUD_PATH");
        public final static Property LocalPath = new Property(3, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property Format = new Property(4, String.class, "format", false, "FORMAT");
        /**
         * SIZE is declared TEXT and read with getString, matching the String field.
         */
        public final static Property Size = new Property(5, String.class, "size", false, "SIZE");
        /**
         * VERSION is INTEGER, written with bindLong and read with getLong.
         */
        public final static Property Version = new Property(6, Long.class, "version", false, "VERSION");
    }


    public MeePoThumbnailDao(DaoConfig config) {
        super(config);
    }
    
    public MeePoThumbnailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS
        // 'MEE_PO_THUMBNAIL' (...)", so repeating it does nothing; with false, a second call
        // throws from execSQL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MEE_PO_THUMBNAIL' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'GROUP_ID' TEXT," + // 1: groupId
                "'CLOUD_PATH' TEXT," + // 2: cloudPath
                "'LOCAL_PATH' TEXT," + // 3: localPath
                "'FORMAT' TEXT," + // 4: format
                "'SIZE' TEXT," + // 5: size
                "'VERSION' INTEGER);"); // 6: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the DROP throws when the table is absent, which is why
        // DevOpenHelper's upgrade path passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEE_PO_THUMBNAIL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MeePoThumbnail entity) {
        // The compiled statement is reused for many rows, and null fields below are skipped rather
        // than bound. Clearing first makes a skipped field NULL instead of the previous row's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Index 1 is _id; leaving it unbound for a null id lets SQLite pick the row id, which
            // updateKeyAfterInsert then copies back.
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
 
        String format = entity.getFormat();
        if (format != null) {
            stmt.bindString(5, format);
        }
 
        String size = entity.getSize();
        if (size != null) {
            stmt.bindString(6, size);
        }
 
        Long version = entity.getVersion();
        if (version != null) {
            // Bind index 7 pairs with cursor offset 6; SQL parameters count from 1 while cursor
            // columns count from 0.
            stmt.bindLong(7, version);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, found at offset; a NULL _id gives a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MeePoThumbnail readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL stays null in the entity instead of
        // becoming whatever getLong or getString would return for it.
        MeePoThumbnail entity = new MeePoThumbnail(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cloudPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // localPath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // format
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // size
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // version
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MeePoThumbnail entity, int offset) {
        // Fills a caller's object in place from the same offsets as the constructor form,
        // overwriting every field including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCloudPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocalPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFormat(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSize(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVersion(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MeePoThumbnail entity, long rowId) {
        // Stores the new row id in the entity, so an object inserted with a null id can later be
        // updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MeePoThumbnail entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true tells AbstractDao that rows of this entity may be updated in place.
        return true;
    }
    
}
