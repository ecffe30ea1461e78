/*
 * Keeps insertion order, so Marshaller writes the value elements in the order in which they were
 * put.
 */
package com.sysavio.workflow.message;

import java.util.LinkedHashMap;

/**
 * The named values of a workflow message, in the order that they were put.
 */
public class WorkflowPayload extends LinkedHashMap<String, String>
{
    private static final long serialVersionUID = 1L;
}
