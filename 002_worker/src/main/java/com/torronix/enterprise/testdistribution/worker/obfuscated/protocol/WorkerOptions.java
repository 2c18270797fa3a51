package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;

import org.immutables.value.Value;

@Value.Immutable
public interface WorkerOptions extends SessionMessage {
    Class<? extends WorkerOptions> TYPE = OpenSessionRemotelyCommandImpl.class;

    static WorkerOptions create(SessionId sessionId, WorkspaceSnapshot workspaceOptions, TestWorkerConfig forkOptions) {
        return OpenSessionRemotelyCommandImpl.of(sessionId, workspaceOptions, forkOptions);
    }

    SessionId getSessionId();

    WorkspaceSnapshot getWorkspaceOptions();

    TestWorkerConfig getForkOptions();
}
