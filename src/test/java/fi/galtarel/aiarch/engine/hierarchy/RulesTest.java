/*
 * Exercises the game rules of HierarchyEngine.DEFAULT on hand-built positions. The board helper
 * clears a fresh initial situation and places chosen pieces. The attacked helper sets up a Blue
 * attack and a Red reply. roundTrip pushes a situation through bits and base64 and back again. The
 * tests cover the starting layout, the attack-then-destroy sequence and the exhausted attacker,
 * attack range, home squares, winning, the draw counter, passing, custom engine sizes, and whether
 * encoding keeps threats and the previous move.
 */
package fi.galtarel.aiarch.engine.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import fi.galtarel.aiarch.RandomPlayer;
import fi.galtarel.aiarch.Util;
import fi.galtarel.aiarch.game.hierarchy.Board;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.MoveType;
import fi.galtarel.aiarch.game.hierarchy.Runner;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RulesTest {
    private static final HierarchyEngine ENG = HierarchyEngine.DEFAULT;

    /** An empty 9x9 board with Blue to move; pieces given as side, value, x, y. */
    private static Situation board(Object... pieces) {
        // Starting from makeInitial keeps the engine's turn and counters and clears only the
        // squares; the loops assume the default 9x9 size.
        Situation s = ENG.makeInitial();
        Board b = s.getBoard();
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++)
                b.put(x, y, null);
        // Each piece takes four varargs entries, so the count must be a multiple of four; for
        // example BLUE, 6, 0, 0 puts Blue's 6 on (0,0).
        for (int i = 0; i < pieces.length; i += 4)
            b.put((int) pieces[i + 2], (int) pieces[i + 3], ENG.makePiece((Side) pieces[i], (int) pieces[i + 1]));
        return s;
    }

    private static Situation roundTrip(Situation s) {
        // encode(null) gives the bits of the whole situation, and passing them through text as
        // well checks both Util conversions.
        return ENG.decode(Util.base64ToBits(Util.bitsToBase64(s.encode(null))));
    }

    /** Blue's 2 at (4,4), backed by a 2 at (3,4), attacks the Red piece at (4,6); Red answers. */
    private static Situation attacked(int targetValue, int otherRed) {
        // Besides the attacking pair, Blue keeps a 6 at (0,0) and Red keeps otherRed at (8,8), so
        // Red has a piece free to answer with.
        Situation s = board(Side.BLUE, 6, 0, 0, Side.BLUE, 2, 4, 4, Side.BLUE, 2, 3, 4,
                Side.RED, targetValue, 4, 6, Side.RED, otherRed, 8, 8);
        Move attack = s.makeAttack(4, 4, 4, 6);
        assertTrue(s.legal().contains(attack));
        assertTrue(s.check(attack));
        s.apply(attack);
        // Until the destroy, the situation records both ends of Blue's attack.
        assertEquals(ENG.makeCoord(4, 4), s.getAttacker(Side.BLUE));
        assertEquals(ENG.makeCoord(4, 6), s.getTarget(Side.BLUE));
        // The attacked piece cannot act.
        assertTrue(s.isBlocked(4, 6));
        assertTrue(s.legal(4, 6).isEmpty());
        assertFalse(s.check(s.makeMove(4, 6, 5, 6)));
        // Red's reply comes from its free piece at (8,8), which leaves Blue's attack pending.
        s.apply(s.makeMove(8, 8, 8, 7));
        return s;
    }

    @Test
    void initialBoard() {
        Situation s = ENG.makeInitial();
        Board b = s.getBoard();
        assertEquals(ENG.makePiece(Side.BLUE, 6), b.get(0, 0));
        assertEquals(ENG.makePiece(Side.BLUE, 1), b.get(5, 0));
        assertNull(b.get(6, 0));
        assertEquals(ENG.makePiece(Side.RED, 6), b.get(8, 8));
        assertEquals(ENG.makePiece(Side.RED, 1), b.get(3, 8));
        assertEquals(Side.BLUE, b.owner(5, 0));
        assertEquals(Side.NONE, b.owner(4, 4));
        assertEquals(Side.RED, b.owner(3, 8));
        int n = 0;
        for (Board.Square sq : b.pieces(Side.RED)) n++;
        assertEquals(21, n);
        assertEquals(Side.BLUE, s.getTurn());
        List<Move> legal = s.legal();
        assertEquals(24, legal.size());
        for (Move m : legal) {
            assertEquals(MoveType.MOVE, m.getType());
            assertTrue(s.check(m));
        }
    }

    @Test
    void attackForcesDestroyThenAttackerIsExhausted() {
        Situation s = attacked(1, 6);
        assertTrue(s.mustFinishAttack());
        Move destroy = s.makeDestroy(4, 4, 4, 6);
        // While an attack is pending, the destroy is Blue's only legal move, so any other move
        // fails check.
        assertEquals(List.of(destroy), s.legal());
        assertFalse(s.check(s.makeMove(3, 4, 3, 5)));
        assertTrue(s.check(destroy));
        s.apply(destroy);
        assertNull(s.getBoard().get(4, 6));
        assertFalse(s.isFinished());
        // After the destroy, the draw counter is back at the engine's full draw count.
        assertEquals(ENG.getDrawMoves(), s.getMovesUntilDraw());

        s.apply(s.makeMove(8, 7, 8, 8));
        // A Red 1 is put back on (4,6) so that there is a target to try attacking again.
        s.getBoard().put(4, 6, ENG.makePiece(Side.RED, 1));
        // An exhausted piece may move but not attack.
        assertTrue(s.isExhausted(4, 4));
        assertEquals(ENG.makeCoord(4, 4), s.getExhausted(Side.BLUE));
        assertFalse(s.check(s.makeAttack(4, 4, 4, 6)));
        assertTrue(s.check(s.makeMove(4, 4, 5, 4)));
        for (Move m : s.legal(4, 4))
            assertEquals(MoveType.MOVE, m.getType());
    }

    @Test
    void attackRangeIsTheShortestPathThroughEmptySquares() {
        // Firepower 4 from the two own neighbours; (7,4) is 3 steps away, (8,5) is 5.
        Situation s = board(Side.BLUE, 6, 0, 0, Side.BLUE, 1, 4, 4, Side.BLUE, 2, 3, 4, Side.BLUE, 2, 4, 3,
                Side.RED, 1, 7, 4, Side.RED, 1, 8, 5, Side.RED, 6, 8, 8);
        assertEquals(4, s.getBoard().firepower(Side.BLUE, 4, 4));
        assertTrue(s.canAttack(4, 4, 7, 4));
        // (3,4) holds Blue's own 2 and cannot be a target, even though it is in range.
        assertFalse(s.canAttack(4, 4, 8, 5));
        assertFalse(s.canAttack(4, 4, 3, 4));
        assertTrue(s.legal(4, 4).contains(s.makeAttack(4, 4, 7, 4)));
    }

    @Test
    void noAttackFromOwnHomeSquare() {
        Situation s = board(Side.BLUE, 6, 0, 0, Side.BLUE, 2, 2, 2, Side.BLUE, 3, 1, 2,
                Side.RED, 1, 2, 4, Side.RED, 6, 8, 8);
        // canAttack only checks range; legal and check both refuse the attack because it would
        // start from Blue's own square (2,2).
        assertEquals(Side.BLUE, s.getBoard().owner(2, 2));
        assertTrue(s.canAttack(2, 2, 2, 4));
        Move attack = s.makeAttack(2, 2, 2, 4);
        assertFalse(s.legal().contains(attack));
        assertFalse(s.check(attack));
    }

    @Test
    void destroyingTheHighestPieceWins() {
        // attacked(6, 1) makes the target Red's 6, its highest piece, so the destroy below ends
        // the game.
        Situation s = attacked(6, 1);
        s.apply(s.makeDestroy(4, 4, 4, 6));
        assertTrue(s.isFinished());
        assertEquals(Side.BLUE, s.getWinner());
        assertTrue(s.legal().isEmpty());
        // Once the game is finished, applying even a pass throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> s.apply(s.makePass()));
    }

    @Test
    void drawAfterDrawCountWithoutDestroy() {
        // With a draw count of 4, one move remains after three; the fourth move, with no destroy,
        // ends the game as a draw with winner NONE.
        HierarchyEngine eng = new HierarchyEngine(9, 9, 6, Side.BLUE, 4);
        Situation s = eng.makeInitial();
        for (int i = 0; i < 3; i++)
            s.apply(s.legal().get(0));
        assertEquals(1, s.getMovesUntilDraw());
        assertFalse(s.isFinished());
        s.apply(s.legal().get(0));
        assertEquals(Side.NONE, s.getWinner());
    }

    @Test
    void passOnlyWhenNothingElseIsLegal() {
        // In the initial position other moves exist, so a pass fails check.
        assertFalse(ENG.makeInitial().check(ENG.makeInitial().makePass()));
        // Blue's only piece, the 6 in the corner, has two Red 1s beside it, which leaves a pass as
        // Blue's single legal move.
        Situation s = board(Side.BLUE, 6, 0, 0, Side.RED, 1, 1, 0, Side.RED, 1, 0, 1, Side.RED, 6, 8, 8);
        assertEquals(List.of(s.makePass()), s.legal());
        assertTrue(s.check(s.makePass()));
        s.apply(s.makePass());
        assertEquals(Side.RED, s.getTurn());
        // The round trip must keep the pass as the previous move.
        assertEquals(MoveType.PASS, roundTrip(s).getPreviousMove().getType());
    }

    @Test
    void customEngine() {
        // This is a 5 by 4 board with highest piece 3, Red to start and a draw count of 10; Blue's
        // 3 starts at (0,0) and Red's 3 at the opposite corner (4,3).
        HierarchyEngine eng = new HierarchyEngine(5, 4, 3, Side.RED, 10);
        Situation s = eng.makeInitial();
        assertEquals(Side.RED, s.getTurn());
        assertEquals(eng.makePiece(Side.BLUE, 3), s.getBoard().get(0, 0));
        assertEquals(eng.makePiece(Side.RED, 3), s.getBoard().get(4, 3));
        for (Move m : s.legal())
            assertEquals(Side.RED, s.getBoard().get(m.getFrom()).getSide());
        assertEquals(10, s.getMovesUntilDraw());
        // Seeded random players give a repeatable game on the custom engine, and that game must
        // reach its end.
        List<Situation> log = Runner.log(eng, new RandomPlayer(new Random(7)), new RandomPlayer(new Random(8)));
        assertTrue(log.get(log.size() - 1).isFinished());
        // The three-argument constructor refuses a highest piece of 5 on a 5 by 4 board.
        assertThrows(IllegalArgumentException.class, () -> new HierarchyEngine(5, 4, 5));
    }

    @Test
    void encodingKeepsThreatsAndPreviousMove() {
        Situation s = attacked(1, 6);
        Situation d = roundTrip(s);
        // After the attack, the decoded copy must equal the original and still know Blue's pending
        // target.
        assertEquals(s, d);
        assertEquals(s.getPreviousMove(), d.getPreviousMove());
        assertEquals(ENG.makeCoord(4, 6), d.getTarget(Side.BLUE));

        s.apply(s.makeDestroy(4, 4, 4, 6));
        d = roundTrip(s);
        assertEquals(s, d);
        assertEquals(MoveType.DESTROY, d.getPreviousMove().getType());
        // After the destroy, the decoded previous move still carries the destroyed Red 1 as its
        // target, and the attacker is still exhausted.
        assertEquals(ENG.makePiece(Side.RED, 1), d.getPreviousMove().getTarget());
        assertTrue(d.isExhausted(4, 4));

        // The board on its own also encodes into a BitSet and decodes back to an equal board.
        BitSet bits = new BitSet();
        s.getBoard().encode(bits);
        assertEquals(s.getBoard(), ENG.decodeBoard(bits));
    }
}
