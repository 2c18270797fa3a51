/*
 * Assembles one Protocol registry keyed to WorkerMessage that lists, in a fixed sequence, the
 * value types and message types the worker exchanges, and hands it out through a static getter.
 * Value and message registrations are interleaved through chained builder calls and finished by
 * build, which runs once when the class is initialized. Types come in either as TYPE class
 * constants declared on the registered interfaces or as plain class literals. Callers reach the
 * result only through getTypes.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.n;

import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.Protocol;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.AllTestsCompleted;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.CloseSessionCommand;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ConsoleMessageEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ExceptionDetails;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ExecutionLocation;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.LocalExecutionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.MustRunCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.MustRunTestPlan;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RemoteExecutionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.RetryConfig;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestExecutionRequest;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestFailureEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestInfo;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestOutcome;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlan;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanCollection;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestPlanExecution;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestResultEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelectionCriteria;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelector;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestStartedEvent;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.ThrowablePlaceholder;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TimedConsoleMessage;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TrimmedStackTrace;
import com.torronix.enterprise.testdistribution.worker.obfuscated.model.WorkerMessage;

import java.time.Instant;

/**
 * Declares no instance state; its only content is the static registry and its getter.
 */
public class WireTypes {

    /**
     * Built once in the static initializer, so every caller sees the same Protocol. TestPlan
     * contributes two constants, VALID_TYPE and FAILED_TYPE, so both of its variants are
     * registered. StackTraceElement and Instant are JDK classes passed directly. Nested types such
     * as TestInfo.TestInfoType, TestOutcome.Status and ConsoleMessage.OutputDestination go in by
     * class literal instead of a TYPE constant. The CloseSessionCommand registered here is the
     * model package's type, not the protocol package's interface of the same name.
     */
    private static final Protocol<WorkerMessage> types = Protocol.builder(WorkerMessage.class)
            .valueTypes(
                    TestSelectionCriteria.TYPE,

                    TestPlan.VALID_TYPE,
                    TestPlan.FAILED_TYPE,

                    TestPlanCollection.TYPE,

                    TestId.TYPE,
                    ThrowablePlaceholder.TYPE,
                    ThrowablePlaceholder.AttributePlaceholder.TYPE,

                    StackTraceElement.class, // Built in

                    ExecutionLocation.TYPE,
                    LocalExecutionCriteria.TYPE,
                    RemoteExecutionCriteria.TYPE
            )
            .messageTypes(TestExecutionRequest.TYPE)

            .valueTypes(
                    MustRunCriteria.TYPE
            )
            .messageTypes(MustRunTestPlan.TYPE)

            .messageTypes(
                    TestPlanExecution.TYPE
            )
            .valueTypes(
                    RetryConfig.TYPE
            )
            .messageTypes(TestStartedEvent.TYPE)
            .valueTypes(
                    Instant.class, // Built in
                    TestInfo.TYPE,

                    TestInfo.TestInfoType.class
            )
            .messageTypes(TestResultEvent.TYPE)
            .valueTypes(
                    TestOutcome.TYPE,

                    TestOutcome.Status.class,
                    ExceptionDetails.TYPE,
                    TrimmedStackTrace.TYPE
            )
            .messageTypes(
                    ConsoleMessageEvent.TYPE,
                    TimedConsoleMessage.TYPE
            )
            .valueTypes(
                    ConsoleMessage.OutputDestination.class
            )
            .messageTypes(TestFailureEvent.TYPE)
            .messageTypes(AllTestsCompleted.TYPE)

            .valueTypes(
                TestSelector.TestIdSelector.TYPE,
                TestSelector.ClassSelector.TYPE,
                TestSelector.MethodSelector.TYPE
            )
            .messageTypes(CloseSessionCommand.TYPE)
            .build();

    /**
     * Returns the shared registry itself rather than a new one, so the registration above is never
     * repeated.
     */
    public static Protocol<WorkerMessage> getTypes() {
        return types;
    }
}
