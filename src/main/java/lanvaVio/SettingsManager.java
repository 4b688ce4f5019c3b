package lanvaVio;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Settings read from a plain properties file: the one the system property {@code <name>.settings}
 * names, else {@code settings/<name>.properties} below the working directory.
 */
public class SettingsManager {
	private static SettingsManager global;
	private final Properties props = new Properties();

	public SettingsManager(String name, boolean setAsGlobal) {
		String fileName = System.getProperty(name + ".settings", "settings/" + name + ".properties");
		try (Reader in = new FileReader(fileName)) {
			props.load(in);
		} catch (IOException e) {
			System.err.println("WARNING: No settings file '" + fileName + "': " + e.getMessage());
		}
		if (setAsGlobal)
			global = this;
	}

	/** The global settings, read as "minerva" on first use if no caller set any. */
	public static synchronized SettingsManager defaultGlobal() {
		if (global == null)
			new SettingsManager("minerva", true);
		return global;
	}

	public String getProperty(String key) {
		String value = props.getProperty(key);
		if (value == null)
			throw new RuntimeException("No setting '" + key + "'");
		return value;
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	/** A path setting, with a leading ~ taken as the home folder and made absolute. */
	public String getPathProperty(String key, String defaultValue) {
		String path = getProperty(key, defaultValue);
		if (path.startsWith("~"))
			path = System.getProperty("user.home") + path.substring(1);
		return new File(path).getAbsolutePath();
	}
}
