/*
 * Handles SOAP requests that carry a workflow message and dispatches them to edit or
 * stream-combining operations. process drives a fixed pipeline: getWorkflowMessageElement finds
 * the single WFSMessage element, buildWorkflowMessage copies and unmarshals it, performOperation
 * picks an operation by message UID, and putWorkflowMessageElement marshals the answer into the
 * response body. Synchronous UIDs return the operation's own result. Asynchronous UIDs return an
 * immediate ack while an AsynchronousOperationCommand does the work on a single-use executor
 * thread and posts the result itself. Any failure becomes a SOAP fault in the response.
 */
package com.sysavio.ves;

import com.sysavio.ves.operation.CombineMultipleStreamsOperation;
import com.sysavio.ves.operation.CombineTwoStreamsOperation;
import com.sysavio.ves.operation.DefaultOperation;
import com.sysavio.ves.operation.IOperation;
import com.sysavio.ves.operation.VideoEditOperation;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the SOAP Web Service endpoint for video edit operations.
 */
public class VideoEditWebService implements ServiceLifecycle 
{
    private static final Logger logger = Logger.getLogger(VideoEditWebService.class);
    
    /**
     * XPath expression used to find the WorkflowMessage root Element
     * present within the SOAP Envelope Body.
     */
    private static final String WORKFLOW_MESSAGE_XPATH = "WFSMessage";
    /**
     * Evaluated against the SOAP body, this counts its direct child elements only; text and
     * comment nodes are not counted, so whitespace between elements does not affect the result.
     */
    private static final String ELEMENT_COUNT_XPATH = "count(*)";
    
    /**
     * Message UID identifying that this workflow message is requesting
     * a synchronous video edit.
     */
    private static final String VIDEO_EDIT_UID = "011501";

    /**
     * Message UID identifying that this workflow message is requesting
     * an asynchronous video edit.
     */
    private static final String ASYNC_VIDEO_EDIT_UID = "011502";
    
    /**
     * This is the response to the ASYNC_VIDEO_EDIT_UID.
     */
    private static final String ASYNC_VIDEO_EDIT_RESPONSE_UID = "150103";

    /**
     * Message UID identifying that this workflow message is requesting
     * the combining of two assets.
     */
    private static final String ASYNC_COMBINE_TWO_STREAMS_UID = "011504";
    
    /**
     * This is the response to the ASYNC_COMBINE_TWO_STREAMS_UID.
     */
    private static final String ASYNC_COMBINE_TWO_STREAMS_RESPONSE_UID = "150104";

    /**
     * Message UID identifying that this workflow message is requesting
     * the combining of multiple assets.
     */
    private static final String ASYNC_COMBINE_MULTIPLE_STREAMS_UID = "011505";
    
    /**
     * This is the response to the ASYNC_COMBINE_MULTIPLE_STREAMS_UID.
     */
    private static final String ASYNC_COMBINE_MULTIPLE_STREAMS_RESPONSE_UID = "150105";
    
    /**
     * This method is invoked by the SOAP Framework after Web Service client
     * requests have been mapped to methods on this class.
     * 
     * This will be called in a thread unique to this request.  This isn't a service
     * (i.e. it doesn't run in its own Thread), it's a method that is invoked in the
     * calling Threads for each new web service request.
     * 
     *  Note that the request messages are passed by reference, so the method can modify
     *  them directly.
     * 
     */
    public void process(SOAPEnvelope request, SOAPEnvelope response) 
    {
        // Each step feeds the next, and the first exception skips the rest; nothing is written to
        // the response until the last step, so an earlier failure leaves only the fault in the
        // body.
        try
        {
            // Get the Workflow Message XML found in the SOAP request
            Element messageElement = getWorkflowMessageElement(request);
            
            // Create a WorkflowMessage object from the XML.
            WorkflowMessage message = this.buildWorkflowMessage(messageElement);
            
            // Determine which Operation to perform and perform it.
            WorkflowMessage result = performOperation(message);
            
            // Add the result Workflow Message to the SOAP Response.
            putWorkflowMessageElement(response, result);
        }
        catch (WebServiceException e)
        {
            // A WebServiceException already carries a request-specific message, so it becomes the
            // fault text along with its wrapped cause; any other exception gets the generic text
            // with the exception itself as the cause.
            addSOAPFault(response, e.getMessage(), e.getCause());
        }
        catch (Exception e)
        {
            String msg = "Unexpected error processing the SOAP request.";
            addSOAPFault(response, msg, e);
        }
    }

