/*
 * Rewrites path strings in place inside every regular file under a directory tree, using a string
 * mapping supplied by the caller. Each file is opened once through a buffered stream. Its kind is
 * chosen from the file name or by peeking at its first bytes, after which the stream is rewound
 * and handed to the matching rewrite strategy. Properties files have each value mapped, manifests
 * have each attribute value mapped, and any other file is mapped line by line. I/O failures
 * surface as UncheckedIOException naming the path involved.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.worker.obfuscated.process.LineReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

class ResourcePathRewriter {

    // First bytes of a manifest file
    private static final String manifestHeader = Attributes.Name.MANIFEST_VERSION + ":";

    /**
     * Applied to each line, property value or manifest attribute value; its result replaces the
     * input text.
     */
    private final Function<String, String> pathMapper;

    ResourcePathRewriter(Function<String, String> pathMapper) {
        this.pathMapper = pathMapper;
    }

    public void processFiles(Path targetPath, Charset encoding) {
        // The stream from Files.walk includes the root and all descendants and must be closed,
        // hence the try-with-resources; directories are filtered out so only regular files reach
        // processFile.
        try (Stream<Path> files = Files.walk(targetPath)) {
            files
                .filter(Files::isRegularFile)
                .forEach(el -> processFile(el, encoding));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to process resources in " + targetPath, e);
        }
    }

    private void processFile(Path file, Charset encoding) {
        try {
            try (BufferedInputStream inStream = new BufferedInputStream(Files.newInputStream(file))) {
                // Detection and rewrite share one stream, so detection has to leave it positioned
                // at the first byte again.
                ResourceFileKind fileKind = detectFileKind(file, inStream, encoding);
                fileKind.rewrite(pathMapper, inStream, file, encoding);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to replace paths in " + file, e);
        }
    }

    private static ResourceFileKind detectFileKind(Path file, BufferedInputStream inStream, Charset encoding)
        throws IOException {
        // The .properties suffix is decided without reading any bytes; otherwise a file whose
        // first bytes are "Manifest-Version:" in the given encoding is treated as a manifest,
        // whatever its name.
        if (file.getFileName().toString().endsWith(".properties")) {
            return ResourceFileKind.PROPERTIES_FILE;
        } else if (startsWithManifestHeader(inStream, encoding)) {
            return ResourceFileKind.MANIFEST_FILE;
        }
        return ResourceFileKind.REGULAR_TEXT_FILE;
    }

    private enum ResourceFileKind {
        REGULAR_TEXT_FILE {
            @Override
            @SuppressFBWarnings(value = "SECPTI", justification = "Reading user-defined files is intentional")
            void rewrite(
                Function<String, String> pathMapper, InputStream inStream, Path targetFile, Charset encoding
            ) throws IOException {
                // The temp file is created in the target's own directory with the target's name as
                // prefix, while the input stream is still reading the original file.
                Path tempFile = Files.createTempFile(
                    targetFile.getParent(), targetFile.getFileName().toString(), ""
                );
                try {
                    writeMappedText(pathMapper, inStream, tempFile, encoding);
                    Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the temp file no longer exists, so this only removes
                    // it when writing or moving failed.
                    Files.deleteIfExists(tempFile);
                }
            }

            private void writeMappedText(
                Function<String, String> pathMapper, InputStream inStream, Path targetFile, Charset encoding
            ) throws IOException {
                try (BufferedWriter outStream = Files.newBufferedWriter(targetFile, encoding)) {
                    // Each line handed over by LineReader is written after mapping; a writer
                    // IOException is rethrown unchecked and names the temp file, since that is the
                    // path passed in here.
                    LineReader.forEachLine(inStream, encoding, line -> {
                        try {
                            outStream.write(pathMapper.apply(line));
                        } catch (IOException e) {
                            throw new UncheckedIOException("Failed while writing to " + targetFile, e);
                        }
                    });
                }
            }
        },

        PROPERTIES_FILE {
            @Override
            void rewrite(
                Function<String, String> pathMapper, InputStream inStream, Path targetFile, Charset encoding
            ) throws IOException {
                Properties properties = new Properties();
                // Closing the reader also closes the shared input stream, and the whole file is in
                // memory before the target is reopened and truncated below.
                try (InputStreamReader reader = new InputStreamReader(inStream, encoding)) {
                    properties.load(reader);
                }

                // stringPropertyNames returns a set that is not backed by the Properties object,
                // so setting values inside the loop does not disturb it; keys are kept and only
                // values are mapped.
                properties.stringPropertyNames()
                    .forEach(propertyName -> properties.setProperty(
                        propertyName, pathMapper.apply(properties.getProperty(propertyName))
                    ));

                try (BufferedWriter writer = Files.newBufferedWriter(targetFile, encoding)) {
                    // store writes its own date comment line and escaped entries, so the original
                    // comments, ordering and layout are not kept.
                    properties.store(writer, null);
                }
            }
        },

        MANIFEST_FILE {
            @Override
            void rewrite(
                Function<String, String> pathMapper,
                InputStream inStream,
                Path targetFile,
                Charset encoding
            ) throws IOException {
                Manifest manifest = new Manifest();
                // The stream is fully read and closed here, before Files.newOutputStream truncates
                // the same file.
                try (inStream) {
                    manifest.read(inStream);
                }

                rewriteAttributes(pathMapper, manifest.getMainAttributes());
                // The main section and every per-entry section are rewritten the same way.
                manifest.getEntries().values()
                    .forEach(attributes -> rewriteAttributes(pathMapper, attributes));

                try (OutputStream outStream = Files.newOutputStream(targetFile)) {
                    manifest.write(outStream);
                }
            }

            private void rewriteAttributes(Function<String, String> pathMapper, Attributes attributes) {
                // Attribute values read by Manifest are strings, which the cast relies on;
                // replacing the value of an existing key is not a structural change, so the map
                // can be updated during its own forEach.
                attributes.forEach((key, value) -> attributes.put(key, pathMapper.apply((String) value)));
            }
        };

        abstract void rewrite(
            Function<String, String> pathMapper, InputStream inStream, Path targetFile, Charset encoding
        ) throws IOException;
    }

    private static boolean startsWithManifestHeader(BufferedInputStream inStream, Charset encoding)
        throws IOException {
        // The header is encoded in the file's charset; in UTF-8, "Manifest-Version:" gives 17
        // expected bytes.
        byte[] expectedHeaderBytes = manifestHeader.getBytes(encoding);
        // The mark limit equals the header length, so the bytes read below stay buffered and reset
        // can rewind over them.
        inStream.mark(expectedHeaderBytes.length);
        try {
            byte[] actualHeaderBytes = new byte[expectedHeaderBytes.length];
            // Files shorter than the header, including empty ones where read returns -1, fail the
            // length test and are treated as not being manifests.
            return (inStream.read(actualHeaderBytes) == expectedHeaderBytes.length) && Arrays.equals(
                expectedHeaderBytes, actualHeaderBytes
            );
        } finally {
            // Runs on every exit path, so the rewrite that follows starts at the first byte.
            inStream.reset();
        }
    }
}
