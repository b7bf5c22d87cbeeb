/*
 * Builds a Swing panel where the user picks the two players and the game settings, and turns those
 * choices back into a `HierarchyEngine`, an optional `SoftTimeLimiter` and the chosen bots. The
 * combo boxes are created in field initializers, so they already exist when the constructor lays
 * them out and fills them through `setBots` and `setConfig`. The width, height and piece spinners
 * share one listener that keeps the board from being 1x1, clamps the piece count to what fits the
 * board and redraws the example board. The human entry is a placeholder bot that `getPlayer`
 * reports as null.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.engine.hierarchy.Bot;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyBoard;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;
import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.SoftTimeLimiter;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private static final String blueStarter = "Blue player";
	private static final String redStarter  = "Red player";
	private static final Color blueLabelColor = new Color(0xA0);
	private static final Color redLabelColor  = new Color(0xA00000);
	private static final Dimension HSPACE = new Dimension(10, 0);
	/**
	 * Placeholder entry for a human player, recognised in `getPlayer` by identity rather than by
	 * its contents.
	 */
	private static final Bot human = new Bot(null, null, null, null, null, "Human player");
	
	public ConfigPanel(Collection<Bot> bots) {
		// Each model starts with value, minimum and maximum all 1; setting the maximum to null
		// leaves width, height, draw moves and time limit with no upper bound, while the piece
		// maximum is later taken from the board size.
		widthModel  = new SpinnerNumberModel(1, 1, 1, 1);
		widthModel.setMaximum(null);
		heightModel = new SpinnerNumberModel(1, 1, 1, 1);
		heightModel.setMaximum(null);
		pieceModel  = new SpinnerNumberModel(1, 1, 1, 1);
		drawModel   = new SpinnerNumberModel(1, 1, 1, 1);
		drawModel.setMaximum(null);
		limitModel  = new SpinnerNumberModel(1, 1, 1, 1);
		limitModel.setMaximum(null);
		limitModel.setValue(3600);

		eboard      = new ExampleBoard();

		widthSpinner   = new JSpinner(widthModel);
		heightSpinner  = new JSpinner(heightModel);
		pieceSpinner   = new JSpinner(pieceModel);
		drawSpinner    = new JSpinner(drawModel);

		limitCheckBox  = new JCheckBox("Use soft time limit:");
		// Keeps the limit spinner usable only while the box is ticked; it starts disabled to match
		// the unticked box.
		limitCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				limitSpinner.setEnabled(limitCheckBox.isSelected());
			}
		});
		limitSpinner   = new JSpinner(limitModel);
		limitSpinner.setEnabled(false);
		/* Here we have to get rid of vertical alignment problem of y position difference
		 * between JSpinner and checkbox (we want the content aligned in middle)
		 */
		Dimension dpref = limitSpinner.getPreferredSize();
		Dimension dmax  = limitSpinner.getMaximumSize();
		// Capping the maximum height at the preferred height stops the horizontal box from
		// stretching the spinner taller than the checkbox next to it.
		dmax.height = dpref.height;
		limitSpinner.setMaximumSize(dmax);
		
		// One shared listener serves all three spinners and tells them apart by the event source.
		SpinnerChangeListener chgl = new SpinnerChangeListener();
		widthSpinner.addChangeListener(chgl);
		heightSpinner.addChangeListener(chgl);
		pieceSpinner.addChangeListener(chgl);
		
		/* Player selection */
		Box players = Box.createHorizontalBox(); {
			players.setAlignmentX(0.5f);
			players.setBorder(BorderFactory.createTitledBorder("Players"));
			// `bluePlayerCombo` and `redPlayerCombo` already exist here because field initializers
			// run before this constructor body.
			players.add(makeComboBox("Blue player:", blueLabelColor, bluePlayerCombo));
			players.add(Box.createRigidArea(HSPACE));
			players.add(new JLabel("vs."));
			players.add(Box.createRigidArea(HSPACE));
			players.add(makeComboBox("Red player:", redLabelColor, redPlayerCombo));
		}
		
		/* Engine configuration */
		
		Box cfg = Box.createHorizontalBox(); {
			cfg.setAlignmentX(0.5f);
			cfg.setBorder(BorderFactory.createTitledBorder("Game settings"));
			cfg.add(eboard);
			cfg.add(Box.createRigidArea(HSPACE));
			Box cfgcontrols = Box.createVerticalBox(); {
				Box basecfg = Box.createHorizontalBox(); {
					basecfg.add(makeSpinnerBox("Board width:", widthSpinner));
					basecfg.add(Box.createRigidArea(HSPACE));
					basecfg.add(makeSpinnerBox("Board height:", heightSpinner));
					basecfg.add(Box.createRigidArea(HSPACE));
					basecfg.add(makeSpinnerBox("Maximum piece:", pieceSpinner));
				}
				cfgcontrols.add(basecfg);
				Box advcfg = Box.createHorizontalBox(); {
					advcfg.add(makeComboBox("First move:", null, starterCombo));
					advcfg.add(Box.createRigidArea(HSPACE));
					advcfg.add(makeSpinnerBox("Number of moves before draw:", drawSpinner));
				}
				cfgcontrols.add(advcfg);
				Box limitcfg = Box.createHorizontalBox(); {
					limitcfg.add(limitCheckBox);
					limitcfg.add(limitSpinner);
				}
				cfgcontrols.add(limitcfg);
			}
			cfg.add(cfgcontrols);
		}
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(players);
		this.add(cfg);
		
		// The bot list is installed first, then the settings controls take their values from the
		// engine's defaults.
		setBots(bots);
		setConfig(HierarchyEngine.DEFAULT);
	}
	
	private Box makeComboBox(String labelText, Color labelColor, JComboBox combo) {
		Box box = Box.createVerticalBox();
		JLabel lbl = new JLabel(labelText);
		lbl.setAlignmentX(0.0f);
		if (labelColor != null) {
			lbl.setForeground(labelColor);
		}
		box.add(lbl);
		/* We want the JComboBox not to stretch vetrically like all boxes are */
		Dimension dpref = combo.getPreferredSize();
		Dimension dmax  = combo.getMaximumSize();
		dmax.height = dpref.height;
		combo.setMaximumSize(dmax);
		combo.setAlignmentX(0.0f);
		box.add(combo);
		return box;
	}

	private Box makeSpinnerBox(String labelText, JSpinner spinner) {
		Box box = Box.createVerticalBox();
		JLabel lbl = new JLabel(labelText);
		lbl.setAlignmentX(0.0f);
		box.add(lbl);
		/* We want the JSpinner not to stretch vetrically like all boxes are */
		Dimension dpref = spinner.getPreferredSize();
		Dimension dmax  = spinner.getMaximumSize();
		dmax.height = dpref.height;
		spinner.setMaximumSize(dmax);
		spinner.setAlignmentX(0.0f);
		box.add(spinner);
		return box;
	}
	
	public void setBots(Collection<Bot> b) {
		// The human entry goes first, at index 0, so it is the initial choice in both combos. Each
		// combo gets its own model, so the two selections are independent even though they list
		// the same bots.
		bots = new Vector<>(b.size() + 1);
		bots.add(human);
		bots.addAll(b);
		bluePlayerCombo.setModel(new DefaultComboBoxModel<>(bots));
		redPlayerCombo.setModel(new DefaultComboBoxModel<>(bots));
	}

	public void setConfig(Engine eng) {
		int w = eng.getBoardWidth();
		int h = eng.getBoardHeight();
		int p = eng.getMaxPiece();
		widthModel.setValue(w);
		heightModel.setValue(h);
		// The piece maximum is recomputed from the new board size before the piece value is
		// applied, so the spinner's bound always matches the board shown.
		pieceModel.setMaximum(HierarchyBoard.maxPieces(w, h));
		pieceModel.setValue(p);
		drawModel.setValue(eng.getDrawMoves());
		eboard.set(w, h, p);
	}
	
	public HierarchyEngine getConfig() {
		int w = (int) widthModel.getValue();
		int h = (int) heightModel.getValue();
		int p = (int) pieceModel.getValue();
		int d = (int) drawModel.getValue();
		Side starter = Side.BLUE;
		// Index 0 is the blue entry; any later index means red starts.
		if (starterCombo.getSelectedIndex() > 0) {
			starter = Side.RED;
		}
		return new HierarchyEngine(w, h, p, starter, d);
	}
	
	public SoftTimeLimiter getLimit() {
		// A null return means no time limit is used.
		if (!limitCheckBox.isSelected()) return null;
		return new SoftTimeLimiter((int) limitModel.getValue());
	}

	/* Returns selected player or null for human player */
	public Bot getPlayer(Side side) {
		JComboBox combo = null;
		if (side == Side.BLUE) {
			combo = bluePlayerCombo;
		} else
		if (side == Side.RED) {
			combo = redPlayerCombo;
		} else {
			// Only the two playing sides have combos; `Side.NONE` or any other value is rejected.
			throw new IllegalArgumentException("side must be BLUE or RED");
		}
		Bot bot = (Bot) combo.getSelectedItem();
		// An identity check against the placeholder turns the human choice into null.
		if (bot == human) {
			return null;
		} else {
			return bot;
		}
	}

	private class SpinnerChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			Object source = e.getSource();
			int w = (int) widthModel.getValue();
			int h = (int) heightModel.getValue();
			int p = (int) pieceModel.getValue();
			// A 1x1 board is not allowed: the dimension that was not just edited is raised to 2.
			// For example, with height 1, lowering width to 1 sets height to 2. Setting a model
			// value notifies its spinner's listeners, so this listener can run again from inside
			// itself.
			if (w == 1 && h == 1) {
				if (source == widthSpinner) {
					heightModel.setValue(++h);
				} else {
					widthModel.setValue(++w);
				}
			}
			// The current piece value is lowered to the largest count that fits the board before
			// the new maximum is set. For example, if the board shrinks so that `maxPieces` drops
			// to 3 while the spinner shows 5, the value becomes 3.
			int maxp = HierarchyBoard.maxPieces(w, h);
			if (p > maxp) {
				p = maxp;
				pieceModel.setValue(maxp);
			}
			pieceModel.setMaximum(maxp);
			if (source == widthSpinner) {
				if (w == 1 && h == 1) {
					heightModel.setValue(++h);
				}
				// The example board is redrawn from the adjusted width, height and piece count,
				// not from the raw spinner values.
				eboard.set(w, h, p);
			} else
			if (source == heightSpinner) {
				if (w == 1 && h == 1) {
					widthModel.setValue(++w);
				}
				eboard.set(w, h, p);
			} else
			if (source == pieceSpinner) {
				eboard.set(w, h, p);
			}
		}
	}

	/* Layout components */
	JComboBox<Bot>    bluePlayerCombo = new JComboBox<>();
	JComboBox<Bot>    redPlayerCombo  = new JComboBox<>();
	ExampleBoard      eboard;
	JSpinner          widthSpinner;
	JSpinner          heightSpinner;
	JSpinner          pieceSpinner;
	JComboBox<Object> starterCombo    = new JComboBox<>(new Object[] { blueStarter, redStarter });
	JSpinner          drawSpinner;
	JCheckBox         limitCheckBox;
	JSpinner          limitSpinner;
	JButton           launchButton;
	/* data */
	private Vector<Bot> bots;
	SpinnerNumberModel widthModel;
	SpinnerNumberModel heightModel;
	SpinnerNumberModel pieceModel;
	SpinnerNumberModel drawModel;
	SpinnerNumberModel limitModel;
}
