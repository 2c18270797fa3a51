package com.torronix.enterprise.gradleplugin.test;

import com.torronix.junit.xml.streaming.parser.XmlParserDialect;

/**
 * The dialect of the JUnit XML reports a task imports.
 */
public enum JUnitXmlDialect {
    GENERIC(XmlParserDialect.GENERIC);

    private final XmlParserDialect parserDialect;

    JUnitXmlDialect(XmlParserDialect parserDialect) {
        this.parserDialect = parserDialect;
    }

    /**
     * Each dialect maps to exactly one parser dialect; a new constant needs its parser
     * counterpart.
     */
    public XmlParserDialect toParserDialect() {
        return parserDialect;
    }
}
