/*
 * Runs an external edit tool as a child process for one workflow message and answers with ack or
 * nack. perform loads CombinerServiceProperties and asks buildCommand for the program, parameters,
 * input and output. It takes a timeout in seconds from the message and hands all of these, with
 * the configured start directory, to ProcessExecutor. Each failing stage returns at once with a
 * nack carrying ERROR_MESSAGE_PARAM. A finished process gives ack on exit status 0; any other
 * status gives nack with the tail of the tool's merged output as the error text.
 */
package com.sysavio.ves.operation;

import com.sysavio.ves.process.ProcessExecutionException;
import com.sysavio.ves.process.ProcessExecutor;
import com.sysavio.ves.util.ServiceProperties;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessage.MessageType;
import com.sysavio.workflow.message.WorkflowPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VideoEditOperation implements IOperation
{

    private static final Logger logger = Logger.getLogger(VideoEditOperation.class);

    private static final String TIMEOUT_MSG = "timeout";

    private static final String INPUT_FILE_MSG = "inputFile";

    protected static final String OUTPUT_FILE_MSG = "outputFile";

    private static final String PROCESS_PARAMETERS_MSG = "parameters";

    protected static final String EDIT_CL_EXE_PATH_PROPERTY = "M2EditCL.Exe.Path";

    protected static final String EDIT_CL_EXE_PATH_START_DIRECTORY_PROPERTY =  "M2EditCL.Exe.Start.Dir";

    /**
     * Caps the error text placed in a nack; longer text keeps only its last 997 characters after
     * "...".
     */
    private static final int MAX_ERROR_LENGTH = 1000;
    
    /**
     * One day in seconds, 24 × 3600, used as the timeout when the message gives none.
     */
    private static final long DAY = 86400;
    
    @Override
    public void postPerform()
    {
        //Do Nothing
    }

    @Override
    public WorkflowMessage perform(WorkflowMessage message){
        String exeStartDirPath=null;
        WorkflowMessage response = new WorkflowMessage(message.getMessageUID(), message.getKey());
        // An incoming message with no payload gets an empty WorkflowPayload before its values are
        // read.
        if(message.getPayload()==null){
            message.setPayload(new WorkflowPayload());
        }
        CombinerServiceProperties myServiceProperties=null;
        List<String> command;
        try{
            // Properties load before the command is built, so a failure here returns a nack
            // without reading the message values.
            myServiceProperties=new CombinerServiceProperties();
        }catch(OperationException wse){
           logger.error("Failed to get Service Properties.",wse);
           response.setType(MessageType.nack);
           response.putValue(ERROR_MESSAGE_PARAM,wse.getMessage());
           return response;
        }
        try{
            command=buildCommand(message);
            exeStartDirPath=myServiceProperties.editclExeStartDirectory;
        }catch(OperationException wse){
            logger.error("Failed to build command to execute Mediaware process.",wse);
            response.setType(MessageType.nack);
            response.putValue(ERROR_MESSAGE_PARAM,wse.getMessage());
            return response;
        }
        long timeout = getTimeout(message);

        ProcessExecutor executor = new ProcessExecutor();
        // Merging stderr into stdout means both kinds of output come back through getInputStream,
        // which is why the failure branch reads that stream.
        boolean redirectErrorStream = true;
        Process process = null;
        try{

            logger.info("Executing: " + command + " with timeout of " + timeout + " seconds.");
            // execute returns only after the process has ended. A timeout or start failure arrives
            // as ProcessExecutionException, whose message is passed on unchanged, while other
            // exceptions get a prefix.
            process = executor.execute(command, timeout, redirectErrorStream, exeStartDirPath);

        }
        catch (Exception e){
            logger.error("The Video Edit Process failed to execute.", e);
            String error = null;
            if (e instanceof ProcessExecutionException){
                error = e.getMessage();
            }else{
                error = "Unexpected error when executing Video Edit Process, error: " + e.getMessage();
            }
            response.setType(MessageType.nack);
            response.putValue(ERROR_MESSAGE_PARAM,error);
            return response;
        }

        // exitValue does not throw IllegalThreadStateException here, because execute waited for
        // the process to end.
        int exitValue = process.exitValue();
        logger.info("Completed execution of " + command.get(0) + " with exit status: " + exitValue);

        boolean success = (exitValue == 0);
        response.setType(success ? MessageType.ack: MessageType.nack);
        if (!success){
            response.setType(MessageType.nack);
            //get the error stream and write it to the log
            InputStream errorStream = redirectErrorStream ? process.getInputStream() : process.getErrorStream();
            //NOTE: StringWriter's close method does nothing so its not called in this logic.
            StringWriter writer = new StringWriter();
            int byteValue = -1;
            try{
                // Each byte is written as one char, so the length checks below count bytes of
                // output.
                while ((byteValue = errorStream.read()) != -1){
                    writer.write(byteValue);
                }
            }catch(IOException e ){
                logger.warn("Failed to read the error stream for the video edit process.", e);
            }
            StringBuffer buffer = writer.getBuffer();
            String msg = "Failed when executing: " + command + ", error stream: " + buffer.toString();
            logger.error(msg);

            //Only write at most MAX_ERROR_LENGTH characters to the response.
            String error = null;
            // For 2500 captured characters, the error is "..." plus the last 997, exactly 1000
            // characters.
            if (buffer.length() > MAX_ERROR_LENGTH){
                //Take the most recent characters, leaving room for the ellipsis.
                error = "..." + buffer.substring(buffer.length() - (MAX_ERROR_LENGTH - 3));
            }else{
                error = buffer.toString();
            }

            response.putValue(ERROR_MESSAGE_PARAM,error);
        }
        return response;
    }

    /**
     * Builds the commands that are passed to the ProcessExecutor to execute.
     * This build method assume the first argument is the command to execute
     * and each additional argument is an argument to that command.
     *
     * @param message - Assumes the Workflow Message contains a value for
     * each key, INPUT_FILE_MSG, OUTPUT_FILE_MSG.
     *
     * @return a List of Strings in a particular order to form the command to execute.
     */
    protected List<String> buildCommand(WorkflowMessage message) throws OperationException{
        // The order is executable, then parameters, then input file, then output file. If the
        // configured executable path is null or blank, ProcessExecutor rejects the command.
        List<String> command = new ArrayList<>();

        String exePath=ServiceProperties.getString(EDIT_CL_EXE_PATH_PROPERTY);
        String inputFile = message.getValue(INPUT_FILE_MSG);
        String outputFile = message.getValue(OUTPUT_FILE_MSG);
        String parametersValue = message.getValue(PROCESS_PARAMETERS_MSG);

        if (parametersValue == null){
            parametersValue = "";
        }

        command.add(exePath);
        // The regex splits on every single whitespace character, so "-a  -b" yields "-a", "",
        // "-b", and the empty piece is dropped below.
        String[] parameters=parametersValue.split("\\s");
        for(String parameter:parameters){
            if(parameter != null && parameter.trim().length()>0){
                command.add(parameter);
            }
        }

        command.add(inputFile);
        command.add(outputFile);
        return command;
    }

    private long getTimeout(WorkflowMessage message){
        // Missing, blank or unparseable values keep DAY. The value is not trimmed before parsing,
        // so " 30" also falls back. Zero or negative numbers pass through, make ProcessExecutor
        // fail, and give a nack.
        long timeout = DAY;

        String timeoutValue = message.getValue(TIMEOUT_MSG);
        if (timeoutValue != null && timeoutValue.trim().length() > 0){
            try{
                timeout = Long.parseLong(timeoutValue);
            }catch(NumberFormatException e){
                logger.warn("Failed to parse the timeout value to a number: " + timeoutValue, e);
            }
        }

        return timeout;
    }

}
