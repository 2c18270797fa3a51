// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the error for invalid build input.
package org.gradle.api;

public class InvalidUserDataException extends RuntimeException {
    public InvalidUserDataException(String message) {
        super(message);
    }
}
