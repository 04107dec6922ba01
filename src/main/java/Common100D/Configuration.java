package Common100D;

import java.security.SecureRandom;

/*
 * Settings shared by the player and the DataMover.
 *
 * The fields hold the defaults until Configuration_management loads the file.
 */
public class Configuration
{
	// Folder of the programs
	public String mainDir;
	// Folder of the log, the preferences and the content folders
	public String defaultFilePath;
	// TCP port of the player; the DataMover listens for datagrams on the next port
	public int IPportGUI;
	// Size of a datagram buffer (at least 14)
	public int datagramMaxSize;
	// Largest HDLC frame, big enough for a whole guide
	public int hdlcMaxFrameSize;
	// 8-byte ID of this installation
	public byte[] ID;
	// True when the network lets this user post content
	public boolean trustedContentProvider;

	/**
	 * Set the defaults, with a new random ID.
	 */
	public Configuration()
	{
		mainDir=System.getProperty("user.dir");
		defaultFilePath=System.getProperty("user.home")+"/100Dimensions";
		IPportGUI=5100;
		datagramMaxSize=1024;
		hdlcMaxFrameSize=1048576;
		ID=new byte[8];
		new SecureRandom().nextBytes(ID);
		trustedContentProvider=false;
	}

	/**
	 * True on every system except Windows.
	 * @return
	 */
	public static boolean isLinux()
	{
		return !System.getProperty("os.name").startsWith("Windows");
	}
}
