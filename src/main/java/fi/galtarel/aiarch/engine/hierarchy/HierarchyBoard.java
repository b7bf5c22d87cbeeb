/*
 * Keeps a Hierarchy Game board as a row-major array of pieces, with square (x, y) at index y*w+x,
 * and takes its width, height and top piece value from its engine. A board is built empty, in the
 * starting layout, as a copy, or from a bit set. apply changes the board in place, and copyApply
 * leaves it unchanged. The home zones are the triangles whose squares lie fewer than p steps from
 * the top-left corner (blue) or the bottom-right corner (red). The bit encoding writes blue and
 * then red, and decoding reads the same fields in the same order.
 */
package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Board;
import fi.galtarel.aiarch.game.hierarchy.Coord;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Concrete implementation for Board class implementing the Hierarchy Game.
 */
public class HierarchyBoard implements Board {
    /** Makes an empty or an initial board of the specified size.
     *
     *  @param eng Engine instance for the board
     *  @param init Whether to place the initial set of pieces of the specified size on the board
     */
    public HierarchyBoard(HierarchyEngine eng, boolean init) {
	this.eng = eng;
	w = eng.getBoardWidth();
	h = eng.getBoardHeight();
	p = eng.getMaxPiece();
	data = new Piece[w * h];
	if (init) {
	    for (int row = 0; row < h; row++)
		for (int col = 0; col < w; col++) {
		    int idx = row * w + col;
		    // Blue fills the squares where col+row < p, and the value drops by one per
		    // anti-diagonal. With p=6, (0,0) holds 6 and (5,0) holds 1.
		    if (col < p - row) {
			data[idx] = eng.makePiece(Side.BLUE, p - col - row);
		    } else if (col >= w + h - p - row - 1) {
			data[idx] = eng.makePiece(Side.RED, p - w - h + col + row + 2);
		    }
		}
	}
    }

    /** Makes a copy of the given HierarchyBoard
     *
     *  @param b Source board
     */
    public HierarchyBoard(HierarchyBoard b) {
	this.eng = b.eng;
	this.w = b.w;
	this.h = b.h;
	this.p = b.p;
	data = new Piece[w * h];
	// Only piece references are copied, so both boards share the piece objects that the engine
	// hands out.
	System.arraycopy(b.data, 0, data, 0, w * h);
    }

    public Board copy() { return new HierarchyBoard(this); }

    public void apply(Move m) { move(m.getFrom(), m.getTo()); }

    public Board copyApply(Move move) {
	HierarchyBoard copy = new HierarchyBoard(this);
	copy.apply(move);
	return copy;
    }

    public Side owner(Coord c) {
	return owner(c.getX(), c.getY());
    }

    public Side owner(int x, int y) {
	if (x + y < p) return Side.BLUE;
	// (w-1-x)+(h-1-y) is the step distance from the bottom-right corner, so red's zone mirrors
	// blue's.
	if (w - x + h - y - 2 < p) return Side.RED;
	return Side.NONE;
    }

    public int firepower(Side s, Coord c) {
	return firepower(s, c.getX(), c.getY());
    }

    /**
     * Sums the orthogonal neighbours, with own pieces counting plus and enemy pieces minus. An own
     * 3 to the left and an enemy 5 above give -2.
     */
    public int firepower(Side s, int x, int y) {
	int fp = 0;
	if (x > 0) fp += fp(s, x - 1, y);
	if (x + 1 < w) fp += fp(s, x + 1, y);
	if (y > 0) fp += fp(s, x, y - 1);
	if (y + 1 < h) fp += fp(s, x, y + 1);
	return fp;
    }

    public Piece get(Coord c) {
	return get(c.getX(), c.getY());
    }

    public Piece get(int x, int y) {
	if (x < 0 || x >= w || y < 0 || y >= h)
	    throw new IllegalArgumentException("HierarchyBoard position (" + x + "," + y + ") out of range");
	return data[y * w + x];
    }

    /**
     * This has no range check, so idx must be in 0..w*h-1.
     */
    Piece get(int idx) { return data[idx]; }

    public void put(Coord c, Piece p) {
	put(c.getX(), c.getY(), p);
    }

    public void put(int x, int y, Piece p) {
	if (x < 0 || x >= w || y < 0 || y >= h)
	    throw new IllegalArgumentException("HierarchyBoard position (" + x + "," + y + ") out of range");
	data[y * w + x] = p;
    }

