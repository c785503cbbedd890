package com.cyvolio.frame.netty.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Reads and writes .properties files on the classpath.
 */
public class PropertyUtil {

	public static Properties getPropertiesFromResource(String name) {
		Properties properties = new Properties();
		try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) throw new FileNotFoundException(name + " is not on the classpath.");
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	/**
	 * Writes into the first classpath folder, the one the config is read from, so the file lands
	 * beside channel.properties.
	 */
	public static void setPropertiesToResource(Properties properties, String name) {
		try (OutputStream out = new FileOutputStream(new File(
				new File(PropertyUtil.class.getClassLoader().getResource("").toURI()), name))) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

}
