package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Board;
import fi.galtarel.aiarch.game.hierarchy.Coord;
import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.MoveType;
import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;

/**
 * That board, the reason for all this fuss.
 */
public class BoardView extends JComponent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each of the six flag arrays holds one entry per cell, indexed y * bw + x. The size hints
	 * reserve one pixel for each of the bw + 1 grid lines. For example, bw = 8 and a default tile
	 * size of 40 give a preferred width of 8 * 40 + 9 = 329.
	 */
	public BoardView(TileSet tiles, Engine eng) {
		this.tiles = tiles;
		this.bw = eng.getBoardWidth();
		this.bh = eng.getBoardHeight();
		
		hasMoves       = new boolean[bw * bh];
		deEmphasis     = new boolean[bw * bh];
		isTarget       = new boolean[bw * bh];
		isUnderAttack  = new boolean[bw * bh];
		isAttacking    = new boolean[bw * bh];
		isExhausted    = new boolean[bw * bh];
		
		int ds = tiles.getDefaultSize();
		int ms = tiles.getMaxSize();
		int gw = bw + 1;
		int gh = bh + 1;
		this.setPreferredSize(new Dimension(bw * ds + gw, bh * ds + gh));
		this.setMaximumSize(  new Dimension(bw * ms + gw, bh * ms + gh));
		// The minimum size leaves each cell a single pixel between its grid lines.
		this.setMinimumSize(  new Dimension(bw      + gw, bh      + gh));
		
		this.setOpaque(true);
		
		firstDraw   = true;
		sizeChanged = true;
		
		resizeHandler = new ResizeHandler();
		this.addComponentListener(resizeHandler);
		
		clickHandler = new ClickHandler();
		this.addMouseListener(clickHandler);
		
		listeners = new HashSet<>();
	}
	
	/**
	 * Disabling the view makes it read-only: clicks are ignored and cells are drawn without their
	 * has-moves highlight.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		readOnly = !enabled;
	}
	
	/**
	 * Adds an hierarchy move action listener. Listener will be notified when
	 * player makes a move.
	 * 
	 * @param l HierarchyMoveListener to notify
	 */
	public void addHierarchyMoveListener(HierarchyMoveListener l) {
		listeners.add(l);
	}
	
	/**
	 * Updates the current situation (board) to display and marks the tiles
	 * from which the given moves can be made. Clears any current selection.
	 * 
	 * @param situation
	 * @param moves
	 */
	public void setSituation(Situation situation, List<Move> moves) {
		// Replaces the whole view state. Every flag and any selection from the previous situation
		// is cleared before the new moves and markers are applied.
		this.situation = situation;
		selY = selX = -1;
		selMoves = null;
		for (int i = 0; i < bw * bh; i++) {
			deEmphasis[i] = hasMoves[i] = isTarget[i] = isUnderAttack[i] = isAttacking[i] = isExhausted[i] = false;
		}
		for (Move m : moves) {
			Coord c = m.getFrom();
			// Moves without a source square mark no cell.
			if (c == null) {
				continue;
			}
			int i = c.getY() * bw + c.getX();
			hasMoves[i] = true;
		}
		/* Put target, attacker and exhausted of both sides on board. */
		Coord c;
		// Both sides write into the same arrays, so the drawn markers do not tell which side they
		// belong to.
		if ((c = situation.getTarget(Side.BLUE)) != null) {
			int i = c.getY() * bw + c.getX();
			isUnderAttack[i] = true;
		}
		if ((c = situation.getAttacker(Side.BLUE)) != null) {
			int i = c.getY() * bw + c.getX();
			isAttacking[i] = true;
		}
		if ((c = situation.getExhausted(Side.BLUE)) != null) {
			int i = c.getY() * bw + c.getX();
			isExhausted[i] = true;
		}
		if ((c = situation.getTarget(Side.RED)) != null) {
			int i = c.getY() * bw + c.getX();
			isUnderAttack[i] = true;
		}
		if ((c = situation.getAttacker(Side.RED)) != null) {
			int i = c.getY() * bw + c.getX();
			isAttacking[i] = true;
		}
		if ((c = situation.getExhausted(Side.RED)) != null) {
			int i = c.getY() * bw + c.getX();
			isExhausted[i] = true;
		}
		this.repaint();
	}
	
	/**
	 * Actual painting of given section of board including pieces.
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		
		// The tile size is recomputed only after a layout change. The value passed is the largest
		// cell interior, never less than 1.
		if (sizeChanged) {
			if (firstDraw) {
				/* The resizeHandler does not get called until next
				 * resize event happens (ie. user resizes window)
				 */
				width  = this.getWidth();
				height = this.getHeight();
				updateGrid(width, height);
			}
			int mw = 1;
			int mh = 1;
			for (int x = 0; x < bw; x ++) {
				// This is the interior width of a cell, excluding its grid line. For example,
				// lines at 0 and 41 leave 40 pixels.
				int w = gridX[x + 1] - gridX[x] - 1;
				if (w > mw) {
					mw = w;
				}
			}
			for (int y = 0; y < bh; y ++) {
				int h = gridY[y + 1] - gridY[y] - 1;
				if (h > mh) {
					mh = h;
				}
			}
			tiles.setAverageSize(g2, mw, mh);
			sizeChanged = false;
		}
		
		Rectangle clip = g2.getClipBounds();
		
		int clipX1 = clip.x;
		int clipY1 = clip.y;
		// The clip end coordinates are inclusive.
		int clipX2 = clipX1 + clip.width - 1;
		int clipY2 = clipY1 + clip.height- 1;

		int startX = 0;
		int startY = 0;
		int endX   = bw - 1;
		int endY   = bh - 1;
		
		/* Find the range of cells intersecting the clip area with a
		 * linear scan from both ends.
		 */
		for (int x = 0; x < bw - 1; x++) {
			// A cell is skipped only if its right-hand grid line lies left of the clip. At least
			// one column is always kept.
			if (gridX[x + 1] < clipX1) { startX = x + 1; } else { break; }
		}
		for (int x = bw - 1; x > 0; x--) {
			if (gridX[x] > clipX2) { endX = x - 1; } else { break; }
		}
		for (int y = 0; y < bh - 1; y++) {
			if (gridY[y + 1] < clipY1) { startY = y + 1; } else { break; }
		}
		for (int y = bh - 1; y > 0; y--) {
			if (gridY[y] > clipY2) { endY = y - 1; } else { break; }
		}
		
		// grid first ...
		g2.setColor(tiles.getGridColor());
		// The loop runs to endX + 1 so the closing line of the last visible cell is drawn too.
		for (int x = startX; x <= endX + 1; x ++) {
			g2.drawLine(gridX[x], clipY1, gridX[x], clipY2);
		}
		for (int y = startY; y <= endY + 1; y ++) {
			g2.drawLine(clipX1, gridY[y], clipX2, gridY[y]);
		}
		
		if (situation == null) {
			// ... and empty board when there're none
			for (int y = startY; y <= endY; y ++) {
				for (int x = startX; x <= endX; x ++) {
					// A cell's interior starts one pixel past its grid line. Cells with no
					// interior, or outside the clip, are not drawn.
					int px = gridX[x] + 1;
					int py = gridY[y] + 1;
					int pw = gridX[x + 1] - px;
					int ph = gridY[y + 1] - py;
					if (pw < 1 || ph < 1 || !g2.hitClip(px, py, pw, ph)) continue;
					tiles.drawPiece(
							g2, px, py, pw, ph,
							Side.NONE, null, false, false, false, false, true, false
					);
				}
			}
			return;
		} else {
			// ... fill cells
			Board b  = situation.getBoard();
			for (int y = startY; y <= endY; y ++) {
				for (int x = startX; x <= endX; x ++) {
					int px = gridX[x] + 1;
					int py = gridY[y] + 1;
					int pw = gridX[x + 1] - px;
					int ph = gridY[y + 1] - py;
					if (pw < 1 || ph < 1 || !g2.hitClip(px, py, pw, ph)) continue;
					int idx = y * bw + x;
					Piece p = b.get(x, y);
					tiles.drawPiece(
							g2, px, py, pw, ph,
							b.owner(x, y), p,
							isTarget[idx], isUnderAttack[idx], isAttacking[idx], isExhausted[idx],
							deEmphasis[idx], readOnly ? false : hasMoves[idx]
					);
				}
			}
		}
	}
	
	private class ResizeHandler extends ComponentAdapter {
		public void componentShown(ComponentEvent evt) {
			handle(evt);
		}
		public void componentResized(ComponentEvent evt) {
			handle(evt);
		}
		private void handle(ComponentEvent evt) {
			Component c = evt.getComponent();
			int w = c.getWidth();
			int h = c.getHeight();
			// Events that do not change the size are ignored, so the grid is rebuilt only on a
			// real change.
			if (w != width || h != height) {
				resized(w, h);
			}
		}
	}
	
	private class ClickHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent evt) {
			if (readOnly) return;
			Point pt = evt.getPoint();
			int px = (int) pt.getX();
			int py = (int) pt.getY();
			int bx = -1;
			int by = -1;
			for (int x = 0; x < bw; x++) {
				// The comparisons are strict, so a click exactly on a grid line hits no cell and
				// is ignored.
				if (px > gridX[x] && px < gridX[x + 1]) {
					bx = x;
					break;
				}
			}
			for (int y = 0; y < bh; y++) {
				if (py > gridY[y] && py < gridY[y + 1]) {
					by = y;
					break;
				}
			}
			if (bx >= 0 && by >= 0) {
				clicked(bx, by);
			}
		}
	}
	
	/**
	 * Shall be called internally when squar is clicked to advance move making process.
	 * 
	 * @param x
	 * @param y
	 */
	private void clicked(int x, int y) {
		// The second click of a move. The last selected move ending on this square is chosen. The
		// target flags set by selectPiece are cleared for every selected move, not only the chosen
		// one.
		if (selX != -1 && selY != -1) {
			Move move = null;
			for (Move m : selMoves) {
				Coord to = m.getTo();
				if (to.equals(x, y)) {
					move = m;
				}
				MoveType type = m.getType();
				if (type == MoveType.ATTACK || type == MoveType.DESTROY) {
					isTarget[to.getY() * bw + to.getX()] = false;
				}
			}
			boolean self = (x == selX && y == selY);
			for (int i = 0; i < bw * bh; i++) {
				deEmphasis[i] = false;
			}
			// The selection is cleared before the recursive call, so that call takes the selection
			// branch and recurses no further.
			selY = selX = -1;
			selMoves = null;
			if (move == null) {
				/* Clicked square is not a target of the selection. This
				 * click closes current selection, and unless the selected
				 * piece itself was clicked, the clicked square is handled
				 * again as a fresh selection so the user doesn't have to
				 * click it twice. */
				if (!self) {
					clicked(x, y);
				}
			} else {
				// Listeners receive the situation still on display. The view itself keeps showing
				// it until setSituation is called.
				for (HierarchyMoveListener l : listeners) {
					l.moved(situation, move);
				}
			}
			this.repaint();
		} else {
			// Squares from which no move was offered cannot be selected.
			if (!hasMoves[y * bw + x]) return;
			selectPiece(x, y);
			this.repaint();
		}
	}
	
	/**
	 * Selects piece at a coordinate and prepares view for next
	 * stage of move making process.
	 * 
	 * @param x
	 * @param y
	 */
	private void selectPiece(int x, int y) {
		// Every cell is dimmed except the selected one and the destinations of its legal moves.
		// Destinations of ATTACK and DESTROY moves are also marked as targets.
		selX = x;
		selY = y;
		selMoves = situation.legal(x, y);
		for (int i = 0; i < bw * bh; i++) {
			deEmphasis[i] = true;
		}
		deEmphasis[y * bw + x] = false;
		for (Move m : selMoves) {
			Coord to = m.getTo();
			int i = to.getY() * bw + to.getX();
			deEmphasis[i] = false;
			MoveType type = m.getType();
			if (type == MoveType.ATTACK || type == MoveType.DESTROY) {
				isTarget[i] = true;
			}
		}
	}
	
	/**
	 * Stores the new size of the widget, recalculates the grid and
	 * schedules a repaint.
	 * 
	 * @param w
	 * @param h
	 */
	private void resized(int w, int h) {
		this.width  = w;
		this.height = h;
		updateGrid(w, h);
		sizeChanged = true;
		repaint();
	}
	
	/**
	 * Recalculates grid layout
	 * 
	 * @param w
	 * @param h
	 */
	private void updateGrid(int w, int h) {
		gridX = new int[bw + 1];
		gridY = new int[bh + 1];
		/* Grid lines are spread evenly over the whole component so that
		 * they fall on pixel boundaries. */
		for (int x = 0; x <= bw; x++) {
			// Integer division spreads the lines evenly, and the last line falls on the last pixel
			// column. For example, w = 329 and bw = 8 give 0, 41, 82, ..., 328.
			gridX[x] = (w - 1) * x / bw;
		}
		for (int y = 0; y <= bh; y++) {
			gridY[y] = (h - 1) * y / bh;
		}
	}
	
	/* moves listeners who'll be notified when player makes a move */
	private HashSet<HierarchyMoveListener> listeners;
	
	/* immutable parts of the view, provided by caller */
	private int                   bw;
	private int                   bh;
	private TileSet               tiles;
	/* immutable parts of the view, resolved by this component */
	private ClickHandler          clickHandler;
	private ResizeHandler         resizeHandler;
	/* state parts of the view, controlled by this component */
	private Situation             situation;
	private boolean               readOnly;
	/* selection made by user, situation has no say in it */
	private int                   selX = -1;
	private int                   selY = -1;
	private List<Move>            selMoves;
	/* things which this component keeps track of but are state of the visible situation */
	private boolean[]             deEmphasis;
	private boolean[]             hasMoves;
	private boolean[]             isTarget;
	private boolean[]             isUnderAttack;
	private boolean[]             isAttacking;
	private boolean[]             isExhausted;
	/* drawing/layout hints; it is important to keep these up-t-date */
	private int                   width  = -1;
	private int                   height = -1;
	/* grid coordinates */
	private int[]                 gridX;
	private int[]                 gridY;
	private boolean               firstDraw;
	private boolean               sizeChanged;
}
