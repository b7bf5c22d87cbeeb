package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.Util;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/** A bot for the Hierarchy Game.
 *
 */
public class Bot {
    /** Creates a bot.
     *
     *  @param jarFile Jar file where the bot is located.
     *  @param botPackage Package of the bot
     *  @param botClass Class name that implements the bot
     *  @param botAuthor Author of the bot's source code
     *  @param botStudentID Student identifier of the bot's author
     *  @param botName User-friendly name of the bot
     */
    public Bot(File jarFile, String botPackage, String botClass,
	       String botAuthor, String botStudentID, String botName) {
        // Values are stored as given, without checks. Any of them may be null, which equals() and
        // hashCode() tolerate.
        this.jarFile = jarFile;
        this.botPackage = botPackage;
        this.botClass = botClass;
        this.botAuthor = botAuthor;
        this.botStudentID = botStudentID;
        this.botName = botName;
    }

    /** Gets the jar file where the bot is located.
     *
     *  @return the jar file
     */
    public File getJarFile() { return jarFile; }
    /** Gets the package of the bot player class.
     *
     *  @return the package
     */
    public String getPackage() { return botPackage; }
    /** Gets the name of the bot player class inside the package.
     *
     *  @return the class name
     */
    public String getClassName() { return botClass; }
    /** Gets the name of the author of the bot. The author name
     *  is just what the bot's jar file says to be.
     *
     *  @return the author name
     */
    public String getAuthor() { return botAuthor; }
    /** Gets the student ID of the author of the bot. The ID is
     *  just what the bot's jar file says to be.
     *
     *  @return the student ID
     */
    public String getStudentID() { return botStudentID; }
    /** Gets the user-friendly name of the bot.
     *
     *  @return the bot name
     */
    public String getName() { return botName; }
    /** Gets an instance of Jar file for the jar containing
     *  the bot.
     *
     *  @return the jar file
     *
     *  @throws IOException if jar cannot be opened
     */
    public JarFile getJar() throws IOException { return new JarFile(jarFile); }

    /** Gets the name of the bot.
     *
     *  @return the bot name
     */
    @Override
    public String toString() { return botName; }
    /** Compares bots. Two bots compare equal if their jar files, packages,
     *  and class names are equals -- the name of the bot or the name of
     *  the bot author is <em>not</em> part of the comparison.
     *
     *  @param o Object to compare to
     *
     *  @return whether the two bots compare equal
     */
    @Override
    public boolean equals(Object o) {
        // Also rejects null, since instanceof is false for it.
        if (!(o instanceof Bot)) return false;
        Bot b = (Bot) o;
        return Util.eq(jarFile, b.jarFile) &&
            Util.eq(botPackage, b.botPackage) &&
            Util.eq(botClass, b.botClass);
    }
    /** Gets the hashcode for the bot, suitable for storing it into
     *  a hash-based collection.
     *
     *  @return the hashcode
     */
    @Override
    public int hashCode() {
        // XORs the hashes of the same three fields that equals() compares, with a null field
        // counting as 0.
        return (jarFile == null ? 0  : jarFile.hashCode()) ^
            (botPackage == null ? 0  : botPackage.hashCode()) ^
            (botClass == null ? 0  : botClass.hashCode());
    }

    /**
     * Only the first three fields define identity. BotLoader caches loaded classes by this
     * identity, so bots differing only in author, student ID or name share one entry.
     */
    private File jarFile;
    private String botPackage;
    private String botClass;
    private String botAuthor;
    private String botStudentID;
    private String botName;
}
