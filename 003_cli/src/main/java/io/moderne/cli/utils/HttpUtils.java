package io.moderne.cli.utils;

import java.net.URL;

import kong.unirest.Unirest;

public class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Unirest's SSL verification is global, so it is switched off or back on for every client.
     */
    public static void maybeSkipSsl(boolean skipSsl) {
        // Nothing changes when verification already has the wanted state. Unirest only accepts
        // config changes after a reset once its client is built.
        if (Unirest.config().isVerifySsl() == skipSsl) {
            Unirest.config().reset();
            Unirest.config().verifySsl(!skipSsl);
        }
    }

    /**
     * Joins the path to the URL's own path with exactly one slash between them.
     */
    public static String urlWithPath(URL url, String path) {
        String base = url.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
