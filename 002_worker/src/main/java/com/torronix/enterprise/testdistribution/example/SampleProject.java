/*
 * Writes and compiles a one-class JUnit project in a client folder, then turns it into the
 * messages that open a session and run it. create copies the jar holding each needed JUnit class
 * into libs, writes the test source and compiles it with the system compiler. openSession offers
 * the classes folder and every jar to the given agent and records the answered hashes as required
 * files, so that agent must be the one serving the worker's file requests. partition selects the
 * whole test class with no filters.
 */
package com.torronix.enterprise.testdistribution.example;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RetryConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlan;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelectionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RemoteJavaVersion;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestPartition;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestWorkerConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.FileHash;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * A small JUnit 5 project in a "client" folder: a test class with passing and failing tests,
 * compiled against the JUnit jars of this JVM, which are copied beside it. It composes the
 * messages a build sends to run it on a worker.
 */
public class SampleProject {
    /**
     * Must name the class in SOURCE, as partition builds its unique id from it.
     */
    public static final String TEST_CLASS = "sample.CalculatorTest";
    /**
     * The same token goes into the -Dsample.session argument and into TestWorkerConfig.create.
     */
    public static final String SESSION_PLACEHOLDER = "@SESSION@";
    /**
     * Shared by the workspace root and every client path so they point into the same root.
     */
    private static final String ROOT_NAME = "project";
    /**
     * Each class is located to the jar that holds it; two classes from one jar would copy and list
     * that jar twice.
     */
    private static final List<String> JUNIT_CLASSES = List.of(
            "org.junit.jupiter.api.Test",
            "org.junit.jupiter.engine.JupiterTestEngine",
            "org.junit.platform.engine.TestEngine",
            "org.junit.platform.commons.util.ReflectionUtils",
            "org.opentest4j.AssertionFailedError",
            "org.apiguardian.api.API"
    );
    /**
     * adds prints the sample.session property and writes 2 + 2 = 4 to adds.txt in the
     * sample.output folder; subtracts compares 1 with 3 - 1 = 2 and so fails; exits ends the test
     * JVM with status 3, but only when sample.exit is true.
     */
    private static final String SOURCE = String.join("\n",
            "package sample;",
            "",
            "import java.nio.file.Files;",
            "import java.nio.file.Paths;",
            "import org.junit.jupiter.api.Test;",
            "import static org.junit.jupiter.api.Assertions.assertEquals;",
            "",
            "class CalculatorTest {",
            "    @Test",
            "    void adds() throws Exception {",
            "        System.out.println(\"adding in session \" + System.getProperty(\"sample.session\"));",
            "        Files.writeString(Paths.get(System.getProperty(\"sample.output\"), \"adds.txt\"), \"2 + 2 = \" + (2 + 2));",
            "        assertEquals(4, 2 + 2);",
            "    }",
            "",
            "    @Test",
            "    void subtracts() {",
            "        System.err.println(\"subtracting\");",
            "        assertEquals(1, 3 - 1, \"3 - 1\");",
            "    }",
            "",
            "    @Test",
            "    void exits() {",
            "        if (Boolean.getBoolean(\"sample.exit\")) {",
            "            System.exit(3);",
            "        }",
            "    }",
            "}",
            "");

    private final Path root;
    private final Path classes;
    private final Path output;
    /**
     * Filled by build in JUNIT_CLASSES order; it serves as the compile class path and, after the
     * classes folder, as the run class path.
     */
    private final List<Path> libraries = new ArrayList<>();

    private SampleProject(Path root) {
        this.root = root;
        this.classes = root.resolve("build/classes");
        this.output = root.resolve("build/output");
    }

    /**
     * Writes and compiles the project in the given folder.
     */
    public static SampleProject create(Path root) throws IOException {
        SampleProject project = new SampleProject(root);
        project.build();
        return project;
    }

