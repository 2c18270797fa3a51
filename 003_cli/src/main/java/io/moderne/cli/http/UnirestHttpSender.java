/*
 * Implements HttpSender on top of Unirest. Each send applies the SSL setting, then builds a
 * request from the spec's method, URL and headers plus the configured timeouts. The response bytes
 * are read fully into memory and wrapped in a Response. Lombok makes the three fields final with
 * getters and generates withX methods, each returning a modified copy.
 */
package io.moderne.cli.http;

import io.moderne.cli.utils.HttpUtils;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

import org.dorlerio.ipc.http.HttpSender;

@Value
@With
@AllArgsConstructor
public class UnirestHttpSender implements HttpSender {
    boolean skipSsl;
    Duration connectionTimeout;
    Duration socketTimeout;

    public UnirestHttpSender(final boolean skipSsl) {
        // Defaults to a 10 second connect timeout and a 60 second socket timeout.
        this(skipSsl, Duration.ofMillis(10_000), Duration.ofMillis(60_000));
    }

    /**
     * Sends the specified HTTP request. Transport failures are returned as a
     * response with status -1 and the error message as body.
     *
     * @param requestSpec The request options and payload
     * @return An HTTP response
     */
    @Override
    public HttpSender.Response send(HttpSender.Request requestSpec) {
        HttpUtils.maybeSkipSsl(skipSsl);

        HttpRequestWithBody request = Unirest.request(requestSpec.getMethod().toString(), requestSpec.getUrl().toString())
                .headers(requestSpec.getRequestHeaders())
                .connectTimeout((int) connectionTimeout.toMillis())
                .socketTimeout((int) socketTimeout.toMillis());

        try {
            HttpResponse<byte[]> response;
            // An empty entity sends no body at all, which suits bodiless methods such as GET.
            if (requestSpec.getEntity().length > 0) {
                response = request.body(requestSpec.getEntity())
                        .asBytes();
            } else {
                response = request.asBytes();
            }

            byte[] body = response.getBody();
            // A null body is replaced with an empty array, so the returned stream is never null.
            if (body == null) {
                body = new byte[0];
            }

            // The close callback does nothing, since the body is already held in memory.
            return new HttpSender.Response(response.getStatus(), new ByteArrayInputStream(body), () -> {
            });
        } catch (UnirestException exception) {
            return new HttpSender.Response(-1, new ByteArrayInputStream(exception.getMessage().getBytes()), () -> {
            });
        }
    }
}
