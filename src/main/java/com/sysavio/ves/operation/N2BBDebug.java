/*
 * Static logging helper. A static block reads the logFname property. When it is absent, messages
 * go to the console streams. When it is set, the block opens append-mode files named from it plus
 * "-" and the current yyyyMMdd date, with .out and .err suffixes. log writes only levels below
 * MAX_DEBUG, and err tags a message as critical when its type equals CRITICAL. File lines are
 * UTF-16BE text ending in \r\n. A file that fails to open leaves its stream null, so that channel
 * falls back to the console.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.util.UnicodeUtil;
import com.sysavio.ves.util.Util;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class N2BBDebug 
{
	
	static PrintStream out = System.out;
	static PrintStream err = System.err;
	/**
	 * These stay null until the static block opens the files; a null stream sends that channel to
	 * out or err.
	 */
	static DataOutputStream uOut = null, uErr = null;

	private static int MAX_DEBUG;
	private static int CRITICAL;


	static
	{

		byte[] outbytes = null;
		String outputStr = "";
		String baseName = Util.getInstance().getProperty("logFname");
		if(baseName == null)
		{
			out = System.out;
			err = System.err;
		}
		else
		{
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			baseName += "-" + df.format(new Date());
			try {
				outbytes = UnicodeUtil.convert(outputStr.getBytes(), "UTF-16BE");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Attempt open stderr unicode log 
			try {
				// The true flag opens in append mode, so runs on the same day add to one file.
				FileOutputStream xfos = new FileOutputStream(baseName + 
						".err", true);
				uErr = new DataOutputStream(xfos);
				uErr.write(outbytes);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				uErr = null;
			}

			// Attempt open stdout unicode log 
			try {
				FileOutputStream xfos = new FileOutputStream(baseName + 
						".out", true);
				uOut = new DataOutputStream(xfos);
				uOut.write(outbytes);
			}
			catch(IOException ex)
			{
				ex.printStackTrace(err);
				uOut = null;
			}
		}

		MAX_DEBUG = 10;
		CRITICAL = 0;
	}

	public static void logStackTrace(Throwable e)
	{
		e.printStackTrace(err);
	}
	
	public static void log(int level, String mesg)
	{
		try {
			// Only levels below 10 are written; 10 and above are dropped without output.
			if(level < MAX_DEBUG)
			{
				if (uOut == null)
				{
					out.println(new Date().toString() + ": " + mesg);
				}
				else
				{
					String outputStr = new Date().toString() + ": " + mesg + "\r\n";
					// File lines carry their own \r\n because no println is used, and
					// getBytes("UTF-16BE") writes no byte order mark.
					byte []outbytes = outputStr.getBytes("UTF-16BE");
					uOut.write(outbytes);
				}
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void err(int type, String mesg)
	{
		try {
			
			if (uErr == null)
			{
				if(type == CRITICAL)
				{
					err.println(new Date().toString() + ":CRITICAL ERROR:" + mesg);
				}
				else
				{
					err.println(new Date().toString() + ":ERROR:" + mesg);
				}
			}
			else
			{
				// Write to the unicode error log
				byte[] outbytes = null;
				String outputStr = null;
				if(type == CRITICAL)
				{
					outputStr = new Date().toString() + ":CRITICAL ERROR:" + mesg + "\r\n";
				}
				else
				{
					outputStr = new Date().toString() + ":ERROR:" + mesg + "\r\n";					
				}
				outbytes = outputStr.getBytes("UTF-16BE");
				uErr.write(outbytes);
			}
			
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
