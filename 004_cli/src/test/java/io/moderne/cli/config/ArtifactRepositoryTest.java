/*
 * Checks how ArtifactRepository turns a repository URL and one HTTP header into Maven settings. A
 * Basic Authorization header is expected to become a server username and password, while any other
 * header passes through unchanged as a server HTTP header with no credentials. The second test
 * also checks the configuration's JSON form.
 */
package io.moderne.cli.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.dorlerio.maven.MavenSettings;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArtifactRepositoryTest {

    /**
     * The value is "Basic " plus the Base64 of the UTF-8 credentials, such as "me:p<a:ss".
     */
    private static MavenSettings.HttpHeader basic(String credentials) {
        return new MavenSettings.HttpHeader("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void basicCredentialsBecomeServerUsernameAndPassword() throws Exception {
        // The query "?a=1&b=2" is expected unchanged in the first repository's URL.
        ArtifactRepository repo = new ArtifactRepository(new URL("https://repo.example/maven?a=1&b=2"), false,
                basic("me:p<a:ss"));
        assertTrue(repo.isUsernamePassword());
        assertEquals("me", repo.getUsername());
        assertEquals("p<a:ss", repo.getPassword());

        MavenSettings settings = repo.toMavenSettings(true);
        MavenSettings.Server server = settings.getServers().get(0);
        assertEquals("recipe-repo", server.getId());
        assertEquals("me", server.getUsername());
        assertEquals("p<a:ss", server.getPassword());
        assertEquals(List.of("recipe-repo-profile"), settings.getActiveProfiles());
        MavenSettings.Profile profile = settings.getProfiles().get(0);
        assertEquals("recipe-repo-profile", profile.getId());
        // With true, two more repositories follow recipe-repo; with false only one is expected.
        assertEquals(List.of("recipe-repo", "sonatype", "s01"),
                profile.getRepositories().stream().map(MavenSettings.Repository::getId).collect(Collectors.toList()));
        assertEquals("https://repo.example/maven?a=1&b=2", profile.getRepositories().get(0).getUrl());
    }

    @Test
    void otherHeaderIsPassedThroughAndHasNoCredentials() throws Exception {
        ArtifactRepository repo = new ArtifactRepository(new URL("https://repo.example/maven"), false,
                new MavenSettings.HttpHeader("Private-Token", "t&k"));
        assertFalse(repo.isUsernamePassword());
        // Without Basic credentials, reading the username is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, repo::getUsername);

        MavenSettings settings = repo.toMavenSettings(false);
        MavenSettings.Server server = settings.getServers().get(0);
        assertEquals(List.of(new MavenSettings.HttpHeader("Private-Token", "t&k")), server.getHttpHeaders());
        assertEquals(1, settings.getProfiles().get(0).getRepositories().size());

        // The configuration is written as JSON; the credential getters stay out of it.
        String json = new ObjectMapper().writeValueAsString(repo);
        assertTrue(json.contains("\"authorization\":{\"name\":\"Private-Token\",\"value\":\"t&k\"}"), json);
        assertFalse(json.contains("username"), json);
    }
}
