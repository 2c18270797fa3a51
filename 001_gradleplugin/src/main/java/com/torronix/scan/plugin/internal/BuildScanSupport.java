package com.torronix.scan.plugin.internal;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.c.x.JUnitXmlReportEvent;
import com.torronix.scan.plugin.internal.c.x.JUnitXmlReportRecorder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.invocation.Gradle;
import org.gradle.internal.operations.BuildOperationListenerManager;

/**
 * Build scan support of a build. Publishing a build scan needs a server, which is not part of this
 * build; what the support records is kept for the build.
 */
public final class BuildScanSupport {

    /**
     * Weak keys let a finished build's recorder be collected; the synchronized wrapper keeps
     * computeIfAbsent and get atomic across threads.
     */
    private static final Map<Gradle, JUnitXmlReportRecorder> RECORDERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Where a plugin application stands among the applications to the same settings.
     */
    public enum PluginApplicationPosition {
        FIRST_OF_FIRST,
        FIRST_OF_MULTI,
        SECOND_OF_MULTI
    }

    private BuildScanSupport() {
    }

    /**
     * The running build tool's version.
     */
    public static BuildAgentToolVersion buildToolVersion(Gradle gradle) {
        return BuildAgentToolVersion.parse(gradle.getGradleVersion());
    }

    /**
     * Sets up build scan support for the build: a first application registers, once the root
     * project exists, the listener that records each imported JUnit XML report. A second
     * application adds nothing.
     */
    public static void setUp(
        Settings settings,
        PluginApplicationPosition position,
        BuildAgentToolVersion version,
        Gradle gradle,
        File settingsDir,
        PluginIdentity identity,
        Consumer<Action<? super Project>> rootProject
    ) {
        // Only the first application sets anything up, so a second one registers no second
        // listener and reports are not counted twice.
        if (position == PluginApplicationPosition.SECOND_OF_MULTI) {
            return;
        }
        // One recorder per build, even if setUp runs again for the same build; it keeps the
        // display name of the first caller.
        JUnitXmlReportRecorder recorder = RECORDERS.computeIfAbsent(gradle, g -> new JUnitXmlReportRecorder(identity.getDisplayName()));
        // Deferred to the root project, whose services hold the listener manager; the project is
        // cast to ProjectInternal.
        rootProject.accept(project -> ((ProjectInternal) project).getServices().get(BuildOperationListenerManager.class).addListener(recorder));
    }

    /**
     * The JUnit XML reports imported in the build so far; empty when build scan support was not set up.
     */
    public static List<JUnitXmlReportEvent> importedJUnitXmlReports(Gradle gradle) {
        JUnitXmlReportRecorder recorder = RECORDERS.get(gradle);
        // Empty, never null, for a build without support; otherwise a copy taken now.
        return recorder == null ? List.of() : recorder.getReports();
    }
}
