/*
 * Reads base64-encoded game situations from standard input, one per line, decodes each with the
 * default hierarchy engine and prints its number of legal moves on its own line. Input ends at end
 * of stream or at the first empty line.
 */
package fi.galtarel.aiarch.stats.hierarchy;

import fi.galtarel.aiarch.Util;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class BranchingFactor {
    
    public static void main(String args[]) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        HierarchyEngine eng = HierarchyEngine.DEFAULT;
        
        String sdesc = null;
        while ((sdesc = in.readLine()) != null) {
            if (sdesc.length() <= 0) break;
            Situation s = eng.decode(Util.base64ToBits(sdesc));
            List<Move> legal = s.legal();
            System.out.println(legal.size());
            // Flushing after each count makes it visible on the output before the next input line
            // is read.
            System.out.flush();
        }
    }

}
