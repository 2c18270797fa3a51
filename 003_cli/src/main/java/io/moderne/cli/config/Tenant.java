/*
 * Immutable connection settings for a tenant. Equality and hash depend only on host, so tenants
 * differing in API host, authorization or SSL flag compare equal. The API host getter falls back
 * to an address derived from host.
 */
package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.With;

import org.dorlerio.internal.lang.Nullable;

@With
@AllArgsConstructor
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class Tenant {
    @EqualsAndHashCode.Include
    private final URL host;
    private final URL apiHost;

    @Nullable
    private final String authorization;

    private final boolean skipSsl;

    @SuppressWarnings("UnusedDeclaration")
    public URL getApiHost() {
        if (apiHost == null) {
            try {
                // Keeps the protocol and puts "api." before the host name, dropping any port or
                // path.
                return URI.create(host.getProtocol() + "://api." + host.getHost()).toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apiHost;
    }
}
