package com.torronix.junit.xml.streaming.parser;

/**
 * The dialect a JUnit XML report is parsed in.
 */
public enum XmlParserDialect {
    /**
     * The only dialect; JUnitXmlDialect.GENERIC maps to it.
     */
    GENERIC
}
