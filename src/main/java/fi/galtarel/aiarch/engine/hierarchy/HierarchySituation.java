/*
 * Holds one position of a two-sided game on a grid and drives it forward: legality checks, move
 * generation, applying moves, detecting a win or a draw, and packing the whole state into a BitSet
 * and back. Each side holds at most one standing threat, either an ATTACK that has been declared
 * or the DESTROY that completed it. The threats are read by move generation, by check() and by the
 * blocked and exhausted queries. Attack reach is found by a breadth-first search through empty
 * squares. apply() records the previous move before it changes the board and only then flips the
 * turn, and the decoding constructor relies on that order.
 */
package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.Util;
import fi.galtarel.aiarch.game.hierarchy.Board;
import fi.galtarel.aiarch.game.hierarchy.Coord;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.MoveType;
import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.List;

/*
 * Situation of the Hierarchy game: the board, whose turn it is, the
 * previous move, the move and draw counters and the pending threat
 * (attack or destroy) of each side.
 */

public class HierarchySituation implements Situation {
    
    /**
     * Shared engine supplying board size, piece limits, coordinate and piece factories and bit
     * widths; equals() compares it by identity.
     */
    private HierarchyEngine eng;
    private Side turn;
    private HierarchyBoard board;
    private int width, height;
    
    /**
     * Per-side standing threat: an ATTACK awaiting completion, the DESTROY that completed it, or
     * null after that side passes or moves.
     */
    private EnumMap<Side, Move> threats;
    private int moveCounter;
    /**
     * Counts half-moves since the last DESTROY; reaching drawMoves ends the game as a draw.
     */
    private int drawCounter;
    private int drawMoves;
    /**
     * Null while the game runs; Side.NONE marks a draw, otherwise the side that won.
     */
    private Side winner;

    /**
     * The last applied move, rebuilt with the pieces involved so it can be shown or encoded later;
     * null before any move.
     */
    private Move previousMove;
    
    /**
     * Sets up a fresh game: the starter's turn, the engine's opening board, no threats, zeroed
     * counters.
     */
    public HierarchySituation(HierarchyEngine eng) {
        this.eng = eng;
        turn = eng.getStarter();
        board = new HierarchyBoard(eng, true);
        threats = new EnumMap<>(Side.class);
        moveCounter = 0;
        drawCounter = 0;
        drawMoves = eng.getDrawMoves();
        width = eng.getBoardWidth();
        height = eng.getBoardHeight();
        previousMove = null;
    }

    /**
     * Copy constructor used by copy() and copyApply(). It gets its own board and threat map, so
     * applying moves to the copy leaves this situation unchanged.
     */
    public HierarchySituation(HierarchySituation s) {
        eng = s.eng;
        turn = s.turn;
        winner = s.winner;
        board = new HierarchyBoard(s.board);
        threats = new EnumMap<>(s.threats);
        moveCounter = s.moveCounter;
        drawCounter = s.drawCounter;
        drawMoves = s.drawMoves;
        width = s.width;
        height = s.height;
        previousMove = s.previousMove;
    }

    @Override
    public Situation copy() {
        return new HierarchySituation(this);
    }

    /**
     * Applies a move without checking it, so callers must validate it with check() or take it from
     * legal(). Every branch records previousMove while the board still shows the pieces involved.
     * The turn flips and moveCounter rises even for an unknown type.
     */
    @Override
    public void apply(Move m) {
        if (isFinished())
            throw new IllegalStateException("Applying move to a finished game");
        Piece killed;
        switch (m.getType()) {
        case PASS:
            previousMove = HierarchyMove.PASS.get(turn);
            threats.put(turn, null);
            drawCounter++;
            break;
            
        case MOVE:
            // Built before board.apply(m) because the moving piece is still on the from-square at
            // this point.
            previousMove = new HierarchyMove(turn, MoveType.MOVE,
                    m.getFrom(), m.getTo(), board.get(m.getFrom()), null);
            threats.put(turn, null);
            board.apply(m);
            drawCounter++;
            break;
            
        case ATTACK:
            previousMove = new HierarchyMove(turn, MoveType.ATTACK,
                    m.getFrom(), m.getTo(),
                    board.get(m.getFrom()), board.get(m.getTo()));
            // An attack changes nothing on the board; it only leaves a threat that this side's
            // next turn may finish with DESTROY.
            threats.put(turn, m);
            drawCounter++;
            break;
            
        case DESTROY:
            // The victim must be read before it is removed; its value decides whether the game is
            // won.
            killed = board.get(m.getTo());
            previousMove = new HierarchyMove(turn, MoveType.DESTROY,
                    m.getFrom(), m.getTo(),
                    board.get(m.getFrom()), killed);
            threats.put(turn, m);
            board.put(m.getTo(), null);
            drawCounter = 0;
            // Destroying a piece of the engine's maximum value wins the game for the mover.
            if (killed.getValue() == eng.getMaxPiece())
                winner = turn;
            break;

        default:
            break;
        }
        // The turn flips after the move is recorded, so previousMove always belongs to the side
        // that is not on turn.
        turn = turn.opposite();
        moveCounter++;
        // Example with drawMoves 50: the 50th consecutive pass, move or attack without a destroy
        // sets the result to a draw.
        if (drawCounter >= drawMoves)
            winner = Side.NONE;
    }

