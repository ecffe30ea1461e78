/*
 * Builds the external command that combines several media files into one output stream, driven by
 * a combine profile on disk plus workflow-message parameters. buildCommand loads the profile named
 * in the message (or the default), lets overlayMessageOverProfile replace profile values with
 * message values, and checks every field. It then resolves input, overlay and output paths through
 * getAbsoluteMediaPathForCombinerFile and hands everything to GenerateMPG, which writes an EDL
 * file and returns the command list. The EDL path is kept in edlFile so that postPerform, called
 * after buildCommand, can delete it.
 */
package com.sysavio.ves.operation;

import com.sysavio.workflow.message.WorkflowMessage;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CombineTwoStreamsOperation extends VideoEditOperation implements IOperation {
	private static final Logger logger = Logger.getLogger(CombineTwoStreamsOperation.class);
	
	/**
	 * Written by buildCommand only after a fully successful build and read by postPerform; a
	 * failed build leaves the value from an earlier call in place.
	 */
	private File  edlFile;
	
	/**
	 * Parameter keys read from the workflow message; inputFile and imageDuration are used with a
	 * 1-based numeric suffix, e.g. "inputFile1", "imageDuration2".
	 */
	private static final String inputFileMsg 					= "inputFile";
	private static final String outputFileMsg 					= "outputFile";
	private static final String timeoutMsg 						= "timeout";
	private static final String imageDurationMsg 				= "imageDuration";
	private static final String overlayImageFileMsg 			= "overlayImageFile";
	private static final String overlayImageLocationMsg 		= "overlayImageLocation";
	private static final String overlayImageBlendingMsg 		= "overlayImageBlending";
	private static final String overlayImageColorRedMsg 		= "overlayImageColorRed";
	private static final String overlayImageColorGreenMsg 		= "overlayImageColorGreen";
	private static final String overlayImageColorBlueMsg 		= "overlayImageColorBlue";
	private static final String ProfileNameMsg 					= "ProfileName";
	private static final String autoDetectRateMsg 				= "autoDetectRate";
	private static final String transportRate2Msg 				= "transportRate2";
	private static final String videoBitrate2Msg 				= "videoBitrate2";
	private static final String transportRate4Msg 				= "transportRate4";
	private static final String videoBitrate4Msg 				= "videoBitrate4";
	private static final String cpbSizeMsg 						= "cpbSize";
	private static final String aspectRatioMsg 					= "aspectRatio";
	private static final String videoResolutionMsg 				= "videoResolution";
	private static final String outputFormatMsg 				= "outputFormat";
	private static final String psiIntervalMsg 					= "psiInterval";
	private static final String pcrIntervalMsg 					= "pcrInterval";
	private static final String targetDirectoryMsg 				= "targetDirectory";
	private static final String movieDirectoryMsg 				= "movieDirectory";
	private static final String imageDirectoryMsg 				= "imageDirectory";
	private static final String overlayDirectoryMsg 			= "overlayDirectory";
	
	/**
	 * Picks which profile directory getAbsoluteMediaPathForCombinerFile prefixes to a relative
	 * file name.
	 */
	private enum combinerFileCategory {
		INPUT, OUTPUT, OVERLAY;
	}
	
	/* 
	 * The combine profile is named by the ProfileName parameter of the workflow message.
	 * If it is not specified, the default profile name from the service properties is used.
	 */
	@Override
	protected List<String> buildCommand(WorkflowMessage message) throws OperationException {
		logger.debug("CombineTwoStreams - buildCommand - Start");
		
		// Most locals are declared here, outside the try, because outputFile and edlFilePath are
		// still used after the try block ends.
		List<String> commandList = null;
		CombinerServiceProperties myServiceProperties = null;
		CombinerProfile cp = null;
		ArrayList<MultiMediaFile> mmfArrayList = new ArrayList<MultiMediaFile>();
		MpegFile mpgFirstFile;
		boolean requiresOverlay = false;
		OverLayProperties overlay = null;
		
		File outputFile = null;
		String profileFullPath = null;
		String profileName = null;
		String edlFilePath = null;
		
		try {
			profileName = message.getValue(ProfileNameMsg);
			myServiceProperties = new CombinerServiceProperties();
			
			// A null or blank ProfileName falls back to the default name from the service
			// properties.
			if ((profileName == null) || profileName.equals("")) {
				profileName = myServiceProperties.templateProfileDefaultName;
			}

			profileFullPath = myServiceProperties.templateProfileDirectory + "/"
					+ profileName;
			File profileFile = new File(profileFullPath);
			File profileBase = new File(myServiceProperties.templateProfileDirectory + "/");
			// Canonical paths resolve '..' segments and symbolic links before the prefix test, so
			// a ProfileName such as "../other" that leads out of the template directory is
			// rejected.
			if (!profileFile.getCanonicalFile().toPath().startsWith(profileBase.getCanonicalFile().toPath())) {
				throw new OperationException(
						"Profile is not located in the profile directory.  Profile=" + profileFullPath);
			}
			if (!profileFile.exists()) {
				throw new OperationException(
						"Profile does not exist.  Profile=" + profileFullPath);
			}

			// The profile is read first and message values are applied on top, so every check
			// below sees the merged result.
			cp = new CombinerProfile(profileFullPath, myServiceProperties.linuxEnvironment);
			
			/*
			 * Here we overwrite any of the value found in the CombineProfile that are also found in the WorkflowMessage
			 *	(e.g., message.inputFiles and message.outputFile will overwrite these values in the profile).
			 * WorkflowMessage contains the values that override profile values.
			 */
			cp = overlayMessageOverProfile(message, cp);
			
			// Only the exact strings "0" and "1" pass.
			if ((cp.autoDetectRate.equals("0") || cp.autoDetectRate.equals("1")) == false) {
				throw new OperationException("Auto-Detect Combined Output File Rates field is not 1 or 0");
			}
            
			// Each rate field must be the literal "auto" or a string Integer.parseInt accepts: "8"
			// passes, "8.5" and "" fail. The parsed value is discarded; only the format is
			// checked.
			if ((cp.transportRate2 == null) || (cp.transportRate2.length() == 0)) {
				throw new OperationException("Transport Bitrate in Mb/s - MPEG-2 field is not in an expected format (auto or integer)");
            }
			else if (cp.transportRate2.equals("auto") == false) {
				try {
					Integer.parseInt(cp.transportRate2);
				}catch (NumberFormatException exp) {
					throw new OperationException("Transport Bitrate in Mb/s - MPEG-2 field is not in an expected format (auto or integer)");
				}
			}
			if ((cp.videoBitrate2 == null) || (cp.videoBitrate2.length() == 0)) {
				throw new OperationException("Video Bitrate in Mb/s - MPEG-2 field is not in an expected format (auto or integer)");
            }
			else if (cp.videoBitrate2.equals("auto") == false) {
				try {
					Integer.parseInt(cp.videoBitrate2);
				}catch (NumberFormatException exp) {
					throw new OperationException("Video Bitrate in Mb/s - MPEG-2 field is not in an expected format (auto or integer)");
				}
			}
			
			if ((cp.transportRate4 == null) || (cp.transportRate4.length() == 0)) {
				throw new OperationException("Transport Bitrate in Mb/s - MPEG-4 field is not in an expected format (auto or integer)");
            }
			else if (cp.transportRate4.equals("auto") == false) {
				try {
					Integer.parseInt(cp.transportRate4);
				}catch (NumberFormatException exp) {
					throw new OperationException("Transport Bitrate in Mb/s - MPEG-4 field is not in an expected format (auto or integer)");
				}
			}
			if ((cp.videoBitrate4 == null) || (cp.videoBitrate4.length() == 0)) {
				throw new OperationException("Video Bitrate in Mb/s - MPEG-4 field is not in an expected format (auto or integer)");
            }
			else if (cp.videoBitrate4.equals("auto") == false) {
				try {
					Integer.parseInt(cp.videoBitrate4);
				}catch (NumberFormatException exp) {
					throw new OperationException("Video Bitrate in Mb/s - MPEG-4 field is not in an expected format (auto or integer)");
				}
			}
			
			// Parsed with Double.parseDouble, so forms such as "1.5" or "2e1" are accepted; the
			// parsed value is not kept.
			if ((cp.cpbSize == null) || (cp.cpbSize.length() == 0)) {
				throw new OperationException("CPB size field is not a positive floating point value");
			}
			else {
				try {
					Double.parseDouble(cp.cpbSize);
				}catch (NumberFormatException exp) {
					throw new OperationException("CPB size field is not a positive floating point value");
				}
			}
			
			// Matching is exact and case-sensitive, so "AUTO" or "16x9" fail.
			if ((cp.aspectRatio == null) || (cp.aspectRatio.length() == 0)) {
				throw new OperationException("Aspect Ratio field value is not valid (auto, 4:3, 16:9, 1:1)");
            }
			else if ((cp.aspectRatio.equals("auto") || cp.aspectRatio.equals("4:3") || cp.aspectRatio.equals("16:9") || cp.aspectRatio.equals("1:1")) == false) {
				throw new OperationException("Aspect Ratio field value is not valid (auto, 4:3, 16:9, 1:1)");
			}
			
			if ((cp.videoResolution == null) || (cp.videoResolution.length() == 0)) {
				throw new OperationException("Video Resolution field value is not valid (auto, 1/2, 3/4)");
            }
			else if ((cp.videoResolution.equals("auto") || cp.videoResolution.equals("1/2") || cp.videoResolution.equals("3/4")) == false) {
				throw new OperationException("Video Resolution field value is not valid (auto, 1/2, 3/4)");
			}
			
			if ((cp.outputFormat == null) || (cp.outputFormat.length() == 0)) {
				throw new OperationException("Output Format field value is not valid (transport, program)");
            }
			else if ((cp.outputFormat.equals("transport") || cp.outputFormat.equals("program")) == false) {
				throw new OperationException("Output Format field value is not valid (transport, program)");
			}
			
			// The range check throws OperationException inside the try; only NumberFormatException
			// is caught there, so the range error passes out unchanged. Bounds are inclusive: 40
			// and 100 pass, 39 and 101 fail.
			if ((cp.psiInterval == null) || (cp.psiInterval.length() == 0)) {
				throw new OperationException("PSI Interval field is not valid (auto or integer value in the range of 40 - 100");
            }
			else if (cp.psiInterval.equals("auto") == false) {
				try {
					int tmpInt = Integer.parseInt(cp.psiInterval);
					if ((tmpInt < 40) || (tmpInt > 100)) {
						throw new OperationException("PSI Interval field is not valid (auto or integer value in the range of 40 - 100");
					}
				}catch (NumberFormatException exp) {
					throw new OperationException("PSI Interval field is not valid (auto or integer value in the range of 40 - 100");
				}
			}
			
			if ((cp.pcrInterval == null) || (cp.pcrInterval.length() == 0)) {
				throw new OperationException("PCR Interval field is not valid (auto or integer value in the range of 40 - 100");
            }
			else if (cp.pcrInterval.equals("auto") == false) {
				try {
					int tmpInt = Integer.parseInt(cp.pcrInterval);
					if ((tmpInt < 40) || (tmpInt > 100)) {
						throw new OperationException("PCR Interval field is not valid (auto or integer value in the range of 40 - 100");
					}
				}catch (NumberFormatException exp) {
					throw new OperationException("PCR Interval field is not valid (auto or integer value in the range of 40 - 100");
				}
			}

			// With no overlay image a placeholder OverLayProperties (null file, black, zero
			// blending) is built, so GenerateMPG always receives a non-null overlay object
			// alongside requiresOverlay=false.
			if ((cp.overlayImageFile == null) || cp.overlayImageFile.equals("")) {
				requiresOverlay = false;
				overlay = new OverLayProperties(null, "",new Color(0,0,0), 0);
			}
			else {
				requiresOverlay = true;
				int blending;
				
				try {
					// Blending is given as a fraction and turned into a percentage by truncation:
					// "0.5" becomes 50.0 and then 50, "1.0" becomes 100; "1.5" gives 150 and is
					// rejected.
					Double tmp = Double.valueOf(cp.overlayImageBlending);
					tmp = tmp * 100;
					blending = tmp.intValue();
					if ((blending < 0) || (blending > 100)) {
						throw new OperationException("Overlay Image Blending parameter is not in the range of 0.0 to 1.0");
					}
				}catch (NumberFormatException exp) {
					throw new OperationException("Overlay Image Blending parameter is not an in");
				}
				int colorRed;
				try {
					colorRed = Integer.parseInt(cp.overlayImageColorRed);
				} catch (NumberFormatException exp) {
					throw new OperationException("Overlay Image Red Color Alpha Parameter is not an integer",exp);
				}
				
				int colorGreen;
				try {
					colorGreen = Integer.parseInt(cp.overlayImageColorGreen);
				} catch (NumberFormatException exp) {
					throw new OperationException("Overlay Image Green Color Alpha Parameter is not an integer",exp);
				}
				
				int colorBlue;
				try {
					colorBlue = Integer.parseInt(cp.overlayImageColorBlue);
				} catch (NumberFormatException exp) {
					throw new OperationException("Overlay Image Blue Color Alpha Parameter is not an integer",exp);
				}
				
				// Colour components are range-checked only after all three parse, so a non-integer
				// value is reported before an out-of-range one.
				if ((colorRed < 0) || (colorRed > 255)) {
					throw new OperationException("colorRed is not in range of 0-255");
				}
				if ((colorGreen < 0) || (colorGreen > 255)) {
					throw new OperationException("colorGreen is not in range of 0-255");
				}
				if ((colorBlue < 0) || (colorBlue > 255)) {
					throw new OperationException("colorBlue is not in range of 0-255");
				}
				// The location is upper-cased before comparison, so "ne" matches as readily as
				// "NE"; the upper-cased form is also what is stored in the overlay.
				String tmpLocation = cp.overlayImageLocation.toUpperCase();
				if ((tmpLocation.equals(OverLayProperties.NORTHWEST) || tmpLocation.equals(OverLayProperties.NORTH) || tmpLocation.equals(OverLayProperties.NORTHEAST)  || 
						tmpLocation.equals(OverLayProperties.WEST) || tmpLocation.equals(OverLayProperties.CENTER) || tmpLocation.equals(OverLayProperties.EAST) || 
						tmpLocation.equals(OverLayProperties.SOUTHWEST) || tmpLocation.equals(OverLayProperties.SOUTH) || tmpLocation.equals(OverLayProperties.SOUTHEAST)) == false) {
					throw new OperationException("Overlay Image Location does not contain an expected value (NW, N, NE, W, C, E, SW, S, SE)");
				}
				// Get overlay file full path by removing prepending '/' or '\' and then adding the overlay directory
				String overlayFilePath =  getAbsoluteMediaPathForCombinerFile(combinerFileCategory.OVERLAY, cp.overlayImageFile,cp,myServiceProperties);
				Color color = new Color(colorRed,colorGreen,colorBlue);
				
				overlay = new OverLayProperties(new File(overlayFilePath), cp.overlayImageLocation.toUpperCase(),
						color,blending);
			}
			
			// Counts processed inputs from 0; error messages add 1 so they match the 1-based
			// parameter names.
			int index = 0;
			try {
				for (String srcFileStr : cp.inputFiles) {
					double imageDisplayDuration = 0;
					// The list is read in order and stops at the first null or empty entry, so
					// entries after a gap are ignored.
					if ((srcFileStr != null) && (!srcFileStr.equals(""))) {
						// Get asset file full path by removing prepending '/' or '\' and then adding the
						// movie or image directory
						srcFileStr =  getAbsoluteMediaPathForCombinerFile(combinerFileCategory.INPUT, srcFileStr,cp,myServiceProperties);
						File srcFile = new File(srcFileStr);
						String imageDuration = null;
						// A missing duration entry (list shorter than index+1) or a blank one
						// leaves imageDisplayDuration at 0.
						if (cp.imageDuration.size() > index) {
							imageDuration = cp.imageDuration.get(index);
							logger.debug("imageDuration"+Integer.toString(index+1)+"="+imageDuration);
						}
				
						if ((imageDuration != null) && (imageDuration.equals("") == false)) {
							try {
								// Whitespace is trimmed before parsing, so " 5 " becomes 5.0.
								imageDisplayDuration = Double.parseDouble(imageDuration.trim());
							}catch (NumberFormatException exp) {
								throw new OperationException("Image Duration " + Integer.toString(index+1) + "field format error. " +  exp.getMessage(), exp);
							}
						}
						logger.debug("imageDisplayDuration"+Integer.toString(index+1)+"="+Double.toString(imageDisplayDuration));
						// Each resolved input is passed with its display duration to CombinerUtils
						// together with the shared list that later feeds getFirstMPEGFile and
						// GenerateMPG.
						CombinerUtils.populateMediaFilesList(srcFile, imageDisplayDuration, mmfArrayList);
					}
					else {
						break;
					}
					index++;
				}
			}catch (MPEGCombinerException me) {
				// index is still the position of the asset being processed when the error occurs,
				// so the message names it, e.g. "asset #2".
				throw new OperationException("Error processing input media file list and image duration for asset #" + Integer.toString(index+1) + ". " + me.getMessage(), me);
			}
			
			// The output name is the only file that must be present; an empty input list is not
			// rejected at this point.
			if ((cp.outputFile == null) || (cp.outputFile.equals(""))) {
				throw new OperationException("Combined Asset File Name has not been specified");
			}
			else {
				// Get output file full path by removing prepending '/' or '\' and then adding the target directory
				String outputFilePath =  getAbsoluteMediaPathForCombinerFile(combinerFileCategory.OUTPUT, cp.outputFile,cp,myServiceProperties);
				outputFile = new File(outputFilePath);
			}
			
			// Any failure to find an MPEG entry in the combine list is rethrown as an
			// OperationException with the cause kept.
			try {
				mpgFirstFile = CombinerUtils.getFirstMPEGFile(mmfArrayList);
			} catch (MPEGCombinerException me) {
				throw new OperationException("Not able to get 1st mpeg file in combine list", me);
			}

    		logger.debug("CombineTwoStreams - buildCommand - before GenerateMPG constructor");
			GenerateMPG genMPG = new GenerateMPG(myServiceProperties, cp,
					mmfArrayList, outputFile, requiresOverlay, overlay,
					mpgFirstFile);

			try {
	    		logger.debug("CombineTwoStreams - buildCommand - before createEDL");
				// The EDL must be generated before the command line is built; its returned path is
				// logged and, once buildCommand succeeds, stored for postPerform.
				edlFilePath = genMPG.createEDL();
				logger.info("EDL file:  " + edlFilePath);

			} catch (Exception exp) {
				throw new OperationException("Not able to generate EDL file",
						exp);
			}

    		logger.debug("CombineTwoStreams - buildCommand - before generateCommandlineString");
			commandList = genMPG.generateCommandlineString();
		} catch (OperationException exp) {
			throw new OperationException(exp);
		} catch (Exception exp) {
			throw new OperationException("Error in buildCommand", exp);
		}
		logger.debug("CombineTwoStreams - buildCommand - exiting");
		
		// Reached only when no exception was thrown, so edlFilePath has been set by createEDL by
		// this point.
		edlFile = new File(edlFilePath);

		return commandList;
	}
	
	// Get file path by removing prepending '/' or '\' and then adding the profile directory
	// for the file category (movie or image directory for input files, target or overlay directory otherwise).
	private String getAbsoluteMediaPathForCombinerFile(combinerFileCategory fileCategory, String mediaFileStr,
			CombinerProfile cp, CombinerServiceProperties sp) {
		// Both variables start as the given name, so an empty name, or an input whose extension is
		// neither video nor image, comes back unchanged.
		String absoluteMediaFilePath = mediaFileStr;
		String formattedInputFile = mediaFileStr;
		// The delimiter follows linuxEnvironment: "/" on Linux, "\" otherwise; only that delimiter
		// is stripped and then used to join.
		String dirDelimiter = "/";
		
		if (sp.linuxEnvironment == false){
			dirDelimiter = "\\";
		}
		
		if (mediaFileStr.length() > 0) {
			// Only one leading delimiter is removed: on Linux "/clips/a.mpg" becomes
			// "clips/a.mpg", and the movie directory "/media" gives "/media/clips/a.mpg";
			// "//a.mpg" keeps one slash.
			if (mediaFileStr.startsWith(dirDelimiter) == true) {
				formattedInputFile = mediaFileStr.substring(1,mediaFileStr.length());
			}

			if (fileCategory == combinerFileCategory.INPUT)
			{
				// The media type is taken from the name as passed in, before the leading delimiter
				// is stripped.
				CombinerUtils.mediaCategoryFileType mediaType = CombinerUtils.getFileExtensionCategoryType(mediaFileStr);
				if (mediaType == CombinerUtils.mediaCategoryFileType.VIDEO) {
					absoluteMediaFilePath = cp.movieDirectory + dirDelimiter + formattedInputFile;
				}
				else if (mediaType == CombinerUtils.mediaCategoryFileType.IMAGE) {
					absoluteMediaFilePath = cp.imageDirectory + dirDelimiter + formattedInputFile;
				}
			}
			else if (fileCategory == combinerFileCategory.OUTPUT) {
				absoluteMediaFilePath = cp.targetDirectory + dirDelimiter + formattedInputFile;
			}
			else if (fileCategory == combinerFileCategory.OVERLAY) {
				absoluteMediaFilePath = cp.overlayDirectory + dirDelimiter + formattedInputFile;
			}
		}
		return (absoluteMediaFilePath);
	}
	
	/*
	 * Overlay any Combine Profile property values with the values found in the workflow message.
	 */
	private CombinerProfile overlayMessageOverProfile(
			WorkflowMessage message,CombinerProfile cp) {
		
		// Every message value is trimmed before it replaces a profile value, and a null or empty
		// value keeps the profile value, so a message cannot clear a field.
		String tmp = null;
		int index = 1;
		
		// Reads inputFile1, inputFile2 and so on until the first missing or empty key, replacing
		// profile entries by position; profile entries beyond the last supplied key keep their
		// values.
		while (true) {
			tmp = message.getValue(inputFileMsg+Integer.toString(index));
			if ((tmp == null) || tmp.equals("")) {
				break;
			}
			// set requires the profile's inputFiles list to already hold at least as many entries
			// as the message supplies.
			cp.inputFiles.set(index-1, tmp.trim());
			index++;
		}
		tmp = message.getValue(outputFileMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
				cp.outputFile = tmp.trim();
		}
		
		tmp = message.getValue(timeoutMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.timeout = tmp.trim();
		}
		// Unlike the other fields, image durations are replaced for every input slot: a slot
		// without an imageDurationN message value is set to "", so profile durations are never
		// used. imageDuration must have at least as many entries as inputFiles.
		for (int currIndex=0; currIndex < cp.inputFiles.size(); currIndex++) {
			tmp = message.getValue(imageDurationMsg+Integer.toString((currIndex+1)));
			if ((tmp != null) && (tmp.equals("") == false)) {
				cp.imageDuration.set(currIndex, tmp.trim());
			}
			else {
				cp.imageDuration.set(currIndex, "");
			}			
		}
		// The overlay fields below follow the rule above: a non-empty message value replaces the
		// profile value, so an overlay image named only in the message turns on the overlay in
		// buildCommand.
		tmp = message.getValue(overlayImageFileMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayImageFile = tmp.trim();
		}
		tmp = message.getValue(overlayImageLocationMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayImageLocation = tmp.trim();
		}
		tmp = message.getValue(overlayImageBlendingMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayImageBlending = tmp.trim();
		}
		tmp = message.getValue(overlayImageColorRedMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayImageColorRed = tmp.trim();
		}

		tmp = message.getValue(overlayImageColorGreenMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayImageColorGreen = tmp.trim();
		}
		tmp = message.getValue(overlayImageColorBlueMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayImageColorBlue = tmp.trim();
		}
		tmp = message.getValue(autoDetectRateMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.autoDetectRate = tmp.trim();
		}
		tmp = message.getValue(transportRate2Msg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.transportRate2 = tmp.trim();
		}
		tmp = message.getValue(videoBitrate2Msg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.videoBitrate2 = tmp.trim();
		}
		tmp = message.getValue(transportRate4Msg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.transportRate4 = tmp.trim();
		}
		tmp = message.getValue(videoBitrate4Msg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.videoBitrate4 = tmp.trim();
		}
		tmp = message.getValue(cpbSizeMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.cpbSize = tmp.trim();
		}
		tmp = message.getValue(aspectRatioMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.aspectRatio = tmp.trim();
		}
		tmp = message.getValue(videoResolutionMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.videoResolution = tmp.trim();
		}
		tmp = message.getValue(outputFormatMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.outputFormat = tmp.trim();
		}
		tmp = message.getValue(psiIntervalMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.psiInterval = tmp.trim();
		}
		tmp = message.getValue(pcrIntervalMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.pcrInterval = tmp.trim();
		}
		// The directory overrides change where getAbsoluteMediaPathForCombinerFile resolves
		// relative names, because it reads these fields from the same profile object.
		tmp = message.getValue(targetDirectoryMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.targetDirectory = tmp.trim();
		}
		tmp = message.getValue(movieDirectoryMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.movieDirectory = tmp.trim();
		}
		tmp = message.getValue(imageDirectoryMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.imageDirectory = tmp.trim();
		}
		
		tmp = message.getValue(overlayDirectoryMsg);
		if ((tmp != null) && (tmp.equals("") == false)) {
			cp.overlayDirectory = tmp.trim();
		}
		
		// The same profile object that was passed in is changed in place and returned.
		return(cp);
	}
	
	/**
	 * Relies on buildCommand having stored the EDL path. A warning is logged whenever delete
	 * returns false, including when the file is already gone; edlFile itself is not cleared.
	 */
	@Override
	public void postPerform() {
		// Delete the EDL file 
		
		if ((edlFile != null) && (edlFile.delete() == false)) {
			logger.warn("EDL file could not be deleted: " + edlFile.getAbsolutePath());
		}
	}
}
