// Stand-in for the org.dorlerio library (maker's own, not fetched): a handle on a remoting server
// (a dotnet or node process, a host program that is not rebuilt here). This plain stand-in runs no
// process: it fetches packages from their feed into the engine's package folder and reads the recipes
// the package declares in its recipes.json.
package org.dorlerio.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public abstract class RemotingServerEngine implements AutoCloseable {
    private boolean started;

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void close() {
        started = false;
    }

    /**
     * The feed used when default sources are enabled.
     */
    protected abstract String defaultSource();

    /**
     * Downloads a version of the package (the latest when version is null) from the source into the
     * package folder; returns the file, or null when the source does not have it.
     */
    protected abstract Downloaded fetch(PackageSource source, String packageId, String version) throws IOException;

    /**
     * The recipes.json that the downloaded package holds.
     */
    protected abstract InputStream recipesManifest(Path packageFile) throws IOException;

    protected static class Downloaded {
        final Path file;
        final String version;

        public Downloaded(Path file, String version) {
            this.file = file;
            this.version = version;
        }
    }

    /**
     * The body of a GET on the source's host with the source's credential, or null when not found.
     */
    protected static InputStream get(PackageSource source, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        PackageSource.Credential credential = source.getCredential();
        if (credential != null) {
            connection.setRequestProperty("Authorization", credential.getUsername().isEmpty() ? credential.getPassword() :
                    "Basic " + Base64.getEncoder().encodeToString((credential.getUsername() + ":" + credential.getPassword())
                            .getBytes(StandardCharsets.UTF_8)));
        }
        int code = connection.getResponseCode();
        if (code == 404) {
            return null;
        } else if (code != 200) {
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    protected static Path save(InputStream in, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (InputStream body = in) {
            Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
