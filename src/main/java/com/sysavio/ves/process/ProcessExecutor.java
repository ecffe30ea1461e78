/*
 * Runs an operating system command synchronously under a timeout. execute validates the command
 * and timeout, then starts the process from ProcessBuilder in the given directory. Two daemon
 * threads drain stdout and stderr into memory while an InterruptCommand is scheduled against the
 * calling thread. If the wait finishes first, the interrupt is cancelled and a FinishedProcess
 * replays the captured bytes. If the interrupt arrives first, the process is destroyed and
 * ProcessExecutionException is thrown.
 */
package com.sysavio.ves.process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class ProcessExecutor {

    private static final Logger logger = Logger.getLogger(ProcessExecutor.class);

    /**
     * Executes the command specified by the commandAndArguments
     * on the hosting Operating System and waits for it to complete.
     *
     * @param commandAndArguments - the command and it's arguments
     * to execute on the hosting Operating System.
     *
     *
     * @param timeout - specifies the amount of time (seconds) to wait for the
     * process to complete execution.
     *
     * @param redirectErrorStream - if true, the error stream of
     * the subprocess is merged into its output stream,
     * see ProcessBuilder.redirectErrorStream(boolean)
     *
     * @param startDirectory - This is the directory where the executable program will be started
     * The startDirectory parameter is an absolute pathname indicating the working directory for the
     * program.

     * @return The reference to the Process object if the command could be executed successfully,
     * whose streams give the output that was read while it ran. Otherwise, an exception is thrown.
     *
     * @throws ProcessExecutionException - when problems executing the commandAndArguments
     */
    public Process execute(List<String> commandAndArguments, long timeout, boolean redirectErrorStream, String startDirectory)
            throws ProcessExecutionException
    {
        logger.info("execute timeout="+timeout);
        validateCommand(commandAndArguments);
        validateTimeout(timeout);

        ProcessBuilder processBuilder = new ProcessBuilder(commandAndArguments);
        // With true, the child's stderr joins stdout, so the error buffer stays empty and all text
        // lands in output.
        processBuilder.redirectErrorStream(redirectErrorStream);

        String name = commandAndArguments.get(0);
        Process process = null;

        //Execute the command
        File exeStartDir = new File(startDirectory);
        // A null startDirectory has already failed on the line above with an unwrapped
        // NullPointerException; a missing directory fails later, at start, as IOException.
        processBuilder.directory(exeStartDir);

        logger.info("Exe File start directory=" + exeStartDir.toString());

        try{
            // A missing program or unusable directory surfaces here as IOException and is wrapped.
            process = processBuilder.start();
            logger.info("Executing " + name + " with a timeout of " + timeout + " seconds.");
        }catch(java.io.IOException e){
            String message = "Failed to execute " + name + ", error: "+ e.getMessage();
            throw new ProcessExecutionException(message, e);
        }

        //read the output while the process runs, so that a full pipe cannot stall it.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        // Both readers start before the wait, so a child writing more than its pipe buffer holds
        // is not left blocked while this thread waits.
        Thread outputReader = read(process.getInputStream(), output);
        Thread errorReader = read(process.getErrorStream(), error);

        //schedule an interrupt to the current thread after the timeout period.
        ScheduledExecutorService service = new ScheduledThreadPoolExecutor(1);
        try{
            // Built on the calling thread, so the no-arg constructor captures the thread about to
            // block in waitFor.
            Runnable timeoutCommand = new InterruptCommand();
            ScheduledFuture<?> future  = service.schedule(timeoutCommand, timeout, TimeUnit.SECONDS);

            // The joins make sure every byte is copied before the buffers are read at the end. The
            // interrupt can land in waitFor or in either join, and both lead to the timeout path.
            int processResult = process.waitFor();
            outputReader.join();
            errorReader.join();
            // Cancelling stops the pending interrupt once the process has finished in time.
            future.cancel(true);

            logger.debug(name + " has completed execution with return status: " + processResult);

        }catch (InterruptedException e){
            // The reader threads are daemons, so they do not keep the JVM alive after this.
            process.destroy();
            String message = new StringBuilder().append(name).append(" has not completed execution before timeout, ")
                .append("forcibly terminating.").toString();
            logger.debug(message);

            throw new ProcessExecutionException("The process: " + name + " did not complete within the timeout of " + timeout + " seconds.");
        }
        finally{
            // Shutdown releases the scheduler's thread on both the normal and the timeout path.
            service.shutdown();
        }

        return new FinishedProcess(process, output.toByteArray(), error.toByteArray());
    }

    /**
     * Copies the stream to the buffer on a thread of its own, and closes the stream at its end.
     */
    private Thread read(InputStream stream, ByteArrayOutputStream buffer){
        // transferTo copies until end of stream, and try-with-resources closes the pipe. On
        // IOException the buffer keeps what was already copied.
        Thread reader = new Thread(() -> {
            try (InputStream in = stream){
                in.transferTo(buffer);
            }catch (IOException e){
                logger.warn("Failed to read the output of the process.", e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    private void validateCommand(List<String> commandAndArguments ) throws ProcessExecutionException{
        String commandName = null;
        // A null or empty list, or a null or blank first element, is rejected before anything
        // starts.
        if (commandAndArguments != null && commandAndArguments.size() > 0 ){
            commandName = commandAndArguments.get(0);
        }

        if (commandName == null || commandName.trim().length() == 0){
            String message = "No command specified for process execution.";
            throw new ProcessExecutionException(message);
        }
    }

    private void validateTimeout(long timeout) throws ProcessExecutionException {
        // Zero is rejected too, so a timeout of 0 seconds throws before the process starts.
        if (timeout <= 0){
            String message = "The process timeout must be greater than 0, invalid timeout specified: " + timeout + ".";
            throw new ProcessExecutionException(message);
        }
    }

    /**
     * A process that has completed, with the output and error text that were read from it.
     */
    private static final class FinishedProcess extends Process {
        private final Process process;
        private final byte[] output;
        private final byte[] error;

        FinishedProcess(Process process, byte[] output, byte[] error){
            this.process = process;
            this.output = output;
            this.error = error;
        }

        public OutputStream getOutputStream(){
            return process.getOutputStream();
        }

        /**
         * Each call returns a new ByteArrayInputStream over the captured bytes, so every read
         * starts at the beginning. The lifecycle methods delegate to the real process.
         */
        public InputStream getInputStream(){
            return new ByteArrayInputStream(output);
        }

        public InputStream getErrorStream(){
            return new ByteArrayInputStream(error);
        }

        public int waitFor() throws InterruptedException{
            return process.waitFor();
        }

        public int exitValue(){
            return process.exitValue();
        }

        public void destroy(){
            process.destroy();
        }
    }

}