    private void build() throws IOException {
        Path libs = Files.createDirectories(root.resolve("libs"));
        for (String className : JUNIT_CLASSES) {
            // REPLACE_EXISTING lets create run again over the same folder.
            Path jar = locate(className);
            libraries.add(Files.copy(jar, libs.resolve(jar.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING));
        }
        Path source = root.resolve("src/sample/CalculatorTest.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SOURCE);
        Files.createDirectories(classes);
        // Needs a JDK: without a compiler this returns null.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", joined(libraries), source.toString()));
        // Null streams make the compiler use the standard streams; a non-zero result means
        // compilation errors.
        if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("Compiling the sample project failed");
        }
    }

    public Path getOutput() {
        return output;
    }

    /**
     * Opens a session: the compiled classes and the jars as required files, the output folder as
     * declared output, and a fork on this JVM's Java version.
     */
    public OpenSessionCommand openSession(LocalAgent agent, List<String> jvmArgs) {
        List<RequiredFile> required = new ArrayList<>();
        List<String> classpath = new ArrayList<>();
        for (Path entry : classpathEntries()) {
            // Backslashes become slashes so the relative path reads the same on every platform,
            // e.g. build\classes gives build/classes.
            String relative = root.relativize(entry).toString().replace('\\', '/');
            // The classes folder is marked as a directory and the jars are not; offer both hashes
            // the entry and registers it for later file requests.
            required.add(RequiredFile.create(ClientPath.create(entry.toString(), relative, ROOT_NAME), Files.isDirectory(entry),
                    FileHash.create(LocalAgent.HASH_NAMESPACE, agent.offer(entry))));
            // The run class path uses the absolute client paths.
            classpath.add(entry.toString());
        }
        String outputRelative = root.relativize(output).toString().replace('\\', '/');
        WorkspaceSnapshot workspace = WorkspaceSnapshot.create(
                List.of(WorkspaceRoot.create(ROOT_NAME, root.toString())),
                required,
                Collections.emptyList(),
                List.of(DeclaredOutputPath.root(ClientPath.create(output.toString(), outputRelative, ROOT_NAME), true)));
        // Copied first because the caller's list may be immutable, as the List.of() from
        // WorkerExample is.
        List<String> args = new ArrayList<>(jvmArgs);
        // Tells adds where to write adds.txt.
        args.add("-Dsample.output=" + output);
        args.add("-Dsample.session=" + SESSION_PLACEHOLDER);
        // The fork asks for this runtime's feature version, e.g. 17 on a Java 17 runtime, and gets
        // the caller's JVM arguments plus the two sample properties.
        TestWorkerConfig fork = TestWorkerConfig.create(root.toString(), classpath, Collections.emptyList(),
                RemoteJavaVersion.create(Runtime.version().feature()), args, Map.of(), SESSION_PLACEHOLDER, Duration.ofSeconds(30));
        // Each call draws a new random session id.
        return OpenSessionCommand.create(SessionId.of(UUID.randomUUID()), workspace, fork);
    }

    /**
     * A partition with the whole test class.
     */
    public static TestPartition partition(int number) {
        return partition(number, RetryConfig.normalized(0, 0, false));
    }

    /**
     * A partition with the whole test class, whose failed tests are retried as configured.
     */
    public static TestPartition partition(int number, RetryConfig retry) {
        // A Jupiter unique id, an engine segment followed by a class segment, which selects every
        // test in the class.
        TestId testClass = TestId.create("[engine:junit-jupiter]/[class:" + TEST_CLASS + "]");
        // All seven criteria sets are empty, so LauncherMain.filters adds no tag or engine filter
        // and isSelected accepts every method.
        TestSelectionCriteria noFilters = TestSelectionCriteria.create(Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        return TestPartition.create(number, TestPlanExecution.create(TestPlan.valid(Set.of(testClass)), noFilters,
                retry, Map.of(), false));
    }

    private List<Path> classpathEntries() {
        List<Path> entries = new ArrayList<>();
        // The compiled classes come first, ahead of the jars.
        entries.add(classes);
        entries.addAll(libraries);
        return entries;
    }

    private static String joined(List<Path> paths) {
        // Joined with the platform's path separator, ':' or ';'.
        return String.join(java.io.File.pathSeparator, paths.stream().map(Path::toString).toArray(String[]::new));
    }

    private static Path locate(String className) {
        try {
            // The code source location of a loaded class is the jar or folder it was loaded from,
            // so each class must be on this JVM's class path.
            return Paths.get(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (ClassNotFoundException | URISyntaxException e) {
            throw new IllegalStateException("The sample project needs " + className + " on the class path", e);
        }
    }
}
