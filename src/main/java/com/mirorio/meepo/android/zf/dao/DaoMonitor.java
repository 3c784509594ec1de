/*
 * Keeps the app's upload and download records, thumbnails and a cache of folder listings and
 * version numbers in one SQLite database through greenDAO. Every operation takes the lock on
 * DaoMonitor.class and opens a fresh session from the shared DaoMaster. Single-row updates reload
 * the row by id and copy back only the field they change, so a caller's stale object never
 * overwrites other columns. A transfer row moves between waiting, running and done, with separate
 * Queued, Stopped and Error flags. getOneAvailableData hands out only waiting rows whose three
 * flags are all false. Cache keys are SHA-256 hashes of a prefixed group id and path.
 */
package com.mirorio.meepo.android.zf.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.metaservice.MetaTreeNode;
import com.mirorio.meepo.android.zf.models.FileListItem;
import com.mirorio.meepo.android.zf.net.NetTask;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * The lock is the class object, not the instance, so two DaoMonitor objects over the same file
 * still exclude each other.
 */
public class DaoMonitor {
	
	private DaoMaster.DevOpenHelper openHelper;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;

	public int errorCode;
	public String errorMessage;
	
	/**
	 * A single Jackson mapper turns MetaTreeNode into the JSON strings stored in the cache table
	 * and back, for getCachedList and setCachedList.
	 */
	ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Opens or creates the database file named mirorio-db once and keeps the writable handle for
	 * the object's lifetime; every later session is built on this handle.
	 */
	public DaoMonitor(Context context) {
		openHelper = new DaoMaster.DevOpenHelper(context, "mirorio-db", null);
		db = openHelper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
	}

	/**
	 * Runs the helper's upgrade step from version 0 to 1 on the open handle, inside the same lock,
	 * so no other operation touches the tables while it runs.
	 */
	public void reset() {
		synchronized (DaoMonitor.class) {
			openHelper.onUpgrade(db, 0, 1);
		}
	}

	public void addThumbnail(MeePoThumbnail thumbnail) {
		synchronized (DaoMonitor.class) {
			MeePoThumbnailDao thumbnailDao = daoMaster.newSession().getMeePoThumbnailDao();
			thumbnailDao.insert(thumbnail);
		}
	}

	/**
	 * Returns null when no row has this id.
	 */
	public MeePoThumbnail getThumbnailById(Long id) {
		synchronized (DaoMonitor.class) {
			MeePoThumbnailDao thumbnailDao = daoMaster.newSession().getMeePoThumbnailDao();
			return thumbnailDao.loadByRowId(id);
		}
	}
	
	/**
	 * Loads the row first, so an unknown id does nothing instead of reaching delete with null.
	 */
	public void deleteThumbnailById(Long id) {
		synchronized (DaoMonitor.class) {
			MeePoThumbnailDao thumbnailDao = daoMaster.newSession().getMeePoThumbnailDao();
			MeePoThumbnail thumbnail = thumbnailDao.loadByRowId(id);
			if (thumbnail != null) {
				thumbnailDao.delete(thumbnail);
			}
		}	
	}

	public void deleteThumbnail(MeePoThumbnail thumbnail) {
		synchronized (DaoMonitor.class) {
			MeePoThumbnailDao thumbnailDao = daoMaster.newSession().getMeePoThumbnailDao();
			thumbnailDao.delete(thumbnail);
		}	
	}

	/**
	 * Both group id and cloud path must match. The first match is returned, any further matches
	 * are ignored, and null is returned when nothing matches.
	 */
	public MeePoThumbnail queryThumbnail(String groupId, String cloudPath) {
		synchronized (DaoMonitor.class) {
			MeePoThumbnailDao thumbnailDao = daoMaster.newSession().getMeePoThumbnailDao();
			List<MeePoThumbnail> thumbnailList = thumbnailDao.queryBuilder().where(MeePoThumbnailDao.Properties.GroupId.eq(groupId), MeePoThumbnailDao.Properties.CloudPath.eq(cloudPath)).build().list();
			MeePoThumbnail thumbnail = null;
			if (thumbnailList.size() > 0) {
				thumbnail = thumbnailList.get(0);
			}
			return thumbnail;
		}
	}
	
