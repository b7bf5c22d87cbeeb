/*
 * Opens tile-set files, trying the file at prefix plus name on disk first and falling back to a
 * classpath resource relative to clazz; loadImage decodes the stream with ImageIO. Either failing
 * becomes a MissingResourceException.
 */
package fi.galtarel.aiarch.gui.hierarchy;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

import javax.imageio.ImageIO;

public class Helper {
    public static InputStream open(Class clazz, String prefix, String name) {
	try {
	    return new FileInputStream(prefix + name);
	}
	catch (FileNotFoundException e) { }
	catch (SecurityException e) { }
	// The resource lookup uses name without prefix, resolved against clazz's package unless name
	// starts with '/'.
	InputStream res = clazz.getResourceAsStream(name);
	if (res == null) {
	    throw new MissingResourceException("Tileset resource missing: " + name, clazz.getName(), name);
	}
	return res;
    }

    public static  BufferedImage loadImage(Class clazz, String prefix, String name) {
	// The stream is closed whatever happens; IO errors, including undecodable data, are reported
	// as MissingResourceException.
	try (InputStream in = open(clazz, prefix, name)) {
	    BufferedImage img = ImageIO.read(in);
	    // ImageIO.read gives null when no reader knows the data.
	    if (img == null) throw new IOException("unknown image format");
	    return img;
	}
	catch (IOException e) {
	    throw new MissingResourceException("Tileset resource bad: " + name + ": " + e.getMessage(), DefaultTileSet.class.getName(), name);
	}
    }
}
