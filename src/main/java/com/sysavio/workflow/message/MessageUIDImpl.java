/*
 * Wraps a UID string as it is given; getUID and toString return that same text, so a null UID
 * stays null.
 */
package com.sysavio.workflow.message;

public class MessageUIDImpl implements IMessageUID
{
    private final String uid;

    public MessageUIDImpl(String uid)
    {
        this.uid = uid;
    }

    public String getUID()
    {
        return uid;
    }

    @Override
    public String toString()
    {
        return uid;
    }
}
