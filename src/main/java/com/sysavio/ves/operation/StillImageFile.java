/*
 * MultiMediaFile for a still image that records how long it is shown, four seconds by default, and
 * reports that time in its display text.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.util.Util;

import java.io.File;

public class StillImageFile extends MultiMediaFile {
	
	double secondsToDisplay=4;
	
	public StillImageFile(File f)
	{
		super(f);
	}
	
	public void setSecondsToDisplay(double s)
	{
		this.secondsToDisplay = s;
		// The run time keeps only whole seconds: 2.7 stores 2 there while secondsToDisplay keeps
		// 2.7.
		setRunTimeSeconds((long)s);
	}
	
	public double getSecondsToDisplay()
	{
		return secondsToDisplay;
	}
	
	public String getFormattedDisplayTime() throws MPEGCombinerException
	{
		// MPEGUtils does the formatting and may throw MPEGCombinerException.
		return MPEGUtils.convertSecToRunTime(secondsToDisplay);
	}
	
	@Override
	public String getDisplayProperties() throws MPEGCombinerException {
		String displayProperties = "Still Image File\r\n";
		displayProperties += "     File is         : "+getFile().toString()+Util.getInstance().getMessage("StillImageFile.2");
		displayProperties += "     File size is    : "+getFile().length()+Util.getInstance().getMessage("StillImageFile.4");
		displayProperties += "     Time To Display : "+getFormattedDisplayTime()+Util.getInstance().getMessage("StillImageFile.6");
		return displayProperties;
	}	
}
