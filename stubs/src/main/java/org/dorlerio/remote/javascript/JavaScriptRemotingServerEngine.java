// Stand-in for the org.dorlerio library (maker's own, not fetched): the engine of the JavaScript
// remoting server (a node host program, not rebuilt here). It fetches package tarballs from an npm
// registry; the package/recipes.json inside lists the recipes.
package org.dorlerio.remote.javascript;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.dorlerio.remote.PackageSource;
import org.dorlerio.remote.RemotingServerEngine;

public class JavaScriptRemotingServerEngine extends RemotingServerEngine {
    private final Config config;

    private JavaScriptRemotingServerEngine(Config config) {
        this.config = config;
    }

    public static JavaScriptRemotingServerEngine create(Config config) {
        return new JavaScriptRemotingServerEngine(config);
    }

    @Value
    @Builder
    public static class Config {
        String nodeExecutable;
        Path extractedPackageJsonDir;
        String logFilePath;
        String nodePackagesFolder;
    }

    @Override
    protected String defaultSource() {
        return "https://registry.npmjs.org/";
    }

    @Override
    protected Downloaded fetch(PackageSource source, String packageId, String version) throws IOException {
        String base = source.getSource().toString().endsWith("/") ? source.getSource().toString() : source.getSource() + "/";
        InputStream metadata = get(source, new URL(base + packageId.replace("/", "%2F")));
        if (metadata == null) {
            return null;
        }
        JsonNode packument = new ObjectMapper().readTree(metadata);
        String v = version == null ? packument.path("dist-tags").path("latest").asText(null) : version;
        String tarball = v == null ? null : packument.path("versions").path(v).path("dist").path("tarball").asText(null);
        if (tarball == null) {
            return null;
        }
        InputStream tgz = get(source, new URL(tarball));
        if (tgz == null) {
            return null;
        }
        String name = packageId.replace("/", "-").replace("@", "");
        return new Downloaded(save(tgz, Paths.get(config.getNodePackagesFolder(), name, v, name + "-" + v + ".tgz")), v);
    }

    @Override
    protected InputStream recipesManifest(Path packageFile) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(packageFile)))) {
            for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                if (e.getName().equals("package/recipes.json")) {
                    return new ByteArrayInputStream(tar.readAllBytes());
                }
            }
        }
        throw new IOException(packageFile + " holds no package/recipes.json");
    }
}
