// Stand-in for the org.dorlerio library (maker's own, not fetched): Maven dependency scopes.
package org.dorlerio.maven.tree;

public enum Scope {
    Compile, Runtime, Provided, Test;

    /**
     * The scope named in a pom; none means compile.
     */
    public static Scope fromName(String name) {
        if (name == null || name.isEmpty()) {
            return Compile;
        }
        for (Scope s : values()) {
            if (s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return Compile;
    }
}
