// Stand-in for the org.dorlerio library (maker's own, not fetched): a dependency as a pom requests it.
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class Dependency {
    GroupArtifactVersion gav;
    String scope;
    boolean optional;
}
