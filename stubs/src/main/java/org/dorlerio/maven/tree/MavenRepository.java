// Stand-in for the org.dorlerio library (maker's own, not fetched): a Maven repository with the credentials or headers that reach it.
package org.dorlerio.maven.tree;

import java.util.Map;

import lombok.Value;

@Value
public class MavenRepository {
    String id;
    String uri;
    String username;
    String password;
    Map<String, String> headers;
}
