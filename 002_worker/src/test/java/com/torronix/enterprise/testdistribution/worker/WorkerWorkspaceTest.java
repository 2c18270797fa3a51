/*
 * Builds a client project on disk, hands its WorkspaceSnapshot to a WorkerWorkspace over a storage
 * directory, and checks what prepare does. The files are supplied by LocalAgent, which first
 * hashes them with offer and later delivers them into the workspace. prepare places each file
 * under its root or under orphan-files, rewrites client paths inside processed resources, creates
 * the declared output directories and reports progress. clientProject is shared with
 * WorkspaceReuseTest, which runs whole sessions over the same project.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.example.LocalAgent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ProcessedResourcePath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.FileHash;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkerWorkspaceTest {

    /**
     * A fresh directory for each test, holding both the client side and the worker storage.
     */
    @TempDir
    Path temp;

    /**
     * A client project: a root with a jar and a resources folder, plus a jar outside the root.
     */
    static WorkspaceSnapshot clientProject(Path client, LocalAgent agent) throws IOException {
        // Absolute paths under the project root are written into the resources, so their rewriting
        // can be seen after prepare.
        Path project = client.resolve("project");
        Path jar = write(project.resolve("lib/a.jar"), "jar A");
        Path resources = project.resolve("build/resources/main");
        write(resources.resolve("app.properties"), "data.dir=" + project.resolve("data") + "\n");
        // Mixes a CRLF line, an LF line that holds no client path, and a final line with no
        // terminator.
        write(resources.resolve("notes/paths.txt"), "root=" + project.resolve("data/x") + "\r\nother=/elsewhere\nlast=" + project);
        // This jar lies outside the project root, so its ClientPath has no relative path or root.
        Path outside = write(client.resolve("m2/b.jar"), "jar B");
        // The resources folder is required as a directory (the true flag); each hash comes from
        // agent.offer, which ties the file to that agent for later delivery.
        return WorkspaceSnapshot.create(
                Collections.singletonList(WorkspaceRoot.create("project", project.toString())),
                Arrays.asList(
                        RequiredFile.create(ClientPath.create(jar.toString(), "lib/a.jar", "project"), false, FileHash.create(LocalAgent.HASH_NAMESPACE, agent.offer(jar))),
                        RequiredFile.create(ClientPath.create(resources.toString(), "build/resources/main", "project"), true, FileHash.create(LocalAgent.HASH_NAMESPACE, agent.offer(resources))),
                        RequiredFile.create(ClientPath.create(outside.toString(), null, null), false, FileHash.create(LocalAgent.HASH_NAMESPACE, agent.offer(outside)))),
                Collections.singletonList(ProcessedResourcePath.create(resources.toString(), StandardCharsets.UTF_8)),
                Collections.singletonList(DeclaredOutputPath.root(ClientPath.create(project.resolve("build/test-results").toString(), "build/test-results", "project"), true)));
    }

    @Test
    void prepareRequestsTheFilesAndRewritesClientPathsInResources() throws Exception {
        LocalAgent agent = new LocalAgent(new PrintStream(OutputStream.nullOutputStream()));
        Path client = temp.resolve("client");
        // Storage exists beforehand; the client directories are created by write.
        Path storage = Files.createDirectories(temp.resolve("workspace"));
        WorkerWorkspace workspace = new WorkerWorkspace(storage, clientProject(client, agent));

        // The same LocalAgent is passed for both parameters.
        workspace.prepare(agent, agent);

        assertEquals(Arrays.asList(storage.resolve("project/lib/a.jar"),
                        storage.resolve("project/build/resources/main"),
                        storage.resolve("orphan-files/b.jar")),
                agent.getRequestedFiles().stream().map(r -> r.getTarget()).collect(Collectors.toList()));
        assertTrue(agent.getRequestedFiles().get(1).isDirectory());
        // The orphan file's content was actually delivered, not just requested.
        assertEquals("jar B", new String(Files.readAllBytes(storage.resolve("orphan-files/b.jar")), StandardCharsets.UTF_8));

        Path resources = storage.resolve("project/build/resources/main");
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(resources.resolve("app.properties"))) {
            properties.load(reader);
        }
        // data.dir now names the workspace copy instead of the client path.
        assertEquals(storage.resolve("project/data").toString(), properties.getProperty("data.dir"));
        // each line keeps its own terminator, and the last one has none
        assertEquals("root=" + storage.resolve("project/data/x") + "\r\nother=/elsewhere\nlast=" + storage.resolve("project"),
                new String(Files.readAllBytes(resources.resolve("notes/paths.txt")), StandardCharsets.UTF_8));
        // The declared output directory exists even though nothing has been written to it yet.
        assertTrue(Files.isDirectory(storage.resolve("project/build/test-results")));
        // resolvePath maps a client path to the same workspace location that prepare used for the
        // file.
        assertEquals(storage.resolve("project/lib/a.jar"), workspace.resolvePath(client.resolve("project/lib/a.jar").toString()));
        // Transfer is reported before preparation.
        assertEquals(agent.getProgress(), Arrays.asList("Transferring input files", "Preparing workspace"));
    }

    private static Path write(Path file, String content) throws IOException {
        // Creates missing parents; Files.write returns the path it wrote, which clientProject
        // keeps for the ClientPath values.
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }
}