    /**
     * Same as copy() followed by apply() on the copy, leaving this situation untouched.
     */
    @Override
    public Situation copyApply(Move move) {
        HierarchySituation copy = new HierarchySituation(this);
        copy.apply(move);
        return copy;
    }

    @Override
    public List<Move> legal() {
        return legal(turn);
    }

    /**
     * Generates every move for the given side. An attack that can still reach its target forces a
     * single DESTROY move. Otherwise moves and attacks are gathered piece by piece. When nothing
     * is possible the result is a lone PASS, and a finished game yields an empty list.
     */
    @Override
    public List<Move> legal(Side side) {
        ArrayList<Move> list = new ArrayList<>();
        if (isFinished())
            return list; // Game finished, no moves allowed
        
        Move ourThreat = threats.get(side);
        Move oppThreat = threats.get(side.opposite());
        
        // If we can finish an attack, do it.
        Move finishMove = attackFinish(ourThreat);
        if (finishMove != null) {
            list.add(finishMove);
            return list;
        }
        
        for (Board.Square s : board.pieces(side)) {
            legal(s.getX(), s.getY(), list, ourThreat, oppThreat);
        }
        
        if (list.size() == 0) // No moves available, pass
            list.add(HierarchyMove.PASS.get(side));
        return list;
    }

    @Override
    public List<Move> legal(Coord place) {
        return legal(place.getX(), place.getY());
    }

    /**
     * Moves for the piece on one square only. When its side must finish an attack, only the
     * attacker's square yields that DESTROY move, and every other square gets an empty list.
     */
    @Override
    public List<Move> legal(int x, int y) {
        ArrayList<Move> list = new ArrayList<>();
        Piece p = board.get(x, y);
        if (p == null)
            return list; // no piece, no moves
        
        Side side = p.getSide();
        Move ourThreat = threats.get(side);
        Move oppThreat = threats.get(side.opposite());
        
        // If we can finish an attack, do it.
        Move finishMove = attackFinish(ourThreat);
        if (finishMove != null) {
            Coord from = finishMove.getFrom();
            if (from.getX() == x && from.getY() == y)
                list.add(finishMove);
            return list;
        }
        
        legal(x, y, list, ourThreat, oppThreat);
        return list;
    }

    @Override
    public boolean mustFinishAttack() {
        return attackFinish(threats.get(turn)) != null;
    }

    @Override
    public boolean canMove(Coord from, Coord to) {
        return canMove(from.getX(), from.getY(), to.getX(), to.getY());
    }

    /**
     * True when the piece can slide along a row or column through empty squares, the target
     * included, no farther than maxMoveDistance. Example: from (2,3) to (2,6) gives dist 3, dx 0,
     * dy 1, and the squares (2,4), (2,5) and (2,6) must all be empty.
     */
    @Override
    public boolean canMove(int fromX, int fromY, int toX, int toY) {
        Piece p = board.get(fromX, fromY);
        if (p == null)
            return false;
        
        int maxDist = maxMoveDistance(p, fromX, fromY);
        int dist = 0;
        int dx = 0, dy = 0;
        
        if (fromX == toX) {
            dist = Math.abs(toY - fromY);
            if (dist == 0)
                return false; // Not moving
            dx = 0;
            // Dividing by dist turns the offset into a unit step of +1 or -1.
            dy = (toY - fromY) / dist;
        } else if (fromY == toY) {
            dist = Math.abs(toX - fromX);
            dx = (toX - fromX) / dist;
            dy = 0;
        } else
            return false; // Not a straight line
        
        if (dist > maxDist)
            return false;
        
        // Traverse the line of spaces from (fromX, fromY) to (toX, toY)
        // and check if those contain some piece.
        for (int i = 1; i <= dist; i++) {
            if (board.get(fromX + i*dx, fromY + i*dy) != null)
                return false;
        }
        
        return true;
    }

    @Override
    public boolean canAttack(Coord from, Coord to) {
        return canAttack(from.getX(), from.getY(), to.getX(), to.getY());
    }

