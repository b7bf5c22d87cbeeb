/*
 * Shows the game state in a read-only, centred styled text pane built from four fixed paragraphs:
 * title, status, legal-move count and move info. setSituation rewrites the title, moves and info
 * paragraphs and tints the background by whose turn it is or who won, while setStatus rewrites
 * only the status paragraph. paraSet and paraAppend edit text inside a paragraph without touching
 * its trailing newline, so the paragraph count stays at four. When the only legal move is a pass,
 * an underlined "Pass." link is added, and clicking it sends a pass move to every registered
 * listener.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.MoveType;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Implements the game status view.
 * 
 */
public class StatusView extends JTextPane {

    private static final long serialVersionUID = 1L;

    /**
     * Background per side; NONE covers both "no game" and a draw, because setSituation falls back
     * to Side.NONE in those cases.
     */
    private static final EnumMap<Side,Color> backgroundColors;
    static {
        backgroundColors = new EnumMap<Side,Color>(Side.class);
        backgroundColors.put(Side.NONE,  new Color(0xD0D0D0));
        backgroundColors.put(Side.BLUE,  new Color(0xD0D0FF));
        backgroundColors.put(Side.RED,   new Color(0xFFD0D0));
    }
    
    /**
     * Marker objects compared by identity: LINK_ATTRIBUTE is the attribute key and
     * LINK_TARGET_PASS its value on pass-link text, which the mouse listener tests with ==.
     */
    private static final Object LINK_ATTRIBUTE = new Object();
    private static final Object LINK_TARGET_PASS = new Object();
    
    private Situation situation;
    private DefaultStyledDocument doc;
    private Style styleBold, stylePassLink;
    private Element paraTitle, paraStatus, paraMoves, paraInfo;
    private HashSet<HierarchyMoveListener> listeners;

