// Stand-in for the org.dorlerio library (maker's own, not fetched): a pom whose dependencies are being resolved.
package org.dorlerio.maven.tree;

import java.util.List;

import lombok.Value;

@Value
public class ResolvedPom {
    Pom requested;

    public List<Dependency> getRequestedDependencies() {
        return requested.getDependencies();
    }
}
