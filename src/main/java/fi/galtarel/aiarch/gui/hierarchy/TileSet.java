package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * An interface for classes which draw tiles.
 * 
 */
public interface TileSet {
    
    /** Returns the default tile size as a single number. */
    int getDefaultSize();

    /** Returns the maximum reasonable size for drawing tiles. */
    int getMaxSize();

    /** Returns the underlying grid color for tiles. */
    Color getGridColor();

    /** Sets the average tile size. */
    void setAverageSize(Graphics2D g, int width, int height);

    /** Draws a piece in a tile. */
    void drawPiece(Graphics2D g, int x, int y, int width, int height,
            Side owner, Piece piece, boolean target, boolean underAttack, boolean attacking, boolean exhausted, boolean deEmphasis, boolean hasMoves);

}
