/*
 * Static helpers that build and check the list of media files to combine and size the output.
 * populateMediaFilesList classifies each file by extension and adds either a StillImageFile with a
 * display time or an MpegFile whose audio rates, rounded-up run time and video properties were
 * probed from the file. validateFileList uses the first MPEG entry as a reference and checks the
 * audio and video of the others against it. getMuxrate takes a rate either from the profile,
 * chosen by the reference encoding, or from the highest detected MPEG rate. calculateFileSizes
 * then uses that rate to estimate the total output size.
 */
package com.sysavio.ves.operation;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.analysis.BitRateScanner;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.TransportPacketBag;
import com.sysavio.ves.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Description: Utility class for CombinerBase
 *
 */

public class CombinerUtils {

	public enum mediaCategoryFileType {
		UNKNOWN,
		IMAGE,
		VIDEO
	}

	
    /**
     * checkSpecialCharacters
     */
    public static void checkSpecialCharacters(String in) throws MPEGCombinerException {
        // Allowed characters are letters and digits (Unicode ones included), '-', '_' and space;
        // "my clip_1" passes and "clip.mpg" fails on the dot. An empty string passes.
        if (in.length() > 0) {
            for (int i = 0; i < in.length(); i++) {
                if (!Character.isLetterOrDigit(in.charAt(i)) &&
                    (in.charAt(i) != '-') &&
                    (in.charAt(i) != '_') &&
                    (in.charAt(i) != ' ')) {
                    throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.0"));
                }
            }
        }
    }

    /**
     * getMuxrate
     */
    public static long getMuxrate( CombinerProfile profile, ArrayList<MultiMediaFile> files) throws MPEGCombinerException {
    		long transportRate = 0;
    		
        // "1" selects the detected-rate branch; any other value uses the configured rates from the
        // profile.
        boolean autodetectRates = profile.autoDetectRate.trim().equals("1");
        if (autodetectRates == false) {
            // get the overhead
            long overheadOffset = 0;
            // Only the first MPEG entry supplies the overhead, because the loop breaks there; with
            // no MPEG entry the overhead stays 0.
            Iterator<MultiMediaFile> fit = files.iterator();
            while (fit.hasNext()) {
            		
            		MultiMediaFile mmf = fit.next();
            		
            		if (mmf instanceof MpegFile) {
            		
	                MpegFile mpgf = (MpegFile) mmf;
	                overheadOffset = mpgf.getAdditionalAudioOverhead();
	                break;
            		}
            }
            
            // Set transportRate2 and transportRate4 based on encoding
            String rateStr2 = profile.transportRate2;            
            String rateStr4 = profile.transportRate4;
            // Both rates are required even though only one of them is used for a given encoding.
            if (rateStr2 == null) {
                // Error 
                throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.2"));
            }
            if (rateStr4 == null) {
                // Error 
                throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.2"));
            }
            
            if (files != null) {
                 // Get first Mpeg file in the Multimedia file array list
                 MpegFile firstMpeg = getFirstMPEGFile(files);
                 if (firstMpeg != null) {
                 		String videoEncoding = MPEGUtils.getEncoding(firstMpeg);
                    
                    try{
                    	// Example: transportRate2 "15000000" and an overhead of 192000 give
                    	// 15192000 for MPEG2 input.
                    	if (videoEncoding.equals(MPEGUtils.MPEG2)) {
                    		transportRate = Long.parseLong(rateStr2) + overheadOffset;
                    	} 
                    	else {
                    		 transportRate = Long.parseLong(rateStr4) + overheadOffset;
                    	} 
                    }
                    catch (NumberFormatException ne){
                    		// The message embeds the text that failed to parse, which is the rate
                    		// string for the detected encoding.
                    		throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.3") +(videoEncoding.equals(MPEGUtils.MPEG2) ? rateStr2 : rateStr4) + Util.getInstance().getMessage("CombinerUtils.4"));
                    }
                 }                
            }        	
        }
        else {
            // Process auto-detected value
            Iterator<MultiMediaFile> fit = files.iterator();
            // Only MPEG entries count, and the largest detected rate wins, so the fastest file
            // sets the rate for the whole output.
            double tmpMaxTransportRate = 0;
            while (fit.hasNext()) {
            		
            		MultiMediaFile mmf = fit.next();
            		if (mmf instanceof MpegFile) {
	                MpegFile mpgf = (MpegFile) mmf;
	                tmpMaxTransportRate = Math.max(tmpMaxTransportRate, mpgf.getTransportRate());
            		}
            }
            // The largest rate is scaled by one million; for example 3.75 becomes 3750000.0.
            tmpMaxTransportRate = tmpMaxTransportRate * 1000000.0f;  
           
            // Use math.round for rounding the transport rate
          	transportRate = Math.round(tmpMaxTransportRate);
        }
        
        return transportRate;
    }
    
 
    /**
     * calculateFileSizes
     */
    public static long calculateFileSizes( CombinerProfile profile, ArrayList<MultiMediaFile> files) throws MPEGCombinerException {
        long size = 0;

        if (files != null) {
        		// The rate is computed once and applies to every file, images included.
        		long tr = getMuxrate(profile, files);
            for (int i = 0; i < files.size(); i++) {
            		MultiMediaFile mmf = files.get(i);
            		
            		// check if file exists
            		File f = mmf.getFile();
                // Entries with no file or a file that is absent from disk add nothing to the
                // estimate.
                if (f != null && f.exists()) {	             
                	  size = size + MPEGUtils.estimateFileSize(mmf.getRunTimeSeconds(), tr);
                }
            }
            
            // add the estimated size of 10 more seconds
            size += MPEGUtils.estimateFileSize(10L, tr);            
        }
        return size;
    }
    
