/*
 * Drives the deployed service end to end. Each test builds a SOAP envelope holding a WFSMessage,
 * sends it through an in-process AxisServer and checks the synchronous answer; for asynchronous
 * jobs it then waits for the result that the service posts to a local HTTP server. That server
 * puts every request body on one shared queue, which posted() drains in arrival order, so each
 * test must take every result it causes or a later test reads a stale one. Media comes from
 * src/test/resources/media, and outputs go to a temporary folder for each test.
 */
package com.sysavio.ves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysavio.ves.util.ServiceProperties;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Each job as the workflow server sends it: a SOAP request through Axis, deployed by the shipped
 * server-config.wsdd, to VideoEditWebService; the asynchronous results are received here.
 */
public class VideoEditWebServiceTest
{
    /**
     * An absolute path, so the paths sent in messages match the paths quoted back in error text,
     * as the missing-input test compares.
     */
    private static final String MEDIA = new File("src/test/resources/media").getAbsolutePath();
    private static final File CLIP1 = new File(MEDIA, "clip1.mpg");
    private static final File CLIP2 = new File(MEDIA, "clip2.mpg");
    /**
     * The system temporary directory, where combine jobs write their EDL files; the tests compare
     * its EDL listing before and after a job.
     */
    private static final File TEMP = new File(System.getProperty("java.io.tmpdir"));

