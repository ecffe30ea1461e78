package com.sysavio.workflow.message;

/**
 * The key of a workflow message, which ties a response to its request; toString() gives it.
 */
public interface IMessageKey
{
}
