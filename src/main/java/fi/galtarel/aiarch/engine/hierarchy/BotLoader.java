package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Player;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** The bot loading module. This class has static methods to query
 *  bot information and to load the bots for testing.
 */
public class BotLoader {
    /** Finds bots from a directory tree.
     *
     *  @param dir Directory to search, or null for current working directory
     *
     *  @return list of bot information objects
     */
    public static List<Bot> findBots(File dir) {
	// A null dir means the current working directory.
	if (dir == null) dir = new File(".");
	ArrayList<Bot> list = new ArrayList<Bot>();
	// A path that is not a directory gives an empty list, not an error.
	if (!dir.isDirectory()) return list;
	findBots(list, dir, 0);
	return list;
    }

    /** Creates a Player for a bot.
     *
     *  @param bot Bot information object
     *
     *  @return Created player
     *
     *  @throws ClassNotFoundException if bot cannot be created
     */
    public static Player createBot(Bot bot) throws ClassNotFoundException {
        // The loader is created on first use and shared by all bots, so every bot jar ends up on
        // one class path. A class name found in an earlier-added jar is the one that loads.
        if (loader == null) loader = new BotClassLoader();
        // Cached classes are keyed by Bot equality, so bots that differ only in name or author
        // share one class.
        Class<? extends Player> clazz = bots.get(bot);
        Thread currentThread = Thread.currentThread();
        ClassLoader oldLoader = currentThread.getContextClassLoader();
        try {
            // The bot loader is the context loader while loading and constructing. The finally
            // block restores the caller's loader even when this throws.
            currentThread.setContextClassLoader(loader);
            if (clazz == null) {
                clazz = loader.loadBot(bot);
                bots.put(bot, clazz);
            }
            try {
                try {
                    // A constructor taking Random is preferred and gets a fresh generator. Any
                    // failure there, including an exception thrown by that constructor, falls back
                    // to the no-argument constructor.
                    return clazz.getConstructor(Random.class).newInstance(new Random());
                } catch (Exception e) { //Fall back to the no-argument constructor
                    return clazz.getConstructor().newInstance();
                }
            } catch (NoSuchMethodException e) {
                throw new ClassNotFoundException("Class " + clazz + " does not have a suitable constructor", e);
            } catch (InstantiationException e) {
                throw new ClassNotFoundException("Class " + clazz + " could not be instantiated", e);
            } catch (IllegalAccessException e) {
                throw new ClassNotFoundException("Class " + clazz + " has a non-public constructor", e);
            } catch (SecurityException e) {
                throw new ClassNotFoundException("Class " + clazz + " inaccessible", e);
            } catch (InvocationTargetException e) {
                // Reports the constructor's own exception as the cause, not the reflective
                // wrapper.
                throw new ClassNotFoundException("Class " + clazz + " constructor threw an exception", e.getCause());
            }
        } finally {
            currentThread.setContextClassLoader(oldLoader);
        }
    }

     /** Helper method for calling Player.start() with the correct
      *  context classloader.
      *
      *  @param p Player to start
      *  @param engine Engine object to pass to player
      *  @param side Side to pass to player
      */
    public static void startBot(Player p, Engine engine, Side side) {
        Thread th = Thread.currentThread();
        ClassLoader old = th.getContextClassLoader();
        try {
            // Bot code runs with its own class loader as context loader for the duration of the
            // call.
            th.setContextClassLoader(p.getClass().getClassLoader());
            p.start(engine, side);
        } finally {
            th.setContextClassLoader(old);
        }
    }

    /** Helper method for calling Player.move() with the correct
     *  context classloader.
     *
     *  @param p Player to generate move for
     *  @param situation Situation to pass to player
     *  @param timeLeft Time left
     *
     *  @return Move to perform for the specific situation
     */
    public static Move moveBot(Player p, Situation situation, int timeLeft) {
        Thread th = Thread.currentThread();
        ClassLoader old = th.getContextClassLoader();
        try {
            th.setContextClassLoader(p.getClass().getClassLoader());
            return p.move(situation, timeLeft);
        } finally {
            th.setContextClassLoader(old);
        }
    }