    /**
     * getFirstMPEGFile
     */
    public static MpegFile getFirstMPEGFile(ArrayList<MultiMediaFile> files) throws MPEGCombinerException {
    		
    		// Returns null for a null list or a list with no MpegFile, and callers have to handle
    		// that.
    		if (files != null) {
            for (int i = 0; i < files.size(); i++) {
            		MultiMediaFile mmf = files.get(i);
	             
                if (mmf instanceof MpegFile) {
                		return (MpegFile) mmf;                	 
                }
            }
        }        
        
        return null;
    }    
     
    
    /**
     * filesExists
     */
    public static void filesExists(ArrayList<File> files) throws MPEGCombinerException {
        // Collects every non-null file that already exists, one per line separated by CRLF, and
        // throws with that list; it returns normally only when none of them exist.
        Iterator<File> fit = files.iterator();
        String msg = "";
        while (fit.hasNext()) {
            File f = fit.next();
            if (f != null && f.exists()) {
                msg += f.toString() + "\r\n";
            }
        }
        if (msg.length() > 0) {
            throw new MPEGCombinerException(msg);
        }    
    }

    /**
     * compareLists
     */
    public static void compareLists(ArrayList<File> targetFiles, ArrayList<File> psFiles) throws MPEGCombinerException {
        // Throws with every target that also appears in psFiles; contains uses File.equals, which
        // compares path names rather than resolved locations.
        Iterator<File> fit = targetFiles.iterator();
        String msgs = "";
        while (fit.hasNext()) {
            File targetFile = fit.next();
            if (psFiles.contains(targetFile)) {
                msgs += targetFile.toString() + "\r\n";
            }
        }
        if (msgs.length() > 0) {
            throw new MPEGCombinerException(msgs);
        }    
    }

