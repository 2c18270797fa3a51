// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the plugins applied to a target.
package org.gradle.api.plugins;

import java.util.Set;

import org.gradle.api.Plugin;

public interface PluginContainer extends Set<Plugin<?>> {
}
