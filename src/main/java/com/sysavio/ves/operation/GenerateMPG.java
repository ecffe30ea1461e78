/*
 * Builds an edit decision list (EDL) from an ordered list of MPEG and still image files, turns the
 * combiner profile and service settings into an argument list for an external edit program, and
 * runs that program to write the target file. createEDL must run before generateCommandlineString,
 * because it sets theEdlFile and generateCommandlineString throws while that is null. The caller
 * joins the returned list into one string and passes it to executeCommand, then calls cleanup to
 * delete the EDL. executeCommand stores the running process in p, and deleteTargetFile later waits
 * on it before removing a partly written target after a failure or an abort.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.util.UnicodeUtil;
import com.sysavio.ves.util.Util;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

public class GenerateMPG
    {
      private static final Logger logger = Logger.getLogger(GenerateMPG.class);

      /**
       * Output path of the edit program; generateCommandlineString refuses an existing file it
       * cannot write, and deleteTargetFile removes it when the run fails.
       */
      private File targetFile;
      /**
       * The list order is the order of entries in the EDL; null entries are skipped when the EDL
       * is written, and the same list feeds the mux rate and video rate calculations.
       */
      private ArrayList<MultiMediaFile> filesList;
      /**
       * Supplies the encoding that chooses between the MPEG-2 and the other option sets, and the
       * frame rate written to the EDL header.
       */
      private MpegFile mpegFile;
      private CombinerProfile profile = null;
      private CombinerServiceProperties serviceProperties = null;
      private OverLayProperties globalOverlay;
      private boolean applyOverlay;
      /**
       * Null until createEDL finishes; it is set only after the EDL stream is closed, so a failed
       * write leaves it null.
       */
      private File theEdlFile = null;
      /**
       * Set by executeCommand and read by deleteTargetFile; it stays null if the process could not
       * be started.
       */
      public Process p;

      /**
       * Only stores the arguments; nothing is checked here, so a bad list or profile shows up
       * later in createEDL or generateCommandlineString.
       */
      public GenerateMPG(CombinerServiceProperties serviceProperties, CombinerProfile profile, ArrayList<MultiMediaFile> files, File target,
          boolean applyOverlay, OverLayProperties overlay, MpegFile firstMPEGFile)
        {
          this.filesList = files;
          this.targetFile = target;
          this.globalOverlay = overlay;
          this.applyOverlay = applyOverlay;
          this.mpegFile = firstMPEGFile;
          this.profile = profile;
          this.serviceProperties = serviceProperties;

        }

      /**
       * Builds the argument list as the executable path, the option tokens, the EDL path and the
       * target path, in that order; returns null when the executable cannot be read or an existing
       * target cannot be written, and wraps every other failure in OperationException.
       */
      public List<String> generateCommandlineString() throws OperationException
        {

          String exec;
          if (theEdlFile == null)
              throw new OperationException("EDL file has not been created yet!");

          List<String> commandList = new ArrayList<String>();

          // Linux uses "-name value" arguments, Windows "/name:value" with quoted paths
          String argStart = null;
          String argSeparator = null;
          String quoteChar = null;
          String baseEditOptions = null;
          if(serviceProperties.linuxEnvironment)
            {
              argStart = "-";
              argSeparator = " ";
              quoteChar = "";
              baseEditOptions = serviceProperties.baseEditOptions;
            }
          else
            {
              argStart = "/";
              argSeparator = ":";
              quoteChar = "\"";
              // On Windows every '-' in the configured base options becomes '/', so the same
              // setting serves both platforms.
              baseEditOptions = serviceProperties.baseEditOptions.replace('-', '/');
            }

          try
            {
              // The encoding of the first MPEG file decides whether the MPEG-2 bitrate and option
              // set or the other ones are used.
              String encoding = MPEGUtils.getEncoding(mpegFile.getFile());

              File exeFile = new File(serviceProperties.editclExeFullPath);
              if (!exeFile.canRead())
                  return null;

              if (targetFile.exists())
                {
                  if (!targetFile.canWrite())
                      return null;
                }
              try
                {
                  // Any list rejected by CombinerUtils.validateFileList stops the build here,
                  // before any options are made.
                  validateList();
                }
              catch (MPEGCombinerException me)
                {
                  throw new OperationException(me.getMessage(), me);
                }

              long transportRate = CombinerUtils.getMuxrate(profile, filesList);
              int hdoffset = 0;
              // Any HD source among the MPEG files sets hdoffset to 400000, which is subtracted
              // only from a configured video rate and never from an auto-detected one.
              Iterator<MultiMediaFile> fit = filesList.iterator();
              while (fit.hasNext())
                {
                  MultiMediaFile mmf = fit.next();
                  if (mmf instanceof MpegFile)
                    {
                      MpegFile mpgf = (MpegFile) mmf;
                      if (mpgf.isHD())
                          hdoffset = 400000;
                    }
                }

              String vidrate = "3180000";
              String videoRate;
              if (encoding.equals(MPEGUtils.MPEG2))
                  videoRate = profile.videoBitrate2;
              else
                  videoRate = profile.videoBitrate4;

              double estVr = 0;
              // The rate is taken from the sources when auto-detect is "1", when the configured
              // rate is blank, or when it equals the looked-up message text; otherwise the
              // configured number is used.
              if (profile.autoDetectRate.trim().equals("1") || videoRate == null || videoRate.trim().length() == 0 || videoRate.equals(Util.getInstance().getMessage("GenerateMPG.14")))
                {
                  // use the highest video rate of the MPEG sources
                  fit = filesList.iterator();
                  while (fit.hasNext())
                    {
                      MultiMediaFile mmf = fit.next();
                      if (mmf instanceof MpegFile)
                        {
                          MpegFile mpgf = (MpegFile) mmf;
                          double rate = mpgf.getVideoRate();
                          estVr = Math.max(rate, estVr);
                        }

                    }
                  // For example, sources at 3999999.6 and 3000000 give estVr 3999999.6, which is
                  // rounded to "4000000"; with no MPEG source estVr stays 0 and the result is "0".
                  vidrate = Long.toString(Math.round(estVr));
                }
              else
                {
                  // For example, videoBitrate2 "6000000" with one HD source gives "5600000"; a
                  // value that is not a whole number throws NumberFormatException, and the outer
                  // catch turns it into OperationException.
                  long vr = Long.parseLong(videoRate);
                  vr -= hdoffset;
                  vidrate = Long.toString(vr);
                }

              String pcr = "";
              // The value is parsed only to check it: "40" gives "-pcr_interval 40" on Linux or
              // "/pcr_interval:40" on Windows, while a value such as "4x" drops the option.
              // psi_interval below follows the same rule.
              if (profile.pcrInterval.length() > 0)
                {
                  try
                    {
                      pcr = argStart+"pcr_interval"+argSeparator+ Integer.parseInt(profile.pcrInterval);
                    }
                  catch (NumberFormatException nfe)
                    {
                      pcr = "";
                    }
                }
              String psi = "";
              if (profile.psiInterval.length() > 0)
                {
                  try
                    {
                      psi = argStart+"psi_interval"+argSeparator+ Integer.parseInt(profile.psiInterval);
                    }
                  catch (NumberFormatException nfe)
                    {
                      psi = "";
                    }

                }

              // The format is "T" unless outputFormat equals the looked-up message text, which
              // selects "P".
              String format = "T";
              if (profile.outputFormat != null && profile.outputFormat.length() > 0)
                {
                  if (profile.outputFormat.equals(Util.getInstance().getMessage("GenerateMPG.54")))
                      format = "P";

                }

              String additionalOptions =
                " "+argStart+"format"+argSeparator+ format +
                " " +pcr+
                " "+psi+" " ;

              // With auto-detect on, vbitrate is left out and only muxrate is sent; when
              // auto-detect is off but the profile rate was blank, the source-derived vidrate is
              // sent as vbitrate.
              if (!profile.autoDetectRate.trim().equals("1"))
                {
                  additionalOptions +=
                    " "+argStart+"muxrate"+argSeparator + transportRate +
                    " "+argStart+"vbitrate"+argSeparator + vidrate;
                }
              else
                {
                  additionalOptions +=
                    " "+argStart+"muxrate"+argSeparator + transportRate;
                }

              // Only the three listed ratios map to a number; any other non-empty value, or the
              // looked-up default text, adds no aspratio option.
              if (profile.aspectRatio != null && profile.aspectRatio.length() > 0 && !profile.aspectRatio.equals(Util.getInstance().getMessage("GenerateMPG.18")))
                {
                  if (profile.aspectRatio.equals("4:3"))
                      additionalOptions += " "+argStart+"aspratio"+argSeparator+"1.33 ";
                  else if (profile.aspectRatio.equals("16:9"))
                      additionalOptions += " "+argStart+"aspratio"+argSeparator+"1.77 ";
                  else if (profile.aspectRatio.equals("1:1"))
                      additionalOptions += " "+argStart+"aspratio"+argSeparator+"1 ";

                }

              // "1/2" and "3/4" pick fixed storage sizes; every other value leaves storagesize
              // out.
              if (profile.videoResolution != null && profile.videoResolution.length() > 0 && !profile.videoResolution.equals(Util.getInstance().getMessage("GenerateMPG.25")))
                {
                  if (profile.videoResolution.equals("1/2"))
                    {
                      additionalOptions += " "+argStart+"storagesize"+argSeparator+"352x480 ";
                    }
                  else if (profile.videoResolution.equals("3/4"))
                    {
                      additionalOptions += " "+argStart+"storagesize"+argSeparator+"528x480 ";
                    }
                }

              additionalOptions += " ";

              // Both encodings start from the same options; only the non-MPEG-2 branch can add
              // vbvbufsize.
              if (encoding.equals(MPEGUtils.MPEG2))
                {
                  exec = baseEditOptions + " " + additionalOptions;

                }
              else
                {
                  exec = baseEditOptions + " " + additionalOptions;

                  if (profile.cpbSize.trim().length() != 0) // leave field blank to use default
                    {
                      long cpbMB = 0;
                      float cpbSec = 0;
                      try
                        {
                          cpbSec = Float.parseFloat(profile.cpbSize);
                        }
                      catch (NumberFormatException ne)
                        {
                          cpbSec = -1;
                        }
                      // cpbSize is a time in seconds multiplied by the bits-per-second vidrate and
                      // divided by 8; for example, vidrate 4000000 and cpbSize "1.5" give 750000.
                      cpbMB = Math.round((Long.parseLong(vidrate) * cpbSec) / 8);

                      // An unparsable cpbSize becomes -1 and a zero or negative value fails this
                      // test, so in both cases the option is left off and the value computed above
                      // goes unused.
                      if (cpbSec > 0)
                        exec = baseEditOptions + " "+additionalOptions +" "+argStart+"vbvbufsize"+argSeparator + Long.toString(cpbMB);
                    }
                }

              // Paths are wrapped in double quotes only on Windows; on Linux quoteChar is empty
              // and each path is added as it is.
              commandList.add(quoteChar + serviceProperties.editclExeFullPath + quoteChar);
              //for The Options
              if (exec != null)
                {
                  // Splitting on whitespace turns Linux "-name value" pairs into two list entries,
                  // while Windows "/name:value" stays one entry; the runs of spaces left by empty
                  // pcr or psi strings produce empty pieces, which are dropped.
                  String[] parameters = exec.split("\\s");
                  for (String parameter : parameters)
                    {
                      if (parameter != null && parameter.trim().length() > 0)
                          commandList.add(parameter);
                    }
                }
              //for the EDL file
              commandList.add(quoteChar + theEdlFile.toString() + quoteChar);
              //for the target file
              commandList.add(quoteChar + targetFile.toString() + quoteChar);

              logger.info("Edit cmd is: " + exec);
              return commandList;
            }
          catch (Exception e)
            {
              logger.error(e.toString(), e);
              throw new OperationException("Error Generating Commandline String.", e);
            }
        }

      @SuppressWarnings("deprecation")
      public void executeCommand(String commandLine) throws AbortedException, OperationException
        {
          File batFile = null;
          try
            {
              Runtime rt = Runtime.getRuntime();
              // A non-zero code page means the command goes through a batch file written in that
              // code page; zero means the string goes straight to Runtime.exec.
              if(UnicodeUtil.getCodePage(serviceProperties.codePageExeFullPath)!=0)
                {
                  batFile = createBatFile(commandLine);
                  p = rt.exec(batFile.toString());
                }
              else
                  p = rt.exec(commandLine);

              BufferedReader in1 = new BufferedReader(new InputStreamReader(p.getErrorStream()));
              BufferedReader in2 = new BufferedReader(new InputStreamReader(p.getInputStream()));
              String messageStd = "";
              String strrMsg;
              // stderr is read on a thread of its own while stdout is read here, both before
              // waitFor, so that neither pipe can fill up and stall the process
              FutureTask<String> errReader = new FutureTask<String>(() ->
                {
                  String text = "";
                  String strrErr;
                  while ((strrErr = in1.readLine()) != null)
                      text = text + strrErr + "\r\n";
                  return text;
                });
              new Thread(errReader).start();
              while ((strrMsg = in2.readLine()) != null)
                  messageStd = messageStd + strrMsg + "\r\n";
              // Blocks until the stderr thread reaches end of stream; failures of that thread come
              // out of get as an exception handled by the generic catch.
              String messageErr = errReader.get();
              p.waitFor();
              in1.close();
              in2.close();
              // On success only stdout is logged; on failure stderr is logged and its text goes
              // into the exception message.
              if (p.exitValue() == 0)
                {
                  if (messageStd != null && messageStd.length() > 0)
                      logger.info("Edit stdout is: " + messageStd);
                }
              else
                {
                  logger.info("Edit stderr is: " + messageErr);
                  logger.info("Exit code is: " + p.exitValue());
                  deleteTargetFile();
                  throw new OperationException("The edit command exited with code " + p.exitValue() + ". " + messageErr);
                }
            }
          catch (InterruptedException ie)
            {
              // An interrupt while waiting kills the process, waits for it to end so the target
              // can be deleted, and reports the abort to the caller.
              logger.error(ie.toString());
              p.destroy();
              logger.error(ie.toString());

              try
                {
                  p.waitFor();
                }
              catch (InterruptedException ie2)
                {
                  logger.error(ie2.toString());
                }
              deleteTargetFile();
              throw new AbortedException(ie);
            }
          catch (OperationException oe)
            {
              // Rethrown as it is so that the non-zero exit error is not wrapped again by the
              // generic catch below.
              throw oe;
            }
          catch (Exception e)
            {
              logger.error(e.toString(), e);
              logger.error(e.toString());
              deleteTargetFile();
              throw new OperationException("Error Executing the Edit Command.", e);
            }
          finally
            {
              // Runs on every path, so the batch file is gone whether the command succeeded,
              // failed or was interrupted.
              if (batFile != null)
                  batFile.delete();
            }
        }

      /**
       * Deletes the EDL; call it only after executeCommand, since the edit program reads that
       * file.
       */
      public void cleanup()
        {
          if (theEdlFile != null && theEdlFile.exists())
              theEdlFile.delete();
        }

      /**
       * Waits for the edit process first so the target is no longer being written, then tries to
       * delete it; nothing here is thrown to the caller.
       */
      private void deleteTargetFile()
        {
          try
            {

              try
                {
                  p.waitFor();
                }

              catch (InterruptedException ie)
                {
                  logger.error("Delete Target File " + ie.toString(), ie);
                }

            }
          catch (Throwable t)
            {
              // this could happen with a NullPointerException
              logger.info("Delete Target File Done waiting for combine process.");
            }

          try
            {
              // Up to five attempts with a one-second sleep after each failure, so a locked target
              // gets about five seconds before the method gives up silently.
              for (int i = 0; i < 5; i++)
                {
                  if (targetFile.delete())
                    {
                      logger.info(targetFile.toString() + " Deleted successfully!");
                      return;
                    }
                  else
                    {
                      logger.info(targetFile.toString() + " Not Deleted");
                      try
                        {
                          Thread.sleep(1000);
                        }
                      catch (InterruptedException ie)
                        {

                        }
                      logger.info("Sleeping... ");
                    }
                }
            }
          catch (Throwable t)
            {
              String trgFile = (targetFile == null ? "null" : targetFile.toString());
              logger.info("Delete Target File - encountered exception while deleting " + trgFile);
              logger.info("Exception while deleting file " + trgFile + " - " + t.getMessage());
            }
        }

      /**
       ** This function writes one line of the EDL file in UTF-8.
       ** @param edlOut the EDL output stream
       ** @param line the line to write
       ** @throws Exception --- Catch statement just throws it to the parent function
       */
      @SuppressWarnings("deprecation")
      private void writeEDLLine(PrintStream edlOut, String line) throws Exception
        {
          //writing in UTF-8 for all EDLs
          UnicodeUtil.writeUnicode(edlOut, line + "\r\n",  "UTF-8");
        }


      /**
       ** This function writes the command into a temporary batch file using the configured code page.
       ** @param cmd the command line
       ** @return the batch file
       ** @throws Exception --- Catch statement just throws it to the parent function
       ** @throws MPEGCombinerException
       */
      @SuppressWarnings("deprecation")
      private File createBatFile(String cmd) throws IOException, MPEGCombinerException, Exception
        {

          String verifyTempdir = System.getProperty("java.io.tmpdir");
          logger.info("java.io.tmpdir=" + verifyTempdir);

          // The batch file gets a unique temp name and is also marked for deletion when the JVM
          // exits, in case executeCommand's finally block never runs.
          File batFile = File.createTempFile("bmc", ".bat");
          batFile.deleteOnExit();
          @SuppressWarnings("deprecation")
          PrintStream batOut = new PrintStream(new FileOutputStream(batFile, true), false);


          // The charset name is built from the code page number, so code page 932 writes the
          // command in "cp932", the same code page that made executeCommand choose this path.
          UnicodeUtil.writeUnicode(batOut, cmd + "\r\n", String.format("cp%d", UnicodeUtil.getCodePage(serviceProperties.codePageExeFullPath)));
          batOut.flush();
          batOut.close();
          return batFile;

        }


      /**
       ** This function creates the Edit EDL file
       ** @throws IOException --- Catch statement just throws it to the parent function
       ** @throws MPEGCombinerException
       ** @throws Exception
       ** @return String
       */
      @SuppressWarnings({"deprecation"})
      public String createEDL() throws IOException, MPEGCombinerException, Exception
        {
          String verifyTempdir = System.getProperty("java.io.tmpdir");
          logger.info("java.io.tmpdir=" + verifyTempdir);

          // Each call makes a new temp EDL and marks it for deletion when the JVM exits; a second
          // call replaces theEdlFile without deleting the earlier file.
          File edlFile = File.createTempFile("mcc", ".edl");
          edlFile.deleteOnExit();
          @SuppressWarnings("deprecation")
          PrintStream edlOut = new PrintStream(new FileOutputStream(edlFile, true), false);

          byte[] outbytes = null;

          //This string is written to the beginning of the EDL file
          String outputStr = "";

          outbytes = UnicodeUtil.convert(outputStr.getBytes(), "UTF-8");

          edlOut.write(outbytes);

          writeEDLLine(edlOut, "# TYPE=EDL");
          writeEDLLine(edlOut, "# VERSION=3.0.0");
          writeEDLLine(edlOut, "# ");
          writeEDLLine(edlOut, "# Ericsson Television Xport MpegCombiner EDL file");

          // A missing first MPEG file or a frame rate of zero or less falls back to the fixed 29d
          // header line.
          if (mpegFile != null && mpegFile.getFrameRate() > 0)
              writeEDLLine(edlOut, "# TCC FRAME RATE = " + mpegFile.getFrameRateForGenerate());
          else
            {
              writeEDLLine(edlOut, "# TCC FRAME RATE = 29d");
              logger.info("Unable to determine mpeg frame rate, defaulting to 29.97hz");
            }

          writeEDLLine(edlOut, "# ");
          writeEDLLine(edlOut, "# filename tags");
          // The global overlay line is written only when overlay was requested and properties were
          // supplied; its extra line break leaves a blank line after it.
          if ((applyOverlay) && (globalOverlay != null))
            {
              writeEDLLine(edlOut, globalOverlay.getEDLOverlayLine(OverLayProperties.GLOBAL)+ "\r\n");
            }

          writeEDLLine(edlOut, "#\r\n");

          Iterator<MultiMediaFile> fit = filesList.iterator();

          // Each entry is written in list order; files that are neither MPEG nor still images get
          // no entry, but their overlay line is still written.
          while (fit.hasNext())
            {
              MultiMediaFile mmf = fit.next();
              if (mmf == null) continue;
              // the per-file overlay line precedes the file's entry
              if (mmf.getOverlay() != null)
                {
                  writeEDLLine(edlOut, "\r\n" + mmf.getOverlay().getEDLOverlayLine(OverLayProperties.LOCAL));
                }
              if (mmf instanceof MpegFile)
                {
                  // MPEG entries carry only the quoted path and the "VA C" tag.
                  writeEDLLine(edlOut, StringUtils.quoteString(mmf.toString()) + " VA C");
                }
              else if (mmf instanceof StillImageFile)
                {
                  // Still images also get a start time of zero and the display time formatted by
                  // StillImageFile.
                  writeEDLLine(edlOut, StringUtils.quoteString(mmf.toString()) +
                      " VA C" + " " + "00:00:00:00" + " " +
                      ((StillImageFile)mmf).getFormattedDisplayTime());
                }
            }
          edlOut.flush();
          edlOut.close();
          // Setting the field only after close means generateCommandlineString never sees a
          // half-written EDL.
          theEdlFile = edlFile;
          return theEdlFile.toString();
        }

      private void validateList() throws MPEGCombinerException
        {
          // Throws MPEGCombinerException for a list that CombinerUtils rejects;
          // generateCommandlineString wraps it in OperationException.
          CombinerUtils.validateFileList(filesList);
        }

      public static void mainGenerate(CombinerServiceProperties serviceProperties, CombinerProfile cp)
        {

        }


      /**
       * Runs the whole sequence once with the default template profile: load the profile, build
       * the media list, write the EDL, build and join the command, execute it and clean up.
       */
      public static void main(String[] args) throws OperationException
        {
          CombinerServiceProperties myServiceProperties = null;

          CombinerProfile cp = null;


          ArrayList <MultiMediaFile> mmfArrayList = new ArrayList<MultiMediaFile>();

          boolean requiresOverlay = false;
          OverLayProperties overlay = null;

          File outputFile = null;
          String profileFullPath = null;
          String profileName = null;
          String commandline = "";
          List<String> commandList = null;
          String edlFilePath = null;

          try
            {
              myServiceProperties = new CombinerServiceProperties();

              // profileName is always null at this point, so the default template profile name
              // from the service properties is used every time.
              if ((profileName == null) || (profileName.equals("")))
                {
                  profileName = myServiceProperties.templateProfileDefaultName;
                }
              profileFullPath = myServiceProperties.templateProfileDirectory + "/" + profileName;


              File profileFile = new File(profileFullPath);

              if(!profileFile.exists())
                throw new OperationException("Profile does not exist.  Profile="+profileFullPath);
              cp = new CombinerProfile(profileFullPath, myServiceProperties.linuxEnvironment);

              String tmpFile1 = "D:\\_Temp6\\CombinerTest\\mpeg2SD-20SecVTR.mpg";
              String tmpFile2 = tmpFile1;
              // The first two input slots are overwritten, or added when missing, so the run
              // always uses the same fixed input file twice and a fixed output file.
              if (cp.inputFiles.size() > 0) cp.inputFiles.set(0, tmpFile1);
              else cp.inputFiles.add(tmpFile1);
              if (cp.inputFiles.size() > 1) cp.inputFiles.set(1, tmpFile2);
              else cp.inputFiles.add(tmpFile2);
              cp.outputFile = "D:\\_Temp6\\CombinerTest\\Output5.mpg";

              // The overlay values are parsed as integers, so a non-numeric blending or colour
              // value throws NumberFormatException, which is not caught here.
              if ((cp.overlayImageFile != null) && (!cp.overlayImageFile.equals("")))
                {
                  requiresOverlay = true;
                  int blending = Integer.parseInt(cp.overlayImageBlending);
                  int colorRed = Integer.parseInt(cp.overlayImageColorRed);
                  int colorGreen = Integer.parseInt(cp.overlayImageColorGreen);
                  int colorBlue = Integer.parseInt(cp.overlayImageColorBlue);
                  Color color = new Color(colorRed, colorGreen, colorBlue);
                  overlay = new OverLayProperties(new File(cp.overlayImageFile), cp.overlayImageLocation,
                      color, blending);
                }
              else
                {
                  requiresOverlay = false;
                  overlay = new OverLayProperties(null, "", new Color(0, 0, 0), 0);
                }
              try
                {
                  int index = 0;
                  // imageDuration is read by the same index as the input list, and a missing or
                  // blank duration leaves 0.
                  for (String srcFileStr: cp.inputFiles)
                    {
                      if ((srcFileStr != null) && (!srcFileStr.equals("")))
                        {
                          File srcFile = new File(srcFileStr);
                          String imageDuration = null;
                          int imageDisplayDuration = 0;
                          if (cp.imageDuration.size() > index)
                              imageDuration = cp.imageDuration.get(index);
                          if ((imageDuration != null) && (!imageDuration.equals("")))
                              imageDisplayDuration = Integer.parseInt(imageDuration.trim());

                          CombinerUtils.populateMediaFilesList(srcFile, imageDisplayDuration, mmfArrayList);
                          index++;
                        }
                      else
                        {
                          // The first null or empty input path ends the list, so later entries are
                          // ignored.
                          break;
                        }
                    }
                }
              catch (MPEGCombinerException me)
                {
                  throw new OperationException("HUH!");
                }

              outputFile = new File(cp.outputFile);
              MpegFile mpgFirstFile;
              try
                {
                  mpgFirstFile = CombinerUtils.getFirstMPEGFile(mmfArrayList);
                }
              catch (MPEGCombinerException me)
                {
                  throw new OperationException("HUH!");
                }
              GenerateMPG genMPG = new GenerateMPG(myServiceProperties, cp, mmfArrayList, outputFile, requiresOverlay, overlay, mpgFirstFile);
              try
                {
                  // The EDL must exist before generateCommandlineString runs, or that call throws.
                  edlFilePath = genMPG.createEDL();
                  logger.info("EDL file:  " + edlFilePath);
                }
              catch (Exception exp)
                {
                  throw new OperationException("HUH!");
                }

              commandList = genMPG.generateCommandlineString();
              // Each entry is followed by one space, so the joined string ends with a trailing
              // space.
              for (String tmpStr: commandList)
                  {
                  commandline += (tmpStr+" ");
                  }
              commandline.trim();
              try
                {
                  genMPG.executeCommand(commandline);
                }
              catch (AbortedException ae)
                {
                  throw new OperationException("HUH!");
                }
              genMPG.cleanup();
            }
          catch (OperationException exp)
            {
              throw new OperationException(exp);
            }
          System.out.println("Happy!");
        }
    }
