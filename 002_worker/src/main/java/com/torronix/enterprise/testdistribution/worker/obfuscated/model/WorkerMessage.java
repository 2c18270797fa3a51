/*
 * Empty marker interface at the root of the worker message types.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

public interface WorkerMessage {
}