    private static AxisServer axis;
    private static HttpServer workflowServer;
    /**
     * Shared by all tests and filled on the HTTP server's thread; the blocking queue hands each
     * body over to the test thread.
     */
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception
    {
        // Deploys services from the same wsdd that the web application uses, so the routing under
        // test is the shipped one.
        axis = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd"));
        // Port 0 lets the system pick a free port; request() reads the chosen port back to build
        // the response destination.
        workflowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        workflowServer.createContext("/", exchange -> {
            // Stores the body before replying, then answers 200 with an empty SOAP envelope so
            // that the service's post completes.
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body/></soapenv:Envelope>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        workflowServer.start();
    }

    @AfterClass
    public static void stop()
    {
        // Stops the HTTP server at once, with no grace period for exchanges still open.
        workflowServer.stop(0);
    }

    private static String value(String name, String value)
    {
        // Builds raw XML text with no escaping, so names and values must not contain markup
        // characters.
        return "<value name=\"" + name + "\">" + value + "</value>";
    }

    private static String envelope(String body)
    {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String request(String uid, String key, String... values)
    {
        // Every request asks for asynchronous results at this server's /workflow path; the handler
        // is bound to / and so accepts it.
        String destination = "http://127.0.0.1:" + workflowServer.getAddress().getPort() + "/workflow";
        // No type attribute is written, so the service receives a request whose type is null.
        return envelope("<WFSMessage uid=\"" + uid + "\" key=\"" + key + "\" responseDestination=\"" + destination + "\">"
                + String.join("", values) + "</WFSMessage>");
    }

    /** Sends the envelope as the servlet does, to the path /services/VideoEditService. */
    private static String call(String envelope) throws Exception
    {
        // Uses a new context for each call. Setting the servlet path info to /VideoEditService
        // makes Axis route the message to that service, as the servlet would.
        MessageContext context = new MessageContext(axis);
        context.setTransportName("http");
        context.setProperty(HTTPConstants.MC_HTTP_SERVLETPATHINFO, "/VideoEditService");
        context.setRequestMessage(new Message(envelope));
        axis.invoke(context);
        // Returns the answer envelope as text, which the assertions then search with substring
        // tests.
        return context.getResponseMessage().getSOAPPartAsString();
    }

    /** The workflow message in a SOAP envelope. */
    private static WorkflowMessage message(String envelope) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document soap = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
        Document document = factory.newDocumentBuilder().newDocument();
        // Copies the first WFSMessage element, wherever it sits in the envelope, into a document
        // of its own so that Unmarshaller sees it as the root.
        document.appendChild(document.importNode(soap.getElementsByTagName("WFSMessage").item(0), true));
        return Unmarshaller.unmarshal(document);
    }

    /** The next result posted to the workflow server. */
    private static WorkflowMessage posted() throws Exception
    {
        // Waits up to 30 seconds for the next body; on a timeout it gets null and fails with a
        // clear message instead of hanging.
        String body = posted.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result was posted", body);
        return message(body);
    }

    private static void assertAck(String answer, String uid)
    {
        // Checks the answer as text rather than parsing it, so the attribute quoting must match
        // exactly.
        assertTrue(answer, answer.contains("type=\"ack\"") && answer.contains("uid=\"" + uid + "\""));
    }

    private static void assertMessage(WorkflowMessage message, String uid, String key, WorkflowMessage.MessageType type)
    {
        assertEquals(uid, message.getMessageUID().getUID());
        assertEquals(key, message.getKey().toString());
        // Uses the error-message value as the failure text, so a wrong type also reports why the
        // service sent a nack.
        assertEquals(message.getValue("error-message"), type, message.getType());
    }

    /** The EDL files in the temporary directory, where the combine jobs write theirs. */
    private static List<String> edlFiles()
    {
        // Lists EDL file names by suffix, ignoring case; an unchanged listing after a job shows
        // that the job removed its own EDL.
        return Arrays.asList(TEMP.list((directory, name) -> name.toLowerCase().endsWith(".edl")));
    }

    @Test
    public void synchronousEditWritesTheOutputAndAnswersAMissingInputWithTheEditorsMessage() throws Exception
    {
        File output = new File(folder.getRoot(), "edit.mpg");
        // 011501 is answered synchronously, so the ack means the edit has already finished and the
        // output's length can be checked at once; it equals CLIP1's length.
        assertAck(call(request("011501", "edit-1", value("inputFile", CLIP1.getPath()), value("outputFile", output.getPath()))), "011501");
        assertEquals(CLIP1.length(), output.length());

        // Same UID with a missing input: the synchronous answer is itself the nack and carries the
        // editor's message naming the path.
        WorkflowMessage nack = message(call(request("011501", "edit-2", value("inputFile", MEDIA + "/missing.mpg"),
                value("outputFile", output.getPath()))));
        assertMessage(nack, "011501", "edit-2", WorkflowMessage.MessageType.nack);
        assertTrue(nack.getValue("error-message"), nack.getValue("error-message").contains("input file not found: " + MEDIA + "/missing.mpg"));
    }

    @Test
    public void asynchronousEditAcknowledgesThenPostsTheNotification() throws Exception
    {
        File output = new File(folder.getRoot(), "edit.mpg");
        // 011502 first answers with an ack, then posts a notification under a different UID,
        // 150103, that keeps the request's key.
        assertAck(call(request("011502", "async-edit", value("inputFile", CLIP1.getPath()), value("outputFile", output.getPath()))), "011502");
        assertMessage(posted(), "150103", "async-edit", WorkflowMessage.MessageType.notification);
        assertEquals(CLIP1.length(), output.length());
    }

    @Test
    public void combineTwoStreamsJoinsTheInputsAndDeletesTheEdl() throws Exception
    {
        List<String> before = edlFiles();
        File output = new File(folder.getRoot(), "combined.mpg");
        // Two inputs are joined, so the output length must equal the length of CLIP1 plus the
        // length of CLIP2.
        assertAck(call(request("011504", "combine-2", value("inputFile1", CLIP1.getPath()), value("inputFile2", CLIP2.getPath()),
                value("outputFile", output.getPath()))), "011504");
        assertMessage(posted(), "150104", "combine-2", WorkflowMessage.MessageType.notification);
        assertEquals(CLIP1.length() + CLIP2.length(), output.length());
        assertEquals(before, edlFiles());
    }

    @Test
    public void combineTwoStreamsOfDifferentEncodingsPostsANack() throws Exception
    {
        File output = new File(folder.getRoot(), "combined.mpg");
        // The ack is not checked here; the encoding mismatch shows only in the posted nack and in
        // the fact that no output file is left behind.
        call(request("011504", "mixed", value("inputFile1", CLIP1.getPath()), value("inputFile2", MEDIA + "/clip-h264.ts"),
                value("outputFile", output.getPath())));
        assertMessage(posted(), "150104", "mixed", WorkflowMessage.MessageType.nack);
        assertFalse(output.exists());
    }

    @Test
    public void combineMultipleStreamsJoinsTheInputsByTheTemplate() throws Exception
    {
        List<String> before = edlFiles();
        File output = new File(folder.getRoot(), "combined.mpg");
        // The list mixes ", " and "," separators and repeats CLIP1, so three inputs are joined and
        // the output length is 2 × CLIP1 + CLIP2.
        assertAck(call(request("011505", "combine-n", value("profileName", "sequence.template"),
                value("inputFilesPathsList", CLIP1.getPath() + ", " + CLIP2.getPath() + "," + CLIP1.getPath()),
                value("outputFile", output.getPath()))), "011505");
        assertMessage(posted(), "150105", "combine-n", WorkflowMessage.MessageType.notification);
        assertEquals(2 * CLIP1.length() + CLIP2.length(), output.length());
        assertEquals(before, edlFiles());

        // blank and short lines of a template are passed over
        File template = File.createTempFile("blank", ".template", new File(ServiceProperties.getString("Template.Profile.Directory")));
        try
        {
            // Two lines start with <placeholder> for the two listed inputs, so the output length
            // is CLIP2 + CLIP1.
            Files.write(template.toPath(), "<placeholder> VA C\n\nVA C\n<placeholder> VA C\n".getBytes(StandardCharsets.UTF_8));
            assertAck(call(request("011505", "blank-lines", value("profileName", template.getName()),
                    value("inputFilesPathsList", CLIP2.getPath() + "," + CLIP1.getPath()), value("outputFile", output.getPath()))), "011505");
            assertMessage(posted(), "150105", "blank-lines", WorkflowMessage.MessageType.notification);
            assertEquals(CLIP1.length() + CLIP2.length(), output.length());
        }
        finally
        {
            template.delete();
        }
    }

    @Test
    public void combineMultipleStreamsRefusesAProfileOutsideTheTemplateDirectory() throws Exception
    {
        // A relative profile name that climbs out of the template directory must be refused, and
        // the refusal arrives as a posted nack.
        call(request("011505", "outside", value("profileName", "../../../pom.xml"),
                value("inputFilesPathsList", CLIP1.getPath()), value("outputFile", folder.getRoot() + "/combined.mpg")));
        WorkflowMessage nack = posted();
        assertMessage(nack, "150105", "outside", WorkflowMessage.MessageType.nack);
        assertTrue(nack.getValue("error-message"), nack.getValue("error-message").contains("is not located in directory"));
    }

    @Test
    public void unknownUidIsAnsweredWithANack() throws Exception
    {
        // An unknown UID gets a synchronous nack that keeps the request's UID and key.
        WorkflowMessage nack = message(call(request("019999", "unknown")));
        assertMessage(nack, "019999", "unknown", WorkflowMessage.MessageType.nack);
        assertEquals("Received unexpected Message UID.", nack.getValue("error-message"));
    }

    @Test
    public void aBodyWithTwoElementsIsAnsweredWithASoapFault() throws Exception
    {
        // Two WFSMessage elements in one body are refused as a SOAP fault rather than a nack; the
        // count appears as 2.0 in the fault text.
        String answer = call(envelope("<WFSMessage uid=\"011501\" key=\"a\"/><WFSMessage uid=\"011501\" key=\"b\"/>"));
        assertTrue(answer, answer.contains("Fault>") && answer.contains("only one child element, found 2.0"));
    }
}
