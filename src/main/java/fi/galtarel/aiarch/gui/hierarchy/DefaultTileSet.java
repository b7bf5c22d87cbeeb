/*
 * Draws board squares and pieces from a set of images that an XML file names. The constructor
 * parses the XML with a SAX handler that fills in sizes, colours and image file names, then loads
 * each image, using a built-in file name for any the XML leaves out. setAverageSize must run
 * before drawPiece, because it prescales every image to the cell size, makes darkened copies and
 * prepares the font and text layouts for piece values. drawPiece then copies the ready square or
 * tile image, centres the piece value on it and lays target or attack decorations over it.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Default tile set implementation.
 */
public class DefaultTileSet implements TileSet {

    /**
     * The XML is read before any image is loaded, so file names it gives replace each Img's
     * default, and defaultSize, nativeSize and the colours are already set when the images load; a
     * parse failure is rethrown as MissingResourceException, the same type Helper throws for a
     * missing or unreadable image.
     */
    public DefaultTileSet(String xml) {
	EnumMap<Img, String> files;
	try {
	    files = loadXML(xml);
	}
	catch (SAXException e) {
	    throw new MissingResourceException("XML loading problems: " + e.getMessage(), DefaultTileSet.class.getName(), xml);
	}
	imgOrig = new EnumMap<Img, BufferedImage>(Img.class);
	for (Img tile: Img.values()) {
	    String name = files.get(tile);
	    if (name == null) {
		name = tile.defaultFile;
	    }
	    // Images keep their native resolution here; scaling happens only in setAverageSize.
	    imgOrig.put(tile, Helper.loadImage(DefaultTileSet.class, tilePath, name));
	}
    }

    public int getDefaultSize() {
	return defaultSize;
    }
    
    public int getMaxSize() {
	return nativeSize;
    }

    public Color getGridColor() {
	return gridColor;
    }
    
    /**
     * Rebuilds every scaled image for a w by h cell and sets the value font to half the smaller
     * cell side, converted from pixels to points through the render context's transform; e.g. with
     * a scale of 1.0 and a 64 by 48 cell, ptsizeY is 24 and ptsizeX is 32, so the font is 24
     * points.
     */
    public void setAverageSize(Graphics2D g, int w, int h) {
	imgTiles = new TileImages(imgOrig, nativeSize, w, h);
	frc = g.getFontRenderContext();
	AffineTransform pt2px = frc.getTransform();
	double ptscale = (pt2px.getScaleX() + pt2px.getScaleY())/2;
	int ptsizeY = (int)(h/2/ptscale);
	int ptsizeX = (int)(w/2/ptscale);
	if (ptsizeX < ptsizeY) {
	    ptsizeY = ptsizeX;
	}
	valueFont = new Font("SansSerif", Font.PLAIN, ptsizeY);
	// One layout per value from 1 to MAX_PIECE_VALUE, so drawPiece does not lay out text on each
	// call.
	valueLayouts = new TextLayout[MAX_PIECE_VALUE];
	for (int value = 1; value <= MAX_PIECE_VALUE; value++) {
	    valueLayouts[value-1] = new TextLayout(Integer.toString(value), valueFont, frc);
	}
    }

