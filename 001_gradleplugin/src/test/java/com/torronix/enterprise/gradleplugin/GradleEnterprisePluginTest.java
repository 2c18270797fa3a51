/*
 * Applies the plugin to in-memory builds and checks three things. Older build tool versions fail
 * with the expected messages, and a project target is refused. Applying the plugin twice records
 * the one imported report only once, with and without the multi-application property set.
 */
package com.torronix.enterprise.gradleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torronix.enterprise.gradleplugin.test.ImportJUnitXmlReports;
import com.torronix.enterprise.gradleplugin.test.JUnitXmlDialect;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.internal.BuildScanSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.StartParameter;
import org.gradle.api.DefaultTask;
import org.gradle.api.internal.project.DefaultProject;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.initialization.DefaultSettings;
import org.gradle.internal.operations.CurrentBuildOperationRef;
import org.gradle.internal.operations.OperationIdentifier;
import org.gradle.invocation.DefaultGradle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GradleEnterprisePluginTest {

    private static final String MULTI_APPLICATION = "com.torronix.scan.multi-application";

    @TempDir
    Path reports;

    /**
     * Each row gives a build tool version below 6.0 (5.6.4, 4.10 or 1.12) and its expected
     * message. Inside a message, a backslash-n pair stands for a line break.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "5.6.4 | The Gradle Enterprise plugin is not compatible with earlier than Gradle 6.0.\\nPlease use the build scan plugin instead.",
        "4.10 | The Gradle Enterprise plugin is not compatible with earlier than Gradle 6.0.\\nPlease use version 1.16 of the build scan plugin instead.",
        "1.12 | Gradle Enterprise and build scans are not supported for Gradle 1.x.\\nPlease use a newer version of Gradle.",
    })
    void refusesBuildToolsBefore6(String version, String message) {
        DefaultSettings settings = new DefaultSettings(new DefaultGradle(version, new StartParameter()), new File("."));
        BuildScanException e = assertThrows(BuildScanException.class, () -> settings.apply(new GradleEnterprisePlugin()));
        // Turns each backslash-n pair into a real newline before comparing, so the expected text
        // has as many lines as the message.
        assertEquals(message.replace("\\n", "\n"), e.getMessage());
    }

    @Test
    void refusesTargetsOtherThanSettings() {
        // The root project's path is ":", and the expected message names it as project ':'.
        DefaultProject project = new DefaultGradle("8.5", new StartParameter()).createRootProject();
        BuildScanException e = assertThrows(BuildScanException.class, () -> new GradleEnterprisePlugin().apply(project));
        assertEquals("The Gradle Enterprise plugin must be applied to the settings (was applied to project ':')", e.getMessage());
    }

    @Test
    void setsUpBuildScanSupportOnceWhenAppliedTwice() throws IOException {
        // Exactly one record from one report file shows that the second application did not make
        // the same import count twice.
        assertEquals(1, reportsRecordedAfterTwoApplications("8.5"));
    }

    @Test
    void secondOfMultipleApplicationsAddsNothing() throws IOException {
        // The property is set only for this test and cleared in finally, so other tests run
        // without it even if this one fails.
        System.setProperty(MULTI_APPLICATION, "");
        try {
            assertEquals(1, reportsRecordedAfterTwoApplications("8.5"));
        } finally {
            System.clearProperty(MULTI_APPLICATION);
        }
    }

    /** Applies the plugin twice and imports one report. */
    private int reportsRecordedAfterTwoApplications(String version) throws IOException {
        DefaultGradle gradle = new DefaultGradle(version, new StartParameter());
        DefaultSettings settings = new DefaultSettings(gradle, new File("."));
        settings.apply(new GradleEnterprisePlugin());
        settings.apply(new GradleEnterprisePlugin());
        DefaultProject root = gradle.createRootProject();
        // The folder is named after the version under the temporary directory, so each call gets
        // its own output folder.
        Path output = Files.createDirectories(reports.resolve(version));
        // There is one minimal report, so any count above 1 means a report was recorded more than
        // once.
        Files.writeString(output.resolve("TEST-a.xml"), "<testsuite/>");
        TaskProvider<DefaultTask> test = root.getTasks().register("test", DefaultTask.class, t -> t.getOutputs().dir(output.toFile()));
        ImportJUnitXmlReports.register(root.getTasks(), test, JUnitXmlDialect.GENERIC);
        // Operation 7 is current while the tasks run, and finally clears it even when the run
        // throws, so later tests do not inherit it.
        CurrentBuildOperationRef.instance().set(new OperationIdentifier(7));
        try {
            gradle.run(test.get());
        } finally {
            CurrentBuildOperationRef.instance().set(null);
        }
        // Returns 0 if build scan support was never set up for this Gradle object.
        return BuildScanSupport.importedJUnitXmlReports(gradle).size();
    }
}
