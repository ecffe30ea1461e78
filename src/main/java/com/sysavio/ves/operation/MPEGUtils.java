package com.sysavio.ves.operation;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.analysis.AC3Bitrate;
import com.evtario.jmftoy.analysis.BasicVideoCharacteristics;
import com.evtario.jmftoy.analysis.BitRateScanner.PIDRateInfo;
import com.evtario.jmftoy.analysis.MeasureVideoBitRate;
import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.GOP;
import com.evtario.jmftoy.seeker.H264GOP;
import com.evtario.jmftoy.seeker.MPEG2GOP;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.TransportPacketBag;
import com.sysavio.ves.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Static helpers that probe MPEG transport stream files (encoding, audio streams, video rates,
 * closed captions) and convert between seconds and HH:MM:SS style strings.
 */
public class MPEGUtils {
    private static final Logger logger = Logger.getLogger(MPEGUtils.class);
    /**
     * getEncoding returns one of these two constants, and compareVideos compares them with equals.
     */
    public static final String MPEG2="MPEG2";
    public static final String H264="H264";
    
    public static String getEncoding(MpegFile f) throws MPEGCombinerException {
        return getEncoding(f.getFile());
    }
    
    /**
     * Only the first entry of the sampled rates array is returned.
     */
    public static double getVidBitrate(String fname) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(fname, "r");
        try {
            FileByteSequence fbs = new FileByteSequence(raf, fname);
            double rates[]=MeasureVideoBitRate.sampleVideoBitRate(fbs, 1);
            return rates[0];
        } finally {
            raf.close();
        }
    }
    
    /**
     * Classifies the stream by the runtime type of the GOP that the auto-chosen parser returns for
     * vpiFor(0L). Every failure comes back as MPEGCombinerException, and the file is closed on all
     * paths.
     */
    public static String getEncoding(File f) throws MPEGCombinerException{
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(raf,null));
            MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(bag);
            GOP g=parser.parse(parser.vpiFor(0L));
            if (g instanceof MPEG2GOP){
                return MPEG2;
            } else if (g instanceof H264GOP){
                return H264;
            } else {
                // This exception is thrown inside the try, so the generic handler below catches it
                // and rethrows it with the MPEGUtils.6 text. This wording therefore reaches only
                // the log.
                throw new  MPEGCombinerException("The encoding type for "+f.toString()+" is not known.");
            }
        } catch (IOException ioe){
            logger.error(ioe.toString(), ioe);
            throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.7")+f.toString());
        } catch (Exception e){
            logger.error(e.toString(),e);
            throw new  MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.6")+f.toString());
        } finally {
            if (raf != null) {
                // Close failures are swallowed so they cannot replace the result or the exception
                // already under way.
                try {raf.close();} catch (IOException ioe){}
            }
        }
        
    }
    
    /**
     * Despite its name, this sets nothing. It returns one entry per stream reported by
     * AC3Bitrate.getAllBitRates over every transport packet. Only IOException is wrapped; other
     * exceptions propagate unchanged.
     */
    public static Collection<PIDRateInfo>setAudioRates(File f) throws MPEGCombinerException{
        RandomAccessFile rf=null;
        FileByteSequence buffer=null;
        try {
            rf = new RandomAccessFile(f,"r");
            buffer = new FileByteSequence(rf,null);
            List<Numbered> packets = new TransportPacketList(null,buffer);
            Collection<PIDRateInfo> all = AC3Bitrate.getAllBitRates(packets).values();
            for(PIDRateInfo pri : all){
                System.out.println("PID"+pri.pid+" "+pri.bitRateKHz+"Kbits/s : "+pri.cls.getName());
            }
            long time1 = System.currentTimeMillis();
            logger.info("Elapsed Time for audio is " + (System.currentTimeMillis() - time1));
            return all;
        } catch (IOException ioe){
            throw new MPEGCombinerException(ioe);
        } finally {
            if (rf != null) {
                try {rf.close();} catch (IOException ioe){}
            }
        }
    }
    
    /**
     * Collects every mismatch into one message and throws once at the end; nothing is thrown when
     * the audios agree. Both files' getAudios() must be non-null. Pass one checks each reference
     * PID against the other file; pass two finds PIDs present only in the other file.
     */
    public static void compareAudios(MpegFile referenceMPEGFile,MpegFile mpegFile) throws MPEGCombinerException{
        String msgs = "";
        Collection<PIDRateInfo> referenceBitRates = referenceMPEGFile.getAudios();
        Collection<PIDRateInfo> bitrates = mpegFile.getAudios();
        
        for (PIDRateInfo refaudio : referenceBitRates) {
            boolean refpidfound = false;
            boolean audiomatch = true;
            PIDRateInfo caudio = null;
            Iterator<PIDRateInfo> cit2 = bitrates.iterator();
            while (cit2.hasNext()) {
                PIDRateInfo a = cit2.next();
                // When the loop breaks on a class mismatch, caudio is the entry with the same PID.
                // It is read only on that path, because audiomatch is false only after that break.
                caudio=a;
                if (refaudio.pid != a.pid)
                    continue;
                refpidfound = true;
                if (!refaudio.cls.getName().equals(a.cls.getName())) {
                    audiomatch = false;
                    break;
                }
                // Resets the flag in case an earlier entry with the same PID set it.
                audiomatch=true;
                // An equal rate ends the search. On an unequal rate a message is added and
                // scanning continues, so every entry sharing this PID is checked.
                if (refaudio.bitRateKHz == a.bitRateKHz)
                    break;
                msgs += Util.getInstance().getMessage("MPEGUtils.41") + refaudio.bitRateKHz + Util.getInstance().getMessage("MPEGUtils.42") + referenceMPEGFile + Util.getInstance().getMessage("MPEGUtils.43") + a.bitRateKHz + Util.getInstance().getMessage("MPEGUtils.44")  + mpegFile + ".\n";
            }
            if (!refpidfound)
                msgs += Util.getInstance().getMessage("MPEGUtils.41") + refaudio.pid + Util.getInstance().getMessage("MPEGUtils.46")+ referenceMPEGFile+  Util.getInstance().getMessage("MPEGUtils.17") + mpegFile + ".\n";
            else if (!audiomatch)
                msgs += Util.getInstance().getMessage("MPEGUtils.18")
                        + prettyAudio(refaudio.cls.getName()) + Util.getInstance().getMessage("MPEGUtils.19") + refaudio.pid + Util.getInstance().getMessage("MPEGUtils.20") + referenceMPEGFile
                        + Util.getInstance().getMessage("MPEGUtils.47") + prettyAudio(caudio.cls.getName()) + Util.getInstance().getMessage("MPEGUtils.19") + caudio.pid + Util.getInstance().getMessage("MPEGUtils.20") +  mpegFile + ".\n";
        }
        // Reverse pass: only PID presence is checked here, because class and rate were already
        // compared in the first pass.
        Iterator<PIDRateInfo> cit = bitrates.iterator();
        while (cit.hasNext()) {
            PIDRateInfo a = cit.next();
            boolean pidfound = false;
            Iterator<PIDRateInfo> rit = referenceBitRates.iterator();
            while (rit.hasNext()) {
                PIDRateInfo r = rit.next();
                if (r.pid == a.pid) {
                     pidfound = true;
                    break;
                }
            }
            if (!pidfound) { msgs += Util.getInstance().getMessage("MPEGUtils.41") + a.pid + Util.getInstance().getMessage("MPEGUtils.46") + mpegFile +  Util.getInstance().getMessage("MPEGUtils.17") + referenceMPEGFile + ".\n"; }
        }
        
        // An empty message string means every stream matched.
        if (msgs.length() > 0){
            throw new MPEGCombinerException(msgs);
        }
    }
    
    /**
     *
     * @param referenceMPEGFile
     * @param mpegFile
     * @return the video encoding shared by both files.
     * @throws MPEGCombinerException if the encodings differ
     */
    public static String compareVideos(MpegFile referenceMPEGFile,MpegFile mpegFile)throws MPEGCombinerException{
        
        // Each call reopens and parses its file, so two full probes run per comparison.
        String refencoding = MPEGUtils.getEncoding(referenceMPEGFile.getFile());
        String thisEncoding =  MPEGUtils.getEncoding(mpegFile.getFile());
        if (!refencoding.equals(thisEncoding)) {
            throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.48") + ": " +refencoding + ".\r\n" + Util.getInstance().getMessage("MPEGUtils.49"));
        }
        return refencoding;
    }
    
    /**
     * Matches on a substring of the class name; any class other than the two known ones gets the
     * generic MPEGUtils.40 label.
     */
    public static String prettyAudio(String audio) {
        if (audio.indexOf("AC3Bitrate") != -1)
            return Util.getInstance().getMessage("MPEGUtils.8");
        else if (audio.indexOf("MPEGAudioBitrate") != -1)
            return Util.getInstance().getMessage("MPEGUtils.9");
        else
            return Util.getInstance().getMessage("MPEGUtils.40");
    }
    
    /**
     * Returns null, leaving mf untouched, when the file does not look like a transport stream.
     * Otherwise it fills frame rate, closed captions, transport rate, video rate and drop-frame,
     * then returns the same mf. Dimensions are not set here.
     */
    public static MpegFile setVideoProperties(MpegFile mf) throws MPEGCombinerException{
        RandomAccessFile f= null;
        try {
            f = new RandomAccessFile(mf.getFile(),"r");
            if(!TransportPacketBag.probablyMPEGTransportStream(f,null))
                return null ;
            
            NumberFormat nf =NumberFormat.getNumberInstance(Locale.ROOT);
            nf.setMaximumFractionDigits(2);
            MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(new TransportPacketBag(new FileByteSequence(f,null)));
            MPEGFrameFactory.InterpolationParams p = parser.getParams();
            
            // Rounds to at most two fraction digits by formatting and reparsing, e.g. 29.97002997
            // becomes 29.97.
            double fps =  new Double(nf.format(p.fps));
            
            mf.setFrameRate(fps);
            mf.setCC(BasicVideoCharacteristics.hasClosedCaptioning(parser));
            // Reopening gives the transport-rate scan a fresh handle positioned at the start of
            // the file, independent of where the parser left the old one.
            f.close();
            f = new RandomAccessFile(mf.getFile(),"r");
            
            // The rate is divided by 1e6 and then rounded to five fraction digits, e.g. 3750000
            // becomes 3.75.
            double tr = TransportRate.getTransportRate(new TransportPacketBag(new FileByteSequence(f,null)),parser.getVideoPID()) / 1e6;
            nf.setMaximumFractionDigits(5);
            tr =  new Double(nf.format(tr));
            mf.setTransportRate(tr);
            
            
            double[] rates=MeasureVideoBitRate.sampleVideoBitRate(new FileByteSequence(f,null),1);
            mf.setVideoRate(rates[0]);
            
            mf.setDropFrame(p.isDropFrame());
            
            f.close();
            return mf;
        } catch(IOException ioe){
            // IOException maps to the MPEGUtils.7 text and anything else to MPEGUtils.6. Both
            // append the file path.
            ioe.printStackTrace();
            throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.7")+mf.getFile());
        }catch (Exception e){
            e.printStackTrace();
            throw new  MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.6")+mf.getFile());
        } finally {
            if (f != null){
                try {f.close();}catch(IOException ioe){}
            }
        }
    }
    
    /*****************************************************************************************************************
    * Name:     convertSecToRunTime
    * Purpose:  To convert Time in seconds format to RunTime format (HH:MM:SS:FF)
    * 			where HH is hours, MM is minutes, SS is seconds and FF is frames
    *			The fractional remainder is converted to frames at 30 frames per second
    * Inputs:   double  secs -  Inputted time in seconds
    * Returns:  String - Time in RunTime format (HH:MM:SS:FF)
    *****************************************************************************************************************/
   public static String convertSecToRunTime(double secs)
      throws MPEGCombinerException
   {
      String timeStr = "";

      // Rejecting negatives keeps every floor and % result below non-negative.
      if(secs < 0)
         throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.21"));

      long nHH = 0;					//hrs
      long nMM = 0;					//min
      long nSS = 0;					//sec
      long nFF = 0;					//frames
      double ff = 0;
      double remHH = 0;	// hour remainder
      double remMM = 0;	// minute remainder
      // Frames come from the fractional second at 30 per second; whole seconds come from the
      // remainder. E.g. 3725.2 gives 01:02:05:06.
      double floorV =  Math.floor(secs);

      ff = (secs - floorV);

      nFF = Math.round(30 * ff);

      nHH = Math.round(Math.floor(secs/3600));
      remHH = (secs%3600);

      nMM = Math.round(Math.floor(remHH/60));
      remMM = remHH%60;

      nSS = Math.round(Math.floor(remMM%60));

      String strHH = Long.toString(nHH);
      String strMM = Long.toString(nMM);
      String strSS = Long.toString(nSS);
      String strFF = Long.toString(nFF);

      // Pads to at least two digits only, so 100 hours prints as "100".
      if (strHH.length() < 2)
         strHH = "0" + strHH;

      if (strMM.length() < 2)
         strMM = "0" + strMM;

      if (strSS.length() < 2)
         strSS = "0" + strSS;

      if (strFF.length() < 2)
         strFF = "0" + strFF;

      timeStr = strHH + ":" + strMM + ":" + strSS + ":" + strFF;

      return timeStr;
   }


   /*****************************************************************************************************************
    * Name:     convertTimeToSec
    * Purpose:  To convert Time in string format to seconds format
    * 			where HH is hours, MM is minutes and SS is seconds
    * Inputs:   String  runTime -  Inputted time in HH:MM:SS format
    * Returns:  long - Time in seconds only
    *****************************************************************************************************************/
   public static long convertTimeToSec(String runTime)
      throws MPEGCombinerException
   {
      long timeInSec = 0;

      // Requires at least two colons. Everything after the second colon is treated as SS, so
      // "01:02:03:04" puts "03:04" into parseInt. Non-numeric fields raise NumberFormatException,
      // not MPEGCombinerException.
      if (runTime.indexOf(':', runTime.indexOf(':') + 1) < 0)
         throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.29"));

      String strHH = runTime.substring(0, runTime.indexOf(':'));				//parse string HH
      String strMM = runTime.substring(runTime.indexOf(':') + 1, runTime.indexOf(':', runTime.indexOf(':') + 1));	//parse string MM
      String strSS = runTime.substring(runTime.indexOf(':', runTime.indexOf(':') + 1) + 1);			//parse string SS

      long nHH = 0;					//hrs
      long nMM = 0;					//min
      long nSS = 0;					//sec

      nHH = Integer.parseInt(strHH);
      nMM = Integer.parseInt(strMM);
      nSS = Integer.parseInt(strSS);

      // There are no range checks: "01:02:03" gives 3723, and "00:90:00" gives 5400.
      timeInSec = (nHH * 3600) + (nMM * 60) + nSS;

      return timeInSec;
   }

   
   /*****************************************************************************************************************
    * Name:     convertSecToRunTime
    * Purpose:  To convert Time in seconds format to RunTime format (HH:MM:SS)
    * 			where HH is hours, MM is minutes and SS is seconds
    * Inputs:   long  secs -  Inputted time in seconds
    * Returns:  String - Time in RunTime format (HH:MM:SS)
    *****************************************************************************************************************/
   public static String convertSecToRunTime(long secs)
      throws MPEGCombinerException
   {
      String timeStr = "";

      if(secs < 0)
         throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.31"));

      long nHH = 0;	   	//hrs
      long nMM = 0;     //min
      long nSS = 0;     //sec
      long remHH = 0;	// hour remainder
      long remMM = 0;	// minute remainder


      // Hours do not wrap at 24: 3723 gives "01:02:03", and 90061 gives "25:01:01".
      nHH = secs/3600;
      remHH = (secs%3600);

      nMM = remHH/60;
      remMM = remHH%60;

      nSS = remMM%60;


      String strHH = Long.toString(nHH);
      String strMM = Long.toString(nMM);
      String strSS = Long.toString(nSS);

      if (strHH.length() < 2)
         strHH = "0" + strHH;

      if (strMM.length() < 2)
        strMM = "0" + strMM;

      if (strSS.length() < 2)
         strSS = "0" + strSS;

      timeStr = strHH + ":" + strMM + ":" + strSS;

      return timeStr;
   }


   /*****************************************************************************************************************
    * Name:     convertRunTimeToDispRunTime
    * Purpose:  To convert Time in RunTime format to Display format (HH:MM)
    * Inputs:   String  runTime - Time in RunTime format (HH:MM:SS)
    * Returns:  String - Time in Display format (HH:MM)
    *****************************************************************************************************************/
   public static String convertRunTimeToDispRunTime(String runTime)
      throws MPEGCombinerException
   {
      // The input must pass TimeFormat with seconds, so each field is at most two digits and MM
      // and SS are at most 59.
      if(!TimeFormat(runTime, true))
         throw new MPEGCombinerException(Util.getInstance().getMessage("MPEGUtils.37"));

      String strHH = runTime.substring(0, runTime.indexOf(':'));				//parse string HH
      String strMM = runTime.substring(runTime.indexOf(':') + 1,
                                       runTime.indexOf(':', runTime.indexOf(':') + 1));				//parse string MM
      String strSS = runTime.substring(runTime.indexOf(':', runTime.indexOf(':') + 1) +1);				//parse string SS

      int sec = Integer.parseInt(strSS);
      int min = Integer.parseInt(strMM);
      int hr = Integer.parseInt(strHH);

      // Any nonzero seconds round up to the next minute, with 59 minutes carrying into the hour.
      // E.g. "01:59:01" gives "02:00", "00:10:00" stays "00:10", and "99:59:30" gives "100:00".
      if(sec > 0)
      {
         if(min == 59)
         {
           hr++;
           min = 0;
         }
         else
           min++;
      }

      strHH = Integer.toString(hr);
      strMM = Integer.toString(min);


      if(strHH.length() < 2)
         strHH = "0" + strHH;

      if(strMM.length() < 2)
        strMM = "0" + strMM;

      String dispRunTime = strHH +":"+ strMM;

      return dispRunTime;
   }


   /*******************************************************************************************
    * Name:     TimeFormat
    * Purpose:  To verify if inputted time string is valid or not
    * Inputs:   String strIn - String to be validated
    * 			boolean bSec - Indicate if string contains seconds
    * Returns:  boolean true if valid time
    *******************************************************************************************/
   public static boolean TimeFormat(String strIn, boolean bSec)
   {
      // Needs one colon, or two when bSec is true. With bSec false, everything after the first
      // colon is MM, so "01:02:03" fails the two-character limit.
      if(	(strIn.indexOf(':') < 0) ||
               (bSec && (strIn.indexOf(':', strIn.indexOf(':') +1) < 0)))
         return false;

      String strHH = strIn.substring(0, strIn.indexOf(':'));				//parse string HH

      String strMM = "";	// Minutes in String format

      if(bSec)
         strMM = strIn.substring(strIn.indexOf(':') + 1,
                                 strIn.indexOf(':', strIn.indexOf(':') + 1));		//parse string MM
      else
         strMM = strIn.substring(strIn.indexOf(':') + 1);		//parse string

      if(strHH != null && strMM != null)
      {
         if(strHH.length() > 2 || strMM.length() > 2)
            return false;

         if(bSec)
         {
            // The length limit applies to the trimmed string, but fields are parsed untrimmed, so
            // a space inside a field makes parseInt fail and the result is false.
            if(strIn.trim().length() > 8)
               return false;
         }
         else
         {
            if(strIn.trim().length() > 5)
               return false;
         }

         int nHH = -1;
         int nMM = -1;

         try
         {
            // An empty field such as ":30" makes parseInt throw, which yields false.
            nHH = Integer.parseInt(strHH);
         }
         catch(Exception e)
         {
            return false;
         }

         try
         {
            nMM = Integer.parseInt(strMM);
         }
         catch(Exception e)
         {
            return false;
         }

         // Only upper bounds are checked: HH up to 99, MM and SS up to 59.
         if(nMM > 59)
            return false;

         if(nHH > 99)
            return false;

         if(bSec)
         {
            String strSS = strIn.substring(strIn.indexOf(':', strIn.indexOf(':') + 1) +1);				//parse string SS

            if(strSS != null)
            {
               if(strSS.length() > 2)
                  return false;

               int nSS = -1;

               try
               {
                  nSS = Integer.parseInt(strSS);
               }
               catch(Exception e)
               {
                  return false;
               }

               if(nSS > 59)
                  return false;
            }
            else
               return false;
         }
      }
      else
         return false;

      return true;
   }


   /*********************************************
    * Function:		estimateFileSize
	*	Purpose:		calculate at approximate output file size based on the video duration and bit rate
    *   Input:  long runTime - duration of output file
    *	Input:  long bitrate - bit rate in bps
    *   Return: long bytes - approximate file size in bytes
    *********************************************/
   public static long estimateFileSize( long runTime, long bitrate)
   {
      // calculate file size as the runtime expressed in seconds * bit rate in bits per second / 8 = result in bytes
      long bytes = runTime * bitrate / 8;
      // E.g. 60 seconds at 4,000,000 bit/s gives 30,000,000 bytes. Multiplying first means the
      // integer division truncates only once.
      return bytes;
   }


   /*********************************************
    * Function:		validateAudio
	*	Purpose:	counts the AC3 audio streams of the file; nothing is reported
    *   Input:  MpegFile mpegFile - file whose audios are checked
    *********************************************/
   public static void validateAudio(MpegFile mpegFile)
	   throws MPEGCombinerException
   {
	   Collection<PIDRateInfo> bitrates = mpegFile.getAudios();
		int AC3count=0;
		Iterator<PIDRateInfo> cit2 = bitrates.iterator();
		while (cit2.hasNext()) {
			PIDRateInfo audio = cit2.next();
			if (audio != null) {
				String audioname =audio.cls.getName();
				if (audioname.contains("AC3Bitrate"))
					AC3count++;
			}
		}
   }

   /******************************
    * Name:  hasCC
    * Purpose: use the JMF Toy scanner to see if the mpeg file encoded has closed captioning
    * @param f mpeg file to be checked
    * @return true if file has CC
    * @throws java.io.FileNotFoundException
    * @throws java.io.IOException
    */
   public static boolean hasCC(File f)
      throws FileNotFoundException,IOException
   {
      // The file is closed in finally. Parser exceptions propagate unwrapped to the caller.
      RandomAccessFile raf = null;
      try {
         raf = new RandomAccessFile(f, "r");
         FileByteSequence fbs = new FileByteSequence(raf,null);
         TransportPacketBag   bag = new TransportPacketBag(fbs);
         MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(bag);
         return BasicVideoCharacteristics.hasClosedCaptioning(parser);
      } finally {
         if (f != null && raf != null) {
            try{raf.close();}catch (IOException ioe){}
         }
      }
   }
   
   /*************************************************
    *Test Code
    ***************************************************/
   public static void main(String args[])
   {
	   // Manual test entry point. It prints the detected audio streams, or only the exception
	   // message on failure.
	   try{
		   System.out.println(setAudioRates( new File("D:/XportSharedStorage/QAtesting/PAL DVB_001.mpg")));
	   }catch(Exception me)
	   {
		   System.out.println("Exception Caught: "+me.getMessage());
	   }
	   
   }
    
}