    /**
     * validateFileList
     */
    public static String validateFileList(ArrayList<MultiMediaFile> filesList) throws MPEGCombinerException {
        Iterator<MultiMediaFile> fit = filesList.iterator();
        MpegFile refFile = null;
        boolean mpegFound = false;
        String msg = "";
        String videoEncoding = null;

	    // i counts MPEG entries only, so the first MPEG entry becomes the reference even if images
	    // come before it.
	    int i = 0;
	    while (fit.hasNext()) {
	        
	        MultiMediaFile mmf = fit.next();
	
	        // check to make sure this is an MPEG file
	        if (mmf != null && mmf instanceof MpegFile) {   
	        		
	        		mpegFound = true;
	        		
		        // the first MPEG file is the reference the others are compared with
	            if (i == 0) {
	            		refFile = (MpegFile) mmf;
	            		videoEncoding = MPEGUtils.getEncoding(refFile);
	            }
	            else {
	                // Each comparison is caught separately, so a single exception at the end
	                // reports every audio and video mismatch across all files instead of stopping
	                // at the first.
	                try {
	                    MPEGUtils.compareAudios(refFile, (MpegFile) mmf);
	                }
	                catch (MPEGCombinerException mce) {
	                		msg += mce.getMessage();
	                }
	                
	                try {
	                    MPEGUtils.compareVideos(refFile, (MpegFile) mmf);
	                }
	                catch (MPEGCombinerException mce) {
							msg += mce.getMessage();
	                }	                
	            }
	            
	            i++;
	        }
	    }
	    
	    // A list with only images, or with no entries, is rejected even though it contains no
	    // mismatch.
	    if (!mpegFound) {
	    		throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.23"));
	    }
	    
	    if (msg.length() > 0) {
		        throw new MPEGCombinerException(msg);
	    }
	    
    		// Returns the reference file's encoding, which is the same one getMuxrate uses to pick
    		// a configured rate.
    		return videoEncoding;
    }

     
    /**
     * createArrayList
     */
    public static ArrayList<MultiMediaFile> createArrayList(Enumeration<MultiMediaFile> e) throws MPEGCombinerException {
        // Keeps the enumeration order and stops at the first unreadable file, so nothing is
        // returned partly built.
        ArrayList<MultiMediaFile> arl = new ArrayList<MultiMediaFile>();
        while (e.hasMoreElements()) {
            MultiMediaFile currentMMFile = e.nextElement();            
            if (!currentMMFile.getFile().canRead()) {
                throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.24") + currentMMFile.toString() + Util.getInstance().getMessage("CombinerUtils.25"));
            } 
            arl.add(currentMMFile);
        }
        return arl;
    }
    
    /**
     * createArrayList
     */
    public static ArrayList<MultiMediaFile> createArrayList(Enumeration<MultiMediaFile> pe, Enumeration<MultiMediaFile> se, MultiMediaFile currentMMFile) throws MPEGCombinerException {
        // The result is ordered as the elements of pe, then currentMMFile, then the elements of
        // se, with each one checked for readability before it is added.
        ArrayList<MultiMediaFile> arl = new ArrayList<MultiMediaFile>();
        while (pe.hasMoreElements()) {
            MultiMediaFile addFile = pe.nextElement();            
			File fileCheck = addFile.getFile(); 
            if (!fileCheck.canRead()) {
                throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.26") + addFile.toString() + Util.getInstance().getMessage("CombinerUtils.27"));
            } 
            arl.add(addFile);
        }
        if (!currentMMFile.getFile().canRead()) {
            throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.28") + currentMMFile.toString() + Util.getInstance().getMessage("CombinerUtils.29"));
        } 
        arl.add(currentMMFile);
        while (se.hasMoreElements()) {
            MultiMediaFile addFile = se.nextElement();            
			File fileCheck = addFile.getFile(); 
            if (!fileCheck.canRead()) {
                throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerUtils.30") + addFile.toString() + Util.getInstance().getMessage("CombinerUtils.31"));
            } 
            arl.add(addFile);
        }
        return arl;
    }

    /**
     * getFileExtensionCategoryType
     */
	 public static mediaCategoryFileType getFileExtensionCategoryType (File file) {
		 return getFileExtensionCategoryType( file.getName() );
	 }

    /**
     * getFileExtensionCategoryType
     */
	 public static mediaCategoryFileType getFileExtensionCategoryType (String mediaFileName) {
		 mediaCategoryFileType mediaType = mediaCategoryFileType.UNKNOWN;

		 // Lowercasing makes the match case-insensitive, and the extension keeps its dot.
		 // "clip.Final.TS" gives ".ts" and so VIDEO, while "README", which has no dot, gives ""
		 // and so UNKNOWN.
		 String fileName = mediaFileName.toLowerCase();
		 String extension = "";

		 //Get the extension of a file.
		 int idx = fileName.lastIndexOf(".");
		 if(idx > -1) {
			 extension = fileName.substring(idx, fileName.length());
		 }
		 
		 // determine file type by extension
		 if (extension.equals(".mpg") || extension.equals(".mpeg") || extension.equals(".ts")) {
		     // mpeg file - good!
			 mediaType = mediaCategoryFileType.VIDEO;
		 } else if (extension.equals(".bmp") || extension.equals(".jpg") || extension.equals(".jpeg")) {
			 mediaType = mediaCategoryFileType.IMAGE; 
		 } else {
			 mediaType = mediaCategoryFileType.UNKNOWN;
		 }

		 return mediaType;
	 }	 
	 
