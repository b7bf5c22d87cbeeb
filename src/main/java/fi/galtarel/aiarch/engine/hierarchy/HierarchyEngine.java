package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Board;
import fi.galtarel.aiarch.game.hierarchy.Coord;
import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;
import fi.galtarel.aiarch.game.hierarchy.TimeLimiter;

import java.util.BitSet;
import java.util.EnumMap;

/** Game engine for the Hierarchy Game.
 */
public class HierarchyEngine implements Engine {
    /** Side that moves first, if no starter specified explicitly */
    public static final Side DEFAULT_STARTER = Side.BLUE;
    /** Default draw move count, if no other draw move count specified */
    public static final int DEFAULT_DRAWMOVES = 100;
    /** Default engine. The board is 9 x 9 and the game has 6 pieces. */
    public static final HierarchyEngine DEFAULT = new HierarchyEngine(9, 9, 6);

    /** Creates a Hierarchy game engine with the default first-moving
     *  side and draw move count.
     */
    public HierarchyEngine() {
	// DEFAULT must exist before this constructor runs. It is declared after DEFAULT_STARTER
	// because its own constructor reads that field.
	this(DEFAULT.boardWidth, DEFAULT.boardHeight, DEFAULT.maxPiece);
    }

    /** Creates a Hierarchy game engine with the specified
     *  parameters and the default first-moving side and draw move count.
     *
     *  @param boardWidth Horizontal size of board
     *  @param boardHeight Vertical size of board
     *  @param maxPiece Highest piece value in the game
     */
    public HierarchyEngine(int boardWidth, int boardHeight, int maxPiece) {
	this.boardWidth = boardWidth;
	this.boardHeight = boardHeight;
	this.maxPiece = maxPiece;
	this.starter = DEFAULT_STARTER;
	this.drawMoves = DEFAULT_DRAWMOVES;
	// A maxPiece above the board limit is rejected; at most 8 is allowed on a 9 x 9 board.
	if (maxPiece > HierarchyBoard.maxPieces(boardWidth, boardHeight))
	    throw new IllegalArgumentException("Too many pieces for board");
	pieces = new EnumMap<Side, HierarchyPiece[]>(Side.class);
	HierarchyPiece[] bluePieces = new HierarchyPiece[maxPiece];
	pieces.put(Side.BLUE, bluePieces);
	HierarchyPiece[] redPieces = new HierarchyPiece[maxPiece];
	pieces.put(Side.RED, redPieces);
	// There is one shared piece object per side and value, and makePiece hands out these same
	// instances.
	for (int p = 0; p < maxPiece; p++) {
	    bluePieces[p] = new HierarchyPiece(Side.BLUE, p + 1);
	    redPieces[p] = new HierarchyPiece(Side.RED, p + 1);
	}
	// Every on-board coordinate is created once and reused by makeCoord.
	coords = new HierarchyCoord[boardWidth * boardHeight];
	int idx = 0;
	for (int y = 0; y < boardHeight; y++)
	    for (int x = 0; x < boardWidth; x++)
		coords[idx++] = new HierarchyCoord(x, y);
	// Nbits reads drawMoves and the board size, so it must be built after they are set.
	bits = new Nbits();
    }

    /** Creates a Hierarchy game engine with the specified parameters and the default draw move count.
     *
     *  @param boardWidth Horizontal size of board
     *  @param boardHeight Vertical size of board
     *  @param maxPiece Highest piece value in the game
     *  @param starter Side that moves first.
     */
    public HierarchyEngine(int boardWidth, int boardHeight, int maxPiece, Side starter) {
	this(boardWidth, boardHeight, maxPiece);
	this.starter = starter;
    }

    /** Creates a Hierarchy game engine with the specified parameters.
     *
     *  @param boardWidth Horizontal size of board
     *  @param boardHeight Vertical size of board
     *  @param maxPiece Highest piece value in the game
     *  @param starter Side that moves first.
     *  @param drawMoves Draw move count
     */
    public HierarchyEngine(int boardWidth, int boardHeight, int maxPiece, Side starter, int drawMoves) {
	this(boardWidth, boardHeight, maxPiece, starter);
	this.drawMoves = drawMoves;
	// Rebuilt so that dcount matches the new drawMoves.
	bits = new Nbits();
    }

