// Stand-in for the org.dorlerio library (maker's own, not fetched): a pom as read: its coordinate, packaging and requested dependencies.
package org.dorlerio.maven.tree;

import java.util.List;

import lombok.Value;

@Value
public class Pom {
    ResolvedGroupArtifactVersion gav;
    String packaging;
    List<Dependency> dependencies;
}
