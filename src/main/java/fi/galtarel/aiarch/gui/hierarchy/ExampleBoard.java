/*
 * Swing component that previews a bw by bh board: cells on the first bp diagonals from the
 * top-left corner are blue, those on the first bp diagonals from the bottom-right are red, and the
 * rest are grey. set changes the size and repaints, and paintComponent draws grid lines and fills
 * the cells that overlap the clip.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ExampleBoard extends JComponent {
    public ExampleBoard() {
	Dimension size = new Dimension(128, 128);
	setMaximumSize(size);
	setPreferredSize(size);
	setOpaque(true);
	bw = 2;
	bh = 2;
	bp = 1;
    }

    public void set(int w, int h, int p) {
	bw = w;
	bh = h;
	bp = p;
	repaint();
    }

    /**
     * Grid line k sits at (size-1)*k/count pixels, so lines run from 0 to size-1; startx and endx
     * invert this for the clip, rounding down and up. E.g. w=128, bw=2 puts lines at 0, 63 and
     * 127, and a full clip gives startx 0 and endx 380/127 = 2.
     */
    protected void paintComponent(Graphics g) {
	int w = getWidth();
	int h = getHeight();
	Rectangle clip = g.getClipBounds();
	int startx = clip.x * bw/(w-1);
	int endx = ((clip.x + clip.width - 1) * bw + w - 2)/(w-1);
	int starty = clip.y * bh/(h-1);
	int endy = ((clip.y + clip.height - 1) * bh + h - 2)/(h-1);
	g.setColor(Color.WHITE);
	g.fillRect(0, 0, w, h);
	g.setColor(Color.BLACK);
	for (int x = startx; x <= endx; x++) {
	    int px = (w-1)*x/bw;
	    g.drawLine(px, 0, px, h-1);
	}
	for (int y = starty; y <= endy; y++) {
	    int py = (h-1)*y/bh;
	    g.drawLine(0, py, w-1, py);
	}
	Color c = blueColor;
	g.setColor(c);
	for (int y = starty; y < endy; y++) {
	    int py = (h-1)*y/bh;
	    int py2 = (h-1)*(y+1)/bh;
	    for (int x = startx; x < endx; x++) {
		int px = (w-1)*x/bw;
		int px2 = (w-1)*(x+1)/bw;
		Color nc;
		// Diagonals are counted from each corner; e.g. with bp 1, only cell (0,0) is blue and only
		// cell (bw-1, bh-1), where bw+bh-x-y-2 is 0, is red.
		if (x + y < bp) {
		    nc = blueColor;
		} else
		if (bw + bh - x - y - 2 < bp) {
		    nc = redColor;
		} else {
		    nc = otherColor;
		}
		if (nc != c) {
		    c = nc;
		    g.setColor(nc);
		}
		// The fill leaves one pixel for the grid line and is skipped for cells narrower or shorter
		// than two pixels.
		int pw = px2 - px - 1;
		int ph = py2 - py - 1;
		if (pw > 0 && ph > 0) {
		    g.fillRect(px + 1, py + 1, pw, ph );
		}
	    }
	}
    }

    static private final long serialVersionUID = 1L;
    static final private Color blueColor = new Color(0x8080FF);
    static final private Color redColor = new Color(0xFF8080);
    static final private Color otherColor = new Color(0xC0C0C0);

    private int bw;
    private int bh;
    private int bp;
}
