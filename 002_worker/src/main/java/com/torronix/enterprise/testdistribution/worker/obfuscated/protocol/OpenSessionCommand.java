/*
 * Immutable session message that holds a SessionId, a WorkspaceSnapshot and a TestWorkerConfig.
 * create builds the generated implementation, and TypeRegistry registers TYPE as a message.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;

import org.immutables.value.Value;

@Value.Immutable
public interface OpenSessionCommand extends SessionMessage {
    Class<? extends OpenSessionCommand> TYPE = OpenSessionRemotelyCommandImpl.class;

    static OpenSessionCommand create(SessionId sessionId, WorkspaceSnapshot workspaceOptions, TestWorkerConfig forkOptions) {
        return OpenSessionRemotelyCommandImpl.of(sessionId, workspaceOptions, forkOptions);
    }

    SessionId getSessionId();

    WorkspaceSnapshot getWorkspaceOptions();

    TestWorkerConfig getForkOptions();
}
