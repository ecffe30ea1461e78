/*
 * Checked exception for combiner failures that carries a message and a title. Only the String
 * constructors set those fields: a single message gets a title from a message lookup, and the
 * Exception constructor keeps just the cause's text.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.util.Util;

public class MPEGCombinerException extends Exception 
{

	private static final long serialVersionUID = 1L;
	private String message;
	private String title;
	
	
	public MPEGCombinerException(Exception e) 
	{
		super(e.toString());
	}
	
	public MPEGCombinerException(String msg) 
	{
		super(msg);
		message = msg;
		title = Util.getInstance().getMessage("MPEGCombinerException.0");
	}
	
	public MPEGCombinerException(String title, String msg) 
	{
		super(msg);
		message = msg;
		this.title = title;
	}

}
