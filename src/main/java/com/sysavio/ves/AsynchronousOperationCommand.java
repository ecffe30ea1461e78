/*
 * Runs one web-service operation on a background thread and then pushes its outcome to the
 * message's response destination as a SOAP request. run performs the operation and its postPerform
 * step, then retypes the result. It marshals the result into a SOAP body through buildSOAPMessage,
 * posts it over a fresh SOAPConnection and logs the reply through processReply, which reuses
 * serializeSOAPMessage. All failures are logged rather than thrown, because no caller waits on the
 * task.
 */
package com.sysavio.ves;

import com.sysavio.ves.operation.IOperation;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This command is submitted to execute by a Single Thread Scheduled Executor to execute a WebService
 * operation asynchronously.  The WebService operation constructs this command and submits it to
 * the Single Threaded Scheduled Executor. 
 */
public class AsynchronousOperationCommand implements Runnable 
{
    private static final Logger logger = Logger.getLogger(AsynchronousOperationCommand.class);
    
    /**
     * The concrete IOperation implementation to invoke.
     */
    private IOperation operation;
    
    /**
     * The WorkflowMessage to process.
     */
    private WorkflowMessage input;
    
    /**
     * Create a new Asynchronous operation.  The operation will be performed when this Runnable is executed.
     * 
     * @param operation The operation to perform asynchronously.
     * @param message The workflow message to perform the asynchronous operation on.
     */
    public AsynchronousOperationCommand(IOperation operation, WorkflowMessage message)
    {
        // References are kept as passed, with no copy, so run works on the same WorkflowMessage
        // object the submitting code holds.
        this.operation = operation;
        this.input = message;
    }
    
    /**
     * Issue a SOAP Web Service request to the workflow server callback destination.
     */
    public void run() 
    {
        // Key and UID are read with null checks so the start, success and failure log lines always
        // have printable values; for example, a missing key shows as [null].
        IMessageKey mk = (input != null) ? input.getKey() : null;
        IMessageUID id = (input != null) ? input.getMessageUID() : null;
        
        String key = (mk != null) ? mk.toString() : "[null]";
        String uid = (id != null) ? id.getUID() : "[null]";
      
        logger.info("Sending asynchronous response message with UID: " + uid + " and key: " + key);
        
        try
        {
            // The operation and its postPerform step both finish before any dispatch is tried, so
            // their effects remain even if the destination is missing or the send fails.
            WorkflowMessage result = operation.perform(input);
            operation.postPerform();
            // A nack result keeps its type, and every other type, including ack, is sent as a
            // notification.
            if(result.getType() != WorkflowMessage.MessageType.nack)
            {
                result.setType(WorkflowMessage.MessageType.notification);
            }
            
            SOAPMessage message = buildSOAPMessage(result);
            // The destination is looked up only after the SOAP message is built; when it is
            // absent, the WebServiceException lands in the outer catch and is only logged.
            IDestination destination = input.getResponseDestination();
            if(destination == null)
            {
                String msg = "No Response Destination present in the Asynchronous Workflow Message.";
                throw new WebServiceException(msg);
            }
            
            String destinationURL = destination.toString();
            SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
            
            SOAPMessage reply = null;
            try
            {
                reply = connection.call(message, destinationURL);
            }
            catch (SOAPException se)
            {
                // A dispatch failure is logged with the full serialized request but no stack
                // trace, and run returns early, so processReply and the success log are skipped;
                // the finally block still closes the connection before the return completes.
                String msg = "Failed to dispatch asynchronous response to URL: " + destinationURL + ". Message: " + this.serializeSOAPMessage(message);
                logger.error(msg);
                return;
            }
            finally
            {
                connection.close();
            }
            
            processReply(reply);
            logger.info("Successfully sent asynchronous response message with UID: " + uid + " and key: " + key);
        }
        catch (Exception e)
        {
            // Catches every exception from the operation, marshalling or destination check,
            // because a task on an executor has no caller to report to.
            logger.error("Failed to send asynchronous workflow message response with message UID: " + uid + " and messageKey: " + key, e);
        }
    }
    
    /**
     * Convert the result message into a SOAP Message that will be sent to
     * the Workflow Server.
     * 
     * @param result The result that should be added to the SOAP Message, as an XML document.
     * @return The SOAP Message, which contains the result.
     * @throws WebServiceException If the SOAP Message could not be built.
     */
    private SOAPMessage buildSOAPMessage(WorkflowMessage result) throws WebServiceException
    {
        try
        {
	    	final SOAPMessage message = MessageFactory.newInstance().createMessage();

	    	MimeHeaders headers = message.getMimeHeaders();
	     
	    	// Need to add SOAPAction header?  Specify "" if required.
	    	headers.addHeader("SOAPAction", "");
	     
	    	SOAPBody body = message.getSOAPBody();
	    	// The marshalled result document becomes the body content. Both SOAP and marshalling
	    	// errors are wrapped in WebServiceException so that run handles them in one place.
	    	Document messageDocument = Marshaller.newMarshaller().marshal(result);
	    	body.addDocument(messageDocument);
	    	
	    	return message;
        }
        catch (SOAPException e)
        {
            String message = "Failed to create a SOAP Message for an asynchronous response.";
            throw new WebServiceException(message, e);
        }
        catch(MarshalException me)
        {
            String message = "Failed to convert the aynchronous Workflow Message response into an XML document.";
            throw new WebServiceException(message, me);
        }
    }
    
    /**
     * Renders a message's envelope as XML text with an identity Transformer, for log output only.
     * Any failure yields the "[Serialization Error]" text instead of an exception, so callers
     * building log lines need no handling of their own.
     */
    private String serializeSOAPMessage(SOAPMessage message)
    {
        try 
        {
            SOAPPart part = message.getSOAPPart();
            javax.xml.soap.SOAPEnvelope envelope = part.getEnvelope();
            
            javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
            javax.xml.transform.Transformer transformer = factory.newTransformer();
            
            java.io.StringWriter writer = new java.io.StringWriter();
            transformer.transform(new javax.xml.transform.dom.DOMSource(envelope), new javax.xml.transform.stream.StreamResult(writer));
            
            return writer.toString();
        }
        catch (Exception e) 
        {
            logger.error("Failed to serialize the SOAP Message.", e);
            return "[Serialization Error]";
        }
    }
    
    private void processReply(SOAPMessage reply)
    {
        // The reply is only logged, and its content, including any SOAP fault it holds, does not
        // change the outcome of run.
        String replyString = this.serializeSOAPMessage(reply);
        
        logger.info("Received response for asynchronous message: " + replyString);
    }
    
}
