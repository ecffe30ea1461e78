/*
 * Loads a combiner profile, a properties file read from a path, into public fields that callers
 * read directly. The constructor picks the directory separator from the platform flag and then
 * calls reloadProfile, which can be called again later to reread the same file. reloadProfile
 * parses the file into a PropertyResourceBundle, closes the stream and then fills every field
 * through getString. Keys ending in a 1-based counter are gathered into lists by getStringArray.
 * Directory values lose one trailing separator so that callers can append their own.
 */
package com.sysavio.ves.operation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import org.apache.log4j.Logger;

public class CombinerProfile {
	
    // Class Attributes
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger( CombinerProfile.class.getName() );
	
	// Data Members
	public List<String> inputFiles;
	/**
	 * Every scalar field below holds the trimmed property value, so a value of only spaces becomes
	 * an empty string.
	 */
	public String outputFile;
	public String timeout;
	/**
	 * Filled like inputFiles, from imageDuration1, imageDuration2 and so on until the first
	 * missing number.
	 */
	public List<String> imageDuration;
	public String overlayImageFile;
	public String overlayImageLocation;
	public String overlayImageBlending;
	public String overlayImageColorRed;
	public String overlayImageColorGreen;
	public String overlayImageColorBlue;
	public String autoDetectRate;
	/**
	 * In CombinerUtils.getMuxrate, when autoDetectRate is not "1", transportRate2 is used for
	 * MPEG2 input and transportRate4 for any other encoding.
	 */
	public String transportRate2;
	public String videoBitrate2;
	public String transportRate4;
	public String videoBitrate4;
	public String cpbSize;
	public String aspectRatio;
	public String videoResolution;
	public String outputFormat;
	public String psiInterval;
	public String pcrInterval;
	/**
	 * The four directory fields never end in dirDelimiter after a reload, unless the configured
	 * value ended in two of them.
	 */
	public String targetDirectory;
	public String movieDirectory;
	public String imageDirectory;
	public String overlayDirectory;
	
	// Data Members for properties
	private static final String inputFileKey 				= "inputFile";
	private static final String outputFileKey				= "outputFile";
	private static final String timeoutKey					= "timeout";
	/**
	 * Used as a prefix: reloadProfile reads imageDuration1, imageDuration2 and so on, never a bare
	 * imageDuration key.
	 */
	private static final String imageDurationKey			= "imageDuration";
	private static final String overlayImageFileKey			= "overlayImageFile";
	private static final String overlayImageLocationKey		= "overlayImageLocation";
	private static final String overlayImageBlendingKey		= "overlayImageBlending";
	private static final String overlayImageColorRedKey		= "overlayImageColorRed";
	private static final String overlayImageColorGreenKey	= "overlayImageColorGreen";
	private static final String overlayImageColorBlueKey	= "overlayImageColorBlue";
	private static final String transportRate2Key			= "transportRate2";
	private static final String autoDetectRateKey			= "autoDetectRate";
	private static final String videoBitrate2Key			= "videoBitrate2";
	private static final String transportRate4Key			= "transportRate4";
	private static final String videoBitrate4Key			= "videoBitrate4";
	private static final String cpbSizeKey					= "cpbSize";
	private static final String aspectRatioKey				= "aspectRatio";
	private static final String videoResolutionKey			= "videoResolution";
	private static final String outputFormatKey				= "outputFormat";
	private static final String psiIntervalKey				= "psiInterval";
	private static final String pcrIntervalKey				= "pcrInterval";
	private static final String targetDirectoryKey			= "targetDirectory";
	private static final String movieDirectoryKey			= "movieDirectory";
	private static final String imageDirectoryKey			= "imageDirectory";
	private static final String overlayDirectoryKey			= "overlayDirectory";

	/**
	 * Kept so that reloadProfile can reopen the same file on every call.
	 */
	private String fullPathToProfile = null;
	/**
	 * Stays null until the first parse succeeds; getString refuses to read while it is null.
	 */
	private PropertyResourceBundle resourceBundle = null;
	/**
	 * Held only for the duration of a reload and closed in its finally block.
	 */
	private FileInputStream myFileInputStream = null;
	private boolean linuxEnvironment;
	/**
	 * Used only to strip a trailing separator from the directory values.
	 */
	private String dirDelimiter;
	
	/**
	 * Fails with OperationException when the file cannot be opened or parsed, so a constructed
	 * profile has always been read at least once.
	 */
	public CombinerProfile(String fullPathToProfile, boolean linuxEnvironment) throws OperationException {
        this.fullPathToProfile = fullPathToProfile;
		this.linuxEnvironment = linuxEnvironment;
		if (this.linuxEnvironment) {
			this.dirDelimiter = "/";
		} else {
			this.dirDelimiter = "\\";
		}
		// load the first instance of the template file
		reloadProfile();
    }

