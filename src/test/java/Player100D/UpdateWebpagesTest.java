/*
 * Checks posting, unposting and banner changes on a dimension webpage kept under the web root
 * folder, using the shared player. webShows writes three shows with pictures into a Web dimension
 * and selects that tab. open selects a row and fills the first text fields of the dialog a menu
 * item opens, post presses Post and confirms success, and page reads back the order of show IDs in
 * the page's ch.xml. Further tests cover failures: a list that does not parse, a dimension with no
 * folder, wrong banners, a refused FTP login and a reply to the web access request that ends the
 * post.
 */
package Player100D;

import static Player100D.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Post, unpost and modify the dimension webpage on the DataMover's FTP host. */
class UpdateWebpagesTest {

    /**
     * The folder the posts land in; Harness creates it as webroot/Dim before the player starts.
     */
    private static final File PAGE = new File(WEBROOT, "Dim");

    private static MainFrame webShows() throws Exception {
        MainFrame frame = player();
        for (int i = 1; i <= 3; i++) {
            // IDs 701 to 703, all in the Web dimension, each with a 120 by 60 picture that its XML
            // names.
            GuideTest.showFolder("web" + i, 700 + i, "<DIMENSION>Web</DIMENSION>");
            ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(SHOWS, "web" + i + "/web" + i + ".jpg"));
        }
        // Asks for a guide at once, so the new folders appear as the Web tab.
        GuideTest.refresh(frame);
        waitFor("Web tab", () -> frame.guide.tabbedPane.indexOfTab("Web") >= 0);
        SwingUtilities.invokeAndWait(() -> frame.guide.tabbedPane.setSelectedIndex(frame.guide.tabbedPane.indexOfTab("Web")));
        waitFor("Web rows", () -> GuideTest.table(frame, "Web").getRowCount() == 3);
        return frame;
    }

    /** Opens the dialog of that menu item for the show on that row and fills its first fields */
    private static JDialog open(MainFrame frame, int row, javax.swing.JMenuItem item, String title, String... fields) throws Exception {
        JTable table = GuideTest.table(frame, "Web");
        // A test that has not made the Web shows gets null here and opens the dialog without a
        // selected row.
        if (table != null) {
            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
        }
        click(item);
        JDialog dialog = dialog(title);
        List<JTextField> textFields = find(dialog, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            // Fields are filled in the order they stand in the dialog; callers pass the dimension
            // name first, then a rank or a file path.
            for (int i = 0; i < fields.length; i++) {
                textFields.get(i).setText(fields[i]);
            }
        });
        return dialog;
    }

    private static void post(MainFrame frame, int row, int rankIndex, String rank) throws Exception {
        // Posts the show on that row to the Dim page with the given rank text and rank combo
        // index.
        JDialog dialog = open(frame, row, frame.mainMenuBar.menuPostContent, "100Dimensions Post Content", "Dim", rank);
        SwingUtilities.invokeAndWait(() -> find(dialog, JComboBox.class).get(0).setSelectedIndex(rankIndex));
        click(button(dialog, "Post"));
        assertEquals("The content has been posted on the webpage successfully.", answer("Webpage updated", JOptionPane.OK_OPTION));
        // The dialog must close after the success message, so the next open finds a new dialog.
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    private static List<Long> page() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Collects the FILEID values in the order they stand in ch.xml, which gives the page's
        // show order.
        Matcher m = Pattern.compile("<FILEID>(\\d+)</FILEID>").matcher(Files.readString(new File(PAGE, "ch.xml").toPath()));
        while (m.find()) {
            ids.add(Long.parseLong(m.group(1)));
        }
        return ids;
    }

    @Test
    void postRanksShowsAndReplacesTheSameShow() throws Exception {
        MainFrame frame = webShows();
        // Traced: 701 at rank 1 gives [701], 702 at rank 2 gives [701, 702], and 703 at rank 1
        // goes first, giving [703, 701, 702].
        post(frame, 0, 0, "1");
        post(frame, 1, 2, "2");
        post(frame, 2, 0, "1");
        assertEquals(Arrays.asList(703L, 701L, 702L), page());
        // Posting 701 again replaces its entry instead of adding one; with combo index 1 it moves
        // to the end: [703, 702, 701].
        post(frame, 0, 1, "1");
        assertEquals(Arrays.asList(703L, 702L, 701L), page());
        // A rank of 9 with combo index 2 puts 702 last again: [703, 701, 702].
        post(frame, 1, 2, "9");
        assertEquals(Arrays.asList(703L, 701L, 702L), page());
        // The page names each picture by its file name, and all three pictures are copied beside
        // ch.xml.
        assertTrue(Files.readString(new File(PAGE, "ch.xml").toPath()).contains("<PICTURE>web1.jpg</PICTURE>"));
        for (int i = 1; i <= 3; i++) {
            assertTrue(new File(PAGE, "web" + i + ".jpg").isFile());
        }
    }

    @Test
    void postLeavesAPageListThatDoesNotParse() throws Exception {
        MainFrame frame = webShows();
        // A page list with an unescaped &, which does not parse as XML.
        File list = new File(WEBROOT, "Hand/ch.xml");
        list.getParentFile().mkdirs();
        String text = "<CH><FILE><FILEID>5</FILEID><TITLE>R&B night</TITLE></FILE></CH>";
        Files.writeString(list.toPath(), text);
        JDialog dialog = open(frame, 0, frame.mainMenuBar.menuPostContent, "100Dimensions Post Content", "Hand", "1");
        click(button(dialog, "Post"));
        // The error names ch.xml, and the file is left exactly as it was.
        assertTrue(answer("Webpage access error", JOptionPane.OK_OPTION).contains("could not read ch.xml"));
        waitFor("dialog closed", () -> !dialog.isShowing());
        assertEquals(text, Files.readString(list.toPath()));
    }

    @Test
    void unpostRemovesTheEntryAndItsPicture() throws Exception {
        MainFrame frame = webShows();
        post(frame, 0, 0, "1");
        post(frame, 1, 0, "1");
        // Unposting the show on row 1, which is 702, leaves only 701 and deletes web2.jpg from the
        // page folder.
        JDialog dialog = open(frame, 1, frame.mainMenuBar.menuUnpostContent, "100Dimensions Unpost Content", "Dim");
        click(button(dialog, "Unpost"));
        assertEquals("The content has been unposted from the webpage successfully.", answer("Webpage updated", JOptionPane.OK_OPTION));
        waitFor("dialog closed", () -> !dialog.isShowing());
        assertEquals(Arrays.asList(701L), page());
        assertFalse(new File(PAGE, "web2.jpg").exists());
    }

    @Test
    void modifyUploadsTheBannerAndRefusesWrongOnes() throws Exception {
        MainFrame frame = player();
        File png = new File(RUN, "media/banner.png");
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        // Random pixels from a fixed seed compress poorly as JPEG, giving a file large enough to
        // be refused for its size, the same on each run.
        BufferedImage noise = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 500; x++) {
            for (int y = 0; y < 200; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        File large = new File(RUN, "media/large.jpg");
        ImageIO.write(noise, "jpg", large);
        File banner = new File(RUN, "media/banner.jpg");
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "jpg", banner);

        // The PNG is refused first with an image error. The second field holds the banner path and
        // is changed between tries.
        JDialog dialog = open(frame, 0, frame.mainMenuBar.menuModifyCpWebpage, "100Dimensions Modify Webpage", "Dim", png.getPath());
        click(button(dialog, "Modify"));
        answer("Banner image error", JOptionPane.OK_OPTION);
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class).get(1).setText(large.getPath()));
        click(button(dialog, "Modify"));
        answer("Webpage banner file size error", JOptionPane.OK_OPTION);
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class).get(1).setText(banner.getPath()));
        click(button(dialog, "Modify"));
        assertEquals("The banner on the webpage has been updated successfully.", answer("Webpage updated", JOptionPane.OK_OPTION));
        waitFor("dialog closed", () -> !dialog.isShowing());
        // The accepted 300 by 150 JPEG is copied unchanged as the page's ch.jpg.
        assertArrayEquals(Files.readAllBytes(banner.toPath()), Files.readAllBytes(new File(PAGE, "ch.jpg").toPath()));
    }

    @Test
    void closeBoxLeavesTheDialogFreeToOpenAgain() throws Exception {
        MainFrame frame = player();
        // No Web tab is needed here; the close box is sent as a window event.
        JDialog dialog = open(frame, 0, frame.mainMenuBar.menuModifyCpWebpage, "100Dimensions Modify Webpage");
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        JDialog again = open(frame, 0, frame.mainMenuBar.menuModifyCpWebpage, "100Dimensions Modify Webpage");
        // Reopening after the close box yields a new dialog, and Cancel then closes it so it does
        // not stay open for later tests.
        assertNotSame(dialog, again);
        SwingUtilities.invokeAndWait(button(again, "Cancel")::doClick);
    }

    @Test
    void dimensionWithoutFolderGetsNoWebAccess() throws Exception {
        MainFrame frame = webShows();
        // Nowhere has no folder under the web root, and the failure dialog is expected only after
        // at least 10 s.
        JDialog dialog = open(frame, 0, frame.mainMenuBar.menuPostContent, "100Dimensions Post Content", "Nowhere");
        long posted = System.currentTimeMillis();
        click(button(dialog, "Post"));
        answer("Failed to get web access", JOptionPane.OK_OPTION);
        assertTrue(System.currentTimeMillis() - posted >= 10000);
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    @Test
    void ftpClientThrowsWhenTheServerRefuses() throws Exception {
        player();
        PlayerFtpClient ftp = new PlayerFtpClient();
        // A wrong password throws IOException and the right one logs in; after that, a missing
        // folder or missing files throw as well.
        ftp.openServer("ftp.mediahub.example");
        assertThrows(IOException.class, () -> ftp.login("dimension", "wrong"));
        ftp.login("dimension", "dimension");
        assertThrows(IOException.class, () -> ftp.cd("Missing"));
        assertThrows(IOException.class, () -> ftp.get("missing.xml"));
        assertThrows(IOException.class, () -> ftp.deleteFile("missing.jpg"));
        ftp.closeServer();
    }

    @Test
    void malformedWebAccessEndsThePost() throws Exception {
        // A Peer whose own frame gets a one-show Web guide, so the test can watch and answer the
        // web access request.
        Peer peer = new Peer();
        peer.send(0x04, new byte[10], ("<GUIDE><DIMENSION NAME=\"Web\"><FILE><FILEID>5</FILEID><TITLE>T</TITLE><PICTURE>"
                + "</PICTURE></FILE></DIMENSION></GUIDE>").getBytes("UTF-8"));
        MainFrame frame = peer.mainFrame;
        waitFor("row", () -> GuideTest.table(frame, "Web") != null && GuideTest.table(frame, "Web").getRowCount() == 1);
        JDialog dialog = open(frame, 0, frame.mainMenuBar.menuPostContent, "100Dimensions Post Content", "Dim");
        click(button(dialog, "Post"));
        byte[] request = peer.next(0x1E);
        // From byte 22 on, the request holds the dimension name, ending in a zero byte.
        assertEquals("Dim\0", new String(request, 22, request.length - 22));
        // The reply gives a user and a password split by a zero byte. The player is then expected
        // to report that it could not collect web access information and to close the dialog.
        peer.send(0x1F, new byte[10], "user\0password".getBytes("UTF-8"));
        answer("Failed to collect web access information", JOptionPane.OK_OPTION);
        waitFor("dialog closed", () -> !dialog.isShowing());
    }
}
