package com.sysavio.ves.operation;

import com.sysavio.ves.util.ServiceProperties;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CombineMultipleStreamsOperation extends VideoEditOperation implements IOperation {

    private static final Logger logger = Logger.getLogger(CombineMultipleStreamsOperation.class);
    private static final String INPUT_FILES_LIST = "inputFilesPathsList";
    private static final String PROFILE_NAME = "profileName";
    private static final String FILE_EXTENSION = ".EDL";
    private static final String COMBINE_MULTIPLE_STREAMS_PROPERTIES = "CombineMultipleStreams.Properties";
    private static final String TEMPLATE_PROFILE_DIRECTORY = "Template.Profile.Directory";
    private static final String PLACEHOLDER = "<placeholder>";
    private File edlFile;
    
    @Override
    protected List<String> buildCommand(WorkflowMessage message) throws OperationException {
        List<String> command = new ArrayList<String>();
        
        String directory = ServiceProperties.getString(TEMPLATE_PROFILE_DIRECTORY);
        if(!new File(directory).exists()) {
            throw new OperationException("The specified template profile directory does not exist: "+directory);
        }
        
        String profileName = message.getValue(PROFILE_NAME);
        File profileFile = new File(directory, profileName);
        // Compares canonical paths, so a profile name such as "../x" or a symlink cannot resolve
        // outside the template directory. This runs before the existence check.
        if(!isInsideDirectory(new File(directory), profileFile)) {
            throw new OperationException("The specified template profile file: "+ profileName+" is not located in directory: "+directory);
        }
        if(!profileFile.exists()) {
            throw new OperationException("The specified template profile file: "+ profileName+" does not exist in directory: "+directory);
        }
       
        String exePath = ServiceProperties.getString(EDIT_CL_EXE_PATH_PROPERTY);
        String inputFilesList = message.getValue(INPUT_FILES_LIST);
        String edlFile = createEdlFile( inputFilesList, profileFile );
        String outputFile = message.getValue(OUTPUT_FILE_MSG);
        String parametersValue = ServiceProperties.getString(COMBINE_MULTIPLE_STREAMS_PROPERTIES);
        
        logger.debug("command: " + exePath + " " + parametersValue + " " + edlFile + " " + outputFile);
        command.add( exePath );
        
        if(parametersValue != null) {
            // Splitting on single whitespace characters yields empty tokens for runs of spaces,
            // and the check below drops them.
            String[] parameters = parametersValue.split("\\s");
            for(String parameter : parameters) {
                if(parameter != null && parameter.trim().length() > 0) {
                    command.add( parameter );
                }
            }
        }
        
        // Argument order is executable, configured parameters, EDL file, then output file.
        command.add( edlFile );
        command.add( outputFile );
        return command;
    }
    
    /**
     * Creates a EDL file based on the input file list and the profile type file.
     * @param inputFilesList comma separated list of input file paths
     * @param profileFile the template profile file
     * @return the quoted path of the EDL file.
     * @throws OperationException if the EDL file cannot be created, read from the profile or written.
     */
    private String createEdlFile(String inputFilesList, File profileFile) throws OperationException {
        String edlFileName = "";
		try {
		    String tempdir = System.getProperty("java.io.tmpdir");
		    logger.info("java.io.tmpdir=" + tempdir);
			// The file is created in java.io.tmpdir and kept in a field so postPerform can delete
			// it. Each call replaces the field, so only the latest file gets deleted.
			edlFile = File.createTempFile("temp", FILE_EXTENSION);
			edlFileName = edlFile.getAbsolutePath();
			logger.debug("edlFileName=" + edlFileName);
		} catch (IOException e1) {
			throw new OperationException(e1);
		}
		
		//first part of the edl file.
        StringBuilder builder = new StringBuilder();
        builder.append("# TYPE=").append(ServiceProperties.getString("EdlFile.Type")).append("\n");
        builder.append("# VERSION=").append(ServiceProperties.getString("EdlFile.Version")).append("\n");
        builder.append("# TCC FRAME RATE=").append(ServiceProperties.getString("EdlFile.TCC_FRAME_RATE")).append("\n");
        String edlFileContent = builder.toString();
        
        //convert the comma separated string list to a list.
        List<String> listOfFiles = convertCommaSepListToList(inputFilesList);
        logger.debug("listOfFiles=" + listOfFiles);
        
        //loop over every line in the profile file.
        BufferedReader reader = null;
        try {
        	reader = new BufferedReader(new FileReader(profileFile));
        	String line = null;
        	// i starts at -1 and advances only on non-comment lines that are at least as long as
        	// "<placeholder>", so the nth such profile line pairs with the nth input file; blank
        	// and shorter lines are skipped. The loop stops once the files run out, and any extra
        	// input files are ignored.
        	for(int i=-1;((line=reader.readLine()) != null);) {
        		if(line.startsWith("#") || line.length() < PLACEHOLDER.length()) continue;
        		// Drops the first 13 characters, the length of "<placeholder>", whatever they are.
        		// For example, "<placeholder> X" leaves " X".
        		String editModeTypeInfo = line.substring(PLACEHOLDER.length()); //everything but <placeholder> part.
				//now get the next corresponding input file in the array.
        		if(++i >= listOfFiles.size()) break;
        		String path = listOfFiles.get( i );
        		edlFileContent += "\"" + path + "\"" + editModeTypeInfo + "\n";
        	}
        	logger.debug("edlFileContent=" + edlFileContent);
        } catch(IOException e) {
        	String msg = "Error while reading from the profile file "+profileFile.getAbsolutePath();
        	logger.error(msg);
        	throw new OperationException(msg, e);
        } finally {
        	try {
        		if(reader != null) {
        			reader.close();
        		}
			} catch (IOException e) {
				logger.error("Error while closing the profile file "+profileFile);
			}
        }
        
		FileWriter out = null;
		try {
			out = new FileWriter(edlFileName);
			out.write(edlFileContent);
		} catch (IOException e) {
		    String msg = "Error while creating/writing to the edl file "+edlFileName;
		    logger.error(msg);
		    throw new OperationException(msg, e);
		} finally {
			try {
				if(out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("Error while closing the edl file "+edlFileName);
			}
		}
        // The quotes become part of the command element itself.
        return "\"" + edlFileName + "\"";
    }

    /**
     * Checks whether the given file resolves to a location below the given directory.
     */
    private boolean isInsideDirectory(File directory, File file) throws OperationException {
        String base;
        String target;
        try {
            base = directory.getCanonicalPath();
            target = file.getCanonicalPath();
        } catch (IOException e) {
            throw new OperationException(e);
        }
        // The trailing separator keeps "/a/prof" from matching a sibling such as "/a/profiles2/x".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

	/**
     * Converts a comma separated string into a list.
     * @param str comma separated string, may be null
     * @return the trimmed entries, empty if str is null
     */
    private List<String> convertCommaSepListToList(String str) {
        List<String> result = new ArrayList<String>();
        if(str != null) {
            StringTokenizer st = new StringTokenizer(str, ",");
            while (st.hasMoreTokens()) {
                // StringTokenizer skips empty fields, so "a,,b" gives [a, b].
                result.add(st.nextToken().trim());
            }
        }
        return result;
    }

    @Override
    public void postPerform() {
        // edlFile is null if buildCommand never reached createEdlFile.
        if(edlFile!=null && !edlFile.delete()) {
            logger.warn("EDL file could not be deleted: " + edlFile.getAbsolutePath());
        }
    }
}
