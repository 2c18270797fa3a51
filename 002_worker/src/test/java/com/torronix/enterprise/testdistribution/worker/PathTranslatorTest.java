/*
 * Checks PathTranslator for a Linux worker: every client path prefix found in free text is
 * replaced by its workspace path, the longest matching prefix wins, and a prefix only counts when
 * it ends at a path boundary.
 */
package com.torronix.enterprise.testdistribution.worker;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PathTranslatorTest {

    private final PathTranslator translator = new PathTranslator(OperatingSystem.LINUX);

    @Test
    void replacesClientPrefixesAtPathBoundariesLongestFirst() {
        Map<String, Path> mappings = new HashMap<>();
        mappings.put("/c/p", Paths.get("/ws/p"));
        mappings.put("/c/p/sub", Paths.get("/ws/s"));
        mappings.put("C:\\proj", Paths.get("/ws/w"));

        assertEquals("/ws/p", translator.translate("/c/p", mappings));
        assertEquals("/ws/s/x.txt", translator.translate("/c/p/sub/x.txt", mappings));
        // In /c/p/subway, "way" continues the segment, so /c/p/sub does not match and the shorter
        // /c/p mapping gives /ws/p/subway.
        assertEquals("/ws/p/subway", translator.translate("/c/p/subway", mappings));
        // Each colon-separated classpath entry is translated on its own; /lib/c.jar has no mapping
        // and stays.
        assertEquals("-cp /ws/p/a.jar:/ws/s:/lib/c.jar", translator.translate("-cp /c/p/a.jar:/c/p/sub:/lib/c.jar", mappings));
        assertEquals("dir=/ws/p/data\n", translator.translate("dir=/c/p/data\n", mappings));
        // a client path from a Windows build gets this worker's separators
        assertEquals("src=/ws/w/src/A.java", translator.translate("src=C:\\proj\\src\\A.java", mappings));
    }

    @Test
    void leavesTextAloneWhereAClientPathOnlyLooksLikeAPrefix() {
        Map<String, Path> mappings = new HashMap<>();
        mappings.put("/c/p", Paths.get("/ws/p"));

        // /c/px continues past /c/p in the same segment, and in /x/c/p/y the prefix is not at the
        // start of a path, so both stay unchanged.
        assertEquals("/c/px/y", translator.translate("/c/px/y", mappings));
        assertEquals("/x/c/p/y", translator.translate("/x/c/p/y", mappings));
        assertEquals("no paths here", translator.translate("no paths here", mappings));
    }
}