    /**
     * Locate the workflow message element within the SOAP Body.
     * 
     * @param request The SOAP request containing the WorkflowMessage XML document.
     * @return The root element of the WorkflowMessage XML document.
     * @throws WebServiceException If the element could not be found.
     */
    private Element getWorkflowMessageElement(SOAPEnvelope request) throws WebServiceException
    {
        Element messageElement = null;
        double elementCount = 0.0;
        try
        {
            // Get the Body
            SOAPBody body = request.getBody();
            
            // Use XPath to find the WorkflowMessage element and obtain a count of the
            // number of child elements.
            XPath xpath = XPathFactory.newInstance().newXPath();
            // With no prefix, the name test matches only a WFSMessage child in no namespace;
            // evaluating as NODE returns the first match in document order, or null when none
            // exists.
            messageElement = (Element)xpath.evaluate(WORKFLOW_MESSAGE_XPATH, body, XPathConstants.NODE);
            // count(*) yields an XPath number, which the NUMBER result type returns as a Double.
            Double count = (Double)xpath.evaluate(ELEMENT_COUNT_XPATH, body, XPathConstants.NUMBER);
            elementCount = count.doubleValue();
        }
        catch (SOAPException se)
        {
            String message = "Failed to get the SOAP Body from the request.";
            throw new WebServiceException(message, se);
        }
        catch(XPathException xe)
        {
            String message = "Failed to find the Workflow Message Element in the SOAP Body.";
            throw new WebServiceException(message, xe);
        }
        
        // The count is checked before the element. A body with one child of another name passes
        // here and fails the null check below, while a WFSMessage with any sibling fails here; for
        // example, two children give "found 2.0 child elements".
        if(elementCount != 1)
        {
            String message = "The SOAP Body is expected to contain only one child element, found " + elementCount + " child elements.";
            throw new WebServiceException(message);
        }
        
        if(messageElement == null)
        {
            String message = "Failed to find Workflow Message element: '" + WORKFLOW_MESSAGE_XPATH + "' in SOAP Body.";
            throw new WebServiceException(message);
        }
        
        return messageElement;
    }

    /**
     * Convert the Workflow Message XML into a WorkflowMessage object.
     * 
     * @param messageElement The Workflow Message XML as a DOM document.
     * @return A WorkflowMessage object that represents the XML.
     * @throws WebServiceException If the WorkflowMessage could not be created.
     */
    private WorkflowMessage buildWorkflowMessage(Element messageElement) throws WebServiceException
    {
        // Create a document builder.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try
        {
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            
            // Create a new document into which to copy the WorkflowMessage element.
            Document messageDocument = documentBuilder.newDocument();
            
            // Import a deep copy of the element into the new document and append it
            // as the document's root element.
            Node importedNode = messageDocument.importNode(messageElement, true);
            // The deep import copies the element and all its descendants into a standalone
            // document whose root is the workflow message. The unmarshaller therefore reads a
            // document detached from the SOAP envelope, and the request tree is not modified.
            messageDocument.appendChild(importedNode);
            
            // Use the Unmarshaller to build the WorkflowMessage from the document.
            return Unmarshaller.unmarshal(messageDocument);
        }
        catch(ParserConfigurationException e)
        {
            String msg = "Failed to create an XML document to load the Workflow Message XML found in the SOAP Body.";
            throw new WebServiceException(msg, e);
        }
        catch(MarshalException e)
        {
            String msg = "Failed to build the Workflow Message from the XML element found in the SOAP Body.";
            throw new WebServiceException(msg, e);
        }
    }
    
    /**
     * Determine which operation to perform and perform it.
     * 
     * @param input The WorkflowMessage the operation should be performed on.
     * @return A WorkflowMessage representing the output of the operation.
     */
    private WorkflowMessage performOperation(WorkflowMessage input)
    {
        // Get the message UID to determine which operation to perform.
        IMessageUID messageUID = input.getMessageUID();
        // A missing UID becomes null, which matches none of the constants and so selects
        // DefaultOperation, run synchronously.
        String uid = (messageUID != null) ? messageUID.getUID() : null;
        
        IOperation operation = null;
        
        boolean async = false;
        String responseUID = null;
        
        // Determine which operation to perform.  Some of them support being performed asynchronously
        // or synchronously.  If an async UID is found, we perform the asynchronous version of the
        // operation.
        if(VIDEO_EDIT_UID.equals(uid))
        {
            // Calling equals on the constant lets a null uid fall through every branch safely;
            // only this UID runs a video edit inside the request thread.
            operation = new VideoEditOperation();
        }
        else if(ASYNC_VIDEO_EDIT_UID.equals(uid))
        {
            operation = new VideoEditOperation();
            // Each asynchronous branch sets both the flag and the UID the scheduled message will
            // carry; for example, "011502" runs VideoEditOperation in the background under
            // "150103".
            async = true;
            responseUID = ASYNC_VIDEO_EDIT_RESPONSE_UID;
        }
        else if(ASYNC_COMBINE_TWO_STREAMS_UID.equals(uid))
        {
            operation = new CombineTwoStreamsOperation();
            async = true;
            responseUID = ASYNC_COMBINE_TWO_STREAMS_RESPONSE_UID;
        }
        else if(ASYNC_COMBINE_MULTIPLE_STREAMS_UID.equals(uid))
        {
            operation = new CombineMultipleStreamsOperation();
            async = true;
            responseUID = ASYNC_COMBINE_MULTIPLE_STREAMS_RESPONSE_UID;
        }
        else
        {
            // If we couldn't find an operation to perform for the particular UID, we create
            // a default operation.
            operation = new DefaultOperation();
        }
        
        WorkflowMessage response = null;
        // On the synchronous path, any exception from perform or postPerform propagates to process
        // and becomes a fault, and postPerform runs only after perform returns normally.
        if(!async)
        {
            // Perform the operation.  It can modify the input message however
            // it wants.  This may also throw exceptions, which we let bubble up to be caught
            // and handled by the process method.
            response = operation.perform(input);
            
            // Give the operation a chance to do post it's processing after
            // the workflow message has been made.  For example, the operation
            // might store a file system item for safe keeping.
            operation.postPerform();
        }
        else
        {
            // Else, we perform create an acknowledgement for the asynchronous operation
            // and schedule the operation to be performed in another thread. The AsynchronousOperationCommand 
            // that is submitted to perform the operation will asynchronously send in the workflow response when 
            // the operation is complete.
            response = new WorkflowMessage(input.getMessageUID(), input.getKey(), WorkflowMessage.MessageType.ack);
            // The ack is built first, so it echoes the request's original UID and key. Only
            // afterwards is the input's UID replaced, so the background operation receives the
            // message under, for example, "150104" while the immediate reply carries "011504".
            input.setMessageUID(new MessageUIDImpl(responseUID));
            // The input object itself is handed to another thread with no synchronization, so this
            // request thread must not change it after this call.
            scheduleOperation(operation, input);
        }
        return response;
    }
    
