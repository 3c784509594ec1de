/*
 * Builds the REST paths for one group's file tree and sends file operations on them through
 * MeePoSession, each call returning the resulting Meta. A file path takes the form
 * /groups/{group}/roots/{root}/files/{encoded path}/{action}. The base URI and token given to the
 * constructor go with every request. Every operation also has an overload without a root argument,
 * which uses the root field; that field is "meepo" unless setRoot has changed it.
 */
package com.mirorio.meepo.android.zf.net;

import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.metaservice.Meta;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MetaServiceClient {
	/**
	 * baseURI and token are handed to MeePoSession with each request; the methods below only build
	 * the path part.
	 */
	String baseURI = null;
	String token = null; 
	/**
	 * Root used by the overloads that take no root argument.
	 */
	String root = "meepo";
	
	public MetaServiceClient( String baseURI, String token ) {
		this.baseURI = baseURI;
		this.token = token ;
	}
	
	public void setRoot( String root ) {
		this.root = root;
	}
	
	protected String getSpaceURI( String groupId ) {
		return "/groups/"+groupId;
	}
	
	protected String getRootURI( String groupId, String root ){
		return getSpaceURI(groupId) + "/roots/" + root;
	}
	
	/**
	 * A missing leading slash is added, then the whole path is URL-encoded as one segment. For
	 * example, "a/b c.txt" under group g1 and root meepo becomes
	 * /groups/g1/roots/meepo/files/%2Fa%2Fb+c.txt.
	 */
	protected String getFileURI( String groupId, String root, String path ) {
		if( path.startsWith("/")==false) {
			path = "/" + path;
		}
		String result = null ;
		// Every Java platform must support UTF-8, so this catch is not reached and result is not
		// left null.
		try {
			result =  getRootURI( groupId, root ) + "/files/" + URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		return  result;
		
	}
	
	protected String getTrashURI(String groupId, String root) {
		return getRootURI(groupId, root)+"/trashes";
	}
	
	/**
	 * Same encoding as getFileURI, but the path segment goes under /trashes/ instead of /files/.
	 */
	protected String getTrashURI( String groupId, String root, String path ) {
		if( path.startsWith("/")==false) {
			path = "/" + path;
		}
		String result = null ;
		try {
			result =  getRootURI( groupId, root ) + "/trashes/" + URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		return  result;
		
	}
	

	
	public Meta createFolder(String groupId, String path ) throws MeePoIOException, MeePoServerException {
		return createFolder(groupId, this.root, path);
	}
	
	public Meta createFolder(String groupId, String root, String path ) throws MeePoIOException, MeePoServerException {
		// The action name is appended after the encoded path, e.g.
		// .../files/%2Fdocs/create_folder, and no parameters are sent.
		String uri = getFileURI( groupId, root, path)+"/create_folder";
		return MeePoSession.post(this.baseURI, uri, null, this.token, null, Meta.class );
	}
	
	public Meta delete(String groupId, String path ) throws MeePoIOException, MeePoServerException {
		return delete(groupId, this.root, path);
	}
	public Meta delete(String groupId, String root, String path ) throws MeePoIOException, MeePoServerException {
		// delete posts the trash action on the file's path.
		String uri = getFileURI( groupId, root, path)+"/trash";
		return MeePoSession.post(this.baseURI, uri, null, this.token, null, Meta.class );
	}
	
	public Meta move(String groupId, String path, String toPath ) throws MeePoIOException, MeePoServerException {
		return move( groupId, this.root, path, toPath);
	}
	
	public Meta move(String groupId, String root, String path, String toPath  ) throws MeePoIOException, MeePoServerException {
		String uri = getFileURI( groupId, root, path)+"/move";
		// Parameters are passed as a flat array of alternating names and values.
		String[] params = {"to_path", toPath};
		return MeePoSession.post(this.baseURI, uri, params, this.token, null, Meta.class );
	}
	
	public Meta utime(String groupId, String path, long accessed, long modified ) throws MeePoIOException, MeePoServerException {
		return utime(groupId, this.root, path, accessed, modified);
	}
	
	public Meta utime(String groupId, String root, String path, long accessed, long modified  ) throws MeePoIOException, MeePoServerException {
		String uri = getFileURI( groupId, root, path)+"/utime";
		String[] params = {"accessed", String.valueOf(accessed), "modified", String.valueOf(modified) };
		return MeePoSession.post(this.baseURI, uri, params, this.token, null, Meta.class );
	}
	
	public Meta getMeta(String groupId, String path, boolean list) throws MeePoIOException, MeePoServerException {
		return getMeta( groupId, this.root, path, list) ;
	}
	
	public Meta getMeta(String groupId, String root, String path, boolean list) throws MeePoIOException, MeePoServerException {
		String uri = getFileURI( groupId, root, path)+"/meta";
		// list is sent as "true" or "false"; getMeta is the only operation here that uses GET.
		String[] params = {"list", String.valueOf(list) };
		return MeePoSession.get(this.baseURI, uri, params, this.token, Meta.class );
	}
	
	

	
	
}
