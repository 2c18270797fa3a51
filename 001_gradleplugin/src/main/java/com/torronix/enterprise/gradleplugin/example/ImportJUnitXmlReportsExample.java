/*
 * A command-line demonstration that wires the plugin into an in-memory build and reports what it
 * saw. main first builds the settings and applies the plugin, so the plugin's setup runs before
 * the root project exists. It then reads the plugin's records through BuildScanSupport, keyed by
 * the same Gradle object. Finally it drives the test acceleration service through two gets and a
 * close.
 */
package com.torronix.enterprise.gradleplugin.example;

import com.torronix.enterprise.gradleplugin.GradleEnterprisePlugin;
import com.torronix.enterprise.gradleplugin.test.ImportJUnitXmlReports;
import com.torronix.enterprise.gradleplugin.test.JUnitXmlDialect;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.DefaultTestAccelerationService;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.TestAccelerationContext;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.TestAccelerationService;
import com.torronix.enterprise.testacceleration.client.connector.DistributionServerOptions;
import com.torronix.enterprise.testacceleration.client.selection.SelectionServerOptions;
import com.torronix.scan.plugin.internal.BuildScanSupport;
import com.torronix.scan.plugin.internal.PluginIdentity;
import com.torronix.scan.plugin.internal.c.x.JUnitXmlReportEvent;

import java.io.File;
import java.net.URI;

import org.gradle.StartParameter;
import org.gradle.api.DefaultTask;
import org.gradle.api.internal.project.DefaultProject;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.initialization.DefaultSettings;
import org.gradle.internal.operations.CurrentBuildOperationRef;
import org.gradle.internal.operations.OperationIdentifier;
import org.gradle.invocation.DefaultGradle;

/**
 * Does the build tool's part: applies the plugin to a settings object, registers a test task whose
 * output is the given folder of JUnit XML reports and the import finalizer, runs them, and prints what
 * the plugin recorded; then gets the test acceleration context twice and closes the service.
 */
public final class ImportJUnitXmlReportsExample {

    public static void main(String[] args) {
        // Exactly one argument, the report folder, is accepted; any other count prints the usage
        // and ends the process with status 2.
        if (args.length != 1) {
            System.err.println("usage: ImportJUnitXmlReportsExample <folder of JUnit XML reports>");
            System.exit(2);
        }
        // Made absolute so the task's output directory does not depend on how the folder was named
        // on the command line.
        File reports = new File(args[0]).getAbsoluteFile();
        DefaultGradle gradle = new DefaultGradle("8.5", new StartParameter());
        // The settings directory is the working directory, resolved to an absolute path.
        DefaultSettings settings = new DefaultSettings(gradle, new File("").getAbsoluteFile());
        settings.apply(new GradleEnterprisePlugin());
        DefaultProject rootProject = gradle.createRootProject();

        TaskContainer tasks = rootProject.getTasks();
        // Only the output directory is declared, so the reports already in the folder are what the
        // test task produces.
        TaskProvider<DefaultTask> test = tasks.register("test", DefaultTask.class, task -> task.getOutputs().dir(reports));
        // The importer is registered against the test task's provider in the generic dialect, and
        // its provider is kept so its name and whether it did work can be printed.
        TaskProvider<ImportJUnitXmlReports> importer = ImportJUnitXmlReports.register(tasks, test, JUnitXmlDialect.GENERIC);
        // Operation 1 is marked as the current build operation only while the tasks run, and is
        // cleared right after.
        CurrentBuildOperationRef.instance().set(new OperationIdentifier(1));
        gradle.run(test.get());
        CurrentBuildOperationRef.instance().set(null);

        System.out.println("Ran :test and :" + importer.getName() + " (did work: " + importer.get().getDidWork() + ")");
        // Each call returns its own list, either a copy of the recorder's list or an empty list
        // when support was never set up, so the count and the loop below read separate lists.
        System.out.println("JUnit XML reports recorded by the plugin: " + BuildScanSupport.importedJUnitXmlReports(gradle).size());
        for (JUnitXmlReportEvent report : BuildScanSupport.importedJUnitXmlReports(gradle)) {
            System.out.println("  " + report.getFile() + " of task " + report.getTaskIdentity().projectPath + " (" + report.getDialect() + ")");
        }

        // The client info is built from this identity: the name becomes the display name, and the
        // version comes from the plugin class's package.
        TestAccelerationService service = new DefaultTestAccelerationService(new PluginIdentity(GradleEnterprisePlugin.class, "Gradle Enterprise"));
        DistributionServerOptions distribution = new DistributionServerOptions(URI.create("https://distribution.invalid/"));
        SelectionServerOptions selection = new SelectionServerOptions(URI.create("https://selection.invalid/"));
        // Both calls pass the same options and service registry, so the line below can compare the
        // two contexts by reference.
        TestAccelerationContext first = service.get(distribution, selection, gradle.getServices());
        TestAccelerationContext second = service.get(distribution, selection, gradle.getServices());
        System.out.println("Test acceleration: same context on the second get: " + (first == second)
            + ", client of " + first.getClient().getClientInfo().getName() + " for " + first.getClient().getDistributionServerOptions().getServer()
            + ", max workers " + first.getClient().getMaxWorkerCount());
        service.close();
        // This reads the client of the first context after the service is closed, showing whether
        // closing the service reached that client.
        System.out.println("Test acceleration: client closed on close: " + first.getClient().isClosed());
    }
}