	/**
	 * reloadProfile
	 * 
	 * Read the file properties into the bean once more.
	 * New files could be added to the properties list, etc...
	 */
	public void reloadProfile() throws OperationException {
		// Every scalar key must be present. A missing one throws an unchecked
		// MissingResourceException rather than OperationException. The two lists are read anew, so
		// a second reload replaces the entries read earlier.
		File tmpFile = new File(fullPathToProfile);
		try {
			// A missing or unopenable file is turned into OperationException, and the previous
			// bundle and fields are left as they were.
			myFileInputStream = new FileInputStream(tmpFile);
		} catch (FileNotFoundException exp) {
			throw new OperationException("Cannot load combiner profile.", exp);
		}
		try {
			resourceBundle = new PropertyResourceBundle(myFileInputStream);
		} catch (IOException exp) {
			throw new OperationException("Cannot load combiner profile.", exp);
		} finally {
			// Runs whether or not parsing succeeded, so the stream is closed on both paths.
			try {
				myFileInputStream.close();
			} catch (IOException exp) {
				// the profile has been read already
			}
		}

		// A new list is passed in, so entries from an earlier reload are dropped rather than
		// appended to.
		inputFiles = getStringArray(inputFileKey, new ArrayList<String>());
		outputFile = getString(outputFileKey).trim();
		timeout = getString(timeoutKey).trim();
		imageDuration = getStringArray(imageDurationKey, new ArrayList<String>());
		overlayImageFile = getString(overlayImageFileKey).trim();
		overlayImageLocation = getString(overlayImageLocationKey).trim();
		overlayImageBlending = getString(overlayImageBlendingKey).trim();
		overlayImageColorRed = getString(overlayImageColorRedKey).trim();
		overlayImageColorGreen = getString(overlayImageColorGreenKey).trim();
		overlayImageColorBlue = getString(overlayImageColorBlueKey).trim();
		autoDetectRate = getString(autoDetectRateKey).trim();
		transportRate2 = getString(transportRate2Key).trim();
		videoBitrate2 = getString(videoBitrate2Key).trim();
		transportRate4 = getString(transportRate4Key).trim();
		videoBitrate4 = getString(videoBitrate4Key).trim();
		cpbSize = getString(cpbSizeKey).trim();
		aspectRatio = getString(aspectRatioKey).trim();
		videoResolution = getString(videoResolutionKey).trim();
		outputFormat = getString(outputFormatKey).trim();
		psiInterval = getString(psiIntervalKey).trim();
		pcrInterval = getString(pcrIntervalKey).trim();

		// get the directories strings
		targetDirectory = getString(targetDirectoryKey).trim();
		// On Linux "/data/out/" becomes "/data/out" and "/" becomes empty; only one character is
		// removed, so "/data//" keeps one slash. On Windows a trailing "/" is left as it is,
		// because only a backslash is compared.
		if ((targetDirectory.length() > 0) && (targetDirectory.substring(targetDirectory.length() - 1, targetDirectory.length()).equals(dirDelimiter))) {
			targetDirectory = targetDirectory.substring(0, targetDirectory.length() - 1);
		}
		
		movieDirectory = getString(movieDirectoryKey).trim();
		if ((movieDirectory.length() > 0) && (movieDirectory.substring(movieDirectory.length() - 1, movieDirectory.length()).equals(dirDelimiter))) {
			movieDirectory = movieDirectory.substring(0, movieDirectory.length() - 1);
		}
		
		imageDirectory = getString(imageDirectoryKey).trim();
		if ((imageDirectory.length() > 0) && (imageDirectory.substring(imageDirectory.length() - 1, imageDirectory.length()).equals(dirDelimiter))) {
			imageDirectory = imageDirectory.substring(0, imageDirectory.length() - 1);
		}
		
		overlayDirectory = getString(overlayDirectoryKey).trim();
		if ((overlayDirectory.length() > 0) && (overlayDirectory.substring(overlayDirectory.length() - 1, overlayDirectory.length()).equals(dirDelimiter))) {
			overlayDirectory = overlayDirectory.substring(0, overlayDirectory.length() - 1);
		}
	}
	
	/**
	 * Reads key1, key2, … until getString throws MissingResourceException, which ends the loop and
	 * returns the list. With inputFile1 and inputFile3 only, the list holds just inputFile1's
	 * value; with no inputFile1 it is empty. OperationException is not caught here and passes to
	 * the caller.
	 */
	private List<String> getStringArray(String key, List<String> list) throws OperationException {
		String tmpValue = null;
		int index = 1;
		try {
			while (true) {
				tmpValue = getString(key + index);
				list.add(tmpValue.trim());
				index++;
			}
		} catch (MissingResourceException exp) {
			return list;
		}
	}

	/**
	 * A missing key raises MissingResourceException from ResourceBundle.getString; getStringArray
	 * depends on that to find the end of a numbered series.
	 */
	private String getString(String key) throws MissingResourceException, OperationException {
		if (resourceBundle == null) {
			throw new OperationException("Resource bundle not properly initialized.");
		}
		return resourceBundle.getString(key);
	}	

}
