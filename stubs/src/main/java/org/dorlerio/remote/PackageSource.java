// Stand-in for the org.dorlerio library (maker's own, not fetched): a package feed (NuGet or npm)
// that a remoting server installs recipe packages from.
package org.dorlerio.remote;

import java.net.URL;

import lombok.Value;

@Value
public class PackageSource {
    URL source;
    Credential credential;
    String name;
    boolean skipSsl;

    @Value
    public static class Credential {
        String username;
        String password;
    }
}
