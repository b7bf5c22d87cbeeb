/*
 * Drives the Swing game windows from the test thread. Each read or change of a component goes
 * through onEdt, which runs it on the event thread and waits, while the test thread polls the
 * status text or the window list until the expected text or dialog appears. Helpers open a
 * HierarchyFrame, find components by type, and click board squares by pixel. closeWindows disposes
 * every frame after each test so that the next one starts clean. The tests cover the launcher, a
 * clicked move, bots finishing a game, pausing and scrolling back, a mistyped situation, tile
 * colours and the config panel limits.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import fi.galtarel.aiarch.RandomPlayer;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;
import fi.galtarel.aiarch.game.hierarchy.Side;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Opens real windows: needs a display (Xvfb in CI). */
class GuiTest {

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing on the event thread keeps Swing access off the test thread.
        onEdt(() -> {
            for (Frame f : Frame.getFrames()) f.dispose();
            return null;
        });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // invokeAndWait blocks until the call has run; a checked exception is wrapped so it can
        // leave the Runnable, and invokeAndWait then reports it as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        // A depth-first search that returns the first component of the type in child order, or
        // null if there is none.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String awaitStatus(StatusView status, String text) throws Exception {
        // Polls every 50 ms for up to 60 seconds, long enough for a whole bot game, and fails
        // showing the last status text it saw.
        long end = System.currentTimeMillis() + 60000;
        String s;
        while (!(s = onEdt(status::getText)).contains(text)) {
            if (System.currentTimeMillis() > end) fail("status never showed '" + text + "': " + s);
            Thread.sleep(50);
        }
        return s;
    }

    static JDialog awaitDialog(String title) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JDialog d = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
                return null;
            });
            if (d != null) return d;
            Thread.sleep(50);
        }
        // fail always throws; its generic return type only lets it stand as the method's result.
        return fail("no dialog '" + title + "'");
    }

    static HierarchyFrame open(HierarchyEngine eng, RandomPlayer blue, RandomPlayer red) throws Exception {
        return onEdt(() -> {
            // Null for both players gives the human game used by humanGame, played by clicks.
            HierarchyFrame f = new HierarchyFrame(eng, null, blue, red, true);
            f.pack();
            f.setVisible(true);
            return f;
        });
    }

    static void click(BoardView board, int x, int y) throws Exception {
        onEdt(() -> {
            // Finds the centre pixel of square (x, y), treating the board as nine equal cells
            // across width minus one; for width 451, w is 450, x 5 spans 250 to 300, so px is 275.
            int w = board.getWidth() - 1, h = board.getHeight() - 1;
            int px = (w * x / 9 + w * (x + 1) / 9) / 2, py = (h * y / 9 + h * (y + 1) / 9) / 2;
            // The click goes straight to the board as a single MOUSE_CLICKED event, without
            // passing through the system event queue.
            board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_CLICKED, 0, 0, px, py, 1, false));
            return null;
        });
    }

    /** A human game, open and waiting for Blue's first move. */
    static HierarchyFrame humanGame() throws Exception {
        HierarchyFrame f = open(HierarchyEngine.DEFAULT, null, null);
        // Waiting for this status keeps clicks from arriving before the game is ready for Blue's
        // move.
        awaitStatus(find(f.getContentPane(), StatusView.class), "Waiting for move");
        return f;
    }

    /** Moves Blue's 1 from (5,0) to (6,0) by two clicks. */
    static void moveBlueOne(HierarchyFrame f) throws Exception {
        BoardView board = find(f.getContentPane(), BoardView.class);
        click(board, 5, 0);
        click(board, 6, 0);
        awaitStatus(find(f.getContentPane(), StatusView.class), "RED's turn.");
    }

    /** A human game with Blue's 1 moved from (5,0) to (6,0) by two clicks. */
    static HierarchyFrame humanGameAfterOneMove() throws Exception {
        HierarchyFrame f = humanGame();
        moveBlueOne(f);
        return f;
    }

    @Test
    void launcherOpensAGameWindow() throws Exception {
        onEdt(() -> {
            JButton launch = new Launcher().getRootPane().getDefaultButton();
            assertEquals("Launch game", launch.getText());
            launch.doClick();
            return null;
        });
        HierarchyFrame game = null;
        // Frame.getFrames lists every frame in the application; the visible HierarchyFrame is the
        // game the button opened.
        for (Frame f : Frame.getFrames())
            if (f instanceof HierarchyFrame && f.isVisible()) game = (HierarchyFrame) f;
        assertNotNull(game);
        // The default engine's board size and highest piece appear at the end of the title.
        assertTrue(game.getTitle().endsWith("9x9/6"), game.getTitle());
    }

    @Test
    void humanMovesByClicking() throws Exception {
        HierarchyFrame f = humanGameAfterOneMove();
        // After Blue's first move, the move counter reads Move 2.
        assertTrue(awaitStatus(find(f.getContentPane(), StatusView.class), "RED's turn.").contains("Move 2."));
    }

    @Test
    void botsPlayToTheEnd() throws Exception {
        // A small 5 by 5 board with highest piece 3 keeps the bot game short enough for the 60
        // second wait.
        HierarchyFrame f = open(new HierarchyEngine(5, 5, 3),
                new RandomPlayer(new Random(1)), new RandomPlayer(new Random(2)));
        String s = awaitStatus(find(f.getContentPane(), StatusView.class), "Game over");
        // Either outcome passes: the status must name a winner or a draw.
        assertTrue(s.contains("winner") || s.contains("draw"), s);
    }

    @Test
    void pausedSliderShowsEarlierSituation() throws Exception {
        HierarchyFrame f = humanGameAfterOneMove();
        StatusView status = find(f.getContentPane(), StatusView.class);
        onEdt(() -> {
            // The first AbstractButton in the content pane is taken to be the pause button.
            find(f.getContentPane(), AbstractButton.class).doClick();
            return null;
        });
        awaitStatus(status, "Game paused.");
        JSlider slider = find(f.getContentPane(), JSlider.class);
        // Once the game is paused the history slider is enabled; moving it to 0 shows the first
        // situation, Blue to move at Move 1.
        assertTrue(onEdt(slider::isEnabled));
        onEdt(() -> {
            slider.setValue(0);
            return null;
        });
        assertTrue(awaitStatus(status, "BLUE's turn.").contains("Move 1."));
    }

    @Test
    void quickPauseClicksLeaveTheWindowResponsive() throws Exception {
        HierarchyFrame f = humanGame();
        AbstractButton pause = find(f.getContentPane(), AbstractButton.class);
        // Both clicks run in one event-thread task, back to back, so pause and resume follow each
        // other with nothing in between.
        SwingUtilities.invokeLater(() -> {
            pause.doClick();
            pause.doClick();
        });
        CountDownLatch edtFree = new CountDownLatch(1);
        // This task queues behind the clicks and only runs once the event thread is free; if
        // handling the clicks blocks it, the latch times out after 10 seconds.
        SwingUtilities.invokeLater(edtFree::countDown);
        assertTrue(edtFree.await(10, TimeUnit.SECONDS), "the Swing thread is blocked");
        awaitStatus(find(f.getContentPane(), StatusView.class), "Game paused.");
    }

    @Test
    void mistypedSituationIsRefusedAndPlayGoesOn() throws Exception {
        HierarchyFrame f = humanGame();
        // invokeLater keeps the test thread free to find and answer the dialog that the menu item
        // opens.
        SwingUtilities.invokeLater(() -> f.getJMenuBar().getMenu(0).getItem(0).doClick());
        JDialog ask = awaitDialog("Set situation");
        onEdt(() -> {
            find(ask.getContentPane(), JTextField.class).setText("mistyped situation");
            // Setting the option pane's value to OK closes its dialog as if OK had been pressed.
            find(ask.getContentPane(), JOptionPane.class).setValue(JOptionPane.OK_OPTION);
            return null;
        });
        // The refusal comes as a second dialog titled with the application's name; once it is
        // closed, a normal move must still work.
        JDialog error = awaitDialog("Aiarch Hierarchy");
        onEdt(() -> {
            error.dispose();
            return null;
        });
        moveBlueOne(f);
    }

    @Test
    void tileSetColorsAreReadAsHex() {
        // The test tile set's XML gives its grid colour in hex, which must read back as RGB
        // 0x40A0FF.
        assertEquals(new Color(0x40A0FF), new DefaultTileSet("hex-color.xml").getGridColor());
    }

    @Test
    void configPanelKeepsTheBoardPlayable() {
        ConfigPanel cfg = new ConfigPanel(List.of());
        // A 1 by 1 request is raised until width plus height comes to 3, and the highest piece and
        // the piece spinner's maximum are both capped at 1.
        cfg.widthSpinner.setValue(1);
        cfg.heightSpinner.setValue(1);
        HierarchyEngine eng = cfg.getConfig();
        assertEquals(3, eng.getBoardWidth() + eng.getBoardHeight());
        assertEquals(1, eng.getMaxPiece());
        assertEquals(1, cfg.pieceModel.getMaximum());

        cfg.widthSpinner.setValue(7);
        cfg.heightSpinner.setValue(6);
        cfg.pieceSpinner.setValue(4);
        cfg.drawSpinner.setValue(30);
        // Index 1 of the starter list selects Red.
        cfg.starterCombo.setSelectedIndex(1);
        eng = cfg.getConfig();
        assertEquals(7, eng.getBoardWidth());
        assertEquals(6, eng.getBoardHeight());
        assertEquals(4, eng.getMaxPiece());
        assertEquals(30, eng.getDrawMoves());
        assertEquals(Side.RED, eng.getStarter());
        // With an empty bot list, Blue gets no bot player.
        assertNull(cfg.getPlayer(Side.BLUE));
    }
}
