/*
 * Static helpers that move a whole file between local storage and the data service in one call,
 * using the token of the current LocalLoginSession. downloadFile streams one read from offset 0
 * into a local file. uploadWholeFile hands a file stream to DataServiceClient.upload.
 * chunkedUploadFile sends the file in chunkSize pieces under one upload id and then commits them.
 * No progress is saved between calls, so a failed call starts over.
 */
package com.mirorio.meepo.android.zf.net;

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.dataservice.ChunkedUpload;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class NetworkFileTools {
	static String root = "meepo";
	/**
	 * bufferSize is the copy buffer for downloads and chunkSize the piece length for chunked
	 * uploads; both are 262144 bytes.
	 */
	static int bufferSize = 256*1024;
	static int chunkSize = 256*1024;
	public static void downloadFile(String groupId, String path, long version, long size, String localFileName, 
			ProgressNotify progressNotify) throws MeePoIOException, MeePoServerException{
		// Passes the literal "meepo" as the root.
		downloadFile(groupId, "meepo", path, version, size, localFileName, progressNotify);
	}
	
	public static void downloadFile(String groupId, String root, String path, long version, long size, String localFileName, 
			ProgressNotify progressNotify) throws MeePoIOException, MeePoServerException{
		
		
		String token = LocalLoginSession.getInstance().getCurrentToken();
		// With no token, fails at once with ERROR_INVALID_TOKEN and makes no request.
		if( token==null) {
			ErrorResponse er = new ErrorResponse();
			er.errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
			throw new MeePoServerException(er);
		}
		DataServiceClient dsc = new DataServiceClient(MainApplication.api_content_host, token);
	
		// A single request covers bytes 0 to size.
		InputStream inputStream = dsc.read(groupId, root, path, version, 0L, size);
		OutputStream outputStream;
		try {
			outputStream = new FileOutputStream(localFileName);
		} catch (FileNotFoundException e1) {
			try {
				inputStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			// The input stream is closed before the local storage error is raised.
			throw new MeePoIOException( e1.getMessage(), MeePoIOException.LOCAL_STORAGE_ERROR );
		}
		
		long written = 0;
		byte[] read_buffer = new byte[ bufferSize ];
		try {
			
			while(true)
			{
				int read = inputStream.read(read_buffer);

				if (read == -1) {
					break;
				}

				outputStream.write(read_buffer, 0, read);
				written += read;
				if( progressNotify!=null ) {
					// Reports the total bytes written so far, not a fraction.
					progressNotify.makeNotification(written);
				}
			}
		
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
			// Any IOException from reading or writing is raised as NETWORK_EXCEPTION after both
			// streams are closed.
			throw new MeePoIOException(e.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
		}
		
				
		
	}
	
	public static void uploadWholeFile(String groupId, String root, String path, String localFileName, 
			ProgressNotify progressNotify) throws MeePoIOException, MeePoServerException{
		
		File file = new File(localFileName);
		// A missing file, a directory or a missing token returns without error and uploads
		// nothing.
		if( file.isDirectory() || file.exists()==false ) {
			return;
		}
		
		long modificationTime = file.lastModified();
		String token = LocalLoginSession.getInstance().getCurrentToken();
		if( token==null) {
			return;
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream( localFileName );
		} catch (FileNotFoundException e) {
			throw new MeePoIOException( e.getMessage(), MeePoIOException.LOCAL_STORAGE_ERROR );
		}
		
		DataServiceClient dsc = new DataServiceClient(MainApplication.api_content_host, token);
		dsc.upload(groupId, root, path, inputStream, modificationTime, progressNotify);
	}

	
	/**
	 * Example for a 600000-byte file: 262144 at offset 0, 262144 at 262144, 75712 at 524288, then
	 * 0, which ends the loop.
	 */
	static long getCurrentChunkSize( long offset, long size ) {
		return Math.min(size - offset, chunkSize);
	}
	
	public static Meta chunkedUploadFile( String groupId, String root, String path, String localFileName ) throws MeePoIOException, MeePoServerException {
		File file = new File(localFileName);
		if( file.isDirectory() || file.exists()==false ) {
			return null;
		}
		
		long modificationTime = file.lastModified();
		long fileSize = file.length();
		String token = LocalLoginSession.getInstance().getCurrentToken();
		if( token==null) {
			return null;
		}
		DataServiceClient dsc = new DataServiceClient(MainApplication.api_content_host, token);
		
		long totalRead = 0;
		byte[] buffer = new byte[chunkSize];
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream( localFileName );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new MeePoIOException( e.getMessage(), MeePoIOException.LOCAL_STORAGE_ERROR );
		}
		
		long currentPackageSize = getCurrentChunkSize(totalRead, fileSize);
		if( currentPackageSize!=buffer.length ) {
			buffer = new byte[ (int)(currentPackageSize) ];
		}
		
		ChunkedUpload chunkedUpload=null;
		
		try {
			int read = inputStream.read(buffer);
			// The first chunk is sent with no upload id at offset 0; the uploadId in its reply is
			// used for every later chunk and for the commit.
			chunkedUpload = dsc.chunkedUpload(null, groupId, 0L, buffer);
			totalRead+=read;
		} catch (IOException e1) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			throw new MeePoIOException( e1.getMessage(), MeePoIOException.LOCAL_STORAGE_ERROR );
		}
		
		try {
			while(true) {
				currentPackageSize = getCurrentChunkSize(totalRead, fileSize);
				if( currentPackageSize<=0 ) {
					break;
				}
				// Shrinks the buffer for the shorter last chunk, so no bytes past the file's end
				// are sent.
				if( currentPackageSize!=buffer.length ) {
					buffer = new byte[ (int)(currentPackageSize) ];
				}
				int read = inputStream.read(buffer);
				if( read==-1 ) {
					break;
				}
				// Each chunk's offset is the count of bytes sent before it.
				dsc.chunkedUpload(chunkedUpload.uploadId, groupId, totalRead, buffer);
				totalRead+=read;
			}
		} catch (IOException e) {
			try {
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			throw new MeePoIOException( e.getMessage(), MeePoIOException.LOCAL_STORAGE_ERROR );
		}
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Commits all chunks as root/path, carrying the local modification time.
		return dsc.commitChunkedUpload( groupId, root, path, chunkedUpload.uploadId, modificationTime );
	}	
}
