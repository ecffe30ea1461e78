/*
 * Builds workflow messages from XML text through Unmarshaller, writes them back through Marshaller
 * and reads them again, comparing every header field and value. It also feeds in documents that
 * are not valid workflow messages and checks that each MarshalException names the reason.
 */
package com.sysavio.workflow.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The workflow message XML.
 */
public class WorkflowMessageXmlTest
{
    private static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The text is encoded as UTF-8, which matches the XML default for a document with no
        // encoding declaration.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void marshalThenUnmarshalKeepsEveryField() throws Exception
    {
        WorkflowMessage original = Unmarshaller.unmarshal(parse("<WFSMessage uid=\"011502\" key=\"job-1\" type=\"notification\""
                + " responseDestination=\"http://127.0.0.1:8099/workflow\"><value name=\"inputFile\">/data/in &amp; out.mpg</value>"
                + "<value name=\"empty\"/></WFSMessage>"));
        // The copy passes through both marshal and unmarshal, so each assertion below checks the
        // two directions at once.
        WorkflowMessage copy = Unmarshaller.unmarshal(Marshaller.newMarshaller().marshal(original));
        assertEquals("011502", copy.getMessageUID().getUID());
        assertEquals("job-1", copy.getKey().toString());
        assertEquals(WorkflowMessage.MessageType.notification, copy.getType());
        assertEquals("http://127.0.0.1:8099/workflow", copy.getResponseDestination().toString());
        assertEquals(original.getPayload(), copy.getPayload());
        // The &amp; entity in the source must decode to & and survive being written out again.
        assertEquals("/data/in & out.mpg", copy.getValue("inputFile"));
        // A value element with no content reads back as the empty string, not as null.
        assertEquals("", copy.getValue("empty"));

        // A message built from only a UID must come back with a null type, a null response
        // destination and no values.
        WorkflowMessage bare = Unmarshaller.unmarshal(Marshaller.newMarshaller().marshal(new WorkflowMessage(new MessageUIDImpl("011501"), null)));
        assertNull(bare.getType());
        assertNull(bare.getResponseDestination());
        assertNull(bare.getValue("inputFile"));
    }

    @Test
    public void aDocumentThatIsNotAWorkflowMessageIsRefused() throws Exception
    {
        // Each case pairs a document with part of the expected message: a wrong root element, a
        // missing uid attribute, and a type name that is not a MessageType.
        String[][] cases = {{"<Message uid=\"011501\"/>", "its root is not WFSMessage"},
            {"<WFSMessage key=\"k\"/>", "has no uid"}, {"<WFSMessage uid=\"011501\" type=\"done\"/>", "Unknown workflow message type"}};
        for (String[] c : cases)
        {
            try
            {
                Unmarshaller.unmarshal(parse(c[0]));
                fail("read " + c[0]);
            }
            catch (MarshalException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
