/*
 * Stand-in for the DataMover100D program and the network behind it (the NCC that hands out file
 * IDs and web access, and the FTP host of the dimension webpages). This is a stand-in, not the
 * real DataMover: it answers the player's frames from the show folders under defaultFilePath,
 * and runs an Apache MINA FtpServer on port 21 whose one user's home is the web root.
 *
 * Settings: the shared configuration.properties, and the optional datamover.properties, both in
 * the working folder (keys user, password, webRoot, trusted, version, upgrade). Everything it
 * does goes to DataMoverLog.txt in the working folder; nothing is written to standard output.
 */
package DataMover100D;

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Log;
import Common100D.Util;

import java.io.File;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DataMover
{
	private final Configuration configuration;
	private final Log log;
	private final ShowFolders shows;

	// datamover.properties
	private String user;
	private String password;
	private File webRoot;
	private boolean trusted;
	private String version;
	private String upgrade;

	// File IDs handed out in this run
	private final Set<Long> handedOut = new HashSet<Long>();
	private final Random random = new Random();
	// Frames to the player on the current connection
	private HdlcOutputStream out;

	/**
	 * Start the DataMover in the working folder; runs until a 0x07 asks it to exit.
	 * @param args not used
	 */
	public static void main(String[] args)
	{
		File workDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		Configuration_management cm = new Configuration_management();
		cm.loadConfiguration();
		Log log = new Log(new File(workDir, "DataMoverLog.txt").getPath(), true);
		Thread logThread = new Thread(log, "DataMover log");
		logThread.setDaemon(true);
		logThread.start();
		try
		{
			new DataMover(cm.configuration, log, workDir).run();
		}
		catch (RuntimeException e)
		{
			log.logEvent("DataMover: stopped by " + e);
		}
	}

	private DataMover(Configuration configuration, Log log, File workDir)
	{
		this.configuration = configuration;
		this.log = log;
		shows = new ShowFolders(new File(configuration.defaultFilePath).getAbsoluteFile(), log);

		Properties settings = new Properties();
		File settingsFile = new File(workDir, "datamover.properties");
		if (settingsFile.isFile())
		{
			try (Reader reader = Files.newBufferedReader(settingsFile.toPath(), StandardCharsets.UTF_8))
			{
				settings.load(reader);
			}
			catch (IOException e)
			{
				log.logEvent("DataMover: could not read " + settingsFile + ": " + e);
			}
		}
		user = settings.getProperty("user", "dimension");
		password = settings.getProperty("password", "dimension");
		webRoot = new File(settings.getProperty("webRoot", "webroot"));
		if (!webRoot.isAbsolute())
		{
			webRoot = new File(workDir, webRoot.getPath());
		}
		trusted = Boolean.parseBoolean(settings.getProperty("trusted", "true").trim());
		version = nonEmpty(settings.getProperty("version"));
		upgrade = nonEmpty(settings.getProperty("upgrade"));
		log.logEvent("DataMover: started in " + workDir + ", shows in " + configuration.defaultFilePath
				+ ", web root " + webRoot + ", user " + user + ", trusted " + trusted
				+ ", version " + version + ", upgrade " + upgrade);
	}

	private static String nonEmpty(String value)
	{
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * Bind the UDP port, start the webpage host, then serve one player connection after each 0x1C datagram.
	 */
	private void run()
	{
		// Bound first, so a 0x1C sent while the FTP server starts waits in the socket
		DatagramSocket udp;
		try
		{
			udp = new DatagramSocket(configuration.IPportGUI + 1);
		}
		catch (IOException e)
		{
			log.logEvent("DataMover: could not bind UDP port " + (configuration.IPportGUI + 1) + ": " + e);
			return;
		}
		startWebHost();
		log.logEvent("DataMover: waiting for 0x1C on UDP port " + (configuration.IPportGUI + 1));

		byte[] datagram = new byte[Math.max(14, configuration.datagramMaxSize)];
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
			try
			{
				udp.receive(packet);
			}
			catch (IOException e)
			{
				log.logEvent("DataMover: UDP receive failed: " + e);
				continue;
			}
			if (packet.getLength() < 4 || datagram[0] != 0 || datagram[1] != 0 || datagram[2] != 0 || datagram[3] != 0x1C)
			{
				log.logEvent("DataMover: ignored a datagram of " + packet.getLength() + " bytes from " + packet.getSocketAddress());
				continue;
			}
			log.logEvent("DataMover: got 0x1C from " + packet.getSocketAddress());
			serve();
		}
	}

	/**
	 * Connect to the player, send 0x18, then answer its frames until the connection ends or a
	 * 0x07 comes.
	 */
	private void serve()
	{
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), configuration.IPportGUI))
		{
			log.logEvent("DataMover: connected to the player on port " + configuration.IPportGUI);
			out = new HdlcOutputStream(socket.getOutputStream(), configuration);
			PushbackInputStream socketIn = new PushbackInputStream(socket.getInputStream());
			HdlcInputStream in = new HdlcInputStream(socketIn, configuration, true);
			send(0x18, new byte[10], new byte[] {(byte) (trusted ? 1 : 0)});

			byte[] frame = new byte[configuration.hdlcMaxFrameSize];
			while (true)
			{
				int length = in.read(frame);
				if (length == 0)
				{
					// No whole frame yet: wait for the next byte, or the end of the connection
					int next = socketIn.read();
					if (next >= 0)
					{
						socketIn.unread(next);
						continue;
					}
				}
				if (length <= 0)
				{
					log.logEvent("DataMover: the player closed the connection");
					return;
				}
				log.logEvent(String.format("DataMover: got 0x%02X, length %d", frame[0], length));
				try
				{
					if (!handle(frame, length))
					{
						return;
					}
				}
				catch (RuntimeException e)
				{
					log.logEvent("DataMover: frame failed: " + e);
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			log.logEvent("DataMover: connection failed or ended: " + e);
		}
		finally
		{
			out = null;
		}
	}

	/**
	 * Answer one frame (header1 at 0, header2 at 4, payload at 14).
	 * @return false when the connection is to be closed
	 */
	private boolean handle(byte[] frame, int length) throws IOException
	{
		byte[] header2 = Arrays.copyOfRange(frame, 4, 14);
		long fileID = Util.convertFileIDtoLong(Arrays.copyOfRange(frame, 8, 14));
		switch (frame[0])
		{
			case 0x03:
				sendGuide();
				break;
			case 0x05:
				log.logEvent("DataMover: player status " + (length > 14 ? frame[14] : -1));
				break;
			case 0x06:
				log.logEvent("DataMover: play notice, file ID " + fileID);
				break;
			case 0x07:
				if (length > 14 && frame[14] == 1)
				{
					log.logEvent("DataMover: the player asks the DataMover to exit");
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
					}
					System.exit(0);
				}
				log.logEvent("DataMover: the player exits; waiting for the next 0x1C");
				return false;
			case 0x15:
				buildContainer(fileID, strings(frame, 14, length));
				break;
			case 0x19:
				byte[] reply = new byte[10];
				System.arraycopy(Util.convertFileIDtoByteArray(newFileID()), 0, reply, 4, 6);
				send(0x1A, reply, new byte[0]);
				break;
			case 0x1B:
				log.logEvent("DataMover: delete show " + fileID + ": " + shows.delete(fileID) + " folder(s) deleted");
				sendGuide();
				break;
			case 0x1E:
				webAccess(strings(frame, 22, length));
				break;
			default:
				log.logEvent("DataMover: frame only logged");
		}
		return true;
	}

	/**
	 * 0x15: copy the media file into the show folder (the container), answer 0x16, then 0x04.
	 */
	private void buildContainer(long fileID, List<String> names) throws IOException
	{
		log.logEvent("DataMover: build container for file ID " + fileID + ": " + names);
		if (names.size() < 4 || !new File(names.get(3)).isFile() || !new File(names.get(0), names.get(2)).isFile())
		{
			log.logEvent("DataMover: media or xml file missing");
			send(0x16, new byte[10], new byte[] {0});
			return;
		}
		File media = new File(names.get(3));
		File container = new File(names.get(0), media.getName());
		try
		{
			Files.copy(media.toPath(), container.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			log.logEvent("DataMover: could not copy " + media + " to " + container + ": " + e);
			send(0x16, new byte[10], new byte[] {0});
			return;
		}
		log.logEvent("DataMover: copied " + media + " to " + container);
		send(0x16, new byte[10], new byte[] {1});
		sendGuide();
	}

	/**
	 * 0x1E: answer 0x1F when the dimension's folder is in the web root.
	 */
	private void webAccess(List<String> names) throws IOException
	{
		String dimension = names.isEmpty() ? "" : names.get(0);
		File folder = new File(webRoot, dimension);
		if (dimension.isEmpty() || dimension.equals(".") || dimension.equals("..")
				|| dimension.contains("/") || dimension.contains("\\") || !folder.isDirectory())
		{
			log.logEvent("DataMover: no webpage folder for dimension \"" + dimension + "\"; no answer");
			return;
		}
		log.logEvent("DataMover: web access to dimension \"" + dimension + "\"");
		send(0x1F, new byte[10], (user + "\0" + password + "\0" + dimension + "\0").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A positive 6-byte file ID that no show folder's xml uses and that was not handed out before.
	 */
	private long newFileID()
	{
		Set<Long> used = new HashSet<Long>(handedOut);
		for (ShowFolders.Show show : shows.readAll())
		{
			used.add(show.fileID);
		}
		long id;
		do
		{
			id = random.nextLong() & 0x7FFFFFFFFFFFL;
		}
		while (id == 0 || used.contains(id));
		handedOut.add(id);
		log.logEvent("DataMover: new file ID " + id);
		return id;
	}

	private void sendGuide() throws IOException
	{
		byte[] guide;
		try
		{
			guide = shows.guide(version, upgrade);
		}
		catch (Exception e)
		{
			log.logEvent("DataMover: could not build the guide: " + e);
			return;
		}
		send(0x04, new byte[10], guide);
	}

	private void send(int type, byte[] header2, byte[] payload) throws IOException
	{
		out.write(new byte[] {(byte) type, 0, 0, 0}, header2, null, payload, 0, payload.length);
		log.logEvent(String.format("DataMover: sent 0x%02X, payload %d bytes", type, payload.length));
	}

	/**
	 * The 0-terminated strings from offset to length (in the platform charset, as the player
	 * writes them); a last string without its 0 counts too.
	 */
	private static List<String> strings(byte[] frame, int offset, int length)
	{
		List<String> strings = new ArrayList<String>();
		int start = offset;
		for (int i = offset; i <= length; i++)
		{
			if (i == length ? i > start : frame[i] == 0)
			{
				strings.add(new String(frame, start, i - start));
				start = i + 1;
			}
		}
		return strings;
	}

	/**
	 * The FTP server of the dimension webpages: port 21 on 127.0.0.1, one user with write
	 * permission whose home is the web root. A failure is logged and the rest runs on.
	 */
	private void startWebHost()
	{
		try
		{
			if (!webRoot.isDirectory() && !webRoot.mkdirs())
			{
				log.logEvent("DataMover: could not create the web root " + webRoot);
			}
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(21);
			UserManager users = new PropertiesUserManagerFactory().createUserManager();
			BaseUser ftpUser = new BaseUser();
			ftpUser.setName(user);
			ftpUser.setPassword(password);
			ftpUser.setHomeDirectory(webRoot.getAbsolutePath());
			ftpUser.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			users.save(ftpUser);

			FtpServerFactory factory = new FtpServerFactory();
			factory.addListener("default", listener.createListener());
			factory.setUserManager(users);
			factory.createServer().start();
			log.logEvent("DataMover: FTP webpage host on 127.0.0.1:21, home " + webRoot);
		}
		catch (Exception | LinkageError e)
		{
			log.logEvent("DataMover: could not start the FTP webpage host: " + e);
		}
	}
}
