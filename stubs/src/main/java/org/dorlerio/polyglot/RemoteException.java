// Stand-in for the org.dorlerio library (maker's own, not fetched): a failure reported by, or on
// the way to, a remote process.
package org.dorlerio.polyglot;

public class RemoteException extends RuntimeException {
    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    public static class Builder {
        private final String message;

        Builder(String message) {
            this.message = message;
        }

        public RemoteException build() {
            return new RemoteException(message, null);
        }
    }
}
