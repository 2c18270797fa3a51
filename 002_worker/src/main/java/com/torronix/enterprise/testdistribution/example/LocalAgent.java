/*
 * Plays the agent side of a worker within one JVM and records what the worker does. The worker's
 * messages arrive as bytes in sendMessage, are decoded and queued, and are drained by nextMessage
 * or messagesUntil on the caller's thread. Files must be offered before the worker asks for them:
 * offer keys each path by its content hash, and requestFiles copies by that hash on a background
 * thread. Since the three getters return this, one object plays every role the worker asks for.
 */
package com.torronix.enterprise.testdistribution.example;

import com.torronix.enterprise.testdistribution.agent.protocol.BuildCommunicator;
import com.torronix.enterprise.testdistribution.agent.protocol.BuildEnvironment;
import com.torronix.enterprise.testdistribution.agent.protocol.FileRequest;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.enterprise.testdistribution.buildenv.jvm.JavaInstallation;
import com.torronix.enterprise.testdistribution.buildenv.jvm.JavaVersion;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The agent's side of a worker on one machine: the build's files are in a local "client" folder,
 * requested files are copied from there by content hash, sent files are copied back into it, and
 * the build environment answers this JVM's java.
 */
public class LocalAgent implements WorkerContext, BuildCommunicator, BuildEnvironment, WorkerProgressListener {
    /**
     * The namespace every file request must carry; SampleProject puts it on the hashes it gets
     * from offer.
     */
    public static final String HASH_NAMESPACE = "sha256";
    /**
     * The limit for each single wait in messagesUntil, not for the whole wait.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    private final PrintStream log;
    /**
     * Concurrent because requestFiles reads it on a background thread. Two paths with equal hashes
     * share one key, and the later offer wins.
     */
    private final Map<String, Path> filesByHash = new ConcurrentHashMap<>();
    /**
     * Unbounded; sendMessage fills it on the worker's thread and nextMessage drains it.
     */
    private final BlockingQueue<WorkerMessage> messages = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write lists let worker threads append while callers read; the getters hand out these
     * live lists.
     */
    private final List<String> progress = new CopyOnWriteArrayList<>();
    private final List<Path> receivedFiles = new CopyOnWriteArrayList<>();
    private final List<FileRequest> requestedFiles = new CopyOnWriteArrayList<>();

    public LocalAgent(PrintStream log) {
        this.log = log;
    }

    /**
     * Makes a client file or directory available to the worker; answers its content hash.
     */
    public String offer(Path file) {
        String hash = hash(file);
        filesByHash.put(hash, file);
        return hash;
    }

    /**
     * The next message the worker sent, waiting for it up to the timeout.
     */
    public WorkerMessage nextMessage(Duration timeout) throws InterruptedException {
        WorkerMessage message = messages.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        if (message == null) {
            throw new IllegalStateException("No message from the worker within " + timeout);
        }
        return message;
    }

    /**
     * The messages sent up to and including the first one of one of the given types.
     */
    public List<WorkerMessage> messagesUntil(Class<?>... types) throws InterruptedException {
        List<WorkerMessage> received = new java.util.ArrayList<>();
        while (true) {
            // Every message read is kept, matching or not, and none is put back; if the worker
            // sends nothing for two minutes the loop ends with an IllegalStateException.
            WorkerMessage message = nextMessage(TIMEOUT);
            received.add(message);
            // isInstance lets subtypes match; with no types given nothing matches, and the loop
            // ends only by timeout.
            if (Stream.of(types).anyMatch(type -> type.isInstance(message))) {
                return received;
            }
        }
    }

    public List<String> getProgress() {
        return progress;
    }

    public List<Path> getReceivedFiles() {
        return receivedFiles;
    }

    public List<FileRequest> getRequestedFiles() {
        return requestedFiles;
    }

    @Override
    public WorkerProgressListener getProgressListener() {
        return this;
    }

    @Override
    public BuildCommunicator getBuildCommunicator() {
        return this;
    }

    @Override
    public BuildEnvironment getBuildEnvironment() {
        return this;
    }

    @Override
    public void onWorkerProgress(Supplier<String> message) {
        // The supplier is evaluated once, here, on the calling thread.
        String text = message.get();
        progress.add(text);
        log.println("[progress] " + text);
    }

    @Override
    public void sendMessage(byte[] message) {
        // Decoded by the same registry that WorkerExample uses to serialize what it sends.
        WorkerMessage decoded = TypeRegistry.getRegistry().deserialize(message);
        log.println("[message]  " + decoded);
        messages.add(decoded);
    }

    @Override
    public CompletableFuture<?> requestFiles(List<FileRequest> requests) {
        // Recorded before copying, so requests that later fail still appear in getRequestedFiles.
        requestedFiles.addAll(requests);
        // Copying runs on the common pool; the first failing request completes the future
        // exceptionally, and the rest of the list is not copied.
        return CompletableFuture.runAsync(() -> requests.forEach(request -> {
            Path source = filesByHash.get(request.getHash());
            // An unknown hash and a foreign namespace are both refused.
            if (source == null || !HASH_NAMESPACE.equals(request.getNamespace())) {
                throw new IllegalArgumentException("No client file for " + request);
            }
            log.println("[file]     " + source + " -> " + request.getTarget());
            copy(source, request.getTarget());
        }));
    }

    @Override
    public void sendFile(Path file, String clientPath) {
        log.println("[file]     received " + file + " -> " + clientPath);
        copy(file, Paths.get(clientPath));
        // Recorded only after the copy succeeded.
        receivedFiles.add(Paths.get(clientPath));
    }

    @Override
    public JavaInstallation getJavaInstallation(JavaVersion version) {
        // The requested version is not consulted: every installation answered is this JVM's own
        // java.
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        return () -> java;
    }

    private static void copy(Path source, Path target) {
        // Files.walk yields the source itself first. A single file, relativized against itself, is
        // copied onto target itself; a directory is mirrored, e.g. source/x/Y.class goes to
        // target/x/Y.class.
        try (Stream<Path> files = Files.walk(source)) {
            // The stream is collected into a list so the loop body may throw the checked
            // IOException of Files.copy.
            for (Path file : files.collect(Collectors.toList())) {
                Path destination = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(destination);
                } else {
                    // Parent folders are created first because Files.copy does not create them.
                    Files.createDirectories(destination.getParent());
                    Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * SHA-256 over each file's relative path and content, in path order.
     */
    private static String hash(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Sorting fixes the order whatever the walk order; only regular files count, so empty
            // folders leave the hash unchanged.
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // The relative path goes in as well, so moving or renaming a file changes the
                // hash; it is written with the platform's separator.
                digest.update(root.relativize(file).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file));
            }
            // Lower-case hex, 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
