package fi.galtarel.aiarch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The version of aiarch package.
 */
public class Version {
    /** Gets the version string.
     *
     *  @return Version string, or <code>&lt;unknown&gt;</code> if no
     *  version information can be found.
     */
    public static String getVersion() { return version; }

    /** Gets the build identifier.
     *
     *  @return Build identifier, or <code>null</code> if no
     *  build information can be found.
     */
    public static String getBuild() { return build; }

    private static final String version;
    private static final String build;

    static {
        Properties props = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("Version.properties")) {
            // A missing resource or a read error leaves props empty, so both lookups below fall
            // back.
            if (in != null) props.load(in);
        } catch (IOException e) {}
        version = props.getProperty("aiarch.version", "<unknown>");
        // There is no default here, so getBuild() returns null when the property is absent.
        build = props.getProperty("aiarch.revision");
    }
}
