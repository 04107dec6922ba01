package Player100D;

import static org.junit.jupiter.api.Assertions.fail;

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the player as Main joins it, in this JVM, against the DataMover stand-in or against a
 * peer the test plays itself, and finds and answers its windows.
 */
final class Harness {

    static final File RUN = new File("").getAbsoluteFile();
    static final File SHOWS = new File(RUN, "shows");
    static final File WEBROOT = new File(RUN, "webroot");
    static final File OPENED = new File(RUN, "opened.txt");
    static final List<Integer> EXITS = new ArrayList<>();
    private static MainFrame player;

    /** The player that Main starts, connected to the DataMover stand-in (one a run) */
    static synchronized MainFrame player() throws Exception {
        if (player == null) {
            deleteTree(SHOWS);
            deleteTree(WEBROOT);
            new File(WEBROOT, "Dim").mkdirs();
            Files.writeString(new File(RUN, "configuration.properties").toPath(), "mainDir=" + RUN
                    + "\ndefaultFilePath=" + SHOWS + "\nIPportGUI=5300\nID=0102030405060708\n");
            Files.writeString(new File(RUN, "datamover.properties").toPath(), "webRoot=" + WEBROOT + "\n");
            // Main only checks that the jar is there: this empty one fails to start, and the
            // stand-in runs in this JVM instead
            new File(RUN, "DataMover100D.jar").createNewFile();
            File xdgOpen = new File(RUN, "bin/xdg-open");
            xdgOpen.getParentFile().mkdirs();
            Files.writeString(xdgOpen.toPath(), "#!/bin/sh\necho \"$1\" >> " + OPENED + "\n");
            xdgOpen.setExecutable(true);
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    if (Thread.currentThread().getName().equals("main")) {
                        return;
                    }
                    synchronized (EXITS) {
                        EXITS.add(status);
                    }
                    throw new SecurityException("exit trapped");
                }
            });
            Thread dataMover = new Thread(() -> DataMover100D.DataMover.main(new String[0]));
            dataMover.setDaemon(true);
            dataMover.start();
            new Main();
            player = (MainFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainFrame).findFirst().get();
        }
        return player;
    }

    /** A peer that plays the DataMover: it reads the player's frames and sends its own */
    static final class Peer {
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        final HdlcOutputStream out;
        final MainFrame mainFrame;

        Peer() throws Exception {
            player();
            Configuration_management cm = new Configuration_management();
            cm.loadConfiguration();
            Configuration configuration = cm.configuration;
            ServerSocket serverSocket = new ServerSocket(0);
            Socket socket = new Socket("127.0.0.1", serverSocket.getLocalPort());
            Socket playerSide = serverSocket.accept();
            serverSocket.close();
            out = new HdlcOutputStream(socket.getOutputStream(), configuration);
            HdlcInputStream in = new HdlcInputStream(socket.getInputStream(), configuration, true);
            Thread reader = new Thread(() -> {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) >= 0;) {
                    if (n > 0) {
                        received.add(Arrays.copyOf(buf, n));
                    } else {
                        LockSupport.parkNanos(10000000);
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            // joined as Main joins them
            PlayerPreferencesManagement prefs = new PlayerPreferencesManagement(configuration);
            prefs.loadPreferences();
            DataMoverInterface dmInterface = new DataMoverInterface(playerSide, configuration);
            mainFrame = new MainFrame(prefs, dmInterface, cm, new Log(new File(RUN, "peerLog.txt").getPath(), true));
            Thread commandThread = new Thread(new CommandThread(mainFrame, configuration, dmInterface.hdlcInputStream));
            commandThread.setDaemon(true);
            commandThread.start();
        }

        void send(int type, byte[] header2, byte[] payload) throws Exception {
            out.write(new byte[] {(byte) type, 0, 0, 0}, header2, null, payload, 0, payload.length);
        }

        /** The next frame of that type the player sends (earlier ones of other types are passed) */
        byte[] next(int type) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                byte[] frame = received.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null && frame[0] == type) {
                    return frame;
                }
            }
            return fail("no frame 0x" + Integer.toHexString(type));
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Clicks later on the event thread, since a click may open a modal dialog */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The showing dialog with that title, once the thread that showed it waits on it */
    static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                    return modalShowsWaiting();
                }
            }
            return false;
        });
        return found[0];
    }

    /** True when every Dialog.show under way has begun its wait. A modal dialog that a thread other
     * than the event thread shows, hidden before that thread waits on it, leaves the thread waiting
     * for good; nobody using the player answers that fast.
     */
    private static boolean modalShowsWaiting() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            int notWaiting = 0;
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("java.awt.Dialog") && frame.getMethodName().equals("show")) {
                    notWaiting++;
                } else if (frame.getClassName().equals("java.awt.WaitDispatchSupport") && frame.getMethodName().equals("enter")) {
                    notWaiting--;
                }
            }
            if (notWaiting > 0) {
                return false;
            }
        }
        return true;
    }

    /** Answers the option pane of the dialog with that title; returns its message */
    static String answer(String title, Object value) throws Exception {
        JOptionPane pane = find(dialog(title), JOptionPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        return String.valueOf(pane.getMessage());
    }

    /** The components of that class inside a container, in the order they stand */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                list.add(type.cast(c));
            }
            if (c instanceof Container) {
                list.addAll(find((Container) c, type));
            }
        }
        return list;
    }

    static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /** The addresses handed to xdg-open so far */
    static List<String> opened() throws Exception {
        return OPENED.exists() ? Files.readAllLines(OPENED.toPath()) : new ArrayList<>();
    }

    /** An .mp4 of that many bytes whose movie header gives that many seconds */
    static File media(File file, int seconds, int size) throws Exception {
        file.getParentFile().mkdirs();
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0);
        b.putInt(1000).putInt(seconds * 1000).putInt(size - 44).put("free".getBytes());
        Files.write(file.toPath(), b.array());
        return file;
    }

    static void deleteTree(File dir) throws Exception {
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }
}
