/*
 * Builds one Protocol of WorkerMessage in a static initializer and shares it through getRegistry.
 * The builder starts from WireTypes.getTypes(). Data types carried inside messages are added with
 * registerTypes, and top-level messages are added with registerMessages. These include partitions,
 * the open and close session command/success/failure triples, and the shutdown message. Mostly the
 * generated classes are passed through their TYPE constants, while SessionId is passed as its own
 * class.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.registry;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.SessionId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.n.WireTypes;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ProcessedResourcePath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RemoteJavaVersion;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestPartition;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.TestWorkerConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkerShutdownMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.Protocol;

public class TypeRegistry {
    /**
     * Assigned once when the class is initialized; if build() throws, class initialization fails
     * and no registry is ever returned.
     */
    private static final Protocol<WorkerMessage> registry;

    /**
     * Every caller gets the same instance, built before the first call can return.
     */
    public static Protocol<WorkerMessage> getRegistry() {
        return registry;
    }

    static {
        // Each protocol interface contributes its TYPE constant, which is the generated
        // implementation class and not the interface.
        registry = Protocol.builder(WireTypes.getTypes())
                .registerTypes(WorkspaceSnapshot.TYPE,
                    WorkspaceRoot.TYPE,
                    RequiredFile.TYPE,
                    ProcessedResourcePath.TYPE,
                    DeclaredOutputPath.TYPE,
                    ClientPath.TYPE)
                .registerTypes(TestWorkerConfig.TYPE, RemoteJavaVersion.TYPE)
                .registerMessages(TestPartition.TYPE)
                .registerMessages(OpenSessionCommand.TYPE, OpenSessionSuccess.TYPE, OpenSessionFailure.TYPE)
                .registerTypes(SessionId.class)
                .registerMessages(CloseSessionCommand.TYPE,
                    CloseSessionSuccess.TYPE,
                    CloseSessionFailure.TYPE)
                .registerMessages(WorkerShutdownMessage.TYPE)
                .build();

    }
}
