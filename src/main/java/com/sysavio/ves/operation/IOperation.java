package com.sysavio.ves.operation;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * The interface for operations.
 */
public interface IOperation
{
    /**
     * Performs the operation based on the parameters in the message.
     *
     * @param message The WorkflowMessage representing this operation.
     * @return the resulting WorkflowMessage
     */
    public WorkflowMessage perform(WorkflowMessage message);
    
    /**
     * Gives the implemented operation a chance to do
     * any needed cleanup.
     */
    public void postPerform();
    
    /** Operation standard message parameter name. */
    public static final String ERROR_MESSAGE_PARAM = "error-message";
}
