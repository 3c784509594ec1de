/*
 * Static helpers shared by the network clients: URL construction, generic JSON-over-HTTP requests
 * and response parsing. buildURL assembles host, API version, path, encoded parameters, token and
 * locale. makeRequest uses it to open a connection, send an optional JSON or raw byte body and
 * return the response text, and requestForObject then maps that text onto a class with one shared
 * ObjectMapper. The default locale is process-wide mutable state, read by every URL built without
 * an explicit locale. Failures surface as MeePoIOException for transport or parsing problems and
 * as MeePoServerException for error responses.
 */
package com.mirorio.meepo.android.zf.net;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MeePoSession {
    public static final String DEFAULT_ROOT = "meepo";
    public static final int DEFAULT_BUFFER_SIZE = 256 * 1024; // default is 256Kb
    public static final int SERVER_CONNECTION_TIMEOUT = 30000; // (30s) by default
    public static final int SERVER_READ_TIMEOUT = 30000; // (30s) by default
    public static final int SERVER_DATA_TIMEOUT = 120000; //(120s) by default
    public static final String LOCALE_CN = "zh_CN";
    public static final String LOCALE_EN = "en_US";
    public static final int DEFAULT_CHUNK_SIZE = 256*1024;
    /**
     * Version number placed as the first path segment of every URL, as in host/0/groups/...
     */
    public static int DEFAULT_API_VERSION = 0;
    public static String DEFAULT_API_VERSION_STRING = "0";
    /**
     * Locale appended to URLs when the caller passes none; it changes only through
     * setDefaultLocale.
     */
    static String defaultLocale = LOCALE_CN;
    
    /**
     * One mapper shared by all requests; the static block makes it ignore unknown JSON properties,
     * so extra response fields do not fail parsing.
     */
    protected static ObjectMapper objectMapper = new ObjectMapper();
    static {
    	objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    /**
     * Accepts only the two known locale strings; any other value leaves the current default
     * unchanged, and a null locale throws NullPointerException.
     */
    public static void setDefaultLocale(String locale){
    	if(locale.equals(LOCALE_CN)){
    		defaultLocale = LOCALE_CN;
    	}
    	
    	if(locale.equals(LOCALE_EN)){
    		defaultLocale = LOCALE_EN;
    	}
    }
    
    public static String getDefaultLocale(){
    	return defaultLocale;
    }
    
    /**
     * Joins name/value pairs into a query string, encoding each name and value. Pairs with a null
     * value are skipped: {"version","3","format",null,"size","s"} yields "version=3&size=s", and a
     * list whose values are all null yields an empty string.
     */
    private static String urlencode(String[] params) throws UnsupportedEncodingException {

        // An odd length means a name is left without a value.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Params must have an even number of elements.");
        }

        String result = "";
        boolean firstTime = true;
        for (int i = 0; i < params.length; i = i + 2) {
        	if(params[i+1] == null){
        		continue; //we should not emit empty params.
        	}
            if (firstTime) {
                firstTime = false;
            } else {
                result += "&";
            }
            result += URLEncoder.encode(params[i], "UTF-8") + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
        }

        return result;
    }
    
    public static String buildURL(String host, String path, int api, String[] params, String token, String locale) {

        String base = null;
        try {
            base = new String(host);
            if (!base.endsWith("/")) // add trailing slash if needed
                base += "/";

            if (path.startsWith("/"))
                base += api + path + "?";
            else
                base += api + "/" + path + "?";

            if (params != null && params.length > 0) 
                base += urlencode(params);
            
			if (token != null) { // user-specific call
				// A separator is needed only if something already follows the '?'.
				if (!base.endsWith("?"))
					base += "&";
				base += "token=";
				base += token;
			}
				
            // locale is always appended, so every URL carries at least one parameter.
            if (!base.endsWith("?"))
                base += "&";
            base += "locale=";	
            if(locale != null){
                base += locale;
            }else{
                base += defaultLocale;
            }

            // replace spaces and * manually; not doing so may cause
            // httppostrequest to fail
            base = base.replace("+", "%20");
            base = base.replace("*", "%2A");

        } catch (UnsupportedEncodingException e) {
            base = null;
        }

        return base;
    }
    
    /**
     * Shorthand that uses the default API version and the current default locale.
     */
    public static <T> T get(String host, String urlSuffix, String[] params, String token, Class<T> clazz)  throws MeePoIOException, MeePoServerException  {
        return get(host, urlSuffix, DEFAULT_API_VERSION, params, token, defaultLocale, clazz);
    }
    public static <T> T get(String host, String urlSuffix, int api, String[] params, String token, String locale, Class<T> clazz)  throws MeePoIOException, MeePoServerException  {
	    return requestForObject("GET", host, urlSuffix, api, params, token, locale, null, clazz);
	}
    
    public static <T> T post(String host, String urlSuffix, String[] params, String token, Object postObj, Class<T> clazz)  throws MeePoIOException, MeePoServerException  {
        return post(host, urlSuffix, DEFAULT_API_VERSION, params, token, defaultLocale, postObj, clazz);
    }
    public static <T> T post(String host, String urlSuffix, int api, String[] params, String token, String locale, Object postObj, Class<T> clazz)  throws MeePoIOException, MeePoServerException  {
        return requestForObject("POST", host, urlSuffix, api, params, token, locale, postObj, clazz);
    }

    public static <T> T put()  {
        return null;
    }
    /**
     * Uses the default API version and the current default locale.
     */
    public static <T> T delete(String host, String urlSuffix, String[] params, String token, Object postObj, Class<T> clazz)  throws MeePoIOException, MeePoServerException  {
        return requestForObject("DELETE", host, urlSuffix, DEFAULT_API_VERSION, params, token, defaultLocale, postObj, clazz);
    }
    
    /**
     * Sends the request and maps the response text onto clazz; the two steps throw the exceptions
     * of makeRequest and getObjectFromString respectively.
     */
    public static <T> T requestForObject(String method, String host, String urlSuffix, 
    		int api, String[] params, String token, String locale,
    		Object postObj, Class<T> clazz)  throws MeePoIOException, MeePoServerException  {
        
    	String response = makeRequest(method, host, urlSuffix, api, params, token, locale, postObj);
    	
    	return getObjectFromString(response, clazz);
    }
    
    /**
     * Every parse failure, whether malformed JSON or a shape that does not fit clazz, becomes a
     * MeePoIOException with RESPONSE_PARSE_EXCEPTION.
     */
    public static <T> T getObjectFromString(String responseBody, Class<T> clazz) throws MeePoIOException {
    	try{
    		return objectMapper.readValue(responseBody, clazz);
    	}catch(JsonParseException ex){
    		ex.printStackTrace();
    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.RESPONSE_PARSE_EXCEPTION);
    	}catch(JsonMappingException ex){
    		ex.printStackTrace();
    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.RESPONSE_PARSE_EXCEPTION);
    	}catch(IOException ex){
    		ex.printStackTrace();
    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.RESPONSE_PARSE_EXCEPTION);
    	}
    }

    /**
     * Returns the raw success body as a string. postObj decides the body: null sends none, a
     * byte[] is sent as-is, and anything else is serialized to JSON first.
     */
    public static String makeRequest(
        String method,
        String host,
        String urlSuffix,
        int api,
        String[] params,
        String token,
        String locale,
        Object postObj
    )  throws MeePoIOException, MeePoServerException {
        String postJSON = null;
        byte[] bytesArray=null;
        if( (postObj != null) ){
        	if(postObj instanceof byte[]){
        		bytesArray = (byte[])postObj;
        	}else{
        		try{
	                postJSON = objectMapper.writeValueAsString(postObj);
	        	}catch(JsonProcessingException ex){
	        		throw new MeePoIOException(ex.getMessage(), MeePoIOException.REQUEST_PARSE_EXCEPTION);
	        	}
        	}
        }
        //create URL
        URL url = null;
    	try{
    		url = new URL(MeePoSession.buildURL(host, urlSuffix, api, params , token, locale));
    	}catch(MalformedURLException ex){
    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
    	}
    	
        HttpURLConnection conn = null;
        try{
        	conn = (HttpURLConnection)url.openConnection();
        }catch(IOException ex){
    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
    	}

        try{
        	conn.setRequestMethod(method);
        }catch(ProtocolException ex){
    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.PROTOCOL_EXCEPTION);
    	}
        
        //build and append POST entity
        if (postJSON != null || bytesArray != null) {
            conn.setDoOutput(true);
        }
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        // Content type and read timeout follow the body kind: raw bytes get
        // application/octet-stream and 120 s, everything else gets application/json and 30 s.
        if(bytesArray!=null){
        	conn.setRequestProperty("Content-Type", "application/octet-stream");
        }else{
        	conn.setRequestProperty("Content-Type", "application/json");
        }
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(MeePoSession.SERVER_CONNECTION_TIMEOUT);
        if(bytesArray!=null){
        	conn.setReadTimeout(MeePoSession.SERVER_DATA_TIMEOUT);
        }else{
        	conn.setReadTimeout(MeePoSession.SERVER_READ_TIMEOUT);
        }
        
        //send post data if needed.
        if(postJSON != null || bytesArray != null){
	        DataOutputStream os = null;
	        try {
	            os = new DataOutputStream(conn.getOutputStream());
	            if(bytesArray!=null){
	            	os.write(bytesArray);
	            }else{
	            	os.write(postJSON.getBytes("UTF-8"));
	            }
	            os.flush();
	            os.close();
	        } catch (IOException ex) {
	    		throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
	        }
        }
        
        DataInputStream responseStream;
        try{
        	responseStream = new DataInputStream(conn.getInputStream());
        	String responseBody = MeePoUtils.getStreamData(responseStream);
        	responseStream.close();
        	return responseBody;
        }catch(IOException ex){
        	ex.printStackTrace();
        	// An error status with no error body is reported as a network failure.
        	if (conn.getErrorStream() == null) {
        		throw new MeePoIOException(ex.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
        	}
        	DataInputStream errorResponseStream = new DataInputStream(conn.getErrorStream());
        	ErrorResponse cause = null;
        	if (errorResponseStream!=null) {
				try {
					String returnJSON = MeePoUtils.getStreamData(errorResponseStream);
					// An error body that is not valid ErrorResponse JSON is reported as a network
					// exception instead of a server one.
					cause = objectMapper.readValue(returnJSON, ErrorResponse.class);
					Log.w("MeePoSession", returnJSON);
				} catch (IOException e) {
					throw new MeePoIOException(e.getMessage(), MeePoIOException.NETWORK_EXCEPTION);
				}
			}
    		 
    		throw new MeePoServerException(cause);
        }
    }
    
    /**
     * Copies the list into a new array in the same order; an empty list gives an empty array.
     */
    public static String[] getStringArray(ArrayList<String> arr) 
    { 
        // declaration and instantiation  
        String str[] = new String[arr.size()];  
   
        // Convert ArrayList to object array 
        for (int j = 0; j < arr.size(); j++) { 
           
            // Assign each value to String array 
            str[j] = arr.get(j); 
        } 
        
        return str; 
    }
}
