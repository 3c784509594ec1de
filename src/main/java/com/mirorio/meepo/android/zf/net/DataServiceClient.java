/*
 * Client for file-data calls against the server: thumbnail reads, ranged reads, single-request
 * streaming upload, and chunked upload with a final commit. Each file call builds a path of the
 * form /groups/{group}/roots/{root}/files/{encoded path} and turns it into a full URL through
 * MeePoSession.buildURL, using the stored base URI and token. It then either opens its own
 * HttpURLConnection or hands off to MeePoSession.post. Reads return the live response stream,
 * which the caller must consume and close. Server errors arrive as a JSON body on the error stream
 * and are rethrown as MeePoServerException; transport failures become MeePoIOException.
 */
package com.mirorio.meepo.android.zf.net;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.meepo.android.zf.dataservice.ChunkedUpload;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.metaservice.Meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DataServiceClient {
	
	String baseURI = null;
	String token = null;
	/**
	 * Root segment used by the overloads that take no root; it starts as the session's default
	 * root.
	 */
	String root = MeePoSession.DEFAULT_ROOT;
	/**
	 * Size of the copy buffer and of the HTTP chunks in upload; 256 KiB by default.
	 */
	int bufferSize = MeePoSession.DEFAULT_BUFFER_SIZE;

	/**
	 * Stores the server base URI and access token; each URL built here appends the token as a
	 * query parameter when it is non-null.
	 */
	public DataServiceClient(String baseURI, String token){
		this.baseURI = baseURI;
		this.token = token;
	}

	/**
	 * Convenience overload that uses this client's root field.
	 */
	public InputStream getThumbnails(String groupID, String path, long version, String format, String size) throws MeePoIOException, MeePoServerException{
		return this.getThumbnails(groupID, this.root, path, version, format, size);
	}
	public InputStream getThumbnails(String groupID, String root, String path, long version, String format, String size) throws MeePoIOException, MeePoServerException{
		String remoteAction = null;
		String remotePath = null;
		try{
			// The path gets a leading slash and is then percent-encoded as one segment, slashes
			// included: "docs/a b.jpg" becomes "/docs/a b.jpg" and then "%2Fdocs%2Fa+b.jpg";
			// buildURL later turns the "+" into "%20".
			remotePath = URLEncoder.encode(path.startsWith("/")?path:("/" + path), "UTF-8");
		}catch(java.io.UnsupportedEncodingException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
		remoteAction = "/groups/" + groupID + "/roots/" + root + "/files/" + remotePath + "/thumbnails";
		// Query parameters as name/value pairs; a null format or size is dropped by the URL
		// encoder rather than sent empty.
		String[] params = {"version", String.valueOf(version), "format", format, "size", size};
		String remoteFile = MeePoSession.buildURL(this.baseURI, remoteAction, MeePoSession.DEFAULT_API_VERSION, params , this.token, null);
		return readContent(remoteFile);
	}
	
	/**
	 * Opens a GET to a complete URL and returns the body stream unread; the connection stays open
	 * until the caller closes that stream.
	 */
	public static InputStream readContent(String contentURL) throws MeePoIOException, MeePoServerException{
		URL url = null;
		try{
			url = new URL(contentURL);
		}catch(java.net.MalformedURLException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
		
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection)url.openConnection();
		}catch(IOException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
		}
		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException ex) {
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setConnectTimeout(MeePoSession.SERVER_CONNECTION_TIMEOUT);
		// Reads use the longer data timeout (120 s) since bodies can be large.
		conn.setReadTimeout(MeePoSession.SERVER_DATA_TIMEOUT);
		
		//send API invoker
		try{
			// getResponseCode forces the request to be sent now, so connection failures surface
			// here as network errors before the body is touched.
			conn.getResponseCode();
		}catch(IOException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
		}

		InputStream is = null;
		try{
			is = conn.getInputStream();
		}catch(IOException ex){
			// HttpURLConnection throws from getInputStream for error statuses; with no error body
			// there is nothing to parse, so the case is reported as a network failure.
			if (conn.getErrorStream() == null) {
				throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
			}
			DataInputStream inputStream = new DataInputStream(conn.getErrorStream());
			if (inputStream!=null) {
				String returnJSON;
				try {
					returnJSON = MeePoUtils.getStreamData(inputStream);
					
					ObjectMapper mapper = new ObjectMapper();
					// The error body is expected to be JSON matching ErrorResponse; a body that
					// does not parse ends up as a network exception instead.
					ErrorResponse cause = mapper.readValue(returnJSON, ErrorResponse.class);
					throw new MeePoServerException(cause);
				} catch (IOException e) {
					throw new MeePoIOException(e.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
				}
			}
		}
		return is;
	}
	
	/**
	 * Convenience overload that uses this client's root field.
	 */
	public InputStream read(String groupID, String path, long version, long offset, long size) throws MeePoIOException, MeePoServerException{
		return this.read(groupID, this.root, path, version, offset, size);
	}
	public InputStream read(String groupID, String root, String path, long version, long offset, long size) throws MeePoIOException, MeePoServerException{
		String remoteAction = null;
		String remotePath = null;
		try{
			remotePath = URLEncoder.encode(path.startsWith("/")?path:("/" + path), "UTF-8");
		}catch(java.io.UnsupportedEncodingException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
		remoteAction = "/groups/" + groupID + "/roots/" + root + "/files/" + remotePath;
		// offset and size select a byte range of the given version; all three values are always
		// sent.
		String[] params = {"version", String.valueOf(version), "offset", String.valueOf(offset), "size", String.valueOf(size)};
		String remoteFile = MeePoSession.buildURL(this.baseURI, remoteAction, MeePoSession.DEFAULT_API_VERSION, params , this.token, null);
		// the full URL carries the token, so only the path is logged
		Log.e("DataServiceClient", remoteAction);
		return readContent(remoteFile);
	}
	
	/**
	 * Sends the whole stream in one POST with chunked transfer encoding and returns the server's
	 * metadata for the stored file. The caller's input stream is closed only after a successful
	 * copy.
	 */
	public Meta upload(String groupID, String root, String path, InputStream inputStream, long modified, ProgressNotify progressNotify) throws MeePoIOException, MeePoServerException {
		String remoteAction = null;
		String remotePath = null;
		try{
			remotePath = URLEncoder.encode(path.startsWith("/")?path:("/" + path), "UTF-8");
		}catch(java.io.UnsupportedEncodingException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}

		remoteAction = "/groups/" + groupID + "/roots/" + root + "/files/" + remotePath;
		// modified travels as a query parameter because the body carries only the raw file bytes.
		String[] params = {"modified", String.valueOf(modified)};
		
		String contentURL = MeePoSession.buildURL(this.baseURI, remoteAction, MeePoSession.DEFAULT_API_VERSION, params, this.token, null);
		URL url = null;
		try{
			url = new URL(contentURL);
		}catch(java.net.MalformedURLException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection)url.openConnection();
		}catch(IOException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
		}
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException ex) {
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("Accept", "application/json");
		conn.setConnectTimeout(MeePoSession.SERVER_CONNECTION_TIMEOUT);
		conn.setReadTimeout(MeePoSession.SERVER_DATA_TIMEOUT);
		// The body is sent in chunks as it is read, not held in memory whole.
		conn.setChunkedStreamingMode(bufferSize);
		
		DataOutputStream outputStream = null;
		try {
			outputStream = new DataOutputStream(conn.getOutputStream());
		} catch (IOException ex) {
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
		}
		// nRead is cumulative, so progressNotify receives the total sent so far, not the size of
		// each read: with full 256 KiB reads of a 600 KiB file it sees 262144, 524288, then
		// 614400.
		long nRead = 0;
		byte[] buffer = new byte[bufferSize];
		int bytes=0;
		try {
			while((bytes = inputStream.read(buffer)) != -1)
			{
				nRead+=bytes;
				outputStream.write(buffer, 0, bytes);
				if(progressNotify != null){
					progressNotify.makeNotification(nRead);
				}
			}
			inputStream.close();
			
			// Closing the output stream completes the chunked body; the response can only be read
			// after that.
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			throw new MeePoIOException(e.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
		}

		Meta meta = null;
		try {
			//get response.
			DataInputStream responseStream = new DataInputStream(conn.getInputStream());

			// A success body is parsed into Meta with a fresh default mapper.
			String returnJSON = MeePoUtils.getStreamData(responseStream);
			
			ObjectMapper mapper = new ObjectMapper();
			meta = mapper.readValue(returnJSON, Meta.class);
			
		} catch (IOException e) {
			e.printStackTrace();
			// Same error handling as readContent: no error body means a network failure, otherwise
			// the parsed ErrorResponse is thrown.
			if (conn.getErrorStream() == null) {
				throw new MeePoIOException(e.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
			}
			DataInputStream errorStream = new DataInputStream(conn.getErrorStream());
			if (errorStream!=null) {
				try {
					String returnJSON = MeePoUtils.getStreamData(errorStream);
					
					ObjectMapper mapper = new ObjectMapper();
					ErrorResponse cause = mapper.readValue(returnJSON, ErrorResponse.class);
					throw new MeePoServerException(cause);
				} catch (IOException e1) {
					throw new MeePoIOException(e1.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
				}
			}
		}
		return meta;
	}
	
    /**
     * Uploads a piece of a file to Meepo Server
     * <p/>
     * <p> The ChunkedUpload API allows you to upload a file's data in pieces.  First you upload
     * the pieces to Meepo, then you call commitChunkedUpload() to have Meepo assemble the pieces
     * into a single file. </p>
     *
     * @param uploadId  The chunked_upload_id from the previous chunk or <code>null</code> if it's the first chunk
     * @param groupId   Group id
     * @param offset    The offset of this chunk in the file
     * @param data      The content of this chunk
     * @return The <code>ChunkedUpload</code> object containing the uploadId and the offset of the next chunk.
     * @throws MeePoIOException      If there was an error streaming file data over the network.
     * @throws MeePoServerException  If Meepo responded with an error.
     */
    public ChunkedUpload chunkedUpload(String uploadId, String groupId, long offset, byte[] data) throws MeePoIOException, MeePoServerException
    {
        // Chunks are posted per group, not per path; the destination path is only given at commit.
        String action = "/groups/" + groupId + "/chunked_upload";
        
        ArrayList<String> args = new ArrayList<String>();
        args.add("offset");
        args.add(String.valueOf(offset));
        // offset is always sent, and upload_id is added only when continuing an upload, so the
        // pair list has two or four entries.
        if (uploadId != null) {
            args.add("upload_id");
            args.add(String.valueOf(uploadId));
        }

        String[] params = MeePoSession.getStringArray(args);
        
        // Passing the byte array as the post object makes MeePoSession send it raw as
        // application/octet-stream with the longer data timeout, instead of serializing it to
        // JSON.
        return MeePoSession.post(baseURI, action, params, token, data, ChunkedUpload.class);
    }
    
    /**
     * Convenience overload that uses this client's root field.
     */
    public Meta commitChunkedUpload(String groupId, String path, String uploadId, long modified) throws MeePoIOException, MeePoServerException{
    	return this.commitChunkedUpload(groupId, this.root, path, uploadId, modified);
    }
    public Meta commitChunkedUpload(String groupId, String root, String path, String uploadId, long modified) throws MeePoIOException, MeePoServerException{
    	String action = null;
		String remotePath = null;
		try{
			remotePath = URLEncoder.encode(path.startsWith("/")?path:("/" + path), "UTF-8");
		}catch(java.io.UnsupportedEncodingException ex){
			throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
		}
        action = "/groups/" + groupId + "/roots/" + root + "/files/" + remotePath + "/commit_chunked_upload";
        // A null uploadId is dropped from the query by the URL encoder rather than sent empty.
        String[] params = {"upload_id", uploadId, "modified", String.valueOf(modified)};
        
        // No body is posted; the server's reply is parsed into Meta.
        return MeePoSession.post(baseURI, action , params, token, null, Meta.class);
    }

	
}
