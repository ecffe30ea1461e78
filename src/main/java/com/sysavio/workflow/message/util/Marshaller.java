/*
 * Builds a new DOM document for a workflow message. The root element carries the UID, key, type
 * and response destination as attributes, and each payload entry becomes a child value element.
 * The name constants are package-private so that Unmarshaller reads exactly the names written
 * here.
 */
package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a workflow message as XML:
 * {@code <WFSMessage uid=".." key=".." type=".." responseDestination=".."><value name="..">..</value></WFSMessage>}.
 */
public class Marshaller
{
    /**
     * These names are shared with Unmarshaller, so changing one changes the XML format that both
     * sides expect.
     */
    static final String ROOT = "WFSMessage";
    static final String UID = "uid";
    static final String KEY = "key";
    static final String TYPE = "type";
    static final String RESPONSE_DESTINATION = "responseDestination";
    static final String VALUE = "value";
    static final String NAME = "name";

    private Marshaller()
    {
    }

    public static Marshaller newMarshaller()
    {
        return new Marshaller();
    }

    public Document marshal(WorkflowMessage message) throws MarshalException
    {
        Document document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new MarshalException("Failed to create an XML document for the workflow message.", e);
        }
        // The root has no namespace, so its name is plain WFSMessage, which is what Unmarshaller
        // compares against.
        Element root = document.createElementNS(null, ROOT);
        document.appendChild(root);
        // A null UID or a null attribute value is left out rather than written as the text "null".
        // Key, type and destination are written through their toString.
        setAttribute(root, UID, message.getMessageUID() != null ? message.getMessageUID().getUID() : null);
        setAttribute(root, KEY, message.getKey());
        setAttribute(root, TYPE, message.getType());
        setAttribute(root, RESPONSE_DESTINATION, message.getResponseDestination());
        if (message.getPayload() != null)
        {
            for (Map.Entry<String, String> entry : message.getPayload().entrySet())
            {
                Element value = document.createElementNS(null, VALUE);
                value.setAttribute(NAME, entry.getKey());
                // A null value gives an empty value element, which Unmarshaller reads back as an
                // empty string, not as null.
                if (entry.getValue() != null)
                    value.setTextContent(entry.getValue());
                root.appendChild(value);
            }
        }
        return document;
    }

    private static void setAttribute(Element element, String name, Object value)
    {
        if (value != null)
            element.setAttribute(name, value.toString());
    }
}
