package io.moderne.cli.graphql;

import java.util.List;

import lombok.Data;

import org.dorlerio.internal.lang.Nullable;

/**
 * The JSON body of a GraphQL response, as Unirest reads it: the requested data and any errors.
 */
@Data
public class GraphqlResponse<T> {
    /**
     * This is null when the reply carries no data.
     */
    @Nullable
    private T data;

    /**
     * This is null when the reply has no errors.
     */
    @Nullable
    private List<Error> errors;

    @Data
    public static class Error {
        private String message;
    }
}
