/*
 * Exercises one MainFrame per test, built by Peer and wired to a local socket whose far end the
 * test drives. sendGuide pushes a type 0x04 frame with guide XML, guideWithShows waits until that
 * guide shows as two tabs, and Peer.next picks out frames the player sends. Each test clicks
 * buttons or menu items through the event thread and answers any dialog by its title. It then
 * checks the player state, the preferences, the frames sent or the addresses handed to xdg-open.
 */
package Player100D;

import static Player100D.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import Common100D.Util;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window's jobs, with the test playing the DataMover over a real socket. */
class MainFrameTest {

    /**
     * A 2 s, 1000-byte clip that is written anew before each test; every show in the sent guides
     * points at it through FILENAME.
     */
    private static final File CLIP = new File(RUN, "media/clip.mp4");
    private Peer peer;
    private MainFrame frame;

    /**
     * Runs before every test, so each test gets a fresh Peer and its own MainFrame; the exit test
     * calls it again to check a restart.
     */
    @BeforeEach
    void start() throws Exception {
        media(CLIP, 2, 1000);
        peer = new Peer();
        frame = peer.mainFrame;
    }

    /**
     * Builds one FILE element. DURATION is 2 to match the clip, and an empty link or keyword list
     * becomes an empty element.
     */
    private static String show(long id, String title, String link, String keywords) {
        return "<FILE><FILEID>" + id + "</FILEID><TITLE>" + title + "</TITLE><DESCRIPTION>d</DESCRIPTION><DURATION>2</DURATION>"
                + "<LINK>" + link + "</LINK><PICTURE/><KEYWORDS>" + keywords + "</KEYWORDS><FILENAME>" + CLIP + "</FILENAME></FILE>";
    }

    private void sendGuide(String attributes, String dimensions) throws Exception {
        // Ten zero bytes fill the second header, and the guide text is encoded as UTF-8.
        peer.send(0x04, new byte[10], ("<GUIDE" + attributes + ">" + dimensions + "</GUIDE>").getBytes("UTF-8"));
    }

    private JTable table(int tab) {
        return (JTable) ((JScrollPane) frame.guide.tabbedPane.getComponentAt(tab)).getViewport().getView();
    }

    /** Shows A (jazz, with a link), B (jazz) and C (news) in My Shows, D in Sports; selects a row */
    private void guideWithShows(int row) throws Exception {
        // The keywords are chosen so that A's jazz matches B's Jazz and C's news matches nothing;
        // the Similar test relies on this.
        sendGuide("", "<DIMENSION NAME=\"My Shows\">" + show(11, "A", "http://a.example/", "jazz live")
                + show(12, "B", "", "Jazz") + show(13, "C", "", "news") + "</DIMENSION>"
                + "<DIMENSION NAME=\"Sports\">" + show(14, "D", "", "ball") + "</DIMENSION>");
        // Both conditions are needed: the tab count proves the Sports dimension arrived, and the
        // row count proves My Shows was filled.
        waitFor("rows", () -> frame.guide.tabbedPane.getTabCount() == 2 && table(0).getRowCount() == 3);
        // The row is selected on the event thread, since selection fires the listeners that enable
        // the show buttons.
        SwingUtilities.invokeAndWait(() -> table(0).setRowSelectionInterval(row, row));
    }

    @Test
    void guideRequestedAtStartAndAfterThirtySilentSeconds() throws Exception {
        // This is the request sent at start-up. Clearing the queue afterwards ensures the checks
        // below see only later requests.
        peer.next(0x03);
        peer.received.clear();
        // 29 s since the last sign of life is under the 30 s limit, so half a second must pass
        // with no request. At 31 s, a request must follow within the 10 s that next waits.
        frame.guide.timer1 = System.currentTimeMillis() - 29000;
        Thread.sleep(500);
        assertFalse(peer.received.stream().anyMatch(f -> f[0] == 0x03));
        frame.guide.timer1 = System.currentTimeMillis() - 31000;
        peer.next(0x03);
    }

