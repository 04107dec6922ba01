package Common100D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HexFormat;
import java.util.Properties;

/*
 * Load the configuration from configuration.properties in the working folder.
 *
 * A missing file is written with the defaults, so the player and the DataMover
 * started in the same folder share the same ID, ports and paths.
 */
public class Configuration_management
{
	public Configuration configuration=new Configuration();

	/**
	 * Read the file; a missing key or an unparsable value keeps its default.
	 */
	public void loadConfiguration()
	{
		// Start from the defaults
		configuration=new Configuration();
		File file=new File("configuration.properties");

		// No file yet: write the defaults for the next start and for the DataMover
		if (!file.exists()) {
			Properties properties=new Properties();
			properties.setProperty("mainDir",configuration.mainDir);
			properties.setProperty("defaultFilePath",configuration.defaultFilePath);
			properties.setProperty("IPportGUI",Integer.toString(configuration.IPportGUI));
			properties.setProperty("datagramMaxSize",Integer.toString(configuration.datagramMaxSize));
			properties.setProperty("hdlcMaxFrameSize",Integer.toString(configuration.hdlcMaxFrameSize));
			properties.setProperty("ID",HexFormat.of().formatHex(configuration.ID));
			properties.setProperty("trustedContentProvider",Boolean.toString(configuration.trustedContentProvider));
			try (OutputStream out=new FileOutputStream(file)) {
				properties.store(out,"100Dimensions configuration");
			} catch (IOException e) {
				System.err.println("Configuration: could not write "+file+": "+e);
			}
			return;
		}

		// Read the file
		Properties properties=new Properties();
		try (InputStream in=new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Configuration: could not read "+file+": "+e);
		}

		// Take each key that is there and parses
		configuration.mainDir=properties.getProperty("mainDir",configuration.mainDir);
		configuration.defaultFilePath=properties.getProperty("defaultFilePath",configuration.defaultFilePath);
		configuration.IPportGUI=intValue(properties,"IPportGUI",configuration.IPportGUI);
		configuration.datagramMaxSize=intValue(properties,"datagramMaxSize",configuration.datagramMaxSize);
		configuration.hdlcMaxFrameSize=intValue(properties,"hdlcMaxFrameSize",configuration.hdlcMaxFrameSize);
		// The ID is 16 hex digits
		String value=properties.getProperty("ID");
		if (value!=null && value.trim().length()==16) {
			try {
				configuration.ID=HexFormat.of().parseHex(value.trim());
			} catch (IllegalArgumentException e) {}
		}
		// Only "true" turns the flag on; the default is off
		configuration.trustedContentProvider=Boolean.parseBoolean(properties.getProperty("trustedContentProvider","false").trim());
	}

	/**
	 * The int value of a key, or the default when missing or unparsable.
	 */
	private int intValue(Properties properties, String key, int defaultValue)
	{
		String value=properties.getProperty(key);
		if (value==null) return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