    /**
     * An attack is possible when a breadth-first search from the attacker, limited to the board's
     * firepower for that square, stops at the target square and finds an enemy piece there.
     */
    @Override
    public boolean canAttack(int fromX, int fromY, int toX, int toY) {
        Piece p = board.get(fromX, fromY);
        if (p == null)
            return false;
        
        AttackCheckBFS search = new AttackCheckBFS(
                p.getSide(), toX, toY);
        search.go(board.firepower(p.getSide(), fromX, fromY), fromX, fromY);
        
        return search.can;
    }

    /**
     * Validates a proposed move for the side on turn. The checks run in order: passing, move type,
     * ownership, a forced finish, the attacked piece, the threat's own piece, and finally reach.
     * Anything failing returns false.
     */
    @Override
    public boolean check(Move move) {
        if (move == null)
            return false;
        
        MoveType type = move.getType();
        Move ourThreat = threats.get(turn);
        Move oppThreat = threats.get(turn.opposite());
        
        // A pass is legal only when legal() leaves nothing but the pass itself.
        if (type == MoveType.PASS) {
            List<Move> legal = legal();
            return (legal.size() == 1) &&
                    (legal.get(0).getType() == MoveType.PASS);
        }
        
        if (type != MoveType.MOVE && type != MoveType.ATTACK && type != MoveType.DESTROY)
            return false; // Illegal move type
        
        Piece p = board.get(move.getFrom());
        if (p == null || p.getSide() != turn)
            return false; // Moved piece not controlled by player
        
        // If an attack can be finished, that DESTROY is the only legal move, compared by
        // Move.equals.
        Move finishMove = attackFinish(ourThreat);
        if (finishMove != null)
            return move.equals(finishMove);
        
        if (type == MoveType.DESTROY)
            return false; // Destroying not possible, no attack to finish
        
        Coord from = move.getFrom();
        Coord to = move.getTo();
        // A piece targeted by the opponent's pending attack may neither move nor attack.
        if (oppThreat != null && oppThreat.getType() == MoveType.ATTACK &&
                oppThreat.getTo().equals(from))
            return false; // Piece is under attack
        
        // The piece that made our threat may not act again while the attack is pending. After it
        // destroyed, it may still move but not attack.
        if (ourThreat != null && ourThreat.getFrom().equals(from)) {
            if (type == MoveType.MOVE && ourThreat.getType() == MoveType.DESTROY)
                return canMove(from, to); // exhausted piece may still move
            else
                return false;
        }
        
        // Attacks, like the generator's, require a square whose owner is not the attacking side.
        if (type == MoveType.MOVE)
            return canMove(from, to);
        else
            return board.owner(from) != turn && canAttack(from, to);
    }

    @Override
    public boolean isBlocked(Coord place) {
        return isBlocked(place.getX(), place.getY());
    }

    /**
     * Blocked means frozen by an attack. The attacker counts as blocked only when its target has
     * become unreachable. The attacked piece stays blocked for as long as the attack stands.
     */
    @Override
    public boolean isBlocked(int placeX, int placeY) {
        Piece p = board.get(placeX, placeY);
        if (p == null)
            return false; // empty space can't be blocked
        
        Move ourThreat = threats.get(p.getSide());
        Move oppThreat = threats.get(p.getSide().opposite());
        
        // An attacking piece is blocked when it can no longer reach its
        // target; an attacked piece is always blocked.
        if (ourThreat != null && ourThreat.getType() == MoveType.ATTACK &&
                ourThreat.getFrom().equals(placeX, placeY))
            return !canAttack(placeX, placeY, ourThreat.getTo().getX(),
                    ourThreat.getTo().getY());
        else if (oppThreat != null && oppThreat.getType() == MoveType.ATTACK &&
                oppThreat.getTo().equals(placeX, placeY))
            return true;
        
        return false; // no threat exists, we can't be blocked
    }

    @Override
    public boolean isExhausted(Coord place) {
        return isExhausted(place.getX(), place.getY());
    }

    /**
     * A piece is exhausted when it is the origin of its side's last DESTROY; the flag lasts until
     * that side's threat is replaced.
     */
    @Override
    public boolean isExhausted(int placeX, int placeY) {
        Piece p = board.get(placeX, placeY);
        if (p == null)
            return false; // empty space can't be exhausted

        Move ourThreat = threats.get(p.getSide());
        return (ourThreat != null && ourThreat.getType() == MoveType.DESTROY &&
                ourThreat.getFrom().equals(placeX, placeY));
    }

    /**
     * Builds a move for the side on turn with the pieces currently on both squares, without
     * checking legality; makeAttack and makeDestroy below do the same with their types.
     */
    @Override
    public Move makeMove(Coord from, Coord to) {
        return new HierarchyMove(turn, MoveType.MOVE,
                from, to, board.get(from), board.get(to));
    }

