/*
 * Lombok value class carrying a list of .NET location paths.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.List;

import lombok.Value;

@Value
public class DotNet {
    List<Path> dotNetLocations;
}
