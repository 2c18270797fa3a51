package io.moderne.cli.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

import org.dorlerio.internal.lang.Nullable;

/**
 * The JSON body of a GraphQL response: the requested data and any errors.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphqlResponse<T> {
    @Nullable
    private T data;

    @Nullable
    private List<Error> errors;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        private String message;
    }
}