	public void addData(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			dataDao.insert(data);
		}	
	}
	
	/**
	 * A candidate must be waiting and not queued, stopped or in error. The query sets no order, so
	 * which of several candidates comes first is up to the database. Returns null when there is
	 * none.
	 */
	public MeePoData getOneAvailableData() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			List<MeePoData> data = dataDao.queryBuilder().where(MeePoDataDao.Properties.Status.eq(NetTask.STATUS_WAITING), MeePoDataDao.Properties.Queued.eq(false), MeePoDataDao.Properties.Stopped.eq(false), MeePoDataDao.Properties.Error.eq(false)).build().list();
			MeePoData first = null;
			if (data.size() > 0)
				first = data.get(0);
			
			return first;
		}
	}
	
	/**
	 * Uses exactly the same four conditions as getOneAvailableData, so it counts the rows that
	 * method can choose from at this moment.
	 */
	public long countAvailableData() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			return dataDao.queryBuilder().where(MeePoDataDao.Properties.Status.eq(NetTask.STATUS_WAITING), MeePoDataDao.Properties.Queued.eq(false), MeePoDataDao.Properties.Stopped.eq(false), MeePoDataDao.Properties.Error.eq(false)).buildCount().count();
		}
	}
	
	/**
	 * Two passes in this order. First, running rows that are not stopped go back to waiting. Then
	 * Queued is cleared on every unfinished row. After both, a non-stopped, error-free unfinished
	 * row is again a candidate for getOneAvailableData. A stopped row that was running keeps its
	 * running status.
	 */
	public void waitAllData() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			List<MeePoData> data = dataDao.queryBuilder().where(MeePoDataDao.Properties.Status.eq(NetTask.STATUS_RUNNING), MeePoDataDao.Properties.Stopped.eq(false)).build().list();
			for (int i=0;i < data.size();i++)
				data.get(i).setStatus(NetTask.STATUS_WAITING);
			dataDao.updateInTx(data);
			
			data = dataDao.queryBuilder().where(MeePoDataDao.Properties.Status.notEq(NetTask.STATUS_DONE)).build().list();
			for (int i=0;i < data.size();i++)
				data.get(i).setQueued(false);
			dataDao.updateInTx(data);
		}
	}
	
	public MeePoData getDataById(Long id) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			return dataDao.loadByRowId(id);
		}
	}

	public void deleteDataById(Long id) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData data = dataDao.loadByRowId(id);
			if (data != null)
				dataDao.delete(data);
		}	
	}

	public void deleteData(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			dataDao.delete(data);
		}	
	}
	
	/**
	 * Returns true when the row ends up active. Example: an errored row has Error and Stopped
	 * cleared and returns true. A healthy row with Stopped false becomes stopped and returns
	 * false; calling again unstops it and returns true.
	 */
	public boolean changeDataState(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			
			boolean newStat = false;
			MeePoData tempData = dataDao.loadByRowId(data.getId());
			// A missing or finished row is left unchanged and the method reports false.
			if (tempData != null && tempData.getStatus().shortValue() != NetTask.STATUS_DONE) {
				if (tempData.getError()) {
					tempData.setError(false);
					tempData.setStopped(false);
					newStat = true;
				}else {
					tempData.setStopped(!tempData.getStopped());
					newStat = !tempData.getStopped();
				}
				dataDao.update(tempData);
			}
			
			return newStat;
		}	
	}
	
	/**
	 * Copies only the offset from the caller's object onto the stored row. A missing row is
	 * ignored, the same effect as setDataOffset.
	 */
	public void setOffsetData(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData == null) {
				return;
			}
			tmpData.setOffset(data.getOffset());
			dataDao.update(tmpData);
		}		
	}
	
	/**
	 * Sets only the status to done; the flags are left as they are.
	 */
	public void setDoneData(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();			
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			if (tmpData != null) {
				tmpData.setStatus(NetTask.STATUS_DONE);
				dataDao.update(tmpData);
			}
			return;
		}
	}
	
	public void setDataRunning(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();			
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			// Only an existing, not-stopped, unfinished row becomes running; any other row keeps
			// its status.
			if (tmpData != null && !tmpData.getStopped() && tmpData.getStatus().shortValue() != NetTask.STATUS_DONE) { // 已经停止的不能处理
				tmpData.setStatus(NetTask.STATUS_RUNNING);
				dataDao.update(tmpData);
			}
			return;
		}
	}
	
	/**
	 * Any unfinished row goes back to waiting. Stopped, Queued and Error are unchanged, so the row
	 * is offered again only once all three are false.
	 */
	public void setWaitData(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();			
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			if (tmpData != null && tmpData.getStatus().shortValue() != NetTask.STATUS_DONE) {
				tmpData.setStatus(NetTask.STATUS_WAITING);
				dataDao.update(tmpData);
			}
			return;
		}
	}
	
	/**
	 * A queued row drops out of getOneAvailableData's candidates until unQueue, waitAllData,
	 * setDataError or setDataUpdating clears the flag.
	 */
	public void setDataQueued(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				tmpData.setQueued(true);
				dataDao.update(tmpData);
			}
		}
	}
	
	/**
	 * Removes only finished uploads; unfinished uploads and all download rows stay.
	 */
	public void deleteUploadHistory() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			List<MeePoData> dataList = dataDao.queryBuilder().where(MeePoDataDao.Properties.Orientation.eq(NetTask.ORIENTATION_UPLOAD), MeePoDataDao.Properties.Status.eq(NetTask.STATUS_DONE)).build().list();
			dataDao.deleteInTx(dataList);
		}
	}
	
	/**
	 * Sets Stopped on every unfinished upload but leaves its status. A running upload therefore
	 * stays marked as running, and waitAllData will not move it back to waiting.
	 */
	public void pauseAllUpload() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			List<MeePoData> dataList = dataDao.queryBuilder().where(MeePoDataDao.Properties.Orientation.eq(NetTask.ORIENTATION_UPLOAD), MeePoDataDao.Properties.Status.notEq(NetTask.STATUS_DONE)).build().list();
			for (int i=0;i < dataList.size();i++) {
				dataList.get(i).setStopped(true);
			}
			dataDao.updateInTx(dataList);
		}
	}
	
	public void unQueue(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				tmpData.setQueued(false);
				dataDao.update(tmpData);
			}
		}
	}
	
	/**
	 * Returns every upload row, whatever its status or flags.
	 */
	public List<MeePoData> loadUploadDatas() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			return dataDao.queryBuilder().where(MeePoDataDao.Properties.Orientation.eq(NetTask.ORIENTATION_UPLOAD)).build().list();
		}
	}
	
	/**
	 * Favorites are the download rows; all of them are returned, whatever their status.
	 */
	public List<MeePoData> loadFavoriteDatas() {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			return dataDao.queryBuilder().where(MeePoDataDao.Properties.Orientation.eq(NetTask.ORIENTATION_DOWNLOAD)).build().list();
		}
	}
	
	public boolean hasFavorite(FileListItem fileListItem) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			// Matches download rows on group id and cloud path, using a count query so no rows are
			// loaded.
			return dataDao.queryBuilder().where(MeePoDataDao.Properties.Orientation.eq(NetTask.ORIENTATION_DOWNLOAD), MeePoDataDao.Properties.GroupId.eq(fileListItem.groupId), MeePoDataDao.Properties.CloudPath.eq(fileListItem.path)).buildCount().count() > 0 ? true : false;
		}
	}
	
	/**
	 * Inserts without checking for an existing row; hasFavorite is the separate check. The null id
	 * lets the database assign one. The local target nests the cloud path under Favorite and the
	 * group id inside the app's files directory. The row starts as a waiting download.
	 */
	public void addFavorite(FileListItem fileListItem) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData data = new MeePoData(null, 
											fileListItem.groupId, 
											fileListItem.path, 
											MeePoUtils.joinPath(MainApplication.filesPath.getAbsolutePath(), MeePoUtils.joinPath("Favorite", MeePoUtils.joinPath(fileListItem.groupId, fileListItem.path))), 
											0l, 
											0l, 
											NetTask.ORIENTATION_DOWNLOAD, 
											false, 
											NetTask.STATUS_WAITING, 
											null, 
											false, 
											0l, 
											false);
			
			dataDao.insert(data);
		}
	}
	
	/**
	 * Resets the offset to 0, so the next attempt starts from the beginning. The row is left
	 * waiting and unqueued, but Error true keeps it out of getOneAvailableData until
	 * changeDataState or setDataUpdating clears the flag.
	 */
	public void setDataError(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				tmpData.setOffset(0l);
				tmpData.setStatus(NetTask.STATUS_WAITING);
				tmpData.setStopped(false);
				tmpData.setQueued(false);
				tmpData.setError(true);
				dataDao.update(tmpData);
			}
		}
	}

	public void setEditTimeNow(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				Date date = new Date();
				// Going through Timestamp yields the same milliseconds as date.getTime(), so the
				// stored edit time is the current epoch time in milliseconds.
				Timestamp ts = new Timestamp(date.getTime());
				tmpData.setEditTime(ts.getTime());
				dataDao.update(tmpData);
			}
		}
	}

	/**
	 * Re-arms a row for transfer. Example: a done or errored row goes back to waiting, offset 0,
	 * unqueued. A row that is only waiting or running keeps its status and offset. In both cases
	 * Error ends up false.
	 */
	public void setDataUpdating(Long id) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(id);
			
			if (tmpData != null) {
				if (tmpData.getStatus().shortValue() == NetTask.STATUS_DONE || tmpData.getError()) {
					tmpData.setStatus(NetTask.STATUS_WAITING);
					tmpData.setOffset(0l);
					tmpData.setQueued(false);
				}
				tmpData.setError(false);
				dataDao.update(tmpData);
				
				// Releases one permit only when a row was found and updated, so a thread blocked
				// on the semaphore can go looking for work.
				MainApplication.dataSemaphore.release();
			}
		}
	}
	
	/**
	 * Copies only the size from the caller's object; a missing row is ignored.
	 */
	public void setDataSize(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				tmpData.setSize(data.getSize());
				dataDao.update(tmpData);
			}
		}
	}
	
	public void setDataNotExists(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				// Writes -1 as the edit time, a value setEditTimeNow never produces, since that
				// method stores the current milliseconds.
				tmpData.setEditTime(-1l);
				dataDao.update(tmpData);
			}
		}
	}
	
	/**
	 * Copies only the upload id from the caller's object; a missing row is ignored.
	 */
	public void setDataUploadId(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				tmpData.setUploadId(data.getUploadId());
				dataDao.update(tmpData);
			}
		}		
	}
	
	public void setDataOffset(MeePoData data) {
		synchronized (DaoMonitor.class) {
			MeePoDataDao dataDao = daoMaster.newSession().getMeePoDataDao();
			MeePoData tmpData = dataDao.loadByRowId(data.getId());
			
			if (tmpData != null) {
				tmpData.setOffset(data.getOffset());
				dataDao.update(tmpData);
			}
		}		
	}
	
	public long getCacheDataVersion(String groupID, String path) {
		// The hash needs no shared state, so it is computed before taking the lock. The Cloud
		// prefix keeps version keys apart from List keys for the same group and path.
		String hash = MeePoUtils.sha256hash("Cloud:" + groupID + ":" + path);
		synchronized (DaoMonitor.class) {	
			MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
			List<MeePoCache> list = cacheDao.queryBuilder().where(MeePoCacheDao.Properties.Key.eq(hash)).build().list();
			// Stays -1 when no row exists, because get(0) on an empty list throws and is caught,
			// or when the stored value is not a number.
			long ver = -1l;
			try {
				ver = Long.parseLong(list.get(0).getValue());
			}catch (Exception e) {
			}
			return ver;
		}		
	}
	
	public void deleteCacheData(String groupID, String path) {
		String hash = MeePoUtils.sha256hash("Cloud:" + groupID + ":" + path);
		synchronized (DaoMonitor.class) {	
			MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
			List<MeePoCache> cacheList = cacheDao.queryBuilder().where(MeePoCacheDao.Properties.Key.eq(hash)).build().list();
			cacheDao.deleteInTx(cacheList);
		}		
	}
	
	/**
	 * Delete-then-insert leaves exactly one row per key. Example: setting 5 and then 7 for the
	 * same group and path leaves a single row holding "7".
	 */
	public void setCacheDataVersion(String groupID, String path, long thisVer) {
		String hash = MeePoUtils.sha256hash("Cloud:" + groupID + ":" + path);
		synchronized (DaoMonitor.class) {	
			MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
			List<MeePoCache> cacheList = cacheDao.queryBuilder().where(MeePoCacheDao.Properties.Key.eq(hash)).build().list();
			cacheDao.deleteInTx(cacheList);
			
			cacheDao.insert(new MeePoCache(null, hash, Long.toString(thisVer)));
		}		
	}
	
	/**
	 * Removes only the listing entry; the version stored under the Cloud key for the same group
	 * and path stays.
	 */
	public void deleteCachedList(String groupId, String path) {
		String hash = MeePoUtils.sha256hash("List:" + groupId + ":" + path);
		synchronized (DaoMonitor.class) {	
			MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
			List<MeePoCache> cacheList = cacheDao.queryBuilder().where(MeePoCacheDao.Properties.Key.eq(hash)).build().list();
			cacheDao.deleteInTx(cacheList);
		}		
	}
	
	/**
	 * Returns null when no listing is stored. Malformed stored JSON reaches the caller as a
	 * Jackson exception. Only the first matching row is read.
	 */
	public MetaTreeNode getCachedList(String groupId, String path) throws JsonParseException, JsonMappingException, IOException {
		String hash = MeePoUtils.sha256hash("List:" + groupId + ":" + path);
		synchronized (DaoMonitor.class) {	
			MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
			List<MeePoCache> results = cacheDao.queryBuilder().where(MeePoCacheDao.Properties.Key.eq(hash)).build().list();
			if (results.size() > 0) {
				String cacheResult = results.get(0).getValue();
				return objectMapper.readValue(cacheResult, MetaTreeNode.class);
			}else {
				return null;
			}
		}		
	}
	
	public void setCachedList(String groupID, String path, MetaTreeNode metaTreeNode) {
		// If serialization fails, json stays null and nothing is written, so an older cached
		// listing is kept.
		String json = null;
		try {
			json = objectMapper.writeValueAsString(metaTreeNode);
		} catch (JsonProcessingException e) {
		}
		
		String hash = MeePoUtils.sha256hash("List:" + groupID + ":" + path);
		if (json != null) {
			synchronized (DaoMonitor.class) {	
				MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
				List<MeePoCache> cacheList = cacheDao.queryBuilder().where(MeePoCacheDao.Properties.Key.eq(hash)).build().list();
				// Overwrites the first existing row for this key in place; a new row is inserted
				// only when none exists.
				if (cacheList.size() > 0) {
					MeePoCache cache = cacheList.get(0);
					cache.setValue(json);
					cacheDao.update(cache);
				}else {
					MeePoCache cache = new MeePoCache(null, hash, json);
					cacheDao.insert(cache);
				}
			}
		}
	}
	
	/**
	 * Deletes every cache row, both listings and versions; the transfer and thumbnail tables are
	 * untouched.
	 */
	public void clearCache() {
			synchronized (DaoMonitor.class) {	
				MeePoCacheDao cacheDao = daoMaster.newSession().getMeePoCacheDao();			
				cacheDao.deleteAll();
			}
	}
}
