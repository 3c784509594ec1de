/*
 * Wraps an ErrorResponse, exposing its user message and code; the inherited message and cause stay
 * null.
 */
package com.mirorio.meepo.android.zf.exception;

import com.mirorio.meepo.android.zf.net.ErrorResponse;

public class MeePoServerException extends MeePoException 
{

	private static final long serialVersionUID = 1L;
	ErrorResponse errorResponse;
	
	
	public MeePoServerException(ErrorResponse errorObject)
	{
		this.errorResponse = errorObject;

	}
	
	/**
	 * Both getters read through errorResponse, so a null one throws NullPointerException.
	 */
	public String getUserMessage()
	{
		return this.errorResponse.userErrorMessage;
	}
	
	public int getErrorCode()
	{
		return this.errorResponse.errorCode;
	}
	
	

}
