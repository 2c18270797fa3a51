// Stand-in for the org.dorlerio library (maker's own, not fetched): Maven settings read from a
// settings.xml document (servers, profiles with their repositories, active profiles).
package org.dorlerio.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.internal.lang.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MavenSettings {
    private final List<Server> servers;
    private final List<Profile> profiles;
    private final List<String> activeProfiles;

    MavenSettings(List<Server> servers, List<Profile> profiles, List<String> activeProfiles) {
        this.servers = servers;
        this.profiles = profiles;
        this.activeProfiles = activeProfiles;
    }

    /**
     * Returns null, after handing the failure to the context's error handler, when the document
     * can't be read.
     */
    @Nullable
    public static MavenSettings parse(Parser.Input source, ExecutionContext ctx) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(source.getSource()).getDocumentElement();
            List<Server> servers = new ArrayList<>();
            for (Element s : children(child(root, "servers"), "server")) {
                List<HttpHeader> headers = new ArrayList<>();
                for (Element h : children(child(child(s, "configuration"), "httpHeaders"), "property")) {
                    headers.add(new HttpHeader(text(h, "name"), text(h, "value")));
                }
                servers.add(new Server(text(s, "id"), text(s, "username"), text(s, "password"), headers));
            }
            List<Profile> profiles = new ArrayList<>();
            for (Element p : children(child(root, "profiles"), "profile")) {
                List<Repository> repositories = new ArrayList<>();
                for (Element r : children(child(p, "repositories"), "repository")) {
                    repositories.add(new Repository(text(r, "id"), text(r, "url")));
                }
                profiles.add(new Profile(text(p, "id"), repositories));
            }
            List<String> activeProfiles = new ArrayList<>();
            for (Element a : children(child(root, "activeProfiles"), "activeProfile")) {
                activeProfiles.add(a.getTextContent().trim());
            }
            return new MavenSettings(servers, profiles, activeProfiles);
        } catch (Exception e) {
            ctx.getOnError().accept(e);
            return null;
        }
    }

    public List<Server> getServers() {
        return servers;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public List<String> getActiveProfiles() {
        return activeProfiles;
    }

    private static @Nullable Element child(@Nullable Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(@Nullable Element parent, String name) {
        if (parent == null) {
            return Collections.emptyList();
        }
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static @Nullable String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    public static class Server {
        private final @Nullable String id;
        private final @Nullable String username;
        private final @Nullable String password;
        private final List<HttpHeader> httpHeaders;

        Server(@Nullable String id, @Nullable String username, @Nullable String password, List<HttpHeader> httpHeaders) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.httpHeaders = httpHeaders;
        }

        public @Nullable String getId() {
            return id;
        }

        public @Nullable String getUsername() {
            return username;
        }

        public @Nullable String getPassword() {
            return password;
        }

        public List<HttpHeader> getHttpHeaders() {
            return httpHeaders;
        }
    }

    public static class Profile {
        private final @Nullable String id;
        private final List<Repository> repositories;

        Profile(@Nullable String id, List<Repository> repositories) {
            this.id = id;
            this.repositories = repositories;
        }

        public @Nullable String getId() {
            return id;
        }

        public List<Repository> getRepositories() {
            return repositories;
        }
    }

    public static class Repository {
        private final @Nullable String id;
        private final @Nullable String url;

        Repository(@Nullable String id, @Nullable String url) {
            this.id = id;
            this.url = url;
        }

        public @Nullable String getId() {
            return id;
        }

        public @Nullable String getUrl() {
            return url;
        }
    }

    public static class HttpHeader {
        private final String name;
        private final String value;

        @JsonCreator
        public HttpHeader(@JsonProperty("name") String name, @JsonProperty("value") String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HttpHeader && name.equals(((HttpHeader) o).name) && value.equals(((HttpHeader) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value);
        }
    }
}