    /**
     * Needs setAverageSize first, since imgTiles is null until then, and w and h should equal the
     * size given there: the source rectangle is the top-left w by h of the prescaled image, copied
     * at 1:1.
     */
    public void drawPiece(Graphics2D g, int x, int y, int w, int h, 
			  Side owner, Piece piece, 
			  boolean target,
			  boolean underAttack,
			  boolean attacking,
			  boolean exhausted,
			  boolean deEmphasis,
			  boolean hasMoves) {
	Side pieceSide = null;
	if (piece != null) {
	    pieceSide = piece.getSide();
	}
	// An empty cell passes a null side, which getTile maps to the Side.NONE row of its table.
	BufferedImage imgPiece = imgTiles.getTile(owner, deEmphasis, pieceSide, hasMoves);
	Color valueColor = null;
	if (piece != null) {
	    if (piece.getSide() == Side.BLUE) {
		valueColor = blueValueColor;
	    }
	    else {
		valueColor = redValueColor;
	    }
	}
	g.drawImage(imgPiece, x, y, x + w, y + h, 0, 0, w, h, null);
	if (piece == null) {
	    return;
	}
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	g.setFont(valueFont);
	g.setColor(valueColor);
	int val = piece.getValue();
	// Values 1 to 12 use the cached layouts; any other value, or a call before the layouts exist,
	// falls back to drawString centred with getStringBounds.
	if (val >= 1 && val <= MAX_PIECE_VALUE && valueLayouts != null) {
	    TextLayout l = valueLayouts[val-1];
	    Rectangle2D bounds = l.getBounds();
	    // The baseline goes half the glyph height below the cell centre, which centres glyphs that
	    // sit on the baseline, as digits do.
	    float ypos = (float)(y + h/2 + bounds.getHeight()/2);
	    l.draw(g, (float)(x + w/2 - bounds.getCenterX()), ypos);
	} else {
	    String value = Integer.toString(piece.getValue());
	    Rectangle2D bounds = valueFont.getStringBounds(value, frc);
	    g.drawString(value, (int)(x + w/2 - bounds.getCenterX()), (int)(y + h/2 - bounds.getCenterY()));
	}
	// A targeted piece takes precedence over one merely under attack, and the crosshair has the
	// opposite colour to the piece: a blue piece gets the red crosshair, any other the blue one.
	if (target) {
	    Img img = Img.BLUE_CROSSHAIR;
	    if (piece != null && piece.getSide() == Side.BLUE) {
		img = Img.RED_CROSSHAIR;
	    }
	    g.drawImage(imgTiles.getDecoration(img), x, y, x + w, y + h, 0, 0, w, h, null);
	} else if (underAttack) {
	    Img img = Img.BLUE_ICON_CROSSHAIR;
	    if (piece != null && piece.getSide() == Side.BLUE) {
		img = Img.RED_ICON_CROSSHAIR;
	    }
	    g.drawImage(imgTiles.getDecoration(img), x, y, x + w, y + h, 0, 0, w, h, null);
	}
	// Attacking takes precedence over exhausted; a red piece gets the red sword, any other piece
	// the blue one.
	if (attacking) {
	    Img img = Img.BLUE_ICON_SWORD;
	    if (piece != null && piece.getSide() == Side.RED) {
		img = Img.RED_ICON_SWORD;
	    }
	    g.drawImage(imgTiles.getDecoration(img), x, y, x + w, y + h, 0, 0, w, h, null);
	} else if (exhausted) {
	    g.drawImage(imgTiles.getDecoration(Img.ICON_NO_SWORD), x, y, x + w, y + h, 0, 0, w, h, null);
	}
    }

    /**
     * Defaults used when the XML has no color section or omits an entry in it.
     */
    private static final Color DEFAULT_GRID_COLOR = new Color(0x404040);
    private static final Color DEFAULT_BLUE_VALUE_COLOR = new Color(0x000040);
    private static final Color DEFAULT_RED_VALUE_COLOR = new Color(0x400000);
    /**
     * Sizes valueLayouts; values above it are drawn through the slower drawString path.
     */
    private static final int MAX_PIECE_VALUE = 12;

    // configuration
    private int defaultSize;
    /**
     * Pixel size of the source images, the divisor for the scale factors in TileImages; the XML
     * must give it.
     */
    private int nativeSize;
    private Color gridColor = DEFAULT_GRID_COLOR;
    private Color blueValueColor = DEFAULT_BLUE_VALUE_COLOR;
    private Color redValueColor = DEFAULT_RED_VALUE_COLOR;

    // values computed when scaling

    FontRenderContext frc;
    /**
     * frc, valueFont and valueLayouts are null until the first setAverageSize call and are
     * replaced on each later one.
     */
    Font valueFont;
    TextLayout[] valueLayouts;

    // images
    static private enum ImgType { SQUARE, TILE, DECORATION };

