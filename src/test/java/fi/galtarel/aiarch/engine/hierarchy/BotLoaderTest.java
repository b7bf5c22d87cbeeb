/*
 * Checks how bot jars are read and run. Each test builds a small jar around the compiled
 * RandomPlayer class inside a JUnit temporary directory, with chosen manifest attributes. The jar
 * then goes to BotLoader, which reads its details, scans a folder for bot jars, or creates a
 * player and asks it for a move. The tests pin down which manifest entries are required, how the
 * bot class splits into package and class name, and how deep the folder search goes.
 */
package fi.galtarel.aiarch.engine.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import fi.galtarel.aiarch.RandomPlayer;
import fi.galtarel.aiarch.game.hierarchy.Player;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BotLoaderTest {
    private static final String BOT = RandomPlayer.class.getName();

    @TempDir
    File dir;

    /** Writes a jar holding RandomPlayer, with the given manifest attributes (none: no manifest). */
    static File jar(File dir, String name, String... attributes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Attributes come as name, value pairs, so the count must be even; with an odd count the
        // last index access throws.
        for (int i = 0; i < attributes.length; i += 2)
            m.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        // With no attributes the jar gets no manifest at all, which is how plain.jar below stands
        // for a jar that is not a bot.
        try (FileOutputStream f = new FileOutputStream(file);
             JarOutputStream out = attributes.length == 0 ? new JarOutputStream(f) : new JarOutputStream(f, m);
             InputStream cls = RandomPlayer.class.getResourceAsStream("RandomPlayer.class")) {
            // The entry path mirrors the class's package, fi/galtarel/aiarch/RandomPlayer.class,
            // so a class loader over the jar can find it by its binary name.
            out.putNextEntry(new JarEntry(BOT.replace('.', '/') + ".class"));
            out.write(cls.readAllBytes());
        }
        return file;
    }

    @Test
    void getBotInfoReadsTheManifest() throws IOException {
        // All four manifest entries are given, so the bot class splits into its package and simple
        // class name and the other entries come back as written.
        Bot b = BotLoader.getBotInfo(jar(dir, "a.jar", "Bot-Class", BOT, "Bot-Author", "Ann",
                "Bot-Student-ID", "123", "Bot-Name", "Randy"));
        assertEquals("fi.galtarel.aiarch", b.getPackage());
        assertEquals("RandomPlayer", b.getClassName());
        assertEquals("Ann", b.getAuthor());
        assertEquals("123", b.getStudentID());
        assertEquals("Randy", b.getName());
        // Without Bot-Name, the name falls back to the package of the bot class.
        assertEquals("fi.galtarel.aiarch", BotLoader.getBotInfo(jar(dir, "b.jar", "Bot-Class", BOT,
                "Bot-Author", "Ann", "Bot-Student-ID", "123")).getName());

        // A manifest lacking Bot-Author makes getBotInfo throw IOException.
        assertThrows(IOException.class, () -> BotLoader.getBotInfo(jar(dir, "c.jar", "Bot-Class", BOT,
                "Bot-Student-ID", "123")));
        // A bot class with no package also makes getBotInfo throw IOException.
        assertThrows(IOException.class, () -> BotLoader.getBotInfo(jar(dir, "d.jar", "Bot-Class", "NoPackage",
                "Bot-Author", "Ann", "Bot-Student-ID", "123")));
    }

    @Test
    void findBotsSearchesOneLevelDownAndSkipsPlainJars() throws IOException {
        // Only the jar one folder down is found: the manifest-less jar at the top and the bot jar
        // two levels down are both skipped.
        File bot = jar(new File(dir, "sub"), "bot.jar", "Bot-Class", BOT, "Bot-Author", "Ann", "Bot-Student-ID", "1");
        jar(dir, "plain.jar");
        jar(new File(dir, "sub/deeper"), "deep.jar", "Bot-Class", BOT, "Bot-Author", "Ann", "Bot-Student-ID", "1");
        List<Bot> bots = BotLoader.findBots(dir);
        assertEquals(1, bots.size());
        assertEquals(bot, bots.get(0).getJarFile());
    }

    @Test
    void createBotGivesAWorkingPlayer() throws Exception {
        Bot b = BotLoader.getBotInfo(jar(dir, "a.jar", "Bot-Class", BOT, "Bot-Author", "Ann", "Bot-Student-ID", "1"));
        Player p = BotLoader.createBot(b);
        BotLoader.startBot(p, HierarchyEngine.DEFAULT, Side.BLUE);
        Situation s = HierarchyEngine.DEFAULT.makeInitial();
        // Integer.MAX_VALUE leaves the bot no real time limit; its answer must pass check on the
        // initial situation.
        assertTrue(s.check(BotLoader.moveBot(p, s, Integer.MAX_VALUE)));
    }
}
