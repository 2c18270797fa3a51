/*
 * Runs GraphqlRequest against a local HttpServer that answers with a status and body set by each
 * test. The handler records method, URI, Authorization header and body as one string, so a test
 * can assert on the exact request sent. Tests cover the API host a Tenant derives, reading the
 * first data field, and the CommandException for GraphQL errors, HTTP errors and a rejected token.
 */
package io.moderne.cli.graphql;

import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.Tenant;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphqlRequestTest {
    private HttpServer server;
    /**
     * The handler runs on a server thread while the test sets these values, hence the atomics;
     * status starts at 200.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    private final AtomicReference<String> reply = new AtomicReference<>();
    private final AtomicReference<String> received = new AtomicReference<>();
    private Tenant tenant;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the API URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " +
                    exchange.getRequestHeaders().getFirst("Authorization") + " " +
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Each test must set reply before sending; the handler reads it with no default.
            byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        URL api = new URL("http://127.0.0.1:" + server.getAddress().getPort());
        tenant = new Tenant(new URL("https://app.example.com"), api, "Bearer tok", false);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void tenantApiHost() throws Exception {
        Tenant noApi = new Tenant(new URL("https://app.example.com"), null, null, false);
        // With no API URL given, the expected API host is the app host prefixed with "api.".
        assertEquals(new URL("https://api.app.example.com"), noApi.getApiHost());
        assertEquals(tenant.getApiHost(), tenant.withAuthorization(null).getApiHost());
    }

    @Test
    void dataOfTheFirstField() {
        reply.set("{\"data\":{\"organizations\":[{\"id\":\"ALL\",\"name\":\"All\"}]}}");
        // The query's newlines are expected to become single spaces in the JSON body, the
        // variables string is embedded as raw JSON, and the map becomes the query string "?x=1".
        GraphqlRequest request = new GraphqlRequest("query {\n  organizations { id name }\n}", "{\"a\":1}", tenant)
                .setEndpoint("graphql", Map.of("x", "1"));
        // responseValues is expected to map each element of the list under the first data field,
        // organizations here, giving ["All"].
        List<String> names = request.responseValues(org -> (String) org.get("name"));
        assertEquals(List.of("All"), names);
        assertEquals("POST /graphql?x=1 Bearer tok {  \"query\": \"query { organizations { id name } }\", \"variables\": {\"a\":1}}",
                received.get());
    }

    @Test
    void graphqlErrorsHttpErrorsAndTokenHint() {
        reply.set("{\"data\":null,\"errors\":[{\"message\":\"no such field\"}]}");
        // With no setEndpoint call, the messages are still expected to name the /graphql path.
        GraphqlRequest request = new GraphqlRequest("query { x }", "", tenant);
        CommandException e = assertThrows(CommandException.class, request::response);
        assertTrue(e.getMessage().startsWith("Received GraphQL errors while calling http://127.0.0.1:"), e.getMessage());
        assertTrue(e.getMessage().endsWith("/graphql.\n - no such field"), e.getMessage());
        // Suggestion index 1 is expected to hold a curl command carrying the tenant's
        // Authorization header.
        assertTrue(e.getSuggestions().get(1).contains("curl -H 'Authorization: Bearer tok'"), e.getSuggestions().toString());

        // A 500 with a non-JSON body is expected to show that body verbatim after the URL.
        status.set(500);
        reply.set("<html>Server Error</html>");
        e = assertThrows(CommandException.class, request::response);
        assertTrue(e.getMessage().startsWith("Received an HTTP 500 response while calling http://127.0.0.1:"), e.getMessage());
        assertTrue(e.getMessage().endsWith("/graphql.\n<html>Server Error</html>"), e.getMessage());

        // A 401 is expected to give a fixed token message whatever the body, with a config
        // suggestion first.
        status.set(401);
        reply.set("{}");
        e = assertThrows(CommandException.class, request::response);
        assertEquals("Invalid Moderne API token", e.getMessage());
        assertTrue(e.getSuggestions().get(0).contains("mod config moderne"), e.getSuggestions().toString());
    }
}