    @Override
    public int getBoardWidth() { return boardWidth; }
    @Override
    public int getBoardHeight() { return boardHeight; }
    @Override
    public int getMaxPiece() { return maxPiece; }
    @Override
    public Side getStarter() { return starter; }
    @Override
    public int getDrawMoves() { return drawMoves; }
    @Override
    public Piece makePiece(Side side, int value) {
	HierarchyPiece[] p = pieces.get(side);
	if (p == null) throw new IllegalArgumentException("Side does not have pieces");
	if (value < 1 || value > p.length) throw new IllegalArgumentException("Piece value out of range");
	return p[value - 1];
    }
    @Override
    public Coord makeCoord(int x, int y) {
	// Off-board coordinates are not cached; each call returns a new object.
	if (x < 0 || y < 0 || x >= boardWidth || y >= boardHeight)
	    return new HierarchyCoord(x, y);
	int pos = y * boardWidth + x;
	HierarchyCoord c = coords[pos];
	if (c == null) coords[pos] = c = new HierarchyCoord(x, y);
	return c;
    }
    public Situation makeInitial() { return new HierarchySituation(this); }

    @Override public boolean isTimeLimit() { return limiter != null; }
    @Override public int getTimeLimit() {
	// Without a limiter, time is reported as Integer.MAX_VALUE.
	if (limiter != null) return limiter.getTimeLimit();
	else return Integer.MAX_VALUE;
    }
    @Override public int getTimeLeft() {
	if (limiter != null) return limiter.getTimeLeft();
	else return Integer.MAX_VALUE;
    }

    @Override public Situation decode(BitSet bits) { return new HierarchySituation(this, bits); }
    @Override public Board decodeBoard(BitSet bits) { return new HierarchyBoard(this, bits); }

    /** Sets the time limiting module. The time limiter defines
        how many milliseconds the players have to make their
        moves.
    */
    public void setTimeLimiter(TimeLimiter limiter) {
	this.limiter = limiter;
    }

    private int boardWidth, boardHeight, maxPiece;
    private Side starter;
    private int drawMoves;
    private TimeLimiter limiter = null;
    private EnumMap<Side,HierarchyPiece[]> pieces;
    private HierarchyCoord[] coords;
    Nbits bits;

    /**
     * Writes bit i of value to position at + i, lowest first, and only ever sets bits. The range
     * must be clear beforehand, as encode() ensures. Bits above size are dropped, and non-positive
     * values write nothing.
     */
    static void bwrite(BitSet bits, int at, int value, int size) {
	for (int i = 0; i < size && value > 0; i++, value >>= 1) {
	    if ((value & 1) != 0) bits.set(at + i);
	}
    }
    /**
     * Reads the highest position first so the result mirrors bwrite. With size 3, set bits at at
     * and at + 2 read as 5.
     */
    static int bread(BitSet bits, int at, int size) {
	int value = 0;
	for (int i = size - 1; i >= 0; i--) {
	    value <<= 1;
	    value |= (bits.get(at + i) ? 1 : 0);
	}
	return value;
    }

    class Nbits {
	int coord, coord2, pval, pcount, dcount;
	private Nbits() {
	    // For 9 x 9, coord is 7 bits (index up to 80) and coord2 is 13 bits (up to 6560).
	    coord = bitsfor(boardWidth * boardHeight - 1);
	    coord2 = bitsfor(boardWidth * boardHeight * boardWidth * boardHeight - 1);
	    // For maxPiece 6, pval is 3 bits.
	    pval = bitsfor(maxPiece - 1);
	    pcount = 1;
	    // Product 2 * 3 * ... * (maxPiece + 1), the number of packed count combinations. For
	    // maxPiece 6 this is 7! = 5040, needing 13 bits.
	    for (int cp = maxPiece, n = 2; cp >= 1; cp--, n++) {
		pcount *= n;
	    }
	    pcount = bitsfor(pcount - 1);
	    // A drawMoves of 100 needs 7 bits.
	    dcount = bitsfor(drawMoves);
	}

	/**
	 * Bits needed to write n: 0 gives 0, 5 gives 3, 8 gives 4.
	 */
	private int bitsfor(int n) {
	    int bits = 0;
	    while (n > 0) {
		n >>= 1;
		bits++;
	    }
	    return bits;
	}
    }
}