    public StatusView() {
        super();
        
        setEditable(false);

        LinkMouseListener linkListener = new LinkMouseListener();
        addMouseListener(linkListener);
        addMouseMotionListener(linkListener);

        listeners = new HashSet<HierarchyMoveListener>();
        
        // define paragraphs and styles
        final StyleContext styles = new StyleContext();
        final Style styleBase = styles.addStyle("base", null);
        StyleConstants.setAlignment(styleBase, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontFamily(styleBase, "SansSerif");
        styleBold = styles.addStyle("bold", styleBase);
        StyleConstants.setBold(styleBold, true);
        stylePassLink = styles.addStyle("link-pass", styleBase);
        StyleConstants.setUnderline(stylePassLink, true);
        stylePassLink.addAttribute(LINK_ATTRIBUTE, LINK_TARGET_PASS);
        
        final DefaultStyledDocument doc = new DefaultStyledDocument(styles);
        try {
            // Three newlines plus the document's implicit final newline give exactly four
            // paragraphs, which the check below enforces before the paragraph elements are taken.
            doc.setParagraphAttributes(0, 0, styleBase, true);
            doc.insertString(0, "\n\n\n", null);
        } catch (BadLocationException e) {}
        final Element root = doc.getDefaultRootElement();
        if (root.getElementCount() != 4) {
            throw new RuntimeException("Styled document paragraphs messed up.");
        }
        paraTitle = root.getElement(0);
        paraStatus = root.getElement(1);
        paraMoves = root.getElement(2);
        paraInfo = root.getElement(3);
        
        this.doc = doc;
        // This must run after this.doc is assigned, since paraSet edits this.doc; a null situation
        // yields "No game." and "No legal moves.".
        setSituation(null, null);
        paraSet(paraStatus, "Game started.", null);
        
        setStyledDocument(doc);
        
        // Caps the maximum height at the preferred height but keeps the maximum width, so a layout
        // can stretch the pane only horizontally.
        Dimension d = getPreferredSize();
        d.width = getMaximumSize().width;
        setMaximumSize(d);
    }
    
    public void addHierarchyMoveListener(HierarchyMoveListener listener) {
        listeners.add(listener);
    }
    
    public void setEnabled(boolean b) {
    }

    public void setSituation(Situation s, List<Move> m) {
        situation = s;
        boolean ended = false;
        Side turn = Side.NONE;
        int nmoves = 0;
        if (s != null) {
            // A non-null winner means the game has ended; the winner may be Side.NONE, which the
            // title treats as a draw, so turn then holds the result rather than the side to move.
            turn = s.getWinner();
            if (turn == null) {
                turn = s.getTurn();
            } else {
                ended = true;
            }
        }
        if (m != null) {
            nmoves = m.size();
        }
        setBackground(backgroundColors.get(turn));
        
        // title paragraph
        if (s == null) {
            paraSet(paraTitle, "No game.", null);
        } else if (ended) {
            if (turn == Side.NONE) {
                paraSet(paraTitle, "Game ended in draw.", styleBold);
            } else {
                paraSet(paraTitle, turn.toString() + " is the winner.", styleBold);
            }
        } else {
            paraSet(paraTitle, turn.toString() + "'s turn.", null);
        }
        
        // legal moves
        if (nmoves < 1) {
            paraSet(paraMoves, "No legal moves.", null);
        } else {
            paraSet(paraMoves, Integer.toString(nmoves), styleBold);
            paraAppend(paraMoves, " legal move" + (nmoves == 1 ? "." : "s."), null);
        }
        
        // set move info
        if (s == null) {
            paraSet(paraInfo, "", null);
        } else if (ended) {
            paraSet(paraInfo, "Game over after " + s.getMoves() + " moves.", null);
        } else {
            int draw = s.getMovesUntilDraw();
            // Example: with 4 moves made and 1 left until a draw, this reads "Move 5. 1 move until
            // draw.".
            paraSet(paraInfo, "Move " + (s.getMoves()+1) + ". " + draw + " move" + (draw == 1 ? "" : "s") + " until draw.", null);
            // m is non-null here because nmoves is 1; the link appears only when the single legal
            // move is a pass.
            if (nmoves == 1 && m.get(0).getType() == MoveType.PASS) {
                paraAppend(paraInfo, " ", null);
                paraAppend(paraInfo, "Pass.", stylePassLink);
            }
        }
        
    }
    
    public void setStatus(String status) {
        paraSet(paraStatus, status, null);
    }

    /**
     * Replaces everything except the paragraph's closing newline: for a paragraph "abc\n" spanning
     * offsets 10 to 14, len is 3, so the newline and the paragraph boundary survive.
     */
    private void paraSet(Element para, String text, Style style) {
        int start = para.getStartOffset();
        int len = (para.getEndOffset() - start) - 1;
        try {
            doc.replace(start, len, text, style);
        } catch (BadLocationException e) {}
    }

    private void paraAppend(Element para, String text, Style style) {
        // Inserts just before the paragraph's newline so the text joins that paragraph instead of
        // starting the next one.
        int pos = para.getEndOffset() - 1;
        try {
            doc.insertString(pos, text, style);
        } catch (BadLocationException e) {}
    }

    private class LinkMouseListener extends MouseAdapter implements MouseMotionListener {
        /**
         * Maps the mouse point to a document offset and returns that character's LINK_ATTRIBUTE
         * value, which is null for ordinary text.
         */
        private Object getLink(Point pt) {
            return doc.getCharacterElement(viewToModel(pt)).getAttributes().getAttribute(LINK_ATTRIBUTE);
        }
        
        public void mouseClicked(MouseEvent e) {
            Object link = getLink(e.getPoint());
            if (link == LINK_TARGET_PASS) {
                for (HierarchyMoveListener l : listeners) {
                    // Each listener receives the current situation and a pass move built from it,
                    // with makePass called once per listener.
                    l.moved(situation, situation.makePass());
                }
            }
        }

        public void mouseDragged(MouseEvent e) {
        }

        /**
         * Remembers the cursor state so that setCursor runs only when the pointer enters or leaves
         * link text; setCursor(null) makes the pane inherit its parent's cursor.
         */
        private boolean isPointer = false;
        private Cursor pointerCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        
        public void mouseMoved(MouseEvent e) {
            Object link = getLink(e.getPoint());
            if (link != null && !isPointer) {
                setCursor(pointerCursor);
                isPointer = true;
            } else if (link == null && isPointer) {
                setCursor(null);
                isPointer = false;
            }
        }

    }

}
