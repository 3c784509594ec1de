/*
 * Runs one queued transfer record (MeePoData) on a worker thread, uploading or downloading it in
 * chunks against the meta and data services. run calls doWork in a loop. Each round reloads the
 * record through DaoMonitor and rebuilds the service clients from the current login. An upload
 * round sends one chunk, while a download round loops over blocks until it finishes or fails; both
 * save the new offset after each chunk so an interrupted transfer can resume. Rounds stop only by
 * exception: TaskEndException unqueues the record, and any other exception marks it as failed.
 */
package com.mirorio.meepo.android.zf.net;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.dataservice.ChunkedUpload;
import com.mirorio.meepo.android.zf.events.UploadCompleteEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.CloudFileFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.metaservice.MetaTreeNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class NetTask implements Runnable{
	/**
	 * Status values compared against data.getStatus(); a record already at STATUS_DONE is not
	 * worked on.
	 */
	public static final short STATUS_WAITING = 0;
	public static final short STATUS_RUNNING = 1;
	public static final short STATUS_DONE = 2;
	/**
	 * Matches data.getOrientation(): true means upload, false means download.
	 */
	public static final boolean ORIENTATION_UPLOAD = true;
	public static final boolean ORIENTATION_DOWNLOAD = false;
	
	User user = null;
	String token = null;
	String userId = null;
	Group userGroup = null;
	GroupList groupList = null;
	/**
	 * File opened for the current block or chunk; it is closed after each use and again in run's
	 * finally.
	 */
	RandomAccessFile localFile = null;
	/**
	 * Reused across blocks and reallocated only when the chunk length changes, e.g. for a shorter
	 * last chunk.
	 */
	byte[] buffer = null;
	
    /**
     * Server version read once by doDownload and sent with every block, so all blocks come from
     * the same version.
     */
    long version = 0;
	DataServiceClient dsc = null;
	MetaServiceClient msc = null;
	
	MeePoData data;
	
	public NetTask(DaoMonitor _daoMonitor, MeePoData _data) {
		data = _data;
		this.daoMonitor = _daoMonitor;
		
	}
	
	/**
	 * Linear search by groupId; returns null when no group matches.
	 */
	Group findGroupById(String groupId, GroupList groupList) {
		for( Group group: groupList.groupList ) {
			if( group.groupId.equals(groupId)) {
				return group;
			}
		}
		return null;
	}
	
	/**
	 * Signals a normal stop of run's loop; run then unqueues the record.
	 */
	public class TaskEndException extends Exception {
		private static final long serialVersionUID = 1L;
		
	}
	
	/**
	 * Signals a failed round; run's generic catch marks the record as errored.
	 */
	public class TaskErrorException extends Exception {

		private static final long serialVersionUID = 1L;
		
	}
	
	/**
	 * Fetches the next block from the stored offset, writes it into the local file and saves the
	 * new offset. Example: with size 1000, offset 900 and a larger chunk size, 100 bytes are
	 * requested. Once they are written the offset reaches 1000, and the record is finished by
	 * throwing TaskEndException.
	 */
	public void downloadOneBlock() throws TaskEndException, TaskErrorException {
		
		long offset = data.getOffset();
		int byteSize = MeePoSession.DEFAULT_CHUNK_SIZE; 
		byteSize = (int)Math.min(byteSize, data.getSize()-data.getOffset());
		
		File tempFile = new File( data.getLocalPath() );
		// A restart from zero removes the old file first, so bytes from an earlier, longer copy
		// cannot remain past the new end.
		if (offset == 0 && tempFile.exists() ) {
			tempFile.delete();
		}
		try {
			// "rws" syncs each write and its metadata to storage before write returns, and the
			// offset is saved only after that.
			localFile = new RandomAccessFile( data.getLocalPath(), "rws"); 
		} catch (FileNotFoundException e) {
			throw new TaskErrorException();
		}
		try {
			localFile.seek(offset);
		} catch (IOException e) {
			throw new TaskErrorException();
		} 
		InputStream is = null ;
		try {
			is = this.dsc.read(data.getGroupId(), data.getCloudPath(), version, offset, byteSize);
		} catch (MeePoIOException e) {
			throw new TaskErrorException();
		} catch( MeePoServerException mse ) {
			// A missing remote entry is recorded as missing and done, and the round still ends as
			// an error.
			if( mse.getErrorCode() == ErrorResponse.ERROR_ENTRY_NOT_EXISTS ) {
				daoMonitor.setDataNotExists(data);
				daoMonitor.setDoneData( data );
			}
			throw new TaskErrorException();
		}
		
		if( buffer==null || buffer.length!=byteSize ) {
			buffer = new byte[ byteSize ];
		}
		
		// One read may return fewer bytes than asked for, so this loops until the block is full or
		// the stream ends; pos holds the bytes actually received.
		int restByteSize = byteSize;
		int pos = 0;
		int len = 0;
		try {
			do {
				len = is.read(buffer, pos, restByteSize);
				if( len>0 ) {
					pos+=len;
					restByteSize-=len;
				} else {
					break;
				}
				
			} while( restByteSize>0 );
			localFile.write(buffer, 0, pos);
			localFile.close();
			is.close();
		} catch (IOException e) {
			IOUtils.closeQuietly(is);
			throw new TaskErrorException();
		}
		// An empty reply before the end would ask for the same block forever.
		if( pos==0 && byteSize>0 ) {
			throw new TaskErrorException();
		}
		// The offset advances by the bytes received rather than by byteSize, so after a short
		// reply the next block starts where this one stopped.
		data.setOffset(offset+pos);
		daoMonitor.setOffsetData(data);
		
		if( data.getOffset()>=data.getSize() ) {
			try {
				localFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			daoMonitor.setEditTimeNow(data);
			daoMonitor.setDoneData( data );
			throw new TaskEndException();
		}
		
	}
	
	/**
	 * Asks the meta service for the current version and size. It then either copies a cached file
	 * of the same version or downloads block by block. The loop has no normal exit:
	 * downloadOneBlock leaves it with TaskEndException when complete, or with TaskErrorException
	 * on failure.
	 */
	public void doDownload() throws TaskEndException, TaskErrorException {
		Meta meta = null;
		try {
			meta = this.msc.getMeta(data.getGroupId(), data.getCloudPath(), false);
		} catch (MeePoIOException e) {
			throw new TaskErrorException();
		} catch( MeePoServerException mse ) {
			throw new TaskErrorException();
		}
		
		// The cache path is {files dir}/Cloud/{group}/{cloud path}, built by nested joinPath
		// calls.
		long cachedVersion = daoMonitor.getCacheDataVersion(data.getGroupId(), data.getCloudPath());
		if( cachedVersion == meta.version ) {
			String filePath = MeePoUtils.joinPath(MainApplication.filesPath.getAbsolutePath(),
					MeePoUtils.joinPath("Cloud", MeePoUtils.joinPath(data.getGroupId(), data.getCloudPath() )));
			File cachedFile;
			try {
				cachedFile = new File( filePath );
				File localFile = new File( data.getLocalPath() );
				File parentDir = new File( localFile.getParent() );
				parentDir.mkdirs();
				FileUtils.copyFile(cachedFile, new File( data.getLocalPath() ) );
				data.setOffset(cachedFile.length());
				daoMonitor.setOffsetData(data);
				data.setSize(cachedFile.length());
				daoMonitor.setDataSize(data);
				daoMonitor.setEditTimeNow(data);
				daoMonitor.setDoneData(data);
				// TaskEndException is not an IOException, so it leaves the method past this catch;
				// only a failed copy falls through to the network download.
				throw new TaskEndException();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new File( data.getLocalPath() ).getParentFile().mkdirs();
		data.setSize( meta.size );
		daoMonitor.setDataSize(data);
		// Kept for downloadOneBlock so every block asks for this same version.
		version = meta.version;
		while(true) {
			downloadOneBlock();
		}
	}
	
	/**
	 * Commits the server-side upload session using the local file's modification time, and marks
	 * the record done. It then patches the cached listing of the file's directory with the
	 * returned Meta and posts UploadCompleteEvent.
	 */
	public void commitChunkedUpload() throws TaskEndException, TaskErrorException {
		File file = new File( data.getLocalPath() );
		String uploadId = data.getUploadId();
		Meta meta = null;
		try {
			long modificationTime = file.lastModified();
			meta = dsc.commitChunkedUpload( data.getGroupId(), data.getCloudPath(), uploadId, modificationTime );
		} catch (MeePoIOException e) {
			throw new TaskErrorException();
		} catch( MeePoServerException mse ) {
			throw new TaskErrorException();
		}
		daoMonitor.setDoneData(data);
		
		// Without a Meta to cache, the method returns normally instead of ending the task.
		if( meta==null) {
			return;
		}
		
		try {
			MetaTreeNode metaTreeNode = null ;
			// The read, patch and write of the cached listing is one step for all NetTasks.
			synchronized (NetTask.class) {
			//删除原来位置的缓存
			metaTreeNode = daoMonitor.getCachedList(data.getGroupId(), MeePoUtils.getFileDir(data.getCloudPath()));
			if( metaTreeNode!=null ) {
				// Drops the old entry of the same name, so the listing holds a single entry for
				// the file once the new Meta is appended.
				for( int i=0;i<metaTreeNode.metaList.size();i++ ) {
					Meta tempMeta = metaTreeNode.metaList.get(i);
					if( tempMeta.name!=null && tempMeta.name.equals(meta.name) ) {
						metaTreeNode.metaList.remove(i);
						break;
					}
				}
			}
			
			//插入新的位置
			if( metaTreeNode!=null ) {
				metaTreeNode.metaList.add(meta);
				try {
					daoMonitor.setCachedList(data.getGroupId(), MeePoUtils.getFileDir(data.getCloudPath()), metaTreeNode);
					Log.e("NetTask", "Insert to group:"+data.getGroupId() );
					Log.e("NetTask", "with directory of:"+ data.getCloudPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			} else {
				//清空上层缓存
				try {
					// With no cached listing for this directory, the cached listings of its parent
					// and grandparent are deleted instead.
					daoMonitor.deleteCachedList(data.getGroupId(),
							MeePoUtils.getParent(MeePoUtils.getFileDir(data.getCloudPath())));
					daoMonitor.deleteCachedList(data.getGroupId(),MeePoUtils.getParent(MeePoUtils.getParent(MeePoUtils.getFileDir(data.getCloudPath()))));
				} catch (Exception e) {}
			}
			}

			// The event carries the group and the directory of the uploaded file.
			CloudFileFragment.mBus.post(new UploadCompleteEvent(data.getGroupId(), MeePoUtils.getFileDir(data.getCloudPath())));
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new TaskEndException();
	}
	
	/**
	 * Sends one chunk per round from the stored offset. Once the offset reaches the size and an
	 * upload id exists, it commits the session instead.
	 */
	public void doUpload() throws TaskEndException, TaskErrorException {
		try {
			localFile = new RandomAccessFile( data.getLocalPath(), "r"); 
		} catch (FileNotFoundException e) {
			throw new TaskErrorException(); 
		}
		long offset = data.getOffset();
		String uploadId = data.getUploadId();
		if( offset>=data.getSize() && uploadId!=null && uploadId.equals("")==false) { // Commit Upload
			commitChunkedUpload();
		} else if( offset>=data.getSize() )	{
			offset = 0;
			uploadId = null;
			data.setOffset(0L);
			daoMonitor.setOffsetData(data);
			Log.e("NetTask", "reset the data upload");
		}
		// An empty stored id is treated as no id: the chunk is sent without one, and the id from
		// its reply is stored below.
		if( uploadId==null || uploadId.equals("")) {
			uploadId = null;
		}
		
		int byteSize = MeePoSession.DEFAULT_CHUNK_SIZE; 
		// Uses data.getOffset(), which the reset above also set to 0. Example: size 1000 and
		// offset 900 give 100 bytes when the chunk size is larger.
		byteSize = (int)Math.min(byteSize, data.getSize()-data.getOffset());
		
		try {
			localFile.seek(offset);
		} catch (IOException e) {
			throw new TaskErrorException();
		} 
		
		if( buffer==null || buffer.length!=byteSize ) {
			buffer = new byte[ byteSize ];
		}
		
		try {
			localFile.read(buffer);
			localFile.close();
		} catch (IOException e) {
			throw new TaskErrorException();
		}
		
		ChunkedUpload up = null;
		try {
			up = dsc.chunkedUpload(uploadId, data.getGroupId(), offset, buffer);
		} catch (MeePoIOException e) {
			throw new TaskErrorException();
		} catch( MeePoServerException mse ) {
			// A server rejection clears the id and offset in the record and in the database, so
			// the next attempt starts a new session from byte 0. A MeePoIOException leaves both
			// unchanged, so the retry resumes at the same offset.
			data.setUploadId("");
			data.setOffset(0L);
			daoMonitor.setDataUploadId(data);
			daoMonitor.setDataOffset(data);
			throw new TaskErrorException();
		}
		
		// The offset advances by the full chunk length that was read and sent.
		data.setOffset(offset+byteSize);
		daoMonitor.setOffsetData(data);
		if( uploadId==null ) {
			data.setUploadId(up.uploadId);
			daoMonitor.setDataUploadId(data);
		}
		
	}
	
	/**
	 * Reloads the record each round so that stop requests and progress saved elsewhere are seen. A
	 * done or missing record ends the task, and a stopped one is set back to waiting. Credentials
	 * are read fresh, and both clients are rebuilt with the current token before one upload or
	 * download step.
	 */
	public void doWork() throws TaskEndException, TaskErrorException {
		data = daoMonitor.getDataById( data.getId() );
		if( data==null  || data.getStatus()==STATUS_DONE) {
			throw new TaskEndException();
		}
		
		if( data.getStopped()) {
			daoMonitor.setWaitData(data);
			throw new TaskEndException();
		}
		
		if( data.getStatus()!=STATUS_RUNNING ) {
			daoMonitor.setDataRunning( data );
		}
		userId = LocalLoginSession.getInstance().getCurrentUser().userId;
		token = LocalLoginSession.getInstance().getCurrentToken();
		groupList = LocalLoginSession.getInstance().getCurrentGroupList();
		
		msc = new MetaServiceClient( MainApplication.api_host, token);
		dsc = new DataServiceClient( MainApplication.api_content_host, token);
		
		if ( userId != null ) {
			// The user's own group is looked up by user id; without it the round fails below.
			userGroup = LocalLoginSession.getInstance().getGroupById(userId);
		}
		
		if( userId==null  || token == null || groupList==null || userGroup==null) {
			throw new TaskErrorException();
		}
		// true is ORIENTATION_UPLOAD.
		if( data.getOrientation() ) { //Upload
			this.doUpload();
		} else { //Download
			this.doDownload();
		}
		
		
	}
	
	/**
	 * Persistence layer through which every record change in this class is saved.
	 */
	private DaoMonitor daoMonitor;
	@Override
	public void run() {
		try {
			while( true ) {
				doWork();
			}
		} catch( TaskEndException e ) {
			if( data!=null ) {
				daoMonitor.unQueue(data);
			}
			
		} catch( Exception te ) {
			if( data!=null) {
				daoMonitor.setDataError( data );
			}
		} finally {
			// A block or round that ended early leaves its local file open.
			IOUtils.closeQuietly(localFile);
		}
	}

}
