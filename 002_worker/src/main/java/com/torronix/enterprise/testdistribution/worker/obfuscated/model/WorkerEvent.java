/*
 * Marker subtype of WorkerMessage that declares no members of its own.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

public interface WorkerEvent extends WorkerMessage {
}
