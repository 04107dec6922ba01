/*
 * Drives the player's Add Content dialog through Harness: fill writes the dialog's text fields
 * from valid, whose media, picture, duration and date all pass the checks, and tests then change
 * one value or answer the dialogs that follow. Tests built on player() go through to the DataMover
 * and check the show folder, its files, the XML file ID and the guide entry, with the dialog
 * staying open after a success. The Peer tests take the DataMover's side: they wait for the 0x19
 * request, reply 0x1A, read the 0x15 build request and answer 0x16 with a 0 byte, after which the
 * dialog reports failure and closes.
 */
package Player100D;

import static Player100D.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import Common100D.FileInfo;
import Common100D.Util;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Content Provider > Add content: the two steps with the DataMover, and the checks before them. */
class AddContentTest {

    /**
     * A new BufferedImage starts all black, so the file is a valid JPEG of exactly the given size;
     * size is all that differs between a passing and a failing picture here.
     */
    static File picture(String name, int width, int height) throws Exception {
        File file = new File(RUN, "media/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static JDialog open(MainFrame frame) throws Exception {
        click(frame.mainMenuBar.menuAddContent);
        return dialog("100Dimensions Add Content");
    }

    /** Media, picture, title, description, duration, link, expiration, keywords */
    private static void fill(JDialog dialog, String... values) throws Exception {
        // Fields are matched to values by position, so values must follow the order above; more
        // values than fields fails on get.
        List<JTextField> fields = find(dialog, JTextField.class);
        // Text is set on the event thread, and invokeAndWait makes sure it is in place before the
        // next click.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
    }

    /** 260,000 bytes: 1.04 Mbit/s over 2 s */
    private static String[] valid(String name) throws Exception {
        // The 120 x 60 picture, the 00:00:02 duration matching the 2-second media and the far
        // expiration date make every check pass.
        return new String[] {media(new File(RUN, "media/" + name + ".mp4"), 2, 260000).getPath(),
            picture(name + ".jpg", 120, 60).getPath(), "Added " + name, "An added show", "00:00:02",
            "http://added.example/", "12/31/2099", "added"};
    }

    @Test
    void addedShowStandsInTheGuideAndPlays() throws Exception {
        MainFrame frame = player();
        JDialog dialog = open(frame);
        fill(dialog, valid("addme"));
        click(button(dialog, "Add"));
        // Answering YES keeps the dialog open for another show; the emptied fields show it was
        // reset rather than closed.
        answer("Add Content successful", JOptionPane.YES_OPTION);
        waitFor("fields emptied", () -> find(dialog, JTextField.class).get(0).getText().isEmpty());
        assertTrue(dialog.isShowing());
        File folder = new File(SHOWS, "addme");
        assertTrue(new File(folder, "addme.jpg").isFile() && new File(folder, "addme.mp4").isFile());
        String xml = Files.readString(new File(folder, "addme.xml").toPath());
        click(button(dialog, "Cancel"));

        waitFor("My Shows tab", () -> frame.guide.tabbedPane.indexOfTab("My Shows") >= 0);
        SwingUtilities.invokeAndWait(() -> frame.guide.tabbedPane.setSelectedIndex(frame.guide.tabbedPane.indexOfTab("My Shows")));
        waitFor("row", () -> GuideTest.table(frame, "My Shows").getRowCount() == 1);
        JTable table = GuideTest.table(frame, "My Shows");
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        FileInfo show = frame.guide.getSelectedShow();
        assertEquals("Added addme", show.title);
        // The file ID written into the XML is the one the guide shows for the entry and the
        // DataMover logged.
        assertTrue(xml.contains("<FILEID>" + show.fileIDinLong() + "</FILEID>"), xml);
        assertTrue(Files.readString(new File(RUN, "DataMoverLog.txt").toPath()).contains("new file ID " + show.fileIDinLong()));
        assertEquals(new File(folder, "addme.jpg").getPath(), show.picture);
        click(frame.mainMenuBar.menuMediaPlay);
        waitFor("playing", () -> new File(folder, "addme.mp4").getPath().equals(frame.jvlc.getFile()));
    }

    @Test
    void badFieldsAreRefusedAndTheDialogStaysUsable() throws Exception {
        MainFrame frame = player();
        JDialog dialog = open(frame);
        String[] values = valid("checked");
        // Each case is field index, replacement value and expected dialog title: no media, a
        // picture 171 wide instead of 120, a duration shorter or longer than the 2-second media, a
        // past date, and 02/30, which is no calendar date.
        String[][] cases = {{"0", "", "Media File Error"}, {"1", picture("big.jpg", 171, 60).getPath(), "Picture Error"},
            {"4", "00:00:01", "Duration Error"}, {"4", "00:00:06", "Duration Warning"},
            {"6", "01/01/2000", "Expiration Date Error"}, {"6", "02/30/2099", "Expiration Date Error"}};
        for (String[] bad : cases) {
            // Cloning keeps every other field valid, so each case fails only on its own field.
            String[] filled = values.clone();
            filled[Integer.parseInt(bad[0])] = bad[1];
            fill(dialog, filled);
            click(button(dialog, "Add"));
            // A warning is answered NO so the add stops; errors are closed with OK.
            answer(bad[2], bad[2].endsWith("Warning") ? JOptionPane.NO_OPTION : JOptionPane.OK_OPTION);
            waitFor("Add usable again", () -> button(dialog, "Add").isEnabled());
        }
        // No case got as far as creating the show folder.
        assertFalse(new File(SHOWS, "checked").exists());
        click(button(dialog, "Cancel"));
    }

    @Test
    void closeBoxLeavesTheDialogFreeToOpenAgain() throws Exception {
        MainFrame frame = player();
        JDialog dialog = open(frame);
        // Closing from the window box must free the dialog as Cancel does, so the menu then builds
        // a new instance.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        JDialog again = open(frame);
        assertNotSame(dialog, again);
        SwingUtilities.invokeAndWait(button(again, "Cancel")::doClick);
    }

    @Test
    void mediaNamesWithWideCharactersOrNoExtensionReachTheDataMover() throws Exception {
        Peer peer = new Peer();
        for (String name : new String[] {"夏の夜のジャズライブ録音東京公演第一部.mp4", "my.folder/clip"}) {
            // Only ".mp4" is dropped, and getName keeps the last path part, so "my.folder/clip"
            // gives "clip" and the dot in the folder name plays no part.
            String base = new File(name).getName().replace(".mp4", "");
            JDialog dialog = open(peer.mainFrame);
            String[] values = valid("wide");
            values[0] = media(new File(RUN, "media/" + name), 2, 260000).getPath();
            fill(dialog, values);
            click(button(dialog, "Add"));
            if (!name.endsWith(".mp4")) {
                // A media name without .mp4 brings up a warning first; YES goes on with the add.
                answer("Media File Warning", JOptionPane.YES_OPTION);
            }
            peer.next(0x19);
            peer.send(0x1A, new byte[10], new byte[0]);
            byte[] build = peer.next(0x15);
            // Bytes from 14 on, after both headers, are NUL-separated UTF-8 names, so the Japanese
            // name must come through whole.
            String[] names = new String(build, 14, build.length - 14, StandardCharsets.UTF_8).split("\0");
            // The folder, .jpg and .xml names take the media's base name, not the picture's
            // "wide", while the media is given by its full path.
            assertEquals(Arrays.asList(SHOWS + "/" + base + "/", base + ".jpg", base + ".xml", values[0]), Arrays.asList(names));
            // A single 0 byte as the reply makes the dialog report failure and close, so the loop
            // can open a fresh one.
            peer.send(0x16, new byte[10], new byte[] {0});
            answer("Add Content failed", JOptionPane.OK_OPTION);
            waitFor("dialog closed", () -> !dialog.isShowing());
        }
    }

    @Test
    void failedContainerClosesTheDialog() throws Exception {
        Peer peer = new Peer();
        JDialog dialog = open(peer.mainFrame);
        fill(dialog, valid("failme"));
        click(button(dialog, "Add"));
        byte[] request = peer.next(0x19);
        // Bytes 14 to 21 of the 0x19 request, just after the headers, carry 8,7,6,5,4,3,2,1.
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, Arrays.copyOfRange(request, 14, 22));
        byte[] header2 = new byte[10];
        // Only the last byte of the reply's second header is set; the build request then carries
        // file ID 42.
        header2[9] = 42;
        peer.send(0x1A, header2, new byte[0]);
        byte[] build = peer.next(0x15);
        // Build request bytes 8 to 13 are the last six bytes of its second header, which sits at 4
        // to 13, and they read back as 42, the same value the XML holds.
        assertEquals(42, Util.convertFileIDtoLong(Arrays.copyOfRange(build, 8, 14)));
        assertTrue(Files.readString(new File(SHOWS, "failme/failme.xml").toPath()).contains("<FILEID>42</FILEID>"));
        peer.send(0x16, new byte[10], new byte[] {0});
        answer("Add Content failed", JOptionPane.OK_OPTION);
        waitFor("dialog closed", () -> !dialog.isShowing());
    }
}
