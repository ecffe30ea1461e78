/*
 * Stand-in for the workflow server that receives the asynchronous results of the video edit
 * service. Run: java stubs/WorkflowServer.java PORT. It listens on 127.0.0.1, prints each body
 * posted to it and answers with an empty SOAP envelope.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WorkflowServer
{
    private static final byte[] EMPTY_ENVELOPE = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body/></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body + "\n");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, EMPTY_ENVELOPE.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(EMPTY_ENVELOPE);
            }
        });
        server.start();
        System.out.println("Workflow server stand-in listening on 127.0.0.1:" + args[0]);
    }
}
