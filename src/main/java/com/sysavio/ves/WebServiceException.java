/*
 * Carries a message and, optionally, a cause for a SOAP request that cannot be handled; it stores
 * nothing more.
 */
package com.sysavio.ves;

/**
 * Raised when a SOAP request cannot be handled; the web service turns it into a SOAP fault.
 */
public class WebServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WebServiceException(String message)
    {
        super(message);
    }

    public WebServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
