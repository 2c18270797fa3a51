package com.torronix.enterprise.testdistribution.worker.obfuscated.closing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Utilities for closing resources
 */
public final class ResourceCloser {

  /**
   * Closes given AutoCloseables ignoring nulls and collecting any exceptions thrown and re-throwing them.
   * <p>
   * In case of multiple exceptions, we will throw the first one, and add subsequent ones as suppressed.
   * </p>
   * <p>
   * If there are any {@link InterruptedException} thrown, we will set the interrupt flag on the current thread.
   * </p>
   *
   * @param closeables
   *            Things to close
   */
  public static void closeAll(AutoCloseable... closeables) {
    closeAll(Arrays.asList(closeables));
  }

  /**
   * Closes given AutoCloseables ignoring nulls and collecting any exceptions thrown and re-throwing them.
   *
   * In case of multiple exceptions, we will throw the first one, and add subsequent ones as suppressed.
   *
   * If there are any {@link InterruptedException} thrown, we will set the interrupt flag on the current thread.
   *
   * @param closeables
   *            Things to close
   */
  public static void closeAll(Iterable<? extends AutoCloseable> closeables) {
    Iterator<Exception> exceptions = closeCollectingExceptions(closeables);
    if (exceptions.hasNext()) {
      Exception first = exceptions.next();
      while (exceptions.hasNext()) {
        first.addSuppressed(exceptions.next());
      }
      // Checked exceptions, including InterruptedException, are wrapped so callers need no throws
      // clause; runtime exceptions are rethrown as they are.
      throw first instanceof RuntimeException ? (RuntimeException) first : new RuntimeException(first);
    }
  }

  /**
   * Closes all resource, collecting any exceptions thrown to be handled by the caller
   *
   * If there are any {@link InterruptedException} thrown, we will set the interrupt flag on the current thread.
   *
   * @param closeables
   *            Things to close
   * @return {@link Iterator} of exceptions thrown
   */
  private static Iterator<Exception> closeCollectingExceptions(Iterable<? extends AutoCloseable> closeables) {
    // Every closeable is attempted even after one fails, so one failing close never leaves later
    // resources open.
    List<Exception> thrown = new ArrayList<>();
    for (AutoCloseable closeable : closeables) {
      try {
        if (closeable != null) {
          closeable.close();
        }
      } catch (Exception e) {
        // Swallowing the interruption here would lose it, so the flag is restored before the
        // exception is recorded.
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        thrown.add(e);
      }
    }
    // The list order follows iteration order, which makes the first closeable that failed become
    // the primary exception.
    return thrown.iterator();
  }

}
