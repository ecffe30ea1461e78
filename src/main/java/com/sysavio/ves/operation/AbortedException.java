/*
 * Checked exception whose message is the text of another exception.
 */
package com.sysavio.ves.operation;

public class AbortedException extends Exception {
    
    private static final long serialVersionUID = -5687771965084373145L;
    private String message;
    private String title;

    public AbortedException(Exception e) {
        // The message becomes e.toString(), and e itself is not stored as the cause.
        super(e.toString());
    }
    
}
