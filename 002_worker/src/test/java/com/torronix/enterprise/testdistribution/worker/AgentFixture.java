package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.agent.protocol.BuildCommunicator;
import com.torronix.enterprise.testdistribution.agent.protocol.BuildEnvironment;
import com.torronix.enterprise.testdistribution.agent.protocol.FileRequest;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The agent's side for tests: serves requested files from client files registered by hash, keeps
 * the worker's replies, and answers this JVM's java.
 */
class AgentFixture implements WorkerContext, BuildCommunicator, WorkerProgressListener {

    final Map<String, Path> clientFilesByHash = new HashMap<>();
    final List<FileRequest> requests = new CopyOnWriteArrayList<>();
    final List<String> progress = new CopyOnWriteArrayList<>();
    private final BlockingQueue<WorkerMessage> replies = new LinkedBlockingQueue<>();

    WorkerMessage nextReply() throws InterruptedException {
        WorkerMessage reply = replies.poll(20, TimeUnit.SECONDS);
        if (reply == null) {
            throw new AssertionError("no reply from the worker; progress: " + progress);
        }
        return reply;
    }

    @Override
    public void sendMessage(byte[] message) {
        replies.add(TypeRegistry.getRegistry().deserialize(message));
    }

    @Override
    public CompletableFuture<?> requestFiles(List<FileRequest> fileRequests) {
        requests.addAll(fileRequests);
        return CompletableFuture.runAsync(() -> fileRequests.forEach(request ->
                copy(clientFilesByHash.get(request.getNamespace() + ":" + request.getHash()), request.getTarget())));
    }

    private static void copy(Path source, Path target) {
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path destination = target.resolve(source.relativize(file).toString());
                Files.createDirectories(Files.isDirectory(file) ? destination : destination.getParent());
                if (Files.isRegularFile(file)) {
                    Files.copy(file, destination);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void sendFile(Path file, String clientPath) {
        throw new UnsupportedOperationException("not used here");
    }

    @Override
    public void onWorkerProgress(Supplier<String> message) {
        progress.add(message.get());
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
        return version -> () -> Paths.get(System.getProperty("java.home"), "bin", "java");
    }
}