    public Iterable<Square> pieces(final Side side) {
	return new Iterable<Square>() {
	    public Iterator<Square> iterator() {
		return new BoardIterator(side);
	    }
	};
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("     ");
        for (int col = 0; col < w; col++)
            sb.append(String.format("%-3d ", col));
        sb.append('\n');
	for (int row = 0; row < h; row++) {
            sb.append(String.format("%3d: ", row));
	    for (int col = 0; col < w; col++) {
		Piece p = data[row * w + col];
		if (p == null) sb.append("    ");
		else {
                    sb.append(p.getSide().toString().charAt(0));
                    sb.append(String.format("%-3d", p.getValue()));
                }
	    }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Engines are compared by identity, and pieces by their own equals.
     */
    @Override public boolean equals(Object o) {
	if (!(o instanceof HierarchyBoard)) return false;
	HierarchyBoard b = (HierarchyBoard) o;
	if (eng != b.eng) return false;
  	return Arrays.equals(data, b.data);
    }

    @Override public int hashCode() {
	return eng.hashCode() ^ Arrays.hashCode(data);
    }

    private void move(Coord from, Coord to) {
	int fromX = from.getX(), fromY = from.getY(),
	    toX = to.getX(), toY = to.getY();
	Piece p = get(fromX, fromY);
	// The source is cleared before the target is written, so a move with from equal to to leaves
	// the piece in place. Whatever stood on the target is overwritten.
	put(fromX, fromY, null);
	put(toX, toY, p);
    }

    private int fp(Side s, int x, int y) {
	Piece p = data[y * w + x];
	if (p == null) return 0;
	if (p.getSide() == s) return p.getValue();
	else return -p.getValue();
    }

    /**
     * Swaps so that w >= h. For 9x9 the result is 8.
     */
    public static int maxPieces(int w, int h) {
	if (h > w) { int t = h; h = w; w = t; }
	return w - (w - h) / 2 - 1;
    }

    /**
     * Each next() returns this same object with pos moved on, so a square's data must be read
     * before the next call. A null side skips nothing and yields every square, empty ones
     * included.
     */
    private class BoardIterator implements Iterator<Square>, Square {
	private BoardIterator(Side side) {
	    this.side = side; scan = 0; pos = -1; maxPos = data.length;
	}
	public boolean hasNext() {
	    while (scan < maxPos &&
		   side != null &&
		   (data[scan] == null ||
		    data[scan].getSide() != side)) scan++;
	    return scan < maxPos;
	}
	public Square next() {
	    if (!hasNext()) throw new NoSuchElementException();
	    pos = scan++;
	    return this;
	}
	public void remove() {
	    throw new UnsupportedOperationException("HierarchyBoard piece-iterator does not support remove()");
	}

	// Square interface
	public Piece getPiece() { return data[pos]; }
	public int getX() { return pos % w; }
	public int getY() { return pos / w; }
	public Side getOwner() { return owner(getX(), getY()); }
	private int scan, pos, maxPos;
	private Side side;
    }

    int blen = 0; //Bit length read when decoding a HierarchyBoard from bits
    @Override public void encode(BitSet bits) {
	// Clearing is required because bwrite only sets bits.
	bits.clear();
	int at = 0;
	at = encodePieces(Side.BLUE, bits, at, eng.bits.pcount, eng.bits.coord);
	at = encodePieces(Side.RED, bits, at, eng.bits.pcount, eng.bits.coord);
	// A final set bit just past the data makes bits.length() equal at+1 even when the last fields
	// are all zero.
	bits.set(at);
    }

    public HierarchyBoard(HierarchyEngine eng, BitSet bits) {
	this(eng, false);
	int at = 0;
	at = decodePieces(Side.BLUE, bits, at, eng.bits.pcount, eng.bits.coord);
	at = decodePieces(Side.RED, bits, at, eng.bits.pcount, eng.bits.coord);
	// Records how many bits the board fields took.
	blen = at;
    }

    private int encodePieces(Side side, BitSet bits, int at, int pcountbits, int coordbits) {
	int p = eng.getMaxPiece();
	int np = 0;
	// np = p(p+1)/2, the number of pieces per side in the starting layout.
	for (int i = p, n = 1; i >= 1; i--, n++) np += n;
	int[] counts = new int[p];
	for (Square sq: pieces(side)) {
	    counts[sq.getPiece().getValue() - 1]++;
	}
	int pcount = 0;
	// Packs the per-value counts in mixed radix, where value v has radix p-v+2. This relies on at
	// most p-v+1 pieces of value v. With p=2, one 1 and one 2 give 1*2+1 = 3. The same pass turns
	// counts into running totals.
	for (int k = 0; k < p; k++) {
	    pcount += counts[k];
	    pcount *= p - k;
	    if (k > 0) counts[k] += counts[k - 1];
	}
	HierarchyEngine.bwrite(bits, at, pcount, pcountbits);
	at += pcountbits;
	int[] ns = new int[p]; //For counting / slots for individual value counters
	int[] xs = new int[np], ys = new int[np]; //Coordinates, sorted by value
	// Groups the coordinates by ascending value, with slots for value v starting after all lower
	// values. Within a value, squares keep scan order.
	for (Square sq: pieces(side)) {
	    int pv = sq.getPiece().getValue() - 1;
	    int pstart = 0;
	    if (pv > 0) {
		pstart = counts[pv - 1];
	    }
	    xs[pstart + ns[pv]] = sq.getX();
	    ys[pstart + ns[pv]] = sq.getY();
	    ns[pv]++;
	}
	for (int k = 0; k < counts[p - 1]; k++) {
	    HierarchyEngine.bwrite(bits, at, ys[k] * w + xs[k], coordbits);
	    at += coordbits;
	}

	return at;
    }

    private int decodePieces(Side side, BitSet bits, int at, int pcountbits, int coordbits) {
	int p = eng.getMaxPiece();
	int[] counts = new int[p];
	int pcount = HierarchyEngine.bread(bits, at, pcountbits);
	at += pcountbits;
	// Unpacks the digits from the highest value down. For 3 with p=2: 3%2=1 gives one 2, and then
	// 1%3=1 gives one 1.
	for (int i = p - 1, mod = 2; i >= 0; i--, mod++) {
	    counts[i] = pcount % mod;
	    pcount /= mod;
	}
	// Reads the coordinates in the same ascending value order that encodePieces wrote them.
	for (int pv = 0; pv < p; pv++) {
	    for (int k = 0; k < counts[pv]; k++) {
		int c = HierarchyEngine.bread(bits, at, coordbits);
		at += coordbits;
		put(c % w, c / w, eng.makePiece(side, pv + 1));
	    }
	}
	return at;
    }

    private HierarchyEngine eng;
    private int w, h, p;
    private Piece[] data;
}