    @Override
    public Move makeMove(int fromX, int fromY, int toX, int toY) {
        return makeMove(eng.makeCoord(fromX, fromY), eng.makeCoord(toX, toY));
    }

    @Override
    public Move makeAttack(Coord from, Coord to) {
        return new HierarchyMove(turn, MoveType.ATTACK,
                from, to, board.get(from), board.get(to));
    }

    @Override
    public Move makeAttack(int fromX, int fromY, int toX, int toY) {
        return makeAttack(eng.makeCoord(fromX, fromY), eng.makeCoord(toX, toY));
    }

    @Override
    public Move makeDestroy(Coord from, Coord to) {
        return new HierarchyMove(turn, MoveType.DESTROY,
                from, to, board.get(from), board.get(to));
    }

    @Override
    public Move makeDestroy(int fromX, int fromY, int toX, int toY) {
        return makeDestroy(eng.makeCoord(fromX, fromY), eng.makeCoord(toX, toY));
    }

    @Override
    public Move makePass() {
        return HierarchyMove.PASS.get(turn);
    }

    /**
     * Only an ATTACK threat has an attacker and target; a DESTROY threat reports through
     * getExhausted instead.
     */
    @Override
    public Coord getAttacker(Side side) {
        Move m = threats.get(side);
        return m != null && m.getType() == MoveType.ATTACK ? m.getFrom() : null;
    }

    @Override
    public Coord getTarget(Side side) {
        Move m = threats.get(side);
        return m != null && m.getType() == MoveType.ATTACK ? m.getTo() : null;
    }
    
    /**
     * The DESTROY's origin square is empty once the exhausted piece has itself been destroyed, and
     * null is returned then.
     */
    @Override
    public Coord getExhausted(Side side) {
        Move m = threats.get(side);
        if (m != null && m.getType() == MoveType.DESTROY) {
            Coord c = m.getFrom();
            if (board.get(c) == null)
                return null; // attacker has been killed and
                             // exhausted. it exists no more.
            return c;
        }
        return null;
    }

    @Override
    public Side getTurn() {
        return turn;
    }

    @Override
    public HierarchyBoard getBoard() {
        return board;
    }

    @Override
    public int getMoves() {
        return moveCounter;
    }

    /**
     * Example: drawMoves 50 and drawCounter 47 leaves 3 half-moves before a draw.
     */
    @Override
    public int getMovesUntilDraw() {
        return drawMoves - drawCounter;
    }

    @Override
    public boolean isFinished() {
        return winner != null;
    }

    @Override
    public Side getWinner() {
        return winner;
    }

    @Override
    public Move getPreviousMove() {
        return previousMove;
    }
    
    public void setWinner(Side side) {
        winner = side;
    }
    
    public void setPreviousMove(Move move) {
        previousMove = move;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("== Hierarchy situation ==\n");
        sb.append("Board:\n");
        sb.append(board);
        sb.append("Turn: ");
        sb.append(turn);
        sb.append('\n');
        sb.append("Winner: ");
        sb.append(winner);
        sb.append('\n');
        sb.append("Threats:\n BLUE: ");
        sb.append(threats.get(Side.BLUE));
        sb.append("\n RED: ");
        sb.append(threats.get(Side.RED));
        sb.append('\n');
        sb.append("Move ");
        sb.append(moveCounter);
        sb.append(", draw counter ");
        sb.append(drawCounter);
        sb.append('/');
        sb.append(drawMoves);
        sb.append('\n');
        return sb.toString();
    }
    
    /**
     * Equal situations share the same engine instance, board, turn, winner, both threats and both
     * counters. previousMove is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HierarchySituation))
            return false;
        
        HierarchySituation s = (HierarchySituation) o;
        if (eng != s.eng)
            return false;
        
        return board.equals(s.board) &&
                turn == s.turn &&
                winner == s.winner &&
                Util.eq(threats.get(Side.BLUE), s.threats.get(Side.BLUE)) &&
                Util.eq(threats.get(Side.RED), s.threats.get(Side.RED)) &&
                moveCounter == s.moveCounter &&
                drawCounter == s.drawCounter;
    }

    /**
     * Combines the same fields equals() compares. The shifts place the move counter and the draw
     * counter in different bit ranges before XOR.
     */
    @Override
    public int hashCode() {
        Move bt = threats.get(Side.BLUE);
        Move rt = threats.get(Side.RED);
        return eng.hashCode() ^ 
                board.hashCode() ^ turn.hashCode() ^
                (winner == null ? 0 : winner.hashCode()) ^
                (bt == null ? 0 : bt.hashCode()) ^
                (rt == null ? 0 : rt.hashCode()) ^
                (moveCounter << 18) ^ (drawCounter << 8);
    }
    