    /**
     * Run the operation asynchronously. 
     * 
     * @param operation The operation to perform.
     * @param input The Workflow Message that the operation will be performed on.
     */
    private void scheduleOperation(IOperation operation, WorkflowMessage input)
    {
        // Obtain a Single Threaded Scheduled Executor to execute the command.
        final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        
        // A new single-thread executor is created for each call and shut down right after submit,
        // so nothing is shared between requests and no thread outlives its task. shutdown neither
        // interrupts nor discards the submitted task. The returned Future is dropped, so failures
        // surface only through the command's own logging.
        try
        {
            // Perform the operation outside of the request/response cycle.  This allows
            // Video Edit to return an ACK response while the operation is still running.
            service.submit(new AsynchronousOperationCommand(operation, input));
        }
        finally
        {
            // Shutdown the service; the already submitted task is still executed
            // before the executor terminates.
            service.shutdown();
        }
    }
    
    /**
     * Add the Workflow Message result to the SOAP Response message.
     * 
     * @param response The response SOAP message.
     * @param result The Workflow Message to put into the response.
     * @throws WebServiceException If the Workflow Message could not be added 
     *                             to the SOAP Message.
     */
    private void putWorkflowMessageElement(SOAPEnvelope response, WorkflowMessage result) throws WebServiceException
    {
        try
        {
            SOAPBody body = response.getBody();
            // The result is marshalled to a document and appended to the body, the same path
            // buildSOAPMessage uses for asynchronous results, so both kinds of response carry the
            // same XML form.
            Document messageDocument = Marshaller.newMarshaller().marshal(result);
            body.addDocument(messageDocument);
        }
        catch (SOAPException e)
        {
            String message = "Failed to add the Workflow Message response to the SOAP Body.";
            throw new WebServiceException(message, e);
        }
        catch(MarshalException e)
        {
            String message = "Failed to marshal the Workflow Message response to an XML document.";
            throw new WebServiceException(message, e);
        }
    }
    
    /**
     * Add a SOAP fault to the SOAP Response message.
     * 
     * @param response The SOAP Response that will contain the fault.
     * @param message The fault message that should be used, to describe the
     *                error that could not be recovered from.
     * @param t The throwable that caused the failure.
     */
    private void addSOAPFault(SOAPEnvelope response, String message, Throwable t)
    {
        try
        {
            SOAPBody body = response.getBody();
            SOAPFault fault = body.addFault();
            
            // The fault string joins both texts: message M with a cause whose message is C gives
            // "M Error: C"; with no cause, only M is used.
            String faultMessage = message;
            if(t != null)
            {
                faultMessage = faultMessage + " Error: " + t.getMessage();
            }
            
            // Set our error message as the fault string.
            fault.setFaultString(faultMessage);
            
            // Log the error.
            logger.error(message, t);
        }
        catch(SOAPException se)
        {
            // If even the fault cannot be written, the failure is only logged and the response
            // stays as the framework holds it; process still returns normally.
            logger.error("Failed to write the SOAP Fault in the response.", se);
        }
    }
    
    /*
     *  Implements the ServiceLifecycle.init method.
     */
    public void init(Object context) throws ServiceException 
    {
        // init and destroy only log. The service keeps no state between requests, and each
        // executor is shut down as soon as its task is submitted, so there is nothing to set up or
        // release.
        logger.info("Started the Video Edit Web Service.");
    }
    
    /* 
     * Implements the ServiceLifecycle.destroy method.
     */
    public void destroy() 
    {
        logger.info("Stopped the Video Edit Web Service");
    }

}
