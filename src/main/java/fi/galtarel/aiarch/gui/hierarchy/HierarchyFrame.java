package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.Util;
import fi.galtarel.aiarch.engine.hierarchy.BotLoader;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;
import fi.galtarel.aiarch.engine.hierarchy.HierarchySituation;
import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Player;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;
import fi.galtarel.aiarch.game.hierarchy.SoftTimeLimiter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The main window shown during display of a Hierarchy game.
 * This frame shows the game in progress. Zero, one or two bots may play in it, and it shows the game via GUI.
 *
 */
public class HierarchyFrame extends JFrame implements HierarchyMoveListener {
	private static final long serialVersionUID = 1L;

	private static final String iconPath =
		"aiarch-data" + File.separator + "hierarchy" + File.separator;

	private static final Dimension HSPACE = new Dimension(4, 0);

	// Swing GUI stuff
	private Controller ctrl;
	private boolean useContextClassLoader;
	private TileSet tiles;
	private BoardView board;
	private StatusView status;
	private JButton pauseButton;
	private boolean pauseButtonRestore;
	private Icon iconPause;
	private Icon iconStart;
	private JSlider moveSlider;
	private JMenuItem situationMenuItem;

	/** Creates and starts the game.
	 * Starts a new game with the given options. One or both players can be null for user input.
	 * @param eng The engine responsible for the game.
	 * @param limit The time limiter, or null for no limits.
	 * @param blue The blue side player. Can be null for user input.
	 * @param red The red side player. Can be null for user input.
	 * @param useContextClassLoader whether to start and run the bots through BotLoader
	 */
	public HierarchyFrame(HierarchyEngine eng, SoftTimeLimiter limit, Player blue, Player red, boolean useContextClassLoader) {
		// The title is built statically because super() must come first.
		super("Aiarch Hierarchy - " + getDesc(eng, blue, red));

		this.useContextClassLoader = useContextClassLoader;

		// Set up listeners
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosed(WindowEvent e) {
				// Ends the controller thread through the event queue. ctrl is always set by the
				// time a window can close.
				ctrl.post(QuitEvent.EVENT);
			}
		});
		ControlListener listener = new ControlListener();

		// Create GUI widgets
		tiles = new DefaultTileSet("piece128.xml");
		board = new BoardView(tiles, eng);
		status = new StatusView();
		board.addHierarchyMoveListener(this);
		status.addHierarchyMoveListener(this);

		// "Pause" button
		Dimension d = new Dimension();
		iconPause = new ImageIcon(Helper.loadImage(HierarchyFrame.class, iconPath, "icon-pause.png"));
		iconStart = new ImageIcon(Helper.loadImage(HierarchyFrame.class, iconPath, "icon-play.png"));
		pauseButton = new JButton(iconPause);
		// The button is the icon size plus 8 px, so a 32x32 icon gives 40x40.
		d.width=iconPause.getIconWidth()+8;  // XXX Magic number
		d.height=iconPause.getIconHeight()+8; // XXX Magic number
		pauseButton.setMinimumSize(d);
		pauseButton.setPreferredSize(d);
		pauseButton.setMaximumSize(d);
		pauseButton.addActionListener(listener);

		// Move slider
		moveSlider = new JSlider(JSlider.HORIZONTAL, 0, 0);
		moveSlider.setMinorTickSpacing(1);
		moveSlider.setSnapToTicks(true);
		moveSlider.setPaintTicks(true);
		moveSlider.setEnabled(false);
		moveSlider.addChangeListener(listener);

		// Controls
		Box controls = Box.createHorizontalBox();
		controls.add(pauseButton);
		controls.add(Box.createRigidArea(HSPACE));
		controls.add(moveSlider);

		// Construct layout
		setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		add(board);
		add(status);
		add(controls);

		// File menu
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = menuBar.add(new JMenu("File"));
		situationMenuItem = menu.add("Set situation...");
		situationMenuItem.addActionListener(listener);
		setJMenuBar(menuBar);
		
		// Last, we create and start the controller thread
		ctrl = new Controller(eng, limit, blue, red);
		// Created and started last because the controller thread calls into board, status and
		// moveSlider through invokeAndWait. Starting it before those fields are set would hit
		// nulls.
		ctrl.start();
	}

	// Used for generating a sensible window title
	private static String getDesc(Engine eng, Player blue, Player red) {
		StringBuilder desc = new StringBuilder();
		// A null player appears as "user". For example, a 8 by 6 board with max piece 4 gives
		// "user (blue), user (red), 8x6/4".
		if(blue == null) desc.append("user");
		else desc.append(blue.getClass());
		desc.append(" (blue), ");
		if(red == null) desc.append("user");
		else desc.append(red.getClass());
		desc.append(" (red), ");
		desc.append(eng.getBoardWidth());
		desc.append('x');
		desc.append(eng.getBoardHeight());
		desc.append('/');
		desc.append(eng.getMaxPiece());
		return desc.toString();
	}

	/** The "meat" of this UI. This controller class runs in a separate thread and
	 * controls the "game engine" itself. It basically handles all the logic and threading issues
	 * in the game shown by this window, and displays the results in Swing thread via SwingUtilities.invokeAndWait().
	 */
	private class Controller extends Thread {
		private Engine eng;
		private SoftTimeLimiter limit;
		private Player blue;
		private Player red;
		// Volatile because the Swing thread reads it for the Set situation dialog.
		private volatile HierarchySituation situation;
		private List<Move> moves;

		/** Constructor.
		 * @param eng Engine
		 * @param limit TimeLimiter
		 * @param blue Blue side player
		 * @param red Red side player
		 */
		public Controller(HierarchyEngine eng, SoftTimeLimiter limit, Player blue, Player red) {
			this.eng = eng;
			this.limit = limit;
			this.blue = blue;
			this.red = red;

			eventq = new LinkedList<ControllerEvent>();
			history = new ArrayList<BitSet>();

			// limitHistory exists only when a limiter is given, so every use of it checks for
			// null.
			if(limit != null) {
				eng.setTimeLimiter(limit);
				limitHistory = new ArrayList<SoftTimeLimiter>();
			}
			else limitHistory = null;
		}

		/** Controller loop.
		 */
		@Override
		public void run() {
			boolean initFailed = false;

			// Initialize bots
			try
			{
				if(blue != null) {
					if(limit != null) limit.start(Side.BLUE);
					if(useContextClassLoader) BotLoader.startBot(blue, eng, Side.BLUE);
					else blue.start(eng, Side.BLUE);
					if(limit != null) limit.stop();
				}
				if(red != null) {
					if(limit != null) limit.start(Side.RED);
					if(useContextClassLoader) BotLoader.startBot(red, eng, Side.RED);
					else red.start(eng, Side.RED);
					if(limit != null) limit.stop();
				}
			}
			catch(Exception e) {
				JOptionPane.showMessageDialog(HierarchyFrame.this,
						"Bot initialization failed: " + e,
						"Aiarch Hierarchy",
						JOptionPane.INFORMATION_MESSAGE);
				initFailed = true;
			}

			// Starting the bots may have changed the time limiter,
			// so take a copy after these operations
			situation = (HierarchySituation) eng.makeInitial();
			// The game is still built after a failed bot start so the board can be shown. The
			// winner is then set to Side.NONE.
			if(initFailed) situation.setWinner(Side.NONE);
			moves = situation.legal();
			resetStatus = true;
			resetBoard = true;
			// history[0] is always the starting situation. historyPos indexes history, and
			// limitHistory, when present, holds the limiter copy for the same index.
			history.add(situation.encode(null));
			historyPos = 0;
			if(limitHistory != null) limitHistory.add(limit.copy());

			while(true) {
				// A turn outside BLUE and RED leaves turn at its value from the previous pass.
				switch(situation.getTurn()) {
				case BLUE:
					turn = blue;
					break;
				case RED:
					turn = red;
					break;
				default:
					break;
				}
				// Input is accepted only when a user (turn == null) is to move, the game is
				// running and play is not paused.
				if(situation.isFinished() || turn != null || paused) {
					boardEnabled  = false;
					statusEnabled = false;
				}
				else {
					boardEnabled = true;
					statusEnabled = true;
				}
				// A finished game forces pause, which enables the slider so the user can browse
				// history.
				if(situation.isFinished()) {
					paused = true;
					// Prohibit user from editing the situation.
					setPauseControls(true);
				}

				// Show the current state in the Swing thread and wait until it is done.
				try {
					// The controller blocks until Swing has drawn, so the fields read inside are
					// not changed underneath it.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							if(resetBoard) {
								board.setEnabled(boardEnabled);
								board.setSituation(situation, moves);
							}
							if(resetStatus) {
								status.setEnabled(statusEnabled);
								status.setSituation(situation, moves);
								if(paused) status.setStatus("Game paused.");
								else {
									if(boardEnabled) status.setStatus("Waiting for move...");
									else status.setStatus("Thinking...");
								}
							}
							moveSlider.setMaximum(history.size()-1);
							moveSlider.setValue(historyPos);
						}
					});
				}
				catch(InterruptedException e) { e.printStackTrace(); }
				catch(InvocationTargetException e) { e.printStackTrace(); }

				// Cleared after drawing so that the wait below ends only for changes made by new
				// events.
				currentMove = null;
				resetStatus = false;
				resetBoard = false;
				// The eventq lock is held while events are dispatched, so every event handler runs
				// on the controller thread. A post() from the Swing thread waits until dispatching
				// finishes. The loop leaves only for a user move, a requested redraw, or a bot's
				// turn while not paused.
				synchronized(eventq) {
					while(true) {
						// Process event queue.
						ControllerEvent e;
						while((e = eventq.poll()) != null) e.dispatch(this);
						// Events may have requested a quit
						if(quit) return;
						if(currentMove != null || resetBoard || resetStatus || (!paused && turn != null)) break;
						try { eventq.wait(); } catch(InterruptedException ex) {}
					}
				}
				// Game restart and situation rewind shortcuts:
				if(resetBoard || resetStatus) continue;
				// If the turn player is a bot, ask it for a move.
				boolean skipMove = false;
				if(turn != null) {
					try {
						if(limit != null) limit.start(situation.getTurn());
						// Without a limiter the bot is given Integer.MAX_VALUE as its time left.
						int left = (limit == null ? Integer.MAX_VALUE : limit.getTimeLeft());
						if(useContextClassLoader) currentMove = BotLoader.moveBot(turn, situation, left);
						else currentMove = turn.move(situation, left);
					} catch(Exception e) {
						JOptionPane.showMessageDialog(HierarchyFrame.this,
								situation.getTurn().toString() + " player failed: " + e,
								"Aiarch Hierarchy",
								JOptionPane.INFORMATION_MESSAGE);
						// A bot that throws forfeits and the opponent wins.
						situation.setWinner(situation.getTurn().opposite());
						skipMove = true;
					} finally {
						if(limit != null) limit.stop();
					}
				}
				// Checks user moves as well as bot moves. An illegal move forfeits.
				if(!skipMove && !situation.check(currentMove)) {
					JOptionPane.showMessageDialog(HierarchyFrame.this,
							situation.getTurn().toString() + " player made an illegal move: " + currentMove,
							"Aiarch Hierarchy",
							JOptionPane.INFORMATION_MESSAGE);
					situation.setWinner(situation.getTurn().opposite());
					skipMove = true;
				}
				// When the move is skipped, the situation with its winner set is still recorded
				// below, so the end of the game can be browsed.
				if(!skipMove) situation.apply(currentMove);
				moves = situation.legal();
				resetStatus = true;
				resetBoard = true;
				// History
				if(historyPos + 1 < history.size()) {
					// Trim forward history
					for(int i = history.size()-1; i > historyPos; --i) {
						history.remove(i);
						if(limitHistory != null) limitHistory.remove(i);
					}
				}
				history.add(situation.encode(null));
				if(limitHistory != null) limitHistory.add(limit.copy());
				++historyPos;
			} // while(true)
		}

		/**
		 * Board clicks are ignored while paused or while a bot is to move.
		 */
		private void event(MoveEvent e) {
			if(paused || turn != null) return;
			currentMove = e.move;
		}

		/**
		 * Rewinding is allowed only while paused, and positions beyond the history are ignored.
		 * The limiter is replaced by the copy stored for that position, in the engine too.
		 */
		private void event(GotoEvent e) {
			if(!paused) return;
			if(e.pos >= history.size()) return;
			situation = (HierarchySituation) eng.decode(history.get(e.pos));
			moves = situation.legal();
			historyPos = e.pos;
			resetStatus = true;
			resetBoard = true;
			if(limitHistory != null) ((HierarchyEngine)eng).setTimeLimiter(limit = limitHistory.get(e.pos));
		}

		/**
		 * Not gated on pause. The loaded situation becomes the only history entry, paired with a
		 * copy of the current limiter.
		 */
		private void event(LoadEvent e) {
			BitSet bits;
			try {
				bits = Util.base64ToBits(e.sit);
				situation = (HierarchySituation) eng.decode(bits);
			} catch(final Exception ex) {
				// Text that is not a situation leaves the game as it was. The message is shown
				// later on the Swing thread, as this runs under the eventq lock.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(HierarchyFrame.this,
								"Invalid situation: " + ex,
								"Aiarch Hierarchy",
								JOptionPane.INFORMATION_MESSAGE);
					}
				});
				return;
			}
			moves = situation.legal();
			history.clear();
			history.add(bits);
			historyPos = 0;
			resetStatus = true;
			resetBoard = true;
			if(limitHistory != null) {
				limitHistory.clear();
				limitHistory.add(limit.copy());
			}
		}

		/**
		 * Does nothing when already running. The reset flags force a redraw so the status text
		 * changes.
		 */
		private void event(StartEvent e) {
			if(!paused) return;
			paused = false;
			setPauseControls(false);
			resetStatus = true;
			resetBoard = true;
		}

		/**
		 * Does nothing when already paused. The redraw updates the status text.
		 */
		private void event(PauseEvent e) {
			if(paused) return;
			paused = true;
			setPauseControls(true);
			resetStatus = true;
			resetBoard = true;
		}

		private void event(QuitEvent e) {
			quit = true;
		}

		/** Posts next controller event to be dealt with when convenient.
		 * @param e Event to be posted. Cannot be null.
		 * @throws IllegalArgumentException if e is null
		 */
		private void post(ControllerEvent e) {
			if(e == null) throw new IllegalArgumentException("Posted event was null");
			synchronized(eventq) {
				eventq.addLast(e);
				// The controller thread is the only waiter on eventq.
				eventq.notify();
			}
		}

		/** Controller event queue, synchronized on "eventq" itself by post() and run().
		 */
		private LinkedList<ControllerEvent> eventq;
		/** Whether the game is paused.
		 */
		private boolean paused;
		/** Whether a quit event has been received.
		 */
		private boolean quit;
		/** Move acquired from current player while waiting for her/his move.
		 */
		private Move currentMove;

		/** Enables or disables playing.
		 * True enables move slider, false disables it.
		 */
		private void setPauseControls(final boolean paused) {
			// Called from the controller thread, at times while it holds the eventq lock, so it
			// must not wait for the Swing thread, which may itself be waiting for that lock in
			// post(). The next display update runs after this. pauseButtonRestore records the
			// paused state for the button's next click.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					pauseButtonRestore = paused;
					pauseButton.setIcon(paused ? iconStart : iconPause);
					moveSlider.setEnabled(paused);
				}
			});
		}

		/** Pointer to current turn player object.
		 */
		private Player turn = null;
		/** Actual value to use on next update.
		 */
		private boolean boardEnabled = false;
		private boolean statusEnabled = false;
		/** If set, reset the board before going to play phase.
		 */
		private boolean resetBoard = false;
		/** If set, reset the status bar partly before going to play phase.
		 */
		private boolean resetStatus = false;
		/** Position of current situation in history.
		 */
		private int historyPos;
		/** Situation history list.
		 */
		private ArrayList<BitSet> history;
		/** Time limit history list.
		 */
		private ArrayList<SoftTimeLimiter> limitHistory;

	} // class HierarchyFrame.Controller

	/** ActionListener and ChangeListener for Swing components.
	 */
	private class ControlListener implements ActionListener, ChangeListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();

			if(src == pauseButton) {
				// The button toggles, starting when paused and pausing otherwise.
				if(pauseButtonRestore) ctrl.post(StartEvent.EVENT);
				else ctrl.post(PauseEvent.EVENT);
			} else if(src == situationMenuItem) {
				// Prefills the dialog with the current situation in base64, with the field sized
				// to its length in columns. There is none until the bots have started.
				if(ctrl.situation == null) return;
				String oldsit = Util.bitsToBase64(ctrl.situation.encode(null));
				JTextField sitinput = new JTextField(oldsit, oldsit.length());
				int ret = JOptionPane.showConfirmDialog(HierarchyFrame.this,
					new Object[] {"Situation:", sitinput},
					"Set situation",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				if(ret == JOptionPane.OK_OPTION)
					ctrl.post(new LoadEvent(sitinput.getText()));
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// This also fires for the controller's own setValue during display updates, but
			// JSlider fires only when the value actually changes. The resulting GotoEvents are
			// dropped unless paused.
			int pos = moveSlider.getValue();
			ctrl.post(new GotoEvent(pos));
		}
	} // class HierarchyFrame.ControlListener

	/** Called by board when a player makes a move
	 * @param situation current situation, maps to move
	 * @param move the move made
	 */
	@Override
	public void moved(Situation situation, Move move) {
		// Forwarded to the controller, which drops it unless a user is to move and play is not
		// paused.
		ctrl.post(new MoveEvent(move));
	}

	//
	// Controller events
	//
	private abstract static class ControllerEvent {
		abstract void dispatch(Controller ctrl);
	}

	/** A move has been made in the board.
	 */
	private static class MoveEvent extends ControllerEvent {
		private MoveEvent(Move m) { move = m; }
		void dispatch(Controller ctrl) { ctrl.event(this); }
		private Move move;
	}

	/** Request to jump to the given position in history.
	 * Controller may decline.
	 */
	private static class GotoEvent extends ControllerEvent {
		private GotoEvent(int pos) { this.pos = pos; }
		void dispatch(Controller ctrl) { ctrl.event(this); }
		private int pos;
	}

	/** Request to load a situation.
	 * Controller does its best to comply.
	 */
	private static class LoadEvent extends ControllerEvent {
		private LoadEvent(String sit) { this.sit = sit; }
		void dispatch(Controller ctrl) { ctrl.event(this); }
		private String sit;
	}

	/** Request to set playing controls to "play" status.
	 * Controller may decline.
	 */
	private static class StartEvent extends ControllerEvent {
		private StartEvent() {}
		void dispatch(Controller ctrl) { ctrl.event(this); }
		/**
		 * These events carry no data, so one shared instance is enough.
		 */
		private static final StartEvent EVENT = new StartEvent();
	}

	/** Request to set playing controls to "pause" status.
	 * Controller may decline.
	 */
	private static class PauseEvent extends ControllerEvent {
		private PauseEvent() {}
		void dispatch(Controller ctrl) { ctrl.event(this); }
		private static final PauseEvent EVENT = new PauseEvent();
	}

	/** Request to exit controller loop.
	 * Controller will shut down.
	 */
	private static class QuitEvent extends ControllerEvent {
		private QuitEvent() {}
		void dispatch(Controller ctrl) { ctrl.event(this); }
		private static final QuitEvent EVENT = new QuitEvent();
	}
}
