package Player100D;

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.theme.SubstanceTheme;
import org.jvnet.substance.theme.ThemeChangeListener;

/*
 This program is the graphical player interface of the 100Dimensions software. It loads the configuration
 and player preferences, opens a log file, starts the DataMover100D program and waits for it to connect
 on the IPportGUI port. If DataMover100D is not found or does not connect, this program exits.
 Once connected, the main frame is opened and a CommandThread handles the messages from DataMover100D.
 */
public class Main {

    private Configuration_management cm;
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    // Open your log file
    private Log log = null;
    private PlayerPreferencesManagement playerPrefsManagement;

    /**
     * Constructor
     */
    public Main() {
        /*
         * First need to open your comfigration files
         */
        cm = new Configuration_management();
        // The configuration is loaded first because the preferences, the file paths and both ports
        // below are all read from cm.configuration.
        cm.loadConfiguration();

        playerPrefsManagement = new PlayerPreferencesManagement(cm.configuration);
        playerPrefsManagement.loadPreferences();

        // The directory must exist before the log file is opened inside it.
        File rootdir = new File(cm.configuration.defaultFilePath);
        if (!rootdir.exists()) {
            rootdir.mkdirs();
        }

        String playerLogFile = "";
        if (Configuration.isLinux()) {
            playerLogFile = cm.configuration.defaultFilePath + "/playerLog.txt";
        } else {
            playerLogFile = cm.configuration.defaultFilePath + "\\playerLog.txt";
        }
        // The log is started before the server socket is bound, so a failure to bind can still be
        // recorded.
        log = new Log(playerLogFile, true);
        Thread logThread = new Thread(log);
        logThread.start();


        try {
            // The port is bound before DataMover100D is launched, so a connection it makes as soon
            // as it starts finds a listener.
            serverSocket = new ServerSocket(cm.configuration.IPportGUI);
        } catch (IOException e) {
            log.logEvent("Main: could not listen on port " + cm.configuration.IPportGUI);
            // When the port cannot be bound, the constructor returns without launching
            // DataMover100D or opening any window.
            return;
        }

        String dmPath = "";
        if (Configuration.isLinux()) {
            dmPath = cm.configuration.mainDir + "/DataMover100D.jar";
        } else {
            dmPath = cm.configuration.mainDir + "\\DataMover100D.exe";
        }

        // The existence check and the launch below both use dmPath.
        if (!(new File(dmPath)).exists()) {
            log.logEvent("Main: DataMover not found.");
            // give the log a moment before exiting
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            System.exit(0);
            return;
        }
        try {
            if (Configuration.isLinux()) {
                Runtime.getRuntime().exec(new String[] {"java", "-jar", dmPath});
            } else {
                Runtime.getRuntime().exec(new String[] {dmPath});
            }

            log.logEvent("Main: Starting DataMover");
        } catch (Exception e) {
            // A failed launch is only logged. The accept loop still runs and ends in exit if
            // nothing connects.
            log.logEvent("Main: could not start DataMover100D.exe " + e);
        }


        try {
            // After 5000 ms each accept throws SocketTimeoutException, which is an IOException, so
            // the loop can prompt again. The 30 attempts wait about 150 seconds in all before
            // giving up.
            serverSocket.setSoTimeout(5000);
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        for (int i = 0; i < 30; i++) {
            // The datagram is sent before every accept, so DataMover100D is prompted again after
            // each timeout.
            sendMessage0x1C();
            log.logEvent("Main: sent message 0x1C to DM.");
            try {
                clientSocket = serverSocket.accept();
                log.logEvent("Main: connected to DM.");
                break;
            } catch (IOException e) {
            }
        }

        if (clientSocket == null) {
            log.logEvent("Main: could not connect to DM, exiting.");
            System.exit(0);
            return;
        }

        // These defaults only affect frames and dialogs created afterwards, so they are set before
        // MainFrame is built.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        try {
            UIManager.setLookAndFeel("org.jvnet.substance.SubstanceLookAndFeel");
            // Any failure here is logged, and startup continues with whatever look and feel is in
            // place.
            SubstanceLookAndFeel.setCurrentTheme(SubstanceTheme.getTheme(playerPrefsManagement.playerPrefs.theme));
        } catch (Exception ex) {
            log.logEvent("Substance failed to set");
        }
        // The listener keeps the stored theme preference equal to the theme the user last picked.
        SubstanceLookAndFeel.registerThemeChangeListener(new ThemeChangeListener() {

            @Override
            public void themeChanged() {
                playerPrefsManagement.playerPrefs.theme = SubstanceLookAndFeel.getCurrentThemeName();
            }
        });


        DataMoverInterface dmInterface = new DataMoverInterface(clientSocket, cm.configuration);
        MainFrame mainFrame = new MainFrame(playerPrefsManagement, dmInterface, cm, log);

        // CommandThread reads the stream held by dmInterface. It is started only once MainFrame
        // exists, because messages are handed to it.
        CommandThread commandThread = new CommandThread(mainFrame, cm.configuration, dmInterface.hdlcInputStream);
        Thread cThread = new Thread(commandThread);
        cThread.start();
    }

    /**
     * Sends a 14 byte 0x1C datagram to the DataMover100D program on the
     * local host, at port IPportGUI + 1. The bytes after the header are random.
     */
    private void sendMessage0x1C() {
        DatagramSocket secondarySocket = null;
        try {
            secondarySocket = new DatagramSocket();
            // The timeout only affects receive calls, and this socket only sends.
            secondarySocket.setSoTimeout(1);
        } catch (SocketException ex) {
            return;
        }
        // Only the first 14 bytes are sent, so datagramMaxSize must be at least 14.
        byte[] txmessage = new byte[cm.configuration.datagramMaxSize];

        int destIPport = cm.configuration.IPportGUI + 1;
        InetAddress destIP = null;
        try {
            // A literal IP address is parsed without a name lookup.
            destIP = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException ex) {
        }

        // Bytes 0 to 3 first hold 14 as big-endian, 00 00 00 0E. Byte 3 is then set to 0x1C, so
        // the header sent is 00 00 00 1C.
        int messageLength = 14;
        txmessage[0] = (byte) (messageLength >>> 24);
        txmessage[1] = (byte) (messageLength >>> 16);
        txmessage[2] = (byte) (messageLength >>> 8);
        txmessage[3] = (byte) (messageLength >>> 0);
        txmessage[3] = 0x1c;

        // Bytes 4 to 13, ten in all, are random.
        for (int i = 4; i < messageLength; i++) {
            txmessage[i] = (byte) (Math.random() * 256);
        }
        try {
            DatagramPacket txDatagramPacket = new DatagramPacket(txmessage, messageLength, destIP, destIPport);
            secondarySocket.send(txDatagramPacket);

        } catch (NoRouteToHostException e) {
            // Only a no-route failure reaches the log. Other send failures go to standard error
            // only.
            System.err.println(e);
            log.logEvent("No route to host: Datagram send failed");
        } catch (IOException ex) {
            System.err.println(ex);
        } catch (Exception e) {
            System.err.println(e);
        }
        secondarySocket.close();
    }

    /**
     * The application starts here and creates the Main object.
     *
     * @param args The arguments passed to the application
     */
    public static void main(String[] args) {

        new Main();
    }
}
