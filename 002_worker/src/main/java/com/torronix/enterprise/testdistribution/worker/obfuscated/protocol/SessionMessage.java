/*
 * Marker grouping session-level messages under WorkerEvent; it declares no members.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerEvent;

public interface SessionMessage extends WorkerEvent {
}
