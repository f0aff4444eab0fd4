/*
 * Runs TomatoOCR.main with three arguments, captures what it prints and checks the lines: each
 * argument on its own "vars：" line, then "1".
 */
package com.quavoto.ocr_module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TomatoOCRTest {

    @Test
    public void mainPrintsTheArgsAndWhatCreateReturned() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            TomatoOCR.main(new String[]{"a", "b", "c"});
        } finally {
            // Restoring System.out in finally keeps later tests printing to the console even when
            // main throws.
            System.setOut(console);
        }
        // split drops trailing empty strings, so a final newline adds no sixth element, and
        // lines[0] is left unchecked.
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals(5, lines.length);
        assertEquals("vars：a", lines[1]);
        assertEquals("vars：b", lines[2]);
        assertEquals("vars：c", lines[3]);
        assertEquals("1", lines[4]);
    }
}
