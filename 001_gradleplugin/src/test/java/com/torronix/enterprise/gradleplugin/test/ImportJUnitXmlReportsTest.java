/*
 * Checks the task that imports JUnit XML reports after a test task. Each test gets a fresh root
 * project, a listener that records the operation id and details of every event it is handed, and a
 * current build operation that the importer's events are expected to carry. The run helper
 * registers a task named test whose declared output is the temporary folder, registers the
 * importer for it and runs the test task. The assertions then read the recorded events, the
 * importer's did-work flag or the captured standard error.
 */
package com.torronix.enterprise.gradleplugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.junit.xml.streaming.parser.XmlParserDialect;
import com.torronix.scan.plugin.internal.c.x.JUnitXmlReportEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.StartParameter;
import org.gradle.api.DefaultTask;
import org.gradle.api.internal.project.DefaultProject;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.internal.operations.BuildOperationListenerManager;
import org.gradle.internal.operations.CurrentBuildOperationRef;
import org.gradle.internal.operations.OperationIdentifier;
import org.gradle.invocation.DefaultGradle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportJUnitXmlReportsTest {

    /**
     * A fresh folder per test; run declares it as the test task's output, so the report files
     * written here are the ones the importer should find.
     */
    @TempDir
    Path reports;

    private final DefaultGradle gradle = new DefaultGradle("8.5", new StartParameter());
    private final OperationIdentifier operation = new OperationIdentifier(42);
    /**
     * Each entry is {operation id, event details}, appended by the listener registered in build.
     */
    private final List<Object[]> events = new ArrayList<>();
    private DefaultProject project;

    @BeforeEach
    void build() {
        project = gradle.createRootProject();
        gradle.getServices().get(BuildOperationListenerManager.class).addListener((id, event) -> events.add(new Object[]{id, event.getDetails()}));
        // The importer is expected to attach its events to this operation;
        // failsWithoutACurrentBuildOperation clears it again.
        CurrentBuildOperationRef.instance().set(operation);
    }

    @AfterEach
    void noOperation() {
        // The reference comes from a static instance(), so it is cleared to keep one test's
        // operation from reaching the next test.
        CurrentBuildOperationRef.instance().set(null);
    }

    @Test
    void registersFinalizerOfTestTask() {
        TaskProvider<DefaultTask> test = project.getTasks().register("integrationTest", DefaultTask.class, t -> { });
        // The importer's name is the test task's name followed by ImportJUnitXmlReports, as the
        // next assertion checks.
        TaskProvider<ImportJUnitXmlReports> importer = ImportJUnitXmlReports.register(project.getTasks(), test, JUnitXmlDialect.GENERIC);

        assertEquals("integrationTestImportJUnitXmlReports", importer.getName());
        // The importer must be the test task's one and only finalizer.
        assertEquals(List.of(importer), test.get().getFinalizedBy());
        assertSame(test.get(), importer.get().getReferenceTask().get());
        assertEquals(":integrationTest", importer.get().getReferenceTaskTaskPath().get());
        assertEquals(JUnitXmlDialect.GENERIC, importer.get().getDialect().get());
    }

    @Test
    void emitsOneEventPerXmlReportUnderTheTestTask() throws IOException {
        Files.createDirectories(reports.resolve("sub"));
        Files.writeString(reports.resolve("TEST-a.xml"), "<testsuite/>");
        Files.writeString(reports.resolve("sub/TEST-b.xml"), "<testsuite/>");
        // Only the two XML reports, one of them in a subfolder, should produce events; this
        // non-XML file must not.
        Files.writeString(reports.resolve("output.bin"), "x");

        ImportJUnitXmlReports importer = run(t -> { });

        assertTrue(importer.getDidWork());
        assertEquals(Set.of(reports.resolve("TEST-a.xml").toFile(), reports.resolve("sub/TEST-b.xml").toFile()),
            events.stream().map(e -> ((JUnitXmlReportEvent) e[1]).getFile()).collect(Collectors.toSet()));
        for (Object[] event : events) {
            JUnitXmlReportEvent report = (JUnitXmlReportEvent) event[1];
            assertSame(operation, event[0]);
            assertEquals(":test", report.getTaskIdentity().projectPath.getPath());
            assertEquals(XmlParserDialect.GENERIC, report.getDialect());
        }
    }

    @Test
    void importsNothingWhenTheTestTaskDidNoWork() throws IOException {
        Files.writeString(reports.resolve("TEST-a.xml"), "<testsuite/>");

        // The extra action marks the test task as having done no work, which should stop the
        // importer from doing any.
        ImportJUnitXmlReports importer = run(t -> t.setDidWork(false));

        assertFalse(importer.getDidWork());
        assertEquals(List.of(), events);
    }

    @Test
    void warnsWhenThereIsNoReport() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is redirected with auto-flush so the importer's warning can be read from
        // the buffer.
        System.setErr(new PrintStream(log, true));
        try {
            run(t -> { });
        } finally {
            System.setErr(err);
        }

        assertEquals(List.of(), events);
        assertTrue(log.toString().contains("No JUnit XML reports found in any of the declared inputs!"), log.toString());
    }

    @Test
    void failsWithoutACurrentBuildOperation() throws IOException {
        Files.writeString(reports.resolve("TEST-a.xml"), "<testsuite/>");
        // Undoes the operation set in build, so the importer has no operation to attach its event
        // to.
        CurrentBuildOperationRef.instance().set(null);

        NullPointerException e = assertThrows(NullPointerException.class, () -> run(t -> { }));
        assertEquals("operationIdentifier is null", e.getMessage());
    }

    private ImportJUnitXmlReports run(org.gradle.api.Action<? super org.gradle.api.Task> testAction) {
        File output = reports.toFile();
        TaskProvider<DefaultTask> test = project.getTasks().register("test", DefaultTask.class, t -> t.getOutputs().dir(output));
        // doLast appends each test's own action after the task's other actions.
        test.configure(t -> t.doLast(testAction));
        TaskProvider<ImportJUnitXmlReports> importer = ImportJUnitXmlReports.register(project.getTasks(), test, JUnitXmlDialect.GENERIC);
        // Running the test task also runs its finalizer, the importer, whose instance is returned
        // for the assertions.
        gradle.run(test.get());
        return importer.get();
    }
}