     /**
     * populateMediaFilesList
     */

     public static void populateMediaFilesList ( File file, double imageDisplayDuration, ArrayList<MultiMediaFile> mmfArrayList) throws MPEGCombinerException {

    	 // Display time must be positive for images and zero or less for video; for example 5.0
    	 // with a.jpg is accepted, but 5.0 with a.mpg throws.
    	 mediaCategoryFileType mediaType = getFileExtensionCategoryType( file );

		 if ( mediaType == mediaCategoryFileType.VIDEO ) {
			 // mpeg file - good!
			 if (imageDisplayDuration > 0.0 ) {
				 throw new MPEGCombinerException("Image duration is specified for Mpeg file " + file.getName() ); 
			 } else {
				 CombinerUtils.populateVideoFilesList (file, mmfArrayList);
			 }
		 } else if ( mediaType == mediaCategoryFileType.IMAGE) {
			 // image - shufty it into the list.
			 if (imageDisplayDuration <= 0 ) { 
				 throw new MPEGCombinerException("A positive duration must be specified for image file " + file.getName() );     				 
			 } else {
				 CombinerUtils.populateImageList(file, imageDisplayDuration, mmfArrayList);    					 
			 }
		 } else {
			 // unsupported file type
			 throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerBase.8"));
		 }

     }

	 /**
	 *  populateImageList
	 *  - into the multi media array list
	 */
	public static void populateImageList( File file, double imageDisplayDuration, ArrayList<MultiMediaFile> mmfArrayList ) throws MPEGCombinerException {

		// A null file is skipped without any error.
		if ( file != null) {

			StillImageFile siFile = new StillImageFile(file);
			siFile.setSecondsToDisplay(imageDisplayDuration);
			mmfArrayList.add( siFile );

		}
	}

	/**
	 * populateVideoFilesList
	 */
	public static void populateVideoFilesList( File file, ArrayList<MultiMediaFile> mmfArrayList) throws MPEGCombinerException {
		Collection<BitRateScanner.PIDRateInfo> audioRates;
		long runTime = 0L;

		if ( file != null) { 

			try {
				// Any failure while probing audio becomes one generic MPEGCombinerException, and
				// the cause is not attached.
				audioRates = MPEGUtils.setAudioRates(file); 
			} catch (Exception e) {
				throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerBase.6"));
			}

			// Call method to get runtime passing the file name
			RandomAccessFile raf = null;
			FileByteSequence fbs = null;
			try {
				raf = new RandomAccessFile(file.getAbsoluteFile(), "r");
				fbs = new FileByteSequence(raf, null);
				
				TransportPacketBag bag = new TransportPacketBag(fbs);
	            MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(bag);
	            
	            // Fractional lengths round up: 12.3 seconds becomes 12 and then 13, while 12.0
	            // stays 12.
	            double actualRunTime = parser.getParams().getLengthInSeconds();
	            runTime = (long) actualRunTime;
	            if (actualRunTime > runTime) {
	            		// round up to a second
	            		runTime = runTime + 1;
	            }
	            
			} catch (FileNotFoundException e1) {
				throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerBase.7"));
			} catch (IOException e) {
				throw new MPEGCombinerException(Util.getInstance().getMessage("CombinerBase.7"));
			} finally { 
				// Both handles are closed on success and on failure; a failure to close raf is
				// printed and not rethrown.
				if (fbs != null) {
					fbs.close();
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						 e.printStackTrace();
					};
				}
			}

			// The MpegFile is built only after the stream is closed. Audio rates and run time are
			// set before the video properties and audio checks run, and the file is added to the
			// list only after those calls return.
			MpegFile mpgfile = new MpegFile( file );
			mpgfile.setAudios(audioRates);
			mpgfile.setRunTimeSeconds(runTime);  
			MPEGUtils.setVideoProperties(mpgfile);			
			MPEGUtils.validateAudio(mpgfile);
			mmfArrayList.add( mpgfile );
		}
	}
      

}