    /**
     * Turns a standing ATTACK into the matching DESTROY, with the same squares and pieces, while
     * the target is still reachable; otherwise returns null.
     */
    private Move attackFinish(Move ourThreat) {
        if (ourThreat != null && ourThreat.getType() == MoveType.ATTACK &&
                canAttack(ourThreat.getFrom(), ourThreat.getTo()))
            return new HierarchyMove(ourThreat.getPlayer(),
                    MoveType.DESTROY, ourThreat.getFrom(), ourThreat.getTo(),
                    ourThreat.getPiece(), ourThreat.getTarget());
        return null;
    }
    
    /**
     * Appends the moves of the piece at (x, y) to list. Steps come first in the four straight
     * directions, then attacks found by the breadth-first search.
     */
    private void legal(int x, int y, List<Move> list, Move ourThreat, Move oppThreat) {
        // A piece under attack can't act
        if (oppThreat != null && oppThreat.getType() == MoveType.ATTACK &&
                oppThreat.getTo().equals(x, y))
            return;
        
        // Set when this piece made our last DESTROY; it may still move but may not start a new
        // attack.
        boolean isTired = false;
        
        // Is this piece the origin of our current threat?
        if (ourThreat != null && ourThreat.getFrom().equals(x, y)) {
            if (ourThreat.getType() == MoveType.ATTACK)
                return;
            isTired = true; // exhausted piece may move but not attack
        }
        
        Piece p = board.get(x, y);
        if (p == null)
            return; // No piece at (x, y)
        
        Side s = p.getSide();
        int maxDist = maxMoveDistance(p, x, y);
        
        // Each ray stops at the board edge, at maxDist, or before the first occupied square. So
        // pieces block movement, and a move never lands on a piece.
        for (int d = 1; d <= maxDist && x + d < width &&
                board.get(x + d, y) == null; d++)
            list.add(new HierarchyMove(s, MoveType.MOVE,
                    eng.makeCoord(x, y), eng.makeCoord(x + d, y), p, null));
        for (int d = 1; d <= maxDist && x - d >= 0 &&
                board.get(x - d, y) == null; d++)
            list.add(new HierarchyMove(s, MoveType.MOVE,
                    eng.makeCoord(x, y), eng.makeCoord(x - d, y), p, null));
        for (int d = 1; d <= maxDist && y + d < height &&
                board.get(x, y + d) == null; d++)
            list.add(new HierarchyMove(s, MoveType.MOVE,
                    eng.makeCoord(x, y), eng.makeCoord(x, y + d), p, null));
        for (int d = 1; d <= maxDist && y - d >= 0 &&
                board.get(x, y - d) == null; d++)
            list.add(new HierarchyMove(s, MoveType.MOVE,
                    eng.makeCoord(x, y), eng.makeCoord(x, y - d), p, null));
        
        // Attacks are only possible from squares not owned by our side.
        if (!isTired && board.owner(x, y) != s) {
            // The firepower is the search depth. A value below 1 means no square beyond the piece
            // can be reached, so no attacks are added.
            int firepower = board.firepower(s, x, y);
            if (firepower < 1)
                return;
            addTargets(s, p, x, y, firepower, list);
        }
    }
    
    private void addTargets(Side s, Piece p, int x, int y, int fp,
            List<Move> list) {
        AttackMovesBFS search = new AttackMovesBFS(
                s, p, eng.makeCoord(x, y), list);
        search.go(fp, x, y);
    }
    
    /**
     * The piece's value is its move range, except that a value-1 piece standing on its own side's
     * territory moves up to 2.
     */
    private int maxMoveDistance(Piece p, int x, int y) {
        int d = p.getValue();
        
        // 1-valued pieces move up to two squares on their own territory
        if (d == 1 && board.owner(x, y) == p.getSide())
            d = 2;
        
        return d;
    }
    
    /**
     * Breadth-first search over the grid. Pieces stop the search and are reported to handle(), and
     * empty squares are expanded until the depth runs out. Each instance is single-use because its
     * visited set is never cleared.
     */
    private abstract class TargetBFS {
        // nodes stores indices of (x, y) in the form:
        //
        // x + width*y + distance*(width*height)
        //
        // base = x + width*y
        //
        // bx = base % width
        // by = base / width
        
        private Util.IntQueue nodes;
        private BitSet visited;
        
        /**
         * Called for each piece the search reaches other than the starting one; returning true
         * ends the whole search.
         */
        protected abstract boolean handle(Piece tp, int tx, int ty);
        
        public TargetBFS() {
            nodes = new Util.IntQueue();
            visited = new BitSet(width * height);
        }
        