    /**
     * Each constant holds its kind, the element name used inside the XML's img section, and the
     * file loaded when the XML names none.
     */
    static private enum Img {
	SQUARE(ImgType.SQUARE, "square", "piece128-empty.png"),
	BLUE_SQUARE(ImgType.SQUARE, "blue-square", "piece128-empty-blue.png"),
	RED_SQUARE(ImgType.SQUARE, "red-square", "piece128-empty-red.png"),
	BLUE_TILE(ImgType.TILE, "blue-tile", "piece128-blue.png"),
	BLUE_TILE_MOVABLE(ImgType.TILE, "blue-tile-movable", "piece128-blue-movable.png"),
	RED_TILE(ImgType.TILE, "red-tile", "piece128-red.png"),
	RED_TILE_MOVABLE(ImgType.TILE, "red-tile-movable", "piece128-red-movable.png"),
	BLUE_CROSSHAIR(ImgType.DECORATION, "blue-crosshair", "piece128-crosshair-blue.png"),
	RED_CROSSHAIR(ImgType.DECORATION, "red-crosshair", "piece128-crosshair-red.png"),
	BLUE_ICON_CROSSHAIR(ImgType.DECORATION, "blue-icon-crosshair", "piece128-icon-crosshair-blue.png"),
	BLUE_ICON_SWORD(ImgType.DECORATION, "blue-icon-sword", "piece128-icon-sword-blue.png"),
	RED_ICON_CROSSHAIR(ImgType.DECORATION, "red-icon-crosshair", "piece128-icon-crosshair-red.png"),
	RED_ICON_SWORD(ImgType.DECORATION, "red-icon-sword", "piece128-icon-sword-red.png"),
	ICON_NO_SWORD(ImgType.DECORATION, "icon-no-sword", "piece128-icon-no-sword.png");

	private ImgType type;
	private String xmlTag;
	private String defaultFile;

	Img(ImgType type, String xmlTag, String defaultFile) {
	    this.type = type;
	    this.xmlTag = xmlTag;
	    this.defaultFile = defaultFile;
	}
    }

    /**
     * imgOrig holds the unscaled images from the constructor and is never changed; imgTiles is
     * rebuilt from it on every setAverageSize.
     */
    private EnumMap<Img, BufferedImage> imgOrig;
    private TileImages imgTiles;

