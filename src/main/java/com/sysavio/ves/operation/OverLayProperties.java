/*
 * Holds an overlay image file, a placement code, a color and a blend value, and renders them as
 * one line starting "# EDL OVERLAY" or "# EDIT OVERLAY". The short string constants are the
 * placement codes written after the quoted path, and GLOBAL or LOCAL picks the prefix.
 */
package com.sysavio.ves.operation;

import java.awt.Color;
import java.io.File;

public class OverLayProperties 
{
	private File imageFile;
	private Color color;
	private String orientation;
	private int blend;
	
	/*
	 * Different image orientations that the
	 * M2 EditCL tool accepts.
	 */
    public static final String NORTHWEST="NW";
    public static final String NORTH="N";
    public static final String NORTHEAST="NE";
    public static final String WEST="W";
    public static final String CENTER="C";
    public static final String EAST="E";
    public static final String SOUTHWEST="SW";
    public static final String SOUTH="S";
    public static final String SOUTHEAST="SE";
    
    public static final short GLOBAL = 0;
    public static final short LOCAL = 1;
	
	
	public OverLayProperties(File imageFile, String orientation, Color color, int blend)
	{
		this.imageFile = imageFile;
		this.orientation = orientation;
		this.color = color;
		this.blend = blend;
	}
		
	public Color getColor() {
		return color;
	}
	
	public File getImageFile() 
	{
		return imageFile;
	}
	public String getOrientation()
	{
		return orientation;
	}
	
	public int getBlend() {
		return blend;
	}
	
	/**
	 * Returns an empty string when no image file is set. Otherwise GLOBAL gives "# EDL OVERLAY"
	 * and any other value gives "# EDIT OVERLAY".
	 */
	public String getEDLOverlayLine(short overlayType)
	{
		String overlayLine = "";
		
		if(imageFile != null)
		{
			if(overlayType == GLOBAL)
				overlayLine = "# EDL OVERLAY = " + StringUtils.quoteString(imageFile.toString());
			else
				overlayLine = "# EDIT OVERLAY = " + StringUtils.quoteString(imageFile.toString());
			
			if(orientation != null)
			{
				overlayLine += " " + orientation;
			}
			
			if(blend < 100)
			{
				// A blend of 0 to 99 is written as a fraction of 100: 5 becomes " .05" and 50
				// becomes " .50". A blend of 100 or more becomes " 1.0".
				overlayLine += (blend < 10 ? " .0" : " .") + blend;
			}
			else
			{
				overlayLine += " 1.0";
			}
				
			if(color != null)
			{
				// The color is written as three 0 to 255 integers, red, green, blue.
				overlayLine += " " + color.getRed() + " " + color.getGreen() + " " + color.getBlue();
			}
		}
		
		return overlayLine;
	}
	
	public String toString()
	{
		String str = "File: " +imageFile+ "\n";
		str += "Orientation " + orientation + "\n";
		str += "Color " + color + "\n";
		str += " Blend "+blend+"\n";
		return str;
	}
	
}
