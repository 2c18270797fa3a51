/*
 * Listens to build operation progress and keeps every JUnit XML report event it sees, in arrival
 * order, logging each one at info level. BuildScanSupport holds one recorder per build, and its
 * caller reads the results through getReports.
 */
package com.torronix.scan.plugin.internal.c.x;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gradle.internal.operations.BuildOperationListener;
import org.gradle.internal.operations.OperationIdentifier;
import org.gradle.internal.operations.OperationProgressEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each JUnit XML report that a progress event carries, and logs it under the plugin's name.
 */
public final class JUnitXmlReportRecorder implements BuildOperationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(JUnitXmlReportRecorder.class);

    private final String pluginDisplayName;
    /**
     * A copy-on-write list lets listener calls add reports while getReports copies the list,
     * without extra locking.
     */
    private final List<JUnitXmlReportEvent> reports = new CopyOnWriteArrayList<>();

    public JUnitXmlReportRecorder(String pluginDisplayName) {
        this.pluginDisplayName = pluginDisplayName;
    }

    @Override
    public void progress(OperationIdentifier operationIdentifier, OperationProgressEvent progressEvent) {
        // Events whose details are anything else are ignored. Because instanceof is false for
        // null, the list never holds a null.
        if (progressEvent.getDetails() instanceof JUnitXmlReportEvent) {
            JUnitXmlReportEvent report = (JUnitXmlReportEvent) progressEvent.getDetails();
            reports.add(report);
            LOGGER.info("{}: JUnit XML report {} of task {} ({} dialect) imported in operation {}",
                pluginDisplayName, report.getFile(), report.getTaskIdentity().projectPath, report.getDialect(), operationIdentifier);
        }
    }

    public List<JUnitXmlReportEvent> getReports() {
        // The copy is unmodifiable and cannot fail on null elements, since none are ever added;
        // later reports do not appear in it.
        return List.copyOf(reports);
    }
}