    @Test
    void guideTabsFollowDimensionsAndDoubleClickPlaysWithNotice() throws Exception {
        // Row 0 is A in My Shows. A second guide later in this test drops Sports.
        guideWithShows(0);
        assertEquals("Sports", frame.guide.tabbedPane.getTitleAt(1));
        SwingUtilities.invokeAndWait(() -> frame.guide.tabbedPane.setSelectedIndex(1));
        // currentTabbedPaneSelection follows the selected tab, and tab 1 counts as filled only
        // once its single row, D, is in.
        waitFor("tab 1 filled", () -> frame.currentTabbedPaneSelection == 1 && table(1).getRowCount() == 1);
        assertEquals("D", table(1).getValueAt(0, 0));
        // No row of the new tab is selected yet, so the show buttons stay off until the row is
        // chosen.
        assertFalse(frame.mainMenuBar.infoButton.isEnabled());
        SwingUtilities.invokeAndWait(() -> table(1).setRowSelectionInterval(0, 0));
        assertTrue(frame.mainMenuBar.infoButton.isEnabled() && frame.mainMenuBar.deleteButton.isEnabled());
        // A click count of 2 at (5, 5) lands on row 0 and counts as a double click.
        SwingUtilities.invokeAndWait(() -> table(1).dispatchEvent(
                new MouseEvent(table(1), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
        byte[] notice = peer.next(0x06);
        // The notice carries the show's ID 14 in bytes 8 to 13 and the clip's extension in bytes
        // 18 to 20.
        assertEquals(14, Util.convertFileIDtoLong(Arrays.copyOfRange(notice, 8, 14)));
        assertEquals("mp4", new String(notice, 18, 3));
        assertTrue(frame.jvlc.isPlaying());
        assertEquals(CLIP.getPath(), frame.jvlc.getFile());
        // one tab less: the dimension went from the guide
        sendGuide("", "<DIMENSION NAME=\"My Shows\">" + show(11, "A", "", "") + "</DIMENSION>");
        // A guide without Sports must take that tab away, leaving one.
        waitFor("tab removed", () -> frame.guide.tabbedPane.getTabCount() == 1);
    }

    @Test
    void playerControlsAndStatus() throws Exception {
        // Row 1 is B. Before anything plays, byte 14 of the status frame is 0.
        guideWithShows(1);
        assertEquals(0, peer.next(0x05)[14]);
        click(frame.mainToolBar.buttonPlay);
        waitFor("playing", () -> frame.jvlc.isPlaying());
        // The menu's Play acts as a toggle here and pauses what the toolbar started.
        click(frame.mainMenuBar.menuMediaPlay);
        waitFor("paused", () -> frame.jvlc.isPaused());
        // Older status frames are dropped, so the frame read next reflects the pause, with byte 14
        // at 2.
        peer.received.clear();
        assertEquals(2, peer.next(0x05)[14]);
        // Mute is turned on from the menu and off from the toolbar, so both controls must reach
        // the same player.
        click(frame.mainMenuBar.menuMediaMute);
        waitFor("muted", () -> frame.jvlc.getMute());
        click(frame.mainToolBar.buttonMute);
        waitFor("unmuted", () -> !frame.jvlc.getMute());
        SwingUtilities.invokeAndWait(() -> frame.mainToolBar.volumeSlider.setValue(80));
        assertEquals(80, frame.jvlc.getVolume());
        // The slider at 50 is expected to seek to 1000 ms, the middle of the 2 s clip.
        SwingUtilities.invokeAndWait(() -> frame.mainToolBar.videoSlider.setValue(50));
        assertEquals(1000, frame.jvlc.getTime());
        click(frame.mainToolBar.buttonPlay);
        // proceed() moves the slider without seeking, and stops at the end of the 2 s clip
        waitFor("slider moved", () -> frame.mainToolBar.videoSlider.getValue() > 60);
        // Once the clip ends, playing stops and the slider returns to 0.
        waitFor("stopped at the end", () -> !frame.jvlc.isPlaying() && frame.mainToolBar.videoSlider.getValue() == 0);
        click(frame.mainToolBar.buttonPlay);
        waitFor("playing again", () -> frame.jvlc.isPlaying());
        click(frame.mainMenuBar.menuMediaStop);
        waitFor("stopped", () -> !frame.jvlc.isPlaying() && !frame.jvlc.isPaused());
    }

    @Test
    void openAFilePlaysItAndRemembersItsFolder() throws Exception {
        click(frame.mainMenuBar.menuFileOpen);
        // The chooser is found inside the modal dialog titled Open. Approving it on the event
        // thread closes that dialog, and the click's handler then goes on.
        JFileChooser chooser = find(dialog("Open"), JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(CLIP);
            chooser.approveSelection();
        });
        waitFor("playing", () -> frame.jvlc.isPlaying());
        assertEquals(CLIP.getPath(), frame.jvlc.getFile());
        // The chosen file's folder is kept in the preferences as the next starting place.
        assertEquals(CLIP.getParent(), frame.playerPrefsManagement.playerPrefs.mediaFileDirectory);
    }

    /** Media > FullScreen, and the mini player it opens */
    private MiniPlayer fullScreen() throws Exception {
        click(frame.mainMenuBar.menuMediaFullScreen);
        // The mini player is looked up among all windows that are showing.
        waitFor("mini player", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MiniPlayer && w.isShowing()));
        return (MiniPlayer) Arrays.stream(Window.getWindows()).filter(w -> w instanceof MiniPlayer && w.isShowing()).findFirst().get();
    }

    @Test
    void fullScreenOpensMiniPlayerAndEscapeBringsWindowBack() throws Exception {
        java.awt.Rectangle normal = frame.getBounds();
        MiniPlayer mini = fullScreen();
        // In full screen, the mini player sits one pixel above the bottom edge, and the frame
        // covers the whole screen with its menu bar hidden.
        assertEquals(MainFrame.SCREENSIZE.height - 1, mini.getY());
        assertEquals(MainFrame.SCREENSIZE, frame.getSize());
        assertFalse(frame.getJMenuBar().isVisible());
        // The volume set on the mini player must carry back to the main toolbar after full screen
        // ends.
        SwingUtilities.invokeAndWait(() -> mini.miniToolBar.volumeSlider.setValue(90));
        SwingUtilities.invokeAndWait(() -> {
            // Escape is handed straight to the mini player's key listeners, so the result does not
            // depend on which window holds the keyboard focus.
            for (KeyListener l : mini.getKeyListeners()) {
                l.keyPressed(new KeyEvent(mini, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertFalse(mini.isShowing());
        assertFalse(frame.inFullScreen);
        // Leaving full screen restores the frame's earlier bounds and shows the menu bar and tool
        // bar again.
        assertEquals(normal, frame.getBounds());
        assertTrue(frame.getJMenuBar().isVisible() && frame.mainToolBar.isVisible());
        assertEquals(90, frame.mainToolBar.volumeSlider.getValue());
    }

    @Test
    void miniPlayerStopStopsAPausedShow() throws Exception {
        guideWithShows(1);
        // Two clicks on Play start the show and then pause it.
        click(frame.mainToolBar.buttonPlay);
        click(frame.mainToolBar.buttonPlay);
        waitFor("paused", () -> frame.jvlc.isPaused());
        MiniPlayer mini = fullScreen();
        // Runs with invokeAndWait, so the state is settled when the asserts below read it.
        SwingUtilities.invokeAndWait(mini.miniToolBar.buttonStop::doClick);
        assertFalse(frame.jvlc.isPlaying() || frame.jvlc.isPaused());
        assertFalse(mini.isShowing() || frame.inFullScreen);
    }

    @Test
    void contentProviderMenuFollowsTrustedFlag() throws Exception {
        // A payload byte of 1 makes the Content Provider menu appear, and 0 removes it again.
        peer.send(0x18, new byte[10], new byte[] {1});
        waitFor("menu shown", () -> Harness.find(frame.getJMenuBar(), javax.swing.JMenu.class).stream()
                .anyMatch(m -> m.getText().equals("Content Provider")));
        peer.send(0x18, new byte[10], new byte[] {0});
        waitFor("menu gone", () -> Harness.find(frame.getJMenuBar(), javax.swing.JMenu.class).stream()
                .noneMatch(m -> m.getText().equals("Content Provider")));
    }

    @Test
    void showButtonsAndHelpOpenTheirAddresses() throws Exception {
        // The file of opened addresses is removed first, so only the four addresses from this test
        // are counted.
        OPENED.delete();
        guideWithShows(0);
        click(frame.mainMenuBar.infoButton);
        click(frame.mainMenuBar.mailButton);
        click(frame.mainMenuBar.webLoginButton);
        click(frame.mainMenuBar.menu100DimensionsOnTheWeb);
        waitFor("four addresses", () -> {
            try {
                return opened().size() == 4;
            } catch (Exception e) {
                return false;
            }
        });
        // Three of the four addresses are checked. The mail address carries the title as the
        // subject, and the title plus the link as the body, percent-encoded: a space becomes %20,
        // a colon %3A and a slash %2F.
        assertTrue(opened().containsAll(Arrays.asList("http://a.example/", MainFrame.WEBSITE,
                "mailto:?subject=A&body=A%20http%3A%2F%2Fa.example%2F")), opened().toString());
        // One of these clicks sets moreShowsButtonUsed in the preferences.
        assertTrue(frame.playerPrefsManagement.playerPrefs.moreShowsButtonUsed);
        click(frame.mainMenuBar.menuHelpAbout);
        // The About box's message includes MainFrame's version constant.
        assertTrue(answer("About", JOptionPane.OK_OPTION).contains(MainFrame.VERSION));
    }

    @Test
    void infoWithoutLinkAndSimilarShows() throws Exception {
        guideWithShows(0);
        click(frame.mainMenuBar.similarButton);
        String similar = answer("Similar", JOptionPane.OK_OPTION);
        // Matches are listed one per line. B matches A despite the capital J, and C does not.
        assertTrue(similar.contains("\nB") && !similar.contains("\nC"), similar);
        // No other show shares C's keyword news, and C has an empty link; the next two dialogs
        // report both.
        SwingUtilities.invokeAndWait(() -> table(0).setRowSelectionInterval(2, 2));
        click(frame.mainMenuBar.similarButton);
        assertEquals("No similar shows found.", answer("Similar", JOptionPane.OK_OPTION));
        click(frame.mainMenuBar.infoButton);
        assertEquals("This show has no link.", answer("Info", JOptionPane.OK_OPTION));
    }

    @Test
    void viewWebpageOpensTheDimensionsPageUnlessEmpty() throws Exception {
        OPENED.delete();
        click(frame.mainMenuBar.menuViewCpWebpage);
        // An empty name is accepted and nothing is opened, so only the second answer may reach
        // OPENED.
        JOptionPane pane = find(dialog("View webpage"), JOptionPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            pane.setInputValue("");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        click(frame.mainMenuBar.menuViewCpWebpage);
        JOptionPane second = find(dialog("View webpage"), JOptionPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            second.setInputValue("My Shows");
            second.setValue(JOptionPane.OK_OPTION);
        });
        waitFor("address", () -> OPENED.exists());
        // The dimension name is appended to the website address, with its space percent-encoded.
        assertEquals(Arrays.asList(MainFrame.WEBSITE + "My%20Shows"), opened());
    }

    @Test
    void softwareUpgradeAsksUnlessPutOff() throws Exception {
        OPENED.delete();
        // Zero means no put-off is under way, so a guide's upgrade attributes lead straight to the
        // question.
        frame.playerPrefsManagement.playerPrefs.doNotUpgradeTimer = 0;
        sendGuide(" VERSION=\"1.10\" UPGRADE=\"http://up.example/p\"", "");
        answer("Software upgrade", JOptionPane.NO_OPTION);
        // Seven days is 604800000 ms. Answering No should set the timer that far ahead, within a
        // 10 s margin.
        long weekAhead = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        waitFor("put off a week", () -> Math.abs(frame.playerPrefsManagement.playerPrefs.doNotUpgradeTimer - weekAhead) < 10000);
        frame.playerPrefsManagement.playerPrefs.doNotUpgradeTimer = 0;
        // With the put-off cleared, softwareUpgrade is called directly and asks again, using the
        // address from the earlier guide.
        frame.guide.softwareUpgrade();
        answer("Software upgrade", JOptionPane.YES_OPTION);
        waitFor("upgrade address", () -> OPENED.exists());
        assertEquals(Arrays.asList("http://up.example/p"), opened());
    }

    @Test
    void exitSavesPreferencesAndTellsTheDataMover() throws Exception {
        // With closeDMuponClosingPlayer set, byte 14 of the exit frame is 1.
        frame.playerPrefsManagement.playerPrefs.closeDMuponClosingPlayer = true;
        SwingUtilities.invokeAndWait(() -> frame.setBounds(30, 40, 500, 400));
        click(frame.mainMenuBar.menuFileExit);
        assertEquals(1, peer.next(0x07)[14]);
        // Exit status 0 is caught by the Harness security manager and recorded in EXITS, instead
        // of ending the JVM.
        waitFor("exit", () -> EXITS.contains(0));
        // The preferences file is written to the shows folder and holds the size and place set
        // just before exit.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(SHOWS, "playerPreferences.ser")))) {
            PlayerPreferences saved = (PlayerPreferences) in.readObject();
            assertEquals(new java.awt.Dimension(500, 400), saved.mainFrameDimension);
            assertEquals(new java.awt.Point(30, 40), saved.mainFrameLocation);
        }
        // the next start restores the place; the close box exits too, keeping the DataMover
        start();
        // start() builds a new peer and frame, which read the saved preferences and take the same
        // bounds.
        assertEquals(new java.awt.Rectangle(30, 40, 500, 400), frame.getBounds());
        frame.playerPrefsManagement.playerPrefs.closeDMuponClosingPlayer = false;
        // Closing through the window event also sends the exit frame, now with byte 14 at 0
        // because the flag is off.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(0, peer.next(0x07)[14]);
    }
}
