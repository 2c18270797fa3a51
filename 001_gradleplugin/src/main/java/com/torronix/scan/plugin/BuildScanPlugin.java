package com.torronix.scan.plugin;

import org.gradle.api.Project;
import org.gradle.api.invocation.Gradle;

public final class BuildScanPlugin {

    private BuildScanPlugin() {
    }

    /**
     * Names what a plugin was applied to, for messages: a project by its path, the build (from an
     * init script), or else the target's type.
     */
    public static String pluginApplicationTargetDisplayName(Object target) {
        if (target instanceof Project) {
            return "project '" + ((Project) target).getPath() + "'";
        } else if (target instanceof Gradle) {
            return "the build (Gradle)";
        }
        // Anything else, such as a settings object, is named by its class; a null target throws a
        // NullPointerException here.
        return "an object of type " + target.getClass().getName();
    }
}