        // Breadth-first search from (x, y) through empty squares up to
        // the given depth; each reached piece is passed to handle().
        // Returns true if handle() stopped the search.
        public boolean go(int depth, int x, int y) {
            // Worked example with width 5 and height 4: wh is 20, and square (2,1) reached at
            // distance 2 is stored as 7 + 2*20 = 47.
            int wh = width*height;
            int startIdx = y * width + x;
            nodes.add(startIdx);
            
            while (!nodes.isEmpty()) {
                int idx = nodes.remove();
                
                // From 47: bidx 47 % 20 = 7, and bx 47 % 5 = 2, which holds because wh is a
                // multiple of width.
                int bidx = idx % wh;
                int bx = idx % width;
                visited.set(bidx);
                
                // Reached a piece other than the starting one
                Piece p = board.get(bidx);
                // A piece of either side ends that path, so the search passes only through empty
                // squares; the start square is skipped here so it can expand.
                if (p != null && bidx != startIdx) {
                    if (handle(p, bx, bidx / width))
                        return true;
                    // Squares behind a piece are not explored, however much depth is left.
                    continue;
                }
                
                // Extract our distance information
                int d = idx / wh;
                // The queue index divided by wh gives back the distance, 47 / 20 = 2 in the
                // example.
                if (d >= depth)
                    continue; // no need to expand anymore
                
                // Neighbours get the next distance encoded in their index
                d = (d+1) * wh;
                // Squares are marked visited when queued, so each is queued at most once, at its
                // shortest distance.
                if (bx > 0 && !visited.get(bidx-1)) {
                    visited.set(bidx-1);
                    nodes.add(bidx-1 + d);
                }
                if ((bx + 1) < width && !visited.get(bidx+1)) {
                    visited.set(bidx+1);
                    nodes.add(bidx+1 + d);
                }
                // bidx >= width means the square is not in row 0, so the square above exists.
                if (bidx >= width && !visited.get(bidx - width)) {
                    visited.set(bidx - width);
                    nodes.add(bidx - width + d);
                }
                // bidx < wh - width means the square is not in the last row, so the square below
                // exists.
                if (bidx < (wh - width) && !visited.get(bidx + width)) {
                    visited.set(bidx + width);
                    nodes.add(bidx + width + d);
                }
            }
            
            return false;
        }
    }
    
    /**
     * Adds an ATTACK move for every enemy piece the search reaches. It never stops early, so all
     * reachable targets are listed.
     */
    private class AttackMovesBFS extends TargetBFS {
        // Collects possible attack moves against enemy pieces
        private Side s;
        private Piece p;
        private Coord from;
        private List<Move> list;
        
        private AttackMovesBFS(Side s,
                Piece p, Coord from, List<Move> list) {
            this.s = s;
            this.p = p;
            this.from = from;
            this.list = list;
        }
        
        @Override
        protected boolean handle(Piece tp, int tx, int ty) {
            if (tp.getSide() != s)
                list.add(new HierarchyMove(s, MoveType.ATTACK,
                        from, eng.makeCoord(tx, ty), p, tp));
            return false;
        }
    }
    
    /**
     * Stops as soon as the search reaches the target square. It sets can only if the piece found
     * there belongs to the other side.
     */
    private class AttackCheckBFS extends TargetBFS {
        // Checks whether the search reaches an enemy piece at (x, y)
        private Side attacker;
        private int x, y; // target position
        private boolean can;
        
        private AttackCheckBFS(Side attacker, int x, int y) {
            this.attacker = attacker;
            this.x = x;
            this.y = y;
            can = false;
        }
        
