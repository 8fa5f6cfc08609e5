/*
 * Builds a small tree in a temporary directory, runs ReplaceTabsWithSpaces.main on it while
 * capturing System.out, then checks which files were rewritten and the totals it prints. Only the
 * .java file outside the hidden directory has its tabs replaced, four spaces for each; the .txt
 * file and the .java under .git keep their tabs, and the .xml file, which has no tabs, keeps its
 * set modification time.
 */
package com.sybase.esp.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** C5: ReplaceTabsWithSpaces on a tree the test makes. */
public class ReplaceTabsWithSpacesTest {

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Every file gets the same fixed modification time, so any rewrite of a file shows up as a
        // changed timestamp.
        f.setLastModified(1000000000000L);
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void replacesTabsOnlyInSourceFilesThatHaveThem() throws Exception {
        File dir = Files.createTempDirectory("tabs").toFile();
        File java = write(dir, "src/A.java", "class A {\n\tint a;\t// x\n}\n");
        File xml = write(dir, "b.xml", "<a>\n  <b/>\n</a>\n");
        File txt = write(dir, "c.txt", "\tkept\n");
        File hidden = write(dir, ".git/D.java", "\tkept\n");

        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The capture stream flushes on each println, and the finally block restores the real
        // stdout even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            ReplaceTabsWithSpaces.main(new String[] { dir.getPath() });
        } finally {
            System.setOut(stdout);
        }

        assertEquals("class A {\n    int a;    // x\n}\n", read(java));
        assertEquals("\tkept\n", read(txt));
        assertEquals("\tkept\n", read(hidden));
        assertEquals("a file without tabs is not rewritten", 1000000000000L, xml.lastModified());
        String out = captured.toString();
        // One file was processed and its two tabs were replaced, matching the single changed .java
        // file.
        assertTrue(out, out.contains("Files processed = 1") && out.contains("Tabs replaced = 2"));
    }
}
