/*
 * Wraps a string in double quotes, leaving its contents unchanged, and turns null into an empty
 * string.
 */
package com.sysavio.ves.operation;

/**
 * Provides basic string utilities
 *
 */
public class StringUtils 
{
	/**
	 * Method to quote a string
	 */
	public static String quoteString(String toBeQuoted)
	{
		if(toBeQuoted != null)
		{
			return "\"" + toBeQuoted + "\"";
		}
		else
		{
			return "";
		}
	}
	

}
