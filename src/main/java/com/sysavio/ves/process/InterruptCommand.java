/*
 * Runnable that interrupts one thread, chosen when it is made; ProcessExecutor schedules it to
 * break the caller's wait when the timeout ends. Exceptions from interrupt are logged, not
 * rethrown.
 */
package com.sysavio.ves.process;

import org.apache.log4j.Logger;

class InterruptCommand implements Runnable{

    private static final Logger logger = Logger.getLogger(InterruptCommand.class);

    private Thread thread = null;

    public InterruptCommand(){
        // Captures the constructing thread, so it must be created on the thread that will later be
        // interrupted, not on the scheduler's.
        this(Thread.currentThread());
    }

    /**
     * Creates a command that interrupts the specified thread
     * when run, e.g. by a ScheduledExecutorService.
     *
     * @param thread the thread to interrupt
     */
    public InterruptCommand(Thread thread){
        this.thread = thread;
    }

    /**
     * Interrupts the specified thread
     * from the constructor.
     */
    public void run(){
        try{
            thread.interrupt();
        }catch(Exception ex){
            String desc = thread != null ? thread.getName() + "[" + thread.getId() + "]" : "null";
            String message = "Failed to interrupt thread: " + desc;
            logger.error(message, ex);
        }
    }

}
