package com.sysavio.ves.operation;

import java.io.File;

/**
 * The <code>MultiMediaFile</code> class is an abstract parent class for any class representiing a multimedia file.
 * 
 * 
 */
public abstract class MultiMediaFile {
	/**
	 * Null when the no-argument constructor is used; toString then throws NullPointerException.
	 */
	private File file;
	private boolean transIn = false;
	private boolean transOut = false;
	/**
	 * Whole seconds, default 0. getRunTime formats this as HH:MM:SS.
	 */
	private long runTimeSec = 0;
	private OverLayProperties overlayProperties = null;

	/**
	 * Creates a <code>MultiMediaFile</code> instance.
	 * 
	 */
	public MultiMediaFile() {
	}

	/**
	 * Creates a <code>MultiMediaFile</code> instance.
	 * 
	 * @param f
	 *            a <code>File</code> value
	 */
	public MultiMediaFile(File f) {
		file = f;
	}

	/**
	 * Sets the <code>File</code> value.
	 * 
	 * @param f
	 *            a <code>File</code> value
	 */
	public void setFile(File f) {
		file = f;
	}

	/**
	 * Gets the <code>File</code> value.
	 * 
	 * @return a <code>File</code> value
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Sets whether to transition in the file.
	 * 
	 * @param b
	 *            a <code>boolean</code> value
	 */
	public void setTransitionIn(boolean b) {
		transIn = b;
	}

	public void setOverlay(OverLayProperties o) {
		overlayProperties = o;
	}

	public OverLayProperties getOverlay() {
		return overlayProperties;
	}

	/**
	 * Sets whether to transition out the file.
	 * 
	 * @param b
	 *            a <code>boolean</code> value
	 */
	public void setTransitionOut(boolean b) {
		transOut = b;
	}

	/**
	 * Returns whether to transition in the file.
	 * 
	 * @return a <code>boolean</code> value
	 */
	public boolean isTransitionIn() {
		return transIn;
	}

	/**
	 * Returns whether to transition out the file.
	 * 
	 * @return a <code>boolean</code> value
	 */
	public boolean isTransitionOut() {
		return transOut;
	}

	/**
	 * Sets the length of the file in seconds.
	 * 
	 * @param rt
	 *            a <code>long</code> value
	 */
	public void setRunTimeSeconds(long rt) {
		runTimeSec = rt;
	}

	/**
	 * Returns the length of the file in seconds.
	 * 
	 * @return a <code>long</code> value
	 */
	public long getRunTimeSeconds() {
		return runTimeSec;
	}

	/**
	 * Returns the length of the file in time format.
	 * 
	 * @return a <code>string</code> value
	 */
	public String getRunTime() throws MPEGCombinerException{
		// A negative run time makes the converter throw MPEGCombinerException.
		return MPEGUtils.convertSecToRunTime(runTimeSec);
	}

	@Override
	/**
	 * Returns the name of the file as a String.
	 */
	public String toString() {
		return file.getPath();
	}

	/******************************************************************
	 * Function:		getDisplayProperties
	 * Purpose:			Provides Formatted Description
	 * Returns:     Formatted description of the file; empty for this base class
	 *****************************************************************/

   public String getDisplayProperties() throws MPEGCombinerException {
		return "";
	}
}
