/*
 * Hashes a file's full contents with SHA-256 and returns the digest as hex, without using any
 * build tool service.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal.c;

import com.torronix.enterprise.testacceleration.client.executor.remote.FileHasher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.gradle.internal.service.ServiceRegistry;

/**
 * Hashes file contents itself, for build tools without a hashing service.
 */
public final class DigestFileHasher {

    private DigestFileHasher() {
    }

    public static FileHasher create(ServiceRegistry serviceRegistry) {
        return file -> {
            // A new digest is made on each call, so the returned hasher keeps no state between
            // files. The try block closes the file stream even when reading fails.
            try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
                // Reads the whole file through the digest and throws the bytes away; only the
                // digest's state is kept.
                in.transferTo(OutputStream.nullOutputStream());
                // HexFormat.of() writes lowercase hex, so a SHA-256 result is 64 characters long.
                return HexFormat.of().formatHex(in.getMessageDigest().digest());
            } catch (NoSuchAlgorithmException e) {
                // This is wrapped because FileHasher.hash may throw only IOException.
                throw new IOException(e);
            }
        };
    }
}