    /**
     * Holds images prescaled to one cell size. tileData is flat, indexed as (pieceSide * sides +
     * owner) * 4, plus 2 when movable and 1 when dark; e.g. a movable, dark blue piece on a
     * red-owned square sits at (BLUE.ordinal() * sides + RED.ordinal()) * 4 + 3.
     */
    private static class TileImages {
	private TileImages(EnumMap<Img, BufferedImage> imgs,
			   int nativeSize, int w, int h) {
	    int nsides = Side.values().length;
	    // Four slots per pair of piece side and owner: plain, dark, movable, movable dark.
	    tileData = new BufferedImage[nsides * nsides * 4];
	    decoData = new EnumMap<Img, BufferedImage>(Img.class);

	    double scaleX = (double)w/nativeSize;
	    double scaleY = (double)h/nativeSize;
	    AffineTransform scale = AffineTransform.getScaleInstance(scaleX, scaleY);
	    AffineTransformOp scaleOp = new AffineTransformOp(scale, AffineTransformOp.TYPE_BILINEAR);
	    // Maps each colour component through darkenLookup, taking it to two thirds of its value.
	    LookupOp darkenOp = new LookupOp(darkenLookup, null);

	    // Squares must be built first, because doTile draws each tile over the square stored in
	    // the NONE slot for its owner.
	    doSquare(Side.BLUE, imgs.get(Img.BLUE_SQUARE), w, h, scaleOp, darkenOp);
	    doSquare(Side.RED, imgs.get(Img.RED_SQUARE), w, h, scaleOp, darkenOp);
	    doSquare(Side.NONE, imgs.get(Img.SQUARE), w, h, scaleOp, darkenOp);
	    for (Side owner: Side.values()) {
		doTile(owner, Side.BLUE, false, imgs.get(Img.BLUE_TILE), w, h, scaleOp, darkenOp);
		doTile(owner, Side.BLUE, true, imgs.get(Img.BLUE_TILE_MOVABLE), w, h, scaleOp, darkenOp);
		doTile(owner, Side.RED, false, imgs.get(Img.RED_TILE), w, h, scaleOp, darkenOp);
		doTile(owner, Side.RED, true, imgs.get(Img.RED_TILE_MOVABLE), w, h, scaleOp, darkenOp);
	    }
	    // Decorations are only scaled and have no dark copy; the loop skips square and tile
	    // entries.
	    for (Map.Entry<Img, BufferedImage> e: imgs.entrySet()) {
		if (e.getKey().type != ImgType.DECORATION) {
		    continue;
		}
		ColorModel cm = e.getValue().getColorModel();
		BufferedImage scaled = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h),
							 cm.isAlphaPremultiplied(), null);
		Graphics2D g2 = scaled.createGraphics();
		g2.drawImage(e.getValue(), scaleOp, 0, 0);
		decoData.put(e.getKey(), scaled);
	    }
	}

	/**
	 * Scale the image and darken it for nonselected square
	 */
	private void doSquare(Side owner, BufferedImage orig, int w, int h, AffineTransformOp scaleOp, LookupOp darkenOp) {
	    // The new image shares the original's colour model, so the scaled, darkened and composite
	    // images all have the same pixel layout.
	    ColorModel cm = orig.getColorModel();
	    BufferedImage scaled = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h),
						     cm.isAlphaPremultiplied(), null);
	    Graphics2D g2 = scaled.createGraphics();
	    g2.drawImage(orig, scaleOp, 0, 0);
	    BufferedImage dark = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h),
						   cm.isAlphaPremultiplied(), null);
	    dark = darkenOp.filter(scaled, dark);
	    // Empty squares use the piece-side NONE row and fill only the plain and dark slots, so
	    // hasMoves has no image for an empty square.
	    int idx = (sideNONE * sides + owner.ordinal()) * 4;
	    tileData[idx] = scaled;
	    tileData[idx+1] = dark;
	}

	private void doTile(Side owner, Side piece, boolean movable, BufferedImage tile, 
				int w, int h, AffineTransformOp scaleOp, LookupOp darkenOp) {
	    // Reads the owner's plain square, which doSquare must already have stored.
	    int baseIdx = (sideNONE * sides + owner.ordinal()) * 4;
	    BufferedImage base = tileData[baseIdx];

	    ColorModel cm = base.getColorModel();
	    // copyData copies the square's pixels into a fresh raster, so drawing the tile leaves the
	    // stored square unchanged.
	    BufferedImage composite = new BufferedImage(cm, base.copyData(cm.createCompatibleWritableRaster(w, h)),
							cm.isAlphaPremultiplied(), null);
	    Graphics2D g2 = composite.createGraphics();
	    // The scaled tile is drawn over that copy, so its transparent parts show the owner's
	    // square.
	    g2.drawImage(tile, scaleOp, 0, 0);
	    BufferedImage dark = new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h),
						   cm.isAlphaPremultiplied(), null);
	    dark = darkenOp.filter(composite, dark);
	    int idx = (piece.ordinal() * sides + owner.ordinal()) * 4;
	    if (movable) {
		idx += 2;
	    }
	    tileData[idx] = composite;
	    tileData[idx+1] = dark;
	}

	/**
	 * Computes the same index as doSquare and doTile, with a null piece mapped to the NONE row.
	 */
	private BufferedImage getTile(Side owner, boolean dark, Side piece, boolean movable) {
	    int pside = sideNONE;
	    if (piece != null) {
		pside = piece.ordinal();
	    }
	    int idx = (pside * sides + owner.ordinal()) * 4;
	    if (movable) {
		idx += 2;
	    }
	    if (dark) {
		idx += 1;
	    }
	    return tileData[idx];
	}

	private BufferedImage getDecoration(Img img) {
	    return decoData.get(img);
	}

	private static final int sides = Side.values().length;
	private static final int sideNONE = Side.NONE.ordinal();

	private BufferedImage[] tileData;
	private EnumMap<Img, BufferedImage> decoData;
    }

    /**
     * Maps each byte value i to i*2/3 in integer division, e.g. 255 to 170 and 100 to 66; offset 0
     * means the component value is the table index.
     */
    private static final LookupTable darkenLookup;
    static {
	byte[] lup = new byte[256];
	for (int i = 0; i < 256; i++) {
	    lup[i] = (byte)(i * 2/3);
	}
	darkenLookup = new ByteLookupTable(0, lup);
    }
    
    /**
     * The parser is namespace-aware because the handler checks each element's namespace URI and
     * local name, and external entities are turned off. Configuration and IO errors are wrapped as
     * SAXException so the constructor needs only one catch.
     */
    private EnumMap<Img, String> loadXML(String file) throws SAXException {
	EnumMap<Img, String> files = new EnumMap<Img, String>(Img.class);
	SAXParserFactory factory = SAXParserFactory.newInstance();
	factory.setValidating(false);
	factory.setNamespaceAware(true);
	try {
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    SAXParser parser = factory.newSAXParser();
	    parser.parse(Helper.open(DefaultTileSet.class, tilePath, file), new TileXMLHandler(files));
	} catch (ParserConfigurationException e) {
	    throw new SAXException("Parser configuration error: " + e.getMessage(), e);
	} catch (IOException e) {
	    throw new SAXException("IO exception while reading XML: " + e.getMessage(), e);
	}
	return files;
    }

    /**
     * Path for tile images.
     */
    private static final String tilePath = "aiarch-data" + File.separator + "hierarchy" + File.separator + "tiles" + File.separator;

    /**
     * Parses the tile-set XML as a two-level state machine: curSec is the open section (config,
     * color or img) and curValue or curImg the leaf element within it. Text gathers in tagData
     * between a start and its end event and is parsed at the end. As an inner class it writes
     * sizes and colours straight into the enclosing tile set, and image file names into files.
     */
    private class TileXMLHandler extends DefaultHandler {
	private static final String ns = "http://galtarel.fi/aiarch/ns/hierarchy/tileset";
	private static final int SEC_NONE = 0;
	private static final int SEC_CFG = 1;
	private static final int SEC_COLOR = 2;
	private static final int SEC_IMG = 3;

	private static final int VAL_NONE = 0;
	private static final int CFG_DEFSIZE = 1;
	private static final int CFG_NATIVESIZE = 2;
	private static final int COLOR_GRID = 1;
	private static final int COLOR_BLUE = 2;
	private static final int COLOR_RED = 3;

	private TileXMLHandler(EnumMap<Img, String> files) {
	    super();
	    this.files = files;
	    tags = new HashMap<String, Img>();
	    for (Img i: Img.values()) {
		tags.put(i.xmlTag, i);
	    }
	}

	/**
	 * Every element must be in ns. At SEC_NONE the first element must be the root and each later
	 * one opens a section; inside a section the element picks which value its text will set.
	 */
	public void startElement (String uri, String localName, String qname, Attributes atts) throws SAXException {
            if (!uri.equals(ns)) {
		throw new SAXException("Unknown namespace: " + uri);
            }
	    switch (curSec) {
	    case SEC_NONE:
		if (!started) {
		    if (localName.equals("hierarchy-tileset")) {
			started = true;
		    } else {
			throw new SAXException("Only 'hierarchy-tileset' allowed at top level");
		    }
		}
		else
		if (localName.equals("config")) {
		    curSec = SEC_CFG;
		}
		else
		if (localName.equals("color")) {
		    curSec = SEC_COLOR;
		}
		else
		if (localName.equals("img")) {
		    curSec = SEC_IMG;
		} else {
		    throw new SAXException("Unknown section: " + localName);
		}
		break;
	    case SEC_CFG:
		if (localName.equals("default-size")) {
		    curValue = CFG_DEFSIZE;
		} 
		else
		if (localName.equals("native-size")) {
		    curValue = CFG_NATIVESIZE;
		}
		else {
		    throw new SAXException("Unknown configuration value: " + localName);
		}
		break;
	    case SEC_COLOR:
		if (localName.equals("grid")) {
		    curValue = COLOR_GRID;
		}
		else
		if (localName.equals("blue-value")) {
		    curValue = COLOR_BLUE;
		}
		else
		if (localName.equals("red-value")) {
		    curValue = COLOR_RED;
		}
		else {
		    throw new SAXException("Unknown color: " + localName);
		}
		break;
	    case SEC_IMG:
		curImg = tags.get(localName);
		if (curImg == null) {
		    throw new SAXException("Unknown image: " + localName);
		}
		break;
	    }
	    // Cleared at each start so whitespace between section elements does not end up in front of
	    // a leaf's text.
	    tagData.delete(0, tagData.length());
	}

	/**
	 * A parser may deliver one element's text in several chunks, so each chunk is appended.
	 */
	public void characters (char ch[], int start, int len) {
	    tagData.append(ch, start, len);
	}

	/**
	 * In a section, an end event with no leaf pending (curValue VAL_NONE or curImg null) is the
	 * section element closing, so curSec returns to SEC_NONE; otherwise the leaf's text is stored
	 * and the leaf state reset. At SEC_NONE only the root can close, so missing sizes are reported
	 * at the end of the document.
	 */
	public void endElement(String uri, String localName, String qname) throws SAXException {
	    if (!uri.equals(ns)) {
		throw new SAXException("Unknown namespace: " + uri);
            }
	    switch (curSec) {
	    case SEC_NONE:
		if (!foundDefaultSize) {
		    throw new SAXException("Missing required 'default-size'");
		}
		if (!foundNativeSize) {
		    throw new SAXException("Missing required 'native-size'");
		}
		break;
	    case SEC_CFG:
		switch (curValue) {
		case VAL_NONE:
		    curSec = SEC_NONE;
		    break;
		case CFG_DEFSIZE:
		    defaultSize = parseInt();
		    foundDefaultSize = true;
		    curValue = VAL_NONE;
		    break;
		case CFG_NATIVESIZE:
		    nativeSize = parseInt();
		    foundNativeSize = true;
		    curValue = VAL_NONE;
		    break;
		}
		break;
	    case SEC_COLOR:
		switch (curValue) {
		case VAL_NONE:
		    curSec = SEC_NONE;
		    break;
		case COLOR_GRID:
		    gridColor = parseColor();
		    curValue = VAL_NONE;
		    break;
		case COLOR_BLUE:
		    blueValueColor = parseColor();
		    curValue = VAL_NONE;
		    break;
		case COLOR_RED:
		    redValueColor = parseColor();
		    curValue = VAL_NONE;
		    break;
		}
		break;
	    case SEC_IMG:
		if (curImg == null) {
		    curSec = SEC_NONE;
		    break;
		}
		// The file name is stored as written, surrounding whitespace included.
		files.put(curImg, tagData.toString());
		curImg = null;
		break;
	    }
	}

	/**
	 * The text must be a bare decimal integer; whitespace around it, e.g. " 64 ", makes parsing
	 * fail.
	 */
	int parseInt() throws SAXException {
	    try {
		return Integer.parseInt(tagData.toString());
	    }
	    catch (NumberFormatException e) {
		throw new SAXException("Invalid integer value: '" + tagData + "': " + e.getMessage(), e);
	    }
	}

	Color parseColor() throws SAXException {
	    // Colours must start with '#'; Color.decode reads the digits after it as hex.
	    if (tagData.length() < 1 || tagData.charAt(0) != '#') {
		throw new SAXException("Expecting a color, got: " + tagData);
	    }
	    // E.g. "#404040" gives the same colour as DEFAULT_GRID_COLOR.
	    try {
		return Color.decode(tagData.toString());
	    }
	    catch (NumberFormatException e) {
		throw new SAXException("Invalid color value: '" + tagData + "': " + e.getMessage(), e);
	    }
	}

	private StringBuilder tagData = new StringBuilder();
	private int curSec;
	private int curValue;
	private HashMap<String, Img> tags;
	private Img curImg;
	/**
	 * Set once the root is seen, which tells the root apart from section elements, since both
	 * arrive while curSec is SEC_NONE.
	 */
	private boolean started;
	private EnumMap<Img, String> files;

	/**
	 * Set only when the element's value parses; checked when the root closes.
	 */
	private boolean foundDefaultSize;
	private boolean foundNativeSize;
    }
}
