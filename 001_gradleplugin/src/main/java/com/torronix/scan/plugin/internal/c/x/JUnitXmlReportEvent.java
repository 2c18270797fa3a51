package com.torronix.scan.plugin.internal.c.x;

import com.torronix.junit.xml.streaming.parser.XmlParserDialect;

import java.io.File;

import org.gradle.api.internal.project.taskfactory.TaskIdentity;

/**
 * A JUnit XML report to import: the file, the identity of the task it belongs to, and its dialect.
 */
public interface JUnitXmlReportEvent {

    File getFile();

    /**
     * The recorder and the example print the projectPath of this identity.
     */
    TaskIdentity<?> getTaskIdentity();

    XmlParserDialect getDialect();
}
