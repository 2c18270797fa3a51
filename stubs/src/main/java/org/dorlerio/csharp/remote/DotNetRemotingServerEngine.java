// Stand-in for the org.dorlerio library (maker's own, not fetched): the engine of the .NET remoting
// server (a dotnet host program, not rebuilt here). It fetches .nupkg packages from a NuGet v3 flat
// container feed; the recipes.json inside the package lists the recipes.
package org.dorlerio.csharp.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.zip.ZipFile;

import lombok.Builder;
import lombok.Value;

import org.dorlerio.remote.PackageSource;
import org.dorlerio.remote.RemotingServerEngine;

public class DotNetRemotingServerEngine extends RemotingServerEngine {
    private final Config config;

    private DotNetRemotingServerEngine(Config config) {
        this.config = config;
    }

    public static DotNetRemotingServerEngine create(Config config) {
        return new DotNetRemotingServerEngine(config);
    }

    @Value
    @Builder
    public static class Config {
        String dotnetExecutable;
        Path extractedDotnetBinaryDir;
        String logFilePath;
        String nugetPackagesFolder;
    }

    @Override
    protected String defaultSource() {
        return "https://api.nuget.org/v3-flatcontainer/";
    }

    @Override
    protected Downloaded fetch(PackageSource source, String packageId, String version) throws IOException {
        String base = source.getSource().toString().endsWith("/") ? source.getSource().toString() : source.getSource() + "/";
        String id = packageId.toLowerCase(Locale.ROOT);
        if (version == null) {
            InputStream index = get(source, new URL(base + id + "/index.json"));
            if (index == null) {
                return null;
            }
            JsonNode versions = new ObjectMapper().readTree(index).path("versions");
            if (versions.isEmpty()) {
                return null;
            }
            version = versions.get(versions.size() - 1).asText();
        }
        String v = version.toLowerCase(Locale.ROOT);
        InputStream nupkg = get(source, new URL(base + id + "/" + v + "/" + id + "." + v + ".nupkg"));
        if (nupkg == null) {
            return null;
        }
        return new Downloaded(save(nupkg, Paths.get(config.getNugetPackagesFolder(), id, v, id + "." + v + ".nupkg")), version);
    }

    @Override
    protected InputStream recipesManifest(Path packageFile) throws IOException {
        try (ZipFile zip = new ZipFile(packageFile.toFile())) {
            if (zip.getEntry("recipes.json") == null) {
                throw new IOException(packageFile + " holds no recipes.json");
            }
            return new ByteArrayInputStream(zip.getInputStream(zip.getEntry("recipes.json")).readAllBytes());
        }
    }
}