    private static void findBots(List<Bot> bots, File dir, int depth) {
        for (File file: dir.listFiles()) {
            if (file.isDirectory()) {
                // With MAX_SEARCH_DEPTH of 1, the given directory and its direct subdirectories
                // are searched, nothing deeper.
                if (depth < MAX_SEARCH_DEPTH) findBots(bots, file, depth + 1);
            } else if (file.getName().endsWith(".jar")) {
                try {
                    // Jars without a usable bot manifest are skipped silently.
                    Bot b = getBotInfo(file);
                    if (b != null) bots.add(b);
                } catch (IOException e) {}
            }
        }
    }

    /** Gets bot information for a jar file.
     *
     *  @param jarFile Jar file to check
     *
     *  @return Bot information object
     *
     *  @throws IOException If file could not be read, or if there was no valid bot manifest information
     */
    public static Bot getBotInfo(File jarFile) throws IOException {
        String jarName = jarFile.getPath();
        // Opened with signature verification off.
        Manifest m;
        try (JarFile jar = new JarFile(jarFile, false)) {
            m = jar.getManifest();
        }
        if (m == null) throw new IOException(jarName + ": missing manifest");
        Attributes att = m.getMainAttributes();
        // Bot-Class, Bot-Author and Bot-Student-ID are required. Bot-Name is optional.
        String botClass = att.getValue("Bot-Class");
        if (botClass == null) throw new IOException(jarName + ": missing required manifest attribute Bot-Class");
        String botAuthor = att.getValue("Bot-Author");
        if (botAuthor == null) throw new IOException(jarName + ": missing required manifest attribute Bot-Author");
        String botStudentID = att.getValue("Bot-Student-ID");
        if (botStudentID == null) throw new IOException(jarName + ": missing required manifest attribute Bot-Student-ID");
        String botName = att.getValue("Bot-Name");
        String botClassPackage = null;
        String botClassName = null;
        // Splits at the last dot, so "a.b.MyBot" gives package "a.b" and class "MyBot". A class in
        // the default package is rejected.
        int lastDot = botClass.lastIndexOf('.');
        if (lastDot < 0) throw new IOException(jarName + ": Bot-Class attribute does not contain a package");
        botClassPackage = botClass.substring(0, lastDot);
        botClassName = botClass.substring(lastDot + 1);
        // Without Bot-Name, the package name serves as the bot name.
        if (botName == null) botName = botClassPackage;
        return new Bot(jarFile, botClassPackage, botClassName, botAuthor, botStudentID, botName);
    }

    private static HashMap<Bot,Class<? extends Player>> bots = new HashMap<Bot,Class<? extends Player>>();

    private static BotClassLoader loader = null;

    private static class BotClassLoader extends URLClassLoader {
        private BotClassLoader() { super(new URL[0]); }
        private Class<? extends Player> loadBot(Bot bot) throws ClassNotFoundException {
            File jar = bot.getJarFile();
            // Each jar is added to the class path once, however many bots come from it.
            if (!jars.contains(jar)) {
                try {
                    addURL(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new ClassNotFoundException("Bad path: " + jar, e);
                }
                jars.add(jar);
            }
            Class<?> clazz = loadClass(bot.getPackage() + "." + bot.getClassName());
            // Checked before asSubclass so that a wrong class surfaces as ClassNotFoundException,
            // not ClassCastException.
            if (!Player.class.isAssignableFrom(clazz)) throw new ClassNotFoundException("Class " + clazz + " does not implement " + Player.class);
            return clazz.asSubclass(Player.class);
        }
        private HashSet<File> jars = new HashSet<File>();
    }

    private final static int MAX_SEARCH_DEPTH = 1; //Directories in findBots()
}
