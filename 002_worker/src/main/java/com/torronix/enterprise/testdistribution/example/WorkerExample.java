/*
 * Each step sends one command and then blocks until the agent has queued one of the replies that
 * end it, allowing up to two minutes per message. The order matters: the session opens before the
 * partition runs and closes before shutdown, and stop comes only after the worker's shutdown
 * message.
 */
package com.torronix.enterprise.testdistribution.example;

import com.torronix.enterprise.testdistribution.worker.RemoteTestWorker;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.CloseSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionSuccess;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.OpenSessionFailure;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkerShutdownMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.registry.TypeRegistry;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Does the agent's part for one session: starts the worker, opens a session on a sample project
 * (or the folder given as argument, where it is built), runs one partition, closes the session and
 * shuts the worker down, printing every progress line, message and file transfer.
 */
public class WorkerExample {

    public static void main(String[] args) throws Exception {
        // The folder from the first argument is created if missing; otherwise a fresh temporary
        // folder is used.
        Path client = args.length > 0 ? Files.createDirectories(Paths.get(args[0])) : Files.createTempDirectory("client");
        System.out.println("Building the sample project in " + client);
        SampleProject project = SampleProject.create(client);

        LocalAgent agent = new LocalAgent(System.out);
        RemoteTestWorker worker = new RemoteTestWorker();
        // The agent serves as the worker's context for progress, messages, files and the Java
        // installation.
        worker.start(agent);

        send(worker, project.openSession(agent, List.of()));
        // Success and failure both end the wait; which one arrived is not checked, so the example
        // goes on either way.
        agent.messagesUntil(OpenSessionSuccess.class, OpenSessionFailure.class);
        send(worker, SampleProject.partition(1));
        // Test events in between are printed by the agent as they are queued.
        agent.messagesUntil(AllTestsCompleted.class, TestFailureEvent.class);
        send(worker, CloseSessionCommand.create());
        agent.messagesUntil(CloseSessionSuccess.class, CloseSessionFailure.class);

        worker.initiateShutdown("example finished");
        agent.messagesUntil(WorkerShutdownMessage.class);
        worker.stop();
        System.out.println("Files sent back: " + agent.getReceivedFiles());
    }

    private static void send(RemoteTestWorker worker, WorkerMessage message) throws Exception {
        System.out.println("[send]     " + message);
        // Serialized with the registry the agent uses to decode the worker's replies.
        worker.handle(TypeRegistry.getRegistry().serialize(message));
    }
}
