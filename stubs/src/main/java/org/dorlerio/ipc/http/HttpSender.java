// Stand-in for the org.dorlerio library (maker's own, not fetched): the HTTP client interface that
// downloads go through, with its request and response.
package org.dorlerio.ipc.http;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public interface HttpSender {
    Response send(Request request);

    enum Method {
        GET, HEAD, POST, PUT, DELETE
    }

    class Request {
        private final URL url;
        private final Method method;
        private final Map<String, String> requestHeaders;
        private final byte[] entity;

        public Request(URL url, Method method, Map<String, String> requestHeaders, byte[] entity) {
            this.url = url;
            this.method = method;
            this.requestHeaders = requestHeaders;
            this.entity = entity;
        }

        public URL getUrl() {
            return url;
        }

        public Method getMethod() {
            return method;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public byte[] getEntity() {
            return entity;
        }
    }

    /**
     * Closing the response runs the sender's close action.
     */
    class Response implements AutoCloseable {
        private final int code;
        private final InputStream body;
        private final Runnable onClose;

        public Response(int code, InputStream body, Runnable onClose) {
            this.code = code;
            this.body = body;
            this.onClose = onClose;
        }

        public int getCode() {
            return code;
        }

        public InputStream getBody() {
            return body;
        }

        @Override
        public void close() {
            onClose.run();
        }
    }
}
