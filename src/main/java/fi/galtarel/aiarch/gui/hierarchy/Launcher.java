/*
 * Opens a launcher window that lists the bots found by BotLoader.findBots(null) in a ConfigPanel.
 * Pressing the launch button creates a fresh bot instance for each side that has a bot chosen,
 * then opens a HierarchyFrame with the panel's engine configuration and time limit. A side with no
 * bot chosen is passed as null, and the game then takes that side's moves from the board. Each
 * press opens a separate game window, and the launcher stays open.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.Version;
import fi.galtarel.aiarch.engine.hierarchy.Bot;
import fi.galtarel.aiarch.engine.hierarchy.BotLoader;
import fi.galtarel.aiarch.game.hierarchy.Player;
import fi.galtarel.aiarch.game.hierarchy.Side;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Launcher extends JFrame implements ActionListener
{

    private static final long serialVersionUID = 1L;
    private ConfigPanel cfg;
    private JButton launchButton;

    public static void main(String[] args)
    {
        Launcher l = new Launcher();
        l.pack();
        l.setVisible(true);
    }

    public Launcher()
    {
        super("Aiarch Hierarchy");
        // Closing the launcher ends the whole program, so any open game windows close with it.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        String ver = Version.getVersion(), bld = Version.getBuild();
        // The build part is left out when Version.getBuild() returns null.
        JLabel versionLabel = new JLabel("Aiarch Hierarchy version " + ver + (bld == null ? "" : " (build r" + bld + ")"));
        versionLabel.setHorizontalAlignment(JLabel.CENTER);
        List<Bot> bots = BotLoader.findBots(null);
        cfg = new ConfigPanel(bots);
        launchButton = new JButton("Launch game");
        launchButton.addActionListener(this);
        Box launchButtonBox = Box.createHorizontalBox();
        launchButtonBox.add(Box.createHorizontalGlue());
        launchButtonBox.add(launchButton);
        launchButtonBox.add(Box.createHorizontalGlue());
        add(versionLabel, BorderLayout.NORTH);
        add(cfg);
        add(launchButtonBox, BorderLayout.SOUTH);
        // Pressing Enter in the window launches a game.
        getRootPane().setDefaultButton(launchButton);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Bot blue = cfg.getPlayer(Side.BLUE);
        Bot red = cfg.getPlayer(Side.RED);
        Player bluePlayer = null;
        Player redPlayer = null;
        try {
            if(blue != null) bluePlayer = BotLoader.createBot(blue);
            // If blue loads but red fails, the blue instance is dropped and no game starts.
            if(red != null) redPlayer = BotLoader.createBot(red);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            // No game opens, so a human never plays the side chosen for the bot.
            JOptionPane.showMessageDialog(this, "Loading the bot failed: " + e1,
                    "Aiarch Hierarchy", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Passing true makes the game start the bots and ask them for moves through BotLoader.
        HierarchyFrame game = new HierarchyFrame(cfg.getConfig(), cfg.getLimit(), bluePlayer, redPlayer, true);
        game.pack();
        game.setVisible(true);
    }
}
