/*
 * Drives the shared player against show folders on disk. showFolder writes a 60 s clip and its XML
 * description into the shows folder, refresh makes the guide ask for a new guide at once, and
 * table finds the grid of a tab. The test then checks the tab and rows that appear, and deletes a
 * show through the toolbar and the Media menu.
 */
package Player100D;

import static Player100D.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The guide that the DataMover stand-in builds from the show folders, through Main's player. */
class GuideTest {

    static void showFolder(String name, long id, String dimension) throws Exception {
        File folder = new File(SHOWS, name);
        // The clip's movie header gives 60000 units at 1000 a second, which is 60 s, so the
        // duration column is expected to read 0:01:00.
        media(new File(folder, name + ".mp4"), 60, 1000);
        Files.writeString(new File(folder, name + ".xml").toPath(), "<FILE><FILEID>" + id + "</FILEID><TITLE>" + name
                + "</TITLE><DESCRIPTION>d</DESCRIPTION><DURATION>60</DURATION><LINK/><PICTURE>" + name
                + ".jpg</PICTURE><KEYWORDS>k</KEYWORDS>" + dimension + "</FILE>");
    }

    /**
     * Returns null while no tab carries that dimension name, so callers that poll can test for
     * null before counting rows.
     */
    static JTable table(MainFrame frame, String dimension) {
        int tab = frame.guide.tabbedPane.indexOfTab(dimension);
        return tab < 0 ? null : (JTable) ((JScrollPane) frame.guide.tabbedPane.getComponentAt(tab)).getViewport().getView();
    }

    /** Asks for a guide at once, as after 30 s without a sign of life */
    static void refresh(MainFrame frame) {
        // With timer1 at zero, the time since the last sign of life is far beyond 30 s, so the
        // guide's next check asks for a guide.
        frame.guide.timer1 = 0;
    }

    @Test
    void showFoldersBecomeTabsAndDeleteRemovesTheShow() throws Exception {
        MainFrame frame = player();
        showFolder("news1", 901, "<DIMENSION>News</DIMENSION>");
        showFolder("news2", 902, "<DIMENSION>News</DIMENSION>");
        // A folder holding only a bare XML with an ID and no clip; the News tab must still end
        // with exactly two rows.
        new File(SHOWS, "unfinished").mkdirs();
        Files.writeString(new File(SHOWS, "unfinished/unfinished.xml").toPath(), "<FILE><FILEID>903</FILEID></FILE>");
        refresh(frame);
        // Lets the event thread finish what is already queued before polling for the tab.
        SwingUtilities.invokeAndWait(() -> {});
        waitFor("News tab", () -> frame.guide.tabbedPane.indexOfTab("News") >= 0);
        // The tab is selected before its rows are counted; the MainFrame tests likewise wait for a
        // tab's rows only after selecting it.
        SwingUtilities.invokeAndWait(() -> frame.guide.tabbedPane.setSelectedIndex(frame.guide.tabbedPane.indexOfTab("News")));
        waitFor("two rows", () -> table(frame, "News").getRowCount() == 2);
        assertEquals("news1", table(frame, "News").getValueAt(0, 0));
        assertEquals("0:01:00", table(frame, "News").getValueAt(0, 2));

        SwingUtilities.invokeAndWait(() -> table(frame, "News").setRowSelectionInterval(0, 0));
        // The first delete, from the toolbar button, is declined; the second, from the Media menu,
        // is confirmed.
        click(frame.mainMenuBar.deleteButton);
        answer("Delete", JOptionPane.NO_OPTION);
        click(frame.mainMenuBar.menuMediaDelete);
        answer("Delete", JOptionPane.YES_OPTION);
        // A confirmed delete removes the selected show's whole folder from disk and its row from
        // the table, while the other News show stays.
        waitFor("folder deleted", () -> !new File(SHOWS, "news1").exists());
        waitFor("row gone", () -> table(frame, "News").getRowCount() == 1);
        assertTrue(new File(SHOWS, "news2").exists());
    }
}
