/*
 * Holds one workflow message: a fixed key, a UID and type that can be replaced, an optional
 * response destination and a payload of named values that is created on first use. getValue and
 * putValue hide whether the payload exists yet, so callers never need to create it first.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.IDestination;

/**
 * A message exchanged with the workflow server: its UID, key, type, named values and the
 * destination that an asynchronous response goes to.
 */
public class WorkflowMessage
{
    public enum MessageType
    {
        ack, nack, notification
    }

    private IMessageUID messageUID;
    /**
     * The key is final, so a response built by changing the UID and type of this object still ties
     * back to the same request.
     */
    private final IMessageKey key;
    private MessageType type;
    private WorkflowPayload payload;
    private IDestination responseDestination;

    public WorkflowMessage(IMessageUID messageUID, IMessageKey key)
    {
        // Leaves the type null, as a request has it; Marshaller then writes no type attribute.
        this(messageUID, key, null);
    }

    public WorkflowMessage(IMessageUID messageUID, IMessageKey key, MessageType type)
    {
        this.messageUID = messageUID;
        this.key = key;
        this.type = type;
    }

    public IMessageUID getMessageUID()
    {
        return messageUID;
    }

    public void setMessageUID(IMessageUID messageUID)
    {
        this.messageUID = messageUID;
    }

    public IMessageKey getKey()
    {
        return key;
    }

    public MessageType getType()
    {
        return type;
    }

    public void setType(MessageType type)
    {
        this.type = type;
    }

    public WorkflowPayload getPayload()
    {
        return payload;
    }

    public void setPayload(WorkflowPayload payload)
    {
        this.payload = payload;
    }

    /**
     * @return the named value, or null when the message has no such value
     */
    public String getValue(String name)
    {
        // With no payload yet, every name answers null, the same as a name that was never put.
        return (payload != null) ? payload.get(name) : null;
    }

    public void putValue(String name, String value)
    {
        // Creates the payload on the first put. A later put with the same name replaces the value
        // but keeps the name's first position in the order.
        if (payload == null)
            payload = new WorkflowPayload();
        payload.put(name, value);
    }

    public IDestination getResponseDestination()
    {
        return responseDestination;
    }

    public void setResponseDestination(IDestination responseDestination)
    {
        this.responseDestination = responseDestination;
    }
}
