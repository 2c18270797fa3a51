/*
 * Sends a GET and a POST through UnirestHttpSender to a local server that echoes the method, URI,
 * X-Test header and body, answering 404 only for /missing. Because of the echo, one assertion on
 * the body checks that method, path, header and payload all arrived. A final request with the
 * other constructor flag must still succeed.
 */
package io.moderne.cli.http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.dorlerio.ipc.http.HttpSender;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnirestHttpSenderTest {

    @Test
    void getAndPost() throws Exception {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " +
                    exchange.getRequestHeaders().getFirst("X-Test") + " " +
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The 404 shows that a non-2xx status comes back as a Response rather than an
            // exception, with its body still readable.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            UnirestHttpSender sender = new UnirestHttpSender(false);
            HttpSender.Response get = sender.send(new HttpSender.Request(new URL(base + "/a.pom"), HttpSender.Method.GET,
                    Map.of("X-Test", "1"), new byte[0]));
            assertEquals(200, get.getCode());
            // The trailing space stands for the empty request body after the header value.
            assertEquals("GET /a.pom 1 ", new String(get.getBody().readAllBytes(), StandardCharsets.UTF_8));

            HttpSender.Response post = sender.send(new HttpSender.Request(new URL(base + "/missing"), HttpSender.Method.POST,
                    Map.of("X-Test", "2"), "hello".getBytes(StandardCharsets.UTF_8)));
            assertEquals(404, post.getCode());
            assertEquals("POST /missing 2 hello", new String(post.getBody().readAllBytes(), StandardCharsets.UTF_8));

            // SSL verification is global in Unirest; switching it after a request has been sent still works.
            assertEquals(200, new UnirestHttpSender(true).send(new HttpSender.Request(new URL(base + "/a.pom"),
                    HttpSender.Method.GET, Map.of(), new byte[0])).getCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
