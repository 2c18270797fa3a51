/*
 * Describes a remote artifact repository (its URL, an SSL flag and an optional HTTP header) and
 * turns it into Maven settings. The header counts as basic credentials when it is an Authorization
 * header whose value starts with Basic; the username and password are then Base64-decoded from it
 * on each call. toMavenSettings builds a settings XML document whose one active profile points at
 * the URL under the id recipe-repo, adds a server with the same id that carries either the
 * credentials or the raw header, and parses the document. The JsonIgnore accessors keep these
 * derived values out of serialized output.
 */
package io.moderne.cli.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URL;
import java.util.Base64;
import java.util.Objects;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.maven.MavenSettings;

@Value
public class ArtifactRepository {
    URL url;
    boolean skipSsl;
    MavenSettings.@Nullable HttpHeader authorization;

    @JsonIgnore
    public boolean isUsernamePassword() {
        return authorization != null && authorization.getName().equals("Authorization") &&
                authorization.getValue().startsWith("Basic");
    }

    @JsonIgnore
    public String getUsername() {
        if (authorization != null && isUsernamePassword()) {
            // Everything after the first colon is dropped, so a decoded value of user:pa:ss yields
            // user.
            String[] usernamePassword =
                    new String(Base64.getDecoder()
                            .decode(authorization.getValue().substring("Basic ".length())))
                            .split(":");
            return usernamePassword[0];
        }

        throw new IllegalStateException(
                "Artifact repository is not configured with a username/password"
        );
    }

    @JsonIgnore
    public String getPassword() {
        if (authorization != null && isUsernamePassword()) {
            // The limit of 2 keeps any colons in the password: user:pa:ss yields pa:ss.
            String[] usernamePassword =
                    new String(Base64.getDecoder()
                            .decode(authorization.getValue().substring("Basic ".length())))
                            .split(":", 2);
            return usernamePassword[1];
        }

        throw new IllegalStateException(
                "Artifact repository is not configured with a username/password"
        );
    }

    public MavenSettings toMavenSettings(boolean addSonatypeFallback) {
        String servers = "";
        // The server id matches the repository id in the profile below, which is how Maven
        // attaches these credentials or this header to the recipe-repo URL.
        if (isUsernamePassword()) {
            servers =
                    "<servers>\n" +
                            "    <server>\n" +
                            "        <id>recipe-repo</id>\n" +
                            "        <username>" + escapeXml(getUsername()) + "</username>\n" +
                            "        <password>" + escapeXml(getPassword()) + "</password>\n" +
                            "    </server>\n" +
                            "</servers>\n";
        } else if (authorization != null) {
            servers =
                    "<servers>\n" +
                            "    <server>\n" +
                            "        <id>recipe-repo</id>\n" +
                            "        <configuration>\n" +
                            "            <httpHeaders>\n" +
                            "                <property>\n" +
                            "                    <name>" + escapeXml(authorization.getName()) + "</name>\n" +
                            "                    <value>" + escapeXml(authorization.getValue()) + "</value>\n" +
                            "                </property>\n" +
                            "            </httpHeaders>\n" +
                            "        </configuration>\n" +
                            "    </server>\n" +
                            "</servers>\n";
        }

        // The optional fallback adds two public Sonatype snapshot repositories to the same
        // profile, listed after recipe-repo.
        String sonatype = addSonatypeFallback ? "                <repository>\n" +
                "                    <id>sonatype</id>\n" +
                "                    <url>https://oss.sonatype.org/content/repositories/snapshots/</url>\n" +
                "                </repository>\n" +
                "                <repository>\n" +
                "                    <id>s01</id>\n" +
                "                    <url>https://s01.oss.sonatype.org/content/repositories/snapshots/</url>\n" +
                "                </repository>\n" : "";

        // requireNonNull turns a null parse result into a NullPointerException, so callers never
        // receive null.
        return Objects.requireNonNull(MavenSettings.parse(
                Parser.Input.fromString(
                        "<settings>\n" +
                                servers +
                                "    <activeProfiles>\n" +
                                "        <activeProfile>\n" +
                                "            recipe-repo-profile\n" +
                                "        </activeProfile>\n" +
                                "    </activeProfiles>\n" +
                                "    <profiles>\n" +
                                "        <profile>\n" +
                                "            <id>recipe-repo-profile</id>\n" +
                                "            <repositories>\n" +
                                "                <repository>\n" +
                                "                    <id>recipe-repo</id>\n" +
                                "                    <url>" + escapeXml(url) + "</url>\n" +
                                "                </repository>\n" +
                                sonatype +
                                "            </repositories>\n" +
                                "        </profile>\n" +
                                "    </profiles>\n" +
                                "</settings>"
                ), new InMemoryExecutionContext()
        ));
    }

    // Values are embedded as XML text, so markup characters must be escaped
    private static String escapeXml(@Nullable Object value) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again; a null value becomes the text null through String.valueOf.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
