/*
 * Checked exception tagged with one of the negative codes below; getErrorCode returns the code
 * passed at construction.
 */
package com.mirorio.meepo.android.zf.exception;

public class MeePoIOException extends MeePoException
{

	private static final long serialVersionUID = 1L;
		
	public static final int NETWORK_EXCEPTION = -100;
	public static final int PROTOCOL_EXCEPTION = -101;
	public static final int SSL_EXCEPTION = -102;
	public static final int LOCAL_STORAGE_ERROR = -103;
	public static final int REQUEST_PARSE_EXCEPTION = -104;
	public static final int RESPONSE_PARSE_EXCEPTION = -105;
	public static final int UNKNOWN_ERROR = -999;
	
	/**
	 * The sole constructor overwrites this default, so it shows only if passed in.
	 */
	protected int errorCode = UNKNOWN_ERROR;
	
	

	public MeePoIOException(String message, int errorCode) 
	{
		super(message);
		this.errorCode = errorCode;
	}
	
	
	public int getErrorCode(){
		return this.errorCode;
	}

}
