/*
 * Rebuilds a WorkflowMessage from a DOM document. It checks the root name, requires a UID, maps
 * the type name to the enum and collects each value child into the payload. The key and
 * destination come back as a private Text holder whose toString returns the attribute text.
 */
package com.sysavio.workflow.message.util;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a workflow message from the XML that {@link Marshaller} writes.
 */
public class Unmarshaller
{
    private Unmarshaller()
    {
    }

    public static WorkflowMessage unmarshal(Document document) throws MarshalException
    {
        Element root = document.getDocumentElement();
        // Comparing the local name, with the node name as fallback, lets documents built with or
        // without namespace awareness match.
        if (root == null || !Marshaller.ROOT.equals(localName(root)))
            throw new MarshalException("The document is not a workflow message: its root is not " + Marshaller.ROOT + ".");
        // getAttribute returns an empty string for a missing attribute, so both an absent uid and
        // uid="" are refused.
        String uid = root.getAttribute(Marshaller.UID);
        if (uid.length() == 0)
            throw new MarshalException("The workflow message has no " + Marshaller.UID + ".");

        WorkflowMessage.MessageType type = null;
        String typeName = root.getAttribute(Marshaller.TYPE);
        // A missing type stays null. A present name must match an enum constant exactly: "ack"
        // gives ack, while "ACK" is refused.
        if (typeName.length() > 0)
        {
            try
            {
                type = WorkflowMessage.MessageType.valueOf(typeName);
            }
            catch (IllegalArgumentException e)
            {
                throw new MarshalException("Unknown workflow message type: " + typeName, e);
            }
        }
        // A missing key is not refused; it becomes a Text whose text is empty.
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl(uid), new Text(root.getAttribute(Marshaller.KEY)), type);
        String destination = root.getAttribute(Marshaller.RESPONSE_DESTINATION);
        // An empty or missing destination leaves the response destination null instead of an empty
        // Text.
        if (destination.length() > 0)
            message.setResponseDestination(new Text(destination));

        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Only direct element children named value are read, and text, comments and other
            // elements are skipped. A repeated name keeps the last text, and getTextContent joins
            // all nested text.
            if (child instanceof Element && Marshaller.VALUE.equals(localName(child)))
                message.putValue(((Element) child).getAttribute(Marshaller.NAME), child.getTextContent());
        }
        return message;
    }

    private static String localName(Node node)
    {
        // getLocalName is null for nodes made by the non-namespace DOM methods, hence the fallback
        // to the node name.
        return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
    }

    /** A key or a destination, which the workflow message carries as its text. */
    private static final class Text implements IMessageKey, IDestination
    {
        private final String text;

        Text(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
