/*
 * Starts Main in separate JVMs, each in its own folder with its own configuration, to check
 * start-up with and without the DataMover jar. It also uses the shared in-JVM player to check that
 * the Preferences dialog stores the theme. startMain builds the folder and launches the process,
 * and read polls log files that may not exist yet.
 */
package Player100D;

import static Player100D.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The start: Main launches the DataMover and connects, or exits without it; and its theme listener. */
class MainTest {

    /**
     * Clears the folder and writes a configuration whose mainDir is the install subfolder. It then
     * starts a JVM with this JVM's java command and class path in that folder, sending all its
     * output to out.txt.
     */
    private static Process startMain(File dir, int port) throws Exception {
        deleteTree(dir);
        // the jars stand in an install folder that is not the working one
        new File(dir, "install").mkdirs();
        Files.writeString(new File(dir, "configuration.properties").toPath(), "mainDir=" + new File(dir, "install")
                + "\ndefaultFilePath=" + dir + "/shows\nIPportGUI=" + port + "\n");
        return new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), "Player100D.Main").directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    private static String read(File file) throws Exception {
        // A file that is absent reads as empty, so polling can begin before the process writes its
        // log.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    @Test
    void startLaunchesTheDataMoverAndConnects() throws Exception {
        File dir = new File(RUN, "start");
        // Ports 5320 and 5330 keep these processes apart from the port 5300 that Harness gives the
        // in-JVM player.
        Process main = startMain(dir, 5320);
        try {
            // a DataMover100D.jar that runs the stand-in of this build
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "DataMover100D.DataMover");
            // The manifest's Class-Path lists every entry of this class path as a file URI,
            // separated by spaces, so the jar holds no classes of its own yet can start
            // DataMover100D.DataMover. The jar is written only after Main has been launched.
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path")
                    .split(File.pathSeparator)).map(p -> new File(p).toURI().toString()).collect(Collectors.joining(" ")));
            new JarOutputStream(new FileOutputStream(new File(dir, "install/DataMover100D.jar")), manifest).close();
            File log = new File(dir, "shows/playerLog.txt");
            waitFor("connected", () -> {
                try {
                    // Connected means both sides have logged: the player its connection line, and
                    // the DataMover its receipt of frame 0x03.
                    return read(log).contains("Main: connected to DM.")
                            && read(new File(dir, "DataMoverLog.txt")).contains("got 0x03");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // the stand-in must be gone before the one of this JVM binds the FTP port
            for (ProcessHandle process : Stream.concat(main.descendants(), Stream.of(main.toHandle())).collect(Collectors.toList())) {
                // Child processes are stopped first and Main itself last, and each is awaited for
                // up to 20 s.
                process.destroy();
                process.onExit().get(20, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void withoutTheDataMoverMainExits() throws Exception {
        File dir = new File(RUN, "nodm");
        Process main = startMain(dir, 5330);
        // With no jar in the install folder, Main must end by itself within 20 s with status 0,
        // logging that the DataMover was not found.
        assertTrue(main.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, main.exitValue());
        assertTrue(read(new File(dir, "shows/playerLog.txt")).contains("Main: DataMover not found."));
    }

    @Test
    void preferencesStoreTheThemeThroughMainsListener() throws Exception {
        MainFrame frame = player();
        click(frame.mainMenuBar.menuFilePreferences);
        JDialog dialog = dialog("Preferences");
        // The dialog's first check box and first combo box are taken as the close-DataMover option
        // and the theme list.
        JCheckBox closeDataMover = find(dialog, JCheckBox.class).get(0);
        JComboBox<?> theme = find(dialog, JComboBox.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            closeDataMover.setSelected(true);
            theme.setSelectedItem("Sepia");
        });
        click(button(dialog, "OK"));
        // The theme is polled for because the OK click runs later on the event thread.
        waitFor("theme stored", () -> "Sepia".equals(frame.playerPrefsManagement.playerPrefs.theme));
        assertTrue(frame.playerPrefsManagement.playerPrefs.closeDMuponClosingPlayer);
    }
}
