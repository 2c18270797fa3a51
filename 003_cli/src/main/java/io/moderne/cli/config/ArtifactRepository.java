package io.moderne.cli.config;

import java.net.URL;
import java.util.Base64;
import java.util.Objects;

import lombok.Value;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.MavenSettings;

@Value
public class ArtifactRepository {
    URL url;
    boolean skipSsl;

    @Nullable
    MavenSettings.HttpHeader authorization;

    public boolean isUsernamePassword() {
        // Matching is case-sensitive on both the header name and the "Basic" scheme.
        return authorization != null && authorization.getName().equals("Authorization")
                && authorization.getValue().startsWith("Basic");
    }

    public String getUsername() {
        if (authorization != null && isUsernamePassword()) {
            // Skips the "Basic " prefix, six characters, before decoding; "Basic dTpw" decodes to
            // "u:p".
            String[] usernamePassword = new String(Base64.getDecoder()
                    .decode(authorization.getValue().substring("Basic ".length())))
                    .split(":");
            // Splitting without a limit is fine here because the username ends at the first colon.
            return usernamePassword[0];
        } else {
            throw new IllegalStateException("Artifact repository is not configured with a username/password");
        }
    }

    public String getPassword() {
        if (authorization != null && isUsernamePassword()) {
            // The password itself may contain colons
            String[] usernamePassword = new String(Base64.getDecoder()
                    .decode(authorization.getValue().substring("Basic ".length())))
                    .split(":", 2);
            // Limiting the split to two parts keeps colons in the password; with no colon at all
            // this index is out of bounds.
            return usernamePassword[1];
        } else {
            throw new IllegalStateException("Artifact repository is not configured with a username/password");
        }
    }

    public MavenSettings toMavenSettings(boolean addSonatypeFallback) {
        String servers = "";
        // Basic credentials become a server username and password; any other header is passed
        // through as an HTTP header on the same server id.
        if (isUsernamePassword()) {
            servers = "<servers>\n" +
                    "    <server>\n" +
                    "        <id>recipe-repo</id>\n" +
                    "        <username>" + escapeXml(getUsername()) + "</username>\n" +
                    "        <password>" + escapeXml(getPassword()) + "</password>\n" +
                    "    </server>\n" +
                    "</servers>\n";
        } else if (authorization != null) {
            servers = "<servers>\n" +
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

        // The fallback repository is listed after the configured one.
        String sonatype = addSonatypeFallback ?
                "                <repository>\n" +
                        "                    <id>sonatype</id>\n" +
                        "                    <url>https://oss.sonatype.org/content/repositories/snapshots/</url>\n" +
                        "                </repository>\n"
                : "";

        // Server and repository share the id "recipe-repo" so the credentials apply to that
        // repository; the profile is always activated.
        return Objects.requireNonNull(MavenSettings.parse(Parser.Input.fromString("<settings>\n" + servers +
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
                "                    <url>" + url + "</url>\n" +
                "                </repository>\n" +
                sonatype +
                "            </repositories>\n" +
                "        </profile>\n" +
                "    </profiles>\n" +
                "</settings>"), new InMemoryExecutionContext()));
    }

    // Keeps credentials from breaking or altering the generated settings XML
    private static String escapeXml(@Nullable String text) {
        if (text == null) {
            return null;
        }
        // Ampersands must be replaced first, or the entities added for angle brackets would be
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