        @Override
        protected boolean handle(Piece tp, int tx, int ty) {
            if (tx == x && ty == y) {
                if (tp.getSide() != attacker)
                    can = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Appends the situation to the board's encoding in this order: turn, winner, both threats,
     * move counter, draw counter, previous move, then a final set bit. The decoding constructor
     * reads the same fields back in the same order.
     */
    @Override
    public BitSet encode(BitSet bits) {
        if (bits == null)
            bits = new BitSet();
        
        board.encode(bits);
        
        // BitSet.length() - 1 is the highest set bit after the board's encoding, so that bit is
        // reused for the turn flag.
        int at = bits.length() - 1;
        if (turn == Side.RED)
            bits.set(at); // true for red
        else
            bits.clear(at); // false for blue
        at++;

        // Winner codes: 0 game running, 1 draw, 2 blue, 3 red.
        if (winner == null)
            HierarchyEngine.bwrite(bits, at, 0, 2);
        else if (winner == Side.NONE)
            HierarchyEngine.bwrite(bits, at, 1, 2);
        else if (winner == Side.BLUE)
            HierarchyEngine.bwrite(bits, at, 2, 2);
        else
            HierarchyEngine.bwrite(bits, at, 3, 2);
        at += 2;
        
        at = encodeThreat(Side.BLUE, bits, at, eng.bits.coord2);
        at = encodeThreat(Side.RED, bits, at, eng.bits.coord2);
        
        // The move counter is written in 7-bit groups, low group first, with the high bit flagging
        // more bytes. Example: 300 gives 44|128 = 172, then 2.
        int mc = moveCounter;
        do {
            int val = mc & 127;
            if (mc > 127)
                val |= 128; // continuation bit, more bytes follow
            HierarchyEngine.bwrite(bits, at, val, 8);
            mc >>= 7;
            at += 8;
        } while (mc > 0);
        // The draw counter uses a fixed width from the engine, so it must stay below 2 to the
        // power of that width.
        HierarchyEngine.bwrite(bits, at, drawCounter, eng.bits.dcount);
        at += eng.bits.dcount;
        
        // Identifiers: 0 -> null, 1 -> pass, 2 -> move, 3 -> attack-or-destroy
        int mtype = 0;
        // Attack and destroy share code 3; the decoder tells them apart by whether the target
        // square is still occupied.
        if (previousMove != null) {
            MoveType t = previousMove.getType();
            if (t == MoveType.PASS)
                mtype = 1;
            else if (t == MoveType.MOVE)
                mtype = 2;
            else
                mtype = 3;
        }
        HierarchyEngine.bwrite(bits, at, mtype, 2);
        at += 2;
        
        if (mtype >= 2) {
            Coord from = previousMove.getFrom();
            Coord to = previousMove.getTo();
            // From and to squares are packed as ((fromY*width + fromX)*height + toY)*width + toX.
            // With width 5 and height 4, from (2,1) to (3,0) gives 143.
            HierarchyEngine.bwrite(bits, at, ((from.getY()*width + from.getX())*
                    height + to.getY())*width + to.getX(),
                    eng.bits.coord2);
            at += eng.bits.coord2;
            
            // The target's side and value are stored with the value minus one, so the decoder can
            // rebuild a piece that is no longer on the board.
            if (mtype == 3) {
                Piece target = previousMove.getTarget();
                if (target.getSide() == Side.RED)
                    bits.set(at);
                else
                    bits.clear(at);
                at++;
                HierarchyEngine.bwrite(bits, at, target.getValue() - 1, eng.bits.pval);
                at += eng.bits.pval;
            }
        }
        
        // Marks the end, so the highest set bit sits just past the last field.
        bits.set(at); // end of situation
        
        return bits;
    }

    /**
     * Rebuilds a situation from encode()'s output. It decodes the board first, then reads the
     * fields from where the board's encoding ends, in the order encode() wrote them.
     */
    public HierarchySituation(HierarchyEngine eng, BitSet bits) {
        this.eng = eng;
        width = eng.getBoardWidth();
        height = eng.getBoardHeight();
        drawMoves = eng.getDrawMoves();
        int p = eng.getMaxPiece();
        
        board = new HierarchyBoard(eng, bits);
        
        boolean blueAlive = false;
        boolean redAlive = false;
        // Pieces with the engine's maximum value are searched for. A side that has lost its last
        // such piece has lost the game, and both missing is rejected.
        for (Board.Square s : board.pieces(Side.BLUE)) {
            if (s.getPiece().getValue() == p) {
                blueAlive = true;
                break;
            }
        }
        for (Board.Square s : board.pieces(Side.RED)) {
            if (s.getPiece().getValue() == p) {
                redAlive = true;
                break;
            }
        }
        if (!blueAlive && !redAlive)
            throw new IllegalArgumentException("Impossible situation: both players gone");
        if (!blueAlive)
            winner = Side.RED;
        else if (!redAlive)
            winner = Side.BLUE;
        
        // board.blen is where the board's encoding ends, which is the bit the encoder reused for
        // the turn flag.
        int at = board.blen;
        
        if (bits.get(at++))
            turn = Side.RED;
        else
            turn = Side.BLUE;
        
        // A stored code of 0 keeps any winner already found from the missing pieces; codes 1 to 3
        // override it.
        int winr = HierarchyEngine.bread(bits, at, 2);
        if (winr == 1)
            winner = Side.NONE;
        else if (winr == 2)
            winner = Side.BLUE;
        else if (winr == 3)
            winner = Side.RED;
        at += 2;
        
        threats = new EnumMap<>(Side.class);
        at = decodeThreat(Side.BLUE, bits, at, eng.bits.coord2);
        at = decodeThreat(Side.RED, bits, at, eng.bits.coord2);
        
        // Reverses the 7-bit groups: 172 then 2 gives 44 | (2 << 7) = 300.
        moveCounter = 0;
        int mc = 0, mci = 0;
        do {
            mc = HierarchyEngine.bread(bits, at, 8);
            at += 8;
            moveCounter |= (mc & 127) << (mci++ * 7);
        } while ((mc & 128) != 0); // check if more data available
        drawCounter = HierarchyEngine.bread(bits, at, eng.bits.dcount);
        at += eng.bits.dcount;
        // Matches apply(): a draw counter at the limit means the game ended in a draw.
        if (drawCounter >= drawMoves)
            winner = Side.NONE;
        
        int mtype = HierarchyEngine.bread(bits, at, 2);
        at += 2;
        
        if (mtype == 0)
            previousMove = null;
        else if (mtype == 1) {
            // The previous move was made by the side not on turn, since apply() flips the turn
            // after recording it.
            previousMove = HierarchyMove.PASS.get(turn.opposite());
        } else {
            int coord2 = HierarchyEngine.bread(bits, at, eng.bits.coord2);
            at += eng.bits.coord2;
            // Unpacks in reverse: 143 gives toX 3, toY 0, fromX 2, fromY 1 with width 5 and height
            // 4.
            int tox = coord2 % width; coord2 /= width;
            int toy = coord2 % height; coord2 /= height;
            int fromx = coord2 % width; coord2 /= width;
            int fromy = coord2;

            if (mtype == 2) {
                // The move has already been applied, so the moving piece now sits on the
                // to-square.
                previousMove = new HierarchyMove(turn.opposite(), MoveType.MOVE,
                        eng.makeCoord(fromx, fromy), eng.makeCoord(tox, toy),
                        board.get(tox, toy), null);
            } else {
                // An occupied target square means the attack is still pending, so the type stays
                // ATTACK and the stored side and value bits are not read.
                Piece killed  = board.get(tox, toy);
                MoveType type = MoveType.ATTACK;
                
                // An empty target square means the target was destroyed;
                // its side and value are read from the stored bits.
                if (killed == null) {
                    Side kside = Side.BLUE;
                    if (bits.get(at++))
                        kside = Side.RED;
                    int kval = HierarchyEngine.bread(bits, at, eng.bits.pval) + 1;
                    at += eng.bits.pval;
                    type = MoveType.DESTROY;
                    killed = eng.makePiece(kside, kval);
                }

                previousMove = new HierarchyMove(turn.opposite(), type,
                        eng.makeCoord(fromx, fromy), eng.makeCoord(tox, toy),
                        board.get(fromx, fromy), killed);
            }
        }
    }
    
    /**
     * Writes one presence bit; a present threat adds a type bit, set for DESTROY, and the packed
     * from and to squares. Returns the next free bit index.
     */
    private int encodeThreat(Side side, BitSet bits, int at, int coord2bits) {
        Move tmove = threats.get(side);

        if (tmove == null) {
            ++at;
            return at;
        }
        
        bits.set(at++);
        if (tmove.getType() == MoveType.DESTROY)
            bits.set(at);
        ++at;
        Coord from = tmove.getFrom();
        Coord to = tmove.getTo();
        // Same packing as the previous move's squares: ((fromY*width + fromX)*height + toY)*width
        // + toX.
        int coord2 = 0;
        coord2 += from.getY();
        coord2 *= width;
        coord2 += from.getX();
        coord2 *= height;
        coord2 += to.getY();
        coord2 *= width;
        coord2 += to.getX();
        HierarchyEngine.bwrite(bits, at, coord2, coord2bits);
        at += coord2bits;
        
        return at;
    }
    
    /**
     * Reads one threat written by encodeThreat and returns the next bit index. When the presence
     * bit is clear, the side's threat stays absent from the new map.
     */
    private int decodeThreat(Side side, BitSet bits, int at, int coord2bits) {
        if (!bits.get(at++))
            return at;
        
        MoveType t = MoveType.ATTACK;
        if (bits.get(at++))
            t = MoveType.DESTROY;

        int coord2 = HierarchyEngine.bread(bits, at, coord2bits);
        at += coord2bits;
        int tox = coord2 % width; coord2 /= width;
        int toy = coord2 % height; coord2 /= height;
        int fromx = coord2 % width; coord2 /= width;
        int fromy = coord2;
        
        // The threat's pieces are read from the decoded board; for a DESTROY the target square is
        // empty, so the target piece is null.
        threats.put(side, new HierarchyMove(side, t,
                eng.makeCoord(fromx, fromy), eng.makeCoord(tox, toy),
                board.get(fromx, fromy), board.get(tox, toy)));
        
        return at;
    }
    
}
