/*
 * Sends a GraphQL query as a JSON POST to a tenant's API host and returns the first top-level
 * field of the response's data map. The constructors fix the query, variables, tenant and an
 * optional auth email. setEndpoint may change the path and query parameters before response() is
 * called. responseValues and responseAs both go through response(). Failures become
 * CommandExceptions that carry an API Explorer link and a curl command, and toCurlString renders
 * the same request for display.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.HttpUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.dorlerio.internal.lang.Nullable;

public class GraphqlRequest {

    /**
     * Used only by responseAs: it ignores unknown properties, matches property names regardless of
     * case, and binds constructor arguments by parameter name.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(new JavaTimeModule(), new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    @Language("graphql")
    private final String query;
    /**
     * JSON text placed verbatim into the POST body; an empty string leaves the variables key out
     * entirely.
     */
    private final String variables;

    private final Tenant tenant;

    @Nullable
    private final String authEmail;

    /**
     * These defaults apply until setEndpoint replaces both; getCurlUrl calls isEmpty on
     * queryParams, so it must not be set to null.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        this(query, variables, tenant, null);
    }

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    /**
     * A null response yields an empty list rather than null, so callers can stream the result
     * directly; each element is one map from the returned list.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        if (responseValues == null) {
            return Collections.emptyList();
        }
        return responseValues.stream().map(map).collect(Collectors.toList());
    }

    @Nullable
    public <R> List<Map<String, R>> responseValues() {
        return response();
    }

    /**
     * A path without a leading slash gets one, so "v2/graphql" is stored as "/v2/graphql";
     * returning this lets the call be chained before response().
     */
    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint; // Ensure leading slash
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @Nullable
    public <R> R response() {
        // Applies the tenant's SSL setting on every call, because the Unirest client used here is
        // shared static state.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        HttpRequestWithBody unirest = Unirest.post(url).queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");

        RequestBodyEntity request = unirest.body(graphqlPostBody(query, variables));
        // Sent only when the tenant has authorization configured, so unauthenticated tenants send
        // no Authorization header.
        if (tenant.getAuthorization() != null) {
            request.header("Authorization", tenant.getAuthorization());
        }

        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request.asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
        });
        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // Each GraphQL error message becomes a " - message" line; with no body or no errors this
        // is an empty string.
        String errors = Optional.ofNullable(responseBody)
                .map(GraphqlResponse::getErrors)
                .orElse(Collections.emptyList())
                .stream()
                .map(GraphqlResponse.Error::getMessage)
                .map(msg -> String.format(" - %s", msg))
                .collect(Collectors.joining("\n"));
        // A 401 status, or any error message containing "Invalid token", is checked first, so
        // token problems never surface as the generic failures below.
        if (response.getStatus() == 401 || errors.contains("Invalid token")) {
            throw CommandException.builder("Invalid Moderne API token")
                    .suggest(Ansi.ansi().render("Check your API token with @|bold mod config moderne|@"))
                    .build();
        }
        // A null body on a successful status means "no data"; on an error status the status is
        // reported below.
        if (responseBody == null && response.isSuccess()) {
            return null;
        } else if (!errors.isEmpty()) {
            // GraphQL errors are reported even when the HTTP status is a success.
            throw fatalException(String.format("Received GraphQL errors while calling %s.\n%s", url, errors));
        } else if (!response.isSuccess()) {
            // When Unirest could not parse the body, the raw body is appended on a new line after
            // the status and URL.
            throw fatalException(String.format("Received an HTTP %d response while calling %s.%s", response.getStatus(), url, response.getParsingError()
                    .map(err -> '\n' + err.getOriginalBody())
                    .orElse("")));
        }

        // Only a non-null body reaches this point. With {"data":{"organizations":[...]}}, the list
        // under "organizations" is returned. The cast is unchecked, so the caller's R must match
        // the field's JSON shape.
        Map<String, Object> data = responseBody.getData();
        if (data != null && data.values().iterator().hasNext()) {
            //noinspection unchecked
            return (R) data.values().iterator().next();
        }
        return null;
    }

    /**
     * The explorer link puts the query and variables in quotes, escapes them, then Base64-encodes
     * them, and adds the full request URL. The curl suggestion includes the tenant's authorization
     * header when one is set.
     */
    public CommandException fatalException(String message) {
        String url = getCurlUrl();
        return new CommandException(
                message,
                "Run in the API Explorer:\n" +
                        ModerneColors.Grey.highlight(HttpUtils.urlWithPath(tenant.getHost(), "/graphql") + "?query=" +
                                new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n"
                                ) + "\"").getBytes())) + "&variables=" +
                                new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                                "&url=" + url),
                "Reproduce the GraphQL request with curl:\n" +
                        ModerneColors.Grey.highlight(String.format("curl %s -H 'Content-Type: application/json' -X POST -d '%s' %s",
                                tenant.getAuthorization() == null ? "" : String.format("-H 'Authorization: %s'", tenant.getAuthorization()),
                                graphqlPostBody(query, variables),
                                url))
        );
    }

    /**
     * Builds the request URL with query parameters as key=value pairs joined by "&", in the map's
     * iteration order and without URL encoding; for example {a=1, b=2} gives "/graphql?a=1&b=2".
     */
    private String getCurlUrl() {
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }
        return HttpUtils.urlWithPath(tenant.getApiHost(), path);
    }

    /**
     * With includeAuth false, the token is replaced by a placeholder. The auth email header
     * appears only when it was given.
     */
    public String toCurlString(boolean includeAuth) {
        return String.format("curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getAuthorization() == null ? "" : " -H 'Authorization: " + (includeAuth ? tenant.getAuthorization() : "Bearer <INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables),
                getCurlUrl());
    }

    /**
     * Collapses each newline and the whitespace after it into one space, then escapes double
     * quotes. "{\n  me { id }\n}" becomes "{ me { id } }", producing {  "query": "{ me { id } }"}
     * when variables is empty.
     */
    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String.format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}", encodedQuery, variables);
    }

    /**
     * Converts the first data field into the requested type with OBJECT_MAPPER and returns null
     * when response() returns null.
     */
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
