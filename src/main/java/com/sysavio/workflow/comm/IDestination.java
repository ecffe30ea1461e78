package com.sysavio.workflow.comm;

/**
 * Where a response is sent; toString() gives its URL.
 */
public interface IDestination
{
}
