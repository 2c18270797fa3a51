package com.torronix.enterprise.testdistribution.worker.obfuscated.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Optional;

public class SocketAcceptor {
    private static final Duration defaultTimeout = Duration.ofSeconds(5);

    /**
     * Allows receiving a single connection on the provided {@link ServerSocket}.
     *
     * The method will wait indefinitely (i.e. will not time out) for a socket connection if no timeout was
     * provided (i.e. {@code timeout} is 0 or {@code Optional.empty()}), otherwise the provided timeout is set on the
     * supplied {@link ServerSocket}.
     *
     * The previous timeout set on the socket is restored after accepting the socket connection (or when a timeout exception is thrown).
     *
     * @param timeout {@link Optional#empty()} means that no timeout will be used
     */
    public static Socket acceptWithTimeout(ServerSocket serverSocket, Optional<Duration> timeout) throws IOException {
        // Saved first so that the finally block can always restore it, even when accept times out
        // or fails.
        int previousTimeout = serverSocket.getSoTimeout();
        try {
            // Empty becomes 0, which means wait with no limit; a duration over Integer.MAX_VALUE
            // milliseconds throws ArithmeticException before the timeout is changed.
            int millis = timeout.map(Duration::toMillis).map(Math::toIntExact).orElse(0);
            serverSocket.setSoTimeout(millis);
            // Throws SocketTimeoutException when the timeout ends before a connection arrives.
            return serverSocket.accept();
        } finally {
            serverSocket.setSoTimeout(previousTimeout);
        }
    }
}
