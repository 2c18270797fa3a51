/*
 * Builds a two-artifact Maven repository on disk, then serves that folder over HTTP on loopback,
 * so resolver tests fetch real poms and jars. The constructor writes every file before the server
 * starts, so no request sees a half-built tree. Each request is answered from root by its URL
 * path: the Authorization header is checked first, then whether the file exists. url() gives the
 * base to hand to a resolver, and close() stops the server.
 */
package io.moderne.cli.recipe;

import com.example.recipes.ChangeGreeting;
import com.example.recipes.Tidy;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A Maven repository that a test writes to a folder and serves on loopback, answering only
 * requests with the Basic credentials user:secret. It holds com.example:greetings:1.0 (the jar of
 * ChangeGreeting, Tidy and a YAML recipe) which depends on com.example:letters:1.0 (a plain jar).
 */
class RecipeRepository implements AutoCloseable {
    static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
    static final String YAML = "type: specs.dorlerio.org/v1beta/recipe\n" +
                               "name: com.example.Greetings\n" +
                               "displayName: Greetings\n" +
                               "description: Greets everyone.\n" +
                               "recipeList:\n" +
                               "  - com.example.recipes.ChangeGreeting:\n" +
                               "      greeting: Hello\n";

    final Path root;
    final HttpServer server;
    /**
     * Every requested path in arrival order, including requests refused with 401 or answered with
     * 404.
     */
    final List<String> requests = new ArrayList<>();

    RecipeRepository(Path root) throws IOException {
        this.root = root;
        pom("letters", "");
        jar("letters", Map.of("letters.txt", "abc".getBytes(StandardCharsets.UTF_8)));
        // The letters version is ${project.version}, which this pom's own version makes 1.0; junit
        // is test-scoped, and the repository holds no junit files.
        pom("greetings", "<dependencies><dependency><groupId>com.example</groupId><artifactId>letters</artifactId>" +
                         "<version>${project.version}</version></dependency>" +
                         "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version>" +
                         "<scope>test</scope></dependency></dependencies>");
        jar("greetings", Map.of(
                "com/example/recipes/ChangeGreeting.class", classBytes(ChangeGreeting.class),
                "com/example/recipes/Tidy.class", classBytes(Tidy.class),
                "META-INF/rewrite/greetings.yml", YAML.getBytes(StandardCharsets.UTF_8)));
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The leading slash is dropped, so /com/example/letters/1.0/letters-1.0.jar maps to
            // root/com/example/letters/1.0/letters-1.0.jar.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            // The header is checked before the file, so a request without it gets 401 even for a
            // file that exists.
            int code = !AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401 :
                    Files.isRegularFile(file) ? 200 : 404;
            byte[] body = code == 200 ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body
            // of unknown length, so an empty file is also sent without a body.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    URL url() throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void pom(String artifactId, String dependencies) throws IOException {
        // For example, pom("letters", "") writes com/example/letters/1.0/letters-1.0.pom with no
        // dependencies element.
        write(artifactId + "-1.0.pom", artifactId, ("<project><groupId>com.example</groupId><artifactId>" + artifactId +
                                                    "</artifactId><version>1.0</version>" + dependencies + "</project>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void jar(String artifactId, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue());
            }
        }
        // Closing the JarOutputStream finishes the archive, so the bytes are complete only after
        // the try block.
        write(artifactId + "-1.0.jar", artifactId, bytes.toByteArray());
    }

    private void write(String name, String artifactId, byte[] content) throws IOException {
        Path file = root.resolve("com/example/" + artifactId + "/1.0/" + name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    static byte[] classBytes(Class<?> c) throws IOException {
        // The name resolves relative to the class's own package, so ChangeGreeting is read from
        // com/example/recipes/ChangeGreeting.class on the test class path.
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
