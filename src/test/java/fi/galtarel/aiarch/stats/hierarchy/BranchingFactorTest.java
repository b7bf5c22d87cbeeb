/*
 * Runs BranchingFactor's main with standard input replaced by encoded situations and standard
 * output captured, then restores both streams even if main throws.
 */
package fi.galtarel.aiarch.stats.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fi.galtarel.aiarch.Util;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BranchingFactorTest {

    @Test
    void printsLegalMoveCountPerLine() throws Exception {
        String initial = Util.bitsToBase64(HierarchyEngine.DEFAULT.makeInitial().encode(null));
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Two copies of the initial situation are separated by a blank line, yet the output
            // must be a single 24, the legal-move count of the start.
            System.setIn(new ByteArrayInputStream((initial + "\n\n" + initial + "\n").getBytes()));
            System.setOut(new PrintStream(buf, true));
            BranchingFactor.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("24", buf.toString().trim());
    }
}
