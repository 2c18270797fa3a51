/*
 * Checks how LauncherMain.isSelected combines three kinds of pattern when deciding whether a test
 * method runs: build-style class includes, command-line class-and-method includes, and excludes
 * naming one fully qualified method.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.worker.obfuscated.model.TestSelectionCriteria;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherMainTest {
    @Test
    void buildStylePatternsSelectTestMethods() {
        // The first set matches the class by name suffix, the second the simple class name plus a
        // method prefix, and the third names one method exactly; the last four sets stay empty.
        TestSelectionCriteria criteria = TestSelectionCriteria.create(Set.of("*CalculatorTest"), Set.of("CalculatorTest.add*"),
                Set.of("sample.CalculatorTest.addsSlowly"), Set.of(), Set.of(), Set.of(), Set.of());

        // adds passes all three checks: sample.CalculatorTest ends in CalculatorTest, adds starts
        // with add, and it is not addsSlowly.
        assertTrue(LauncherMain.isSelected(criteria, "sample.CalculatorTest", "adds"));
        assertFalse(LauncherMain.isSelected(criteria, "sample.CalculatorTest", "subtracts"), "command line include");
        assertFalse(LauncherMain.isSelected(criteria, "sample.CalculatorTest", "addsSlowly"), "exclude");
        assertFalse(LauncherMain.isSelected(criteria, "sample.OtherTest", "adds"), "build include");
    }
}
