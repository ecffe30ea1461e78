/*
 * Gives the UID as a string; Marshaller writes it as the root's uid attribute.
 */
package com.sysavio.workflow.message;

/**
 * The UID of a workflow message, which names what the message asks for or answers.
 */
public interface IMessageUID
{
    String getUID();
}
