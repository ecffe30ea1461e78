package com.sysavio.ves.operation;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * 
 * Title:		DefaultOperation
 * Description:	Explicitly declares that this is a default operation object.
 *
 */
public class DefaultOperation implements IOperation {

	/**
	 * Intentionally does nothing.
	 */
	@Override
	public void postPerform() {
		
	}
	
	/**
	 * perform
	 * 
	 * Construct nack responses for unknown operations.
	 * 
	 */
	@Override
	public WorkflowMessage perform(WorkflowMessage input) {
		// The nack keeps the request's message UID and key. Only the type and error-message are
		// added.
		WorkflowMessage response = new WorkflowMessage(input.getMessageUID(), input.getKey());
		response.setType(WorkflowMessage.MessageType.nack);
		response.putValue(ERROR_MESSAGE_PARAM, "Received unexpected Message UID.");
		return response;
	}

}
