/*
 * Checked exception base class with an optional message and cause; the subclasses add error codes.
 */
package com.mirorio.meepo.android.zf.exception;

public class MeePoException extends Exception 
{	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Used implicitly by MeePoServerException, leaving message and cause null.
	 */
	protected MeePoException()
	{	
	}
	
	

	public MeePoException(String message)
	{
		super(message);
	}

	

	public MeePoException(String message, Throwable throwable)
	{
		super(message, throwable);
	}



	public MeePoException(Throwable throwable)
	{
		super(throwable);
	}
	
}
