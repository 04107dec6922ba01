/*
 * Turns each guide message from the DataMover into lists of dimension names and shows, and mirrors
 * them in a tabbed pane with one read-only table per dimension. receivedMessage0x04 runs under the
 * object's lock and replaces the lists whole, while refreshTable, on the Swing event thread,
 * copies references to them under the same lock and rebuilds tabs and rows from that copy. A
 * second list, tableShows, records which shows each table was filled with, so getSelectedShow maps
 * a selected row back to its FileInfo even after a newer guide has arrived. proceed asks for a new
 * guide after 30 s of silence, and softwareUpgrade offers a newer player named in the guide.
 */
package Player100D;

import Common100D.FileInfo;
import Common100D.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** This class holds the guide that the DataMover sends (message 0x04): its dimensions and
 * shows, and the tabbed pane with one table a dimension.
 */
public class Guide {

    /* Time of the last sign of life from the DataMover; a guide is requested when it is 30 s old */
    public long timer1 = 0;
    /**
     * MainFrame places this pane in its split pane and listens to its tab changes, which call
     * refreshTable for the newly selected tab.
     */
    public JTabbedPane tabbedPane = new JTabbedPane();
    private MainFrame mainFrame;
    private DataMoverInterface dmInterface;
    private PlayerPreferencesManagement playerPrefsManagement;
    /**
     * Raw XML bytes of the last guide that parsed, used to skip identical resends; it is set only
     * after a successful parse, so a guide that failed is parsed again if it comes back.
     */
    private byte[] lastGuide = null;
    /**
     * VERSION and UPGRADE attributes of the guide's root element, null when absent;
     * softwareUpgrade needs both.
     */
    private String version = null;
    private String upgrade = null;
    /**
     * Names of the dimensions in guide order; index i here matches index i of shows and tab i of
     * the pane.
     */
    private ArrayList<String> dimensions = new ArrayList<String>();
    /**
     * Both lists are replaced, never changed in place, so a reference copied under the lock stays
     * consistent after the lock is released.
     */
    private ArrayList<ArrayList<FileInfo>> shows = new ArrayList<ArrayList<FileInfo>>();
    /* The shows each tab's table was last filled with, row by row */
    private ArrayList<ArrayList<FileInfo>> tableShows = new ArrayList<ArrayList<FileInfo>>();

    public Guide(MainFrame mainFrame, DataMoverInterface dmInterface, PlayerPreferencesManagement playerPrefsManagement) {
        this.mainFrame = mainFrame;
        this.dmInterface = dmInterface;
        this.playerPrefsManagement = playerPrefsManagement;
    }

    /** Parses the guide XML at offset 14 of the message.
     *
     * @return true when it differs from the last guide (the first guide always counts)
     */
    public synchronized boolean receivedMessage0x04(byte[] msg, int len) {
        // Any 0x04 counts as a sign of life, even an unchanged or unparsable one, so proceed does
        // not request another guide for 30 s.
        timer1 = System.currentTimeMillis();
        // Bytes 0 to 13 hold the two HDLC headers, so the XML starts at 14; len is the value
        // HdlcInputStream.read returned.
        byte[] guide = Arrays.copyOfRange(msg, 14, len);
        // On the first guide lastGuide is null, and Arrays.equals with one null array is false, so
        // the first guide is always parsed.
        if (Arrays.equals(guide, lastGuide)) {
            return false;
        }
        // Results go into new lists, so a parse error leaves the previous guide in place.
        ArrayList<String> newDimensions = new ArrayList<String>();
        ArrayList<ArrayList<FileInfo>> newShows = new ArrayList<ArrayList<FileInfo>>();
        Element root;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(guide));
            root = doc.getDocumentElement();
        } catch (Exception ex) {
            // A malformed guide is only reported; the caller gets false and nothing on screen
            // changes.
            System.err.println("Guide: " + ex);
            return false;
        }
        NodeList dimensionList = root.getElementsByTagName("DIMENSION");
        for (int d = 0; d < dimensionList.getLength(); d++) {
            Element dimension = (Element) dimensionList.item(d);
            ArrayList<FileInfo> dimensionShows = new ArrayList<FileInfo>();
            NodeList fileList = dimension.getElementsByTagName("FILE");
            for (int f = 0; f < fileList.getLength(); f++) {
                Element file = (Element) fileList.item(f);
                FileInfo fi = new FileInfo();
                // Both numbers share one try: with FILEID "258" the ID becomes 00 00 00 00 01 02,
                // but with an unparsable FILEID the duration is skipped too, leaving six zero ID
                // bytes and a duration of 0.
                try {
                    fi.fileID = Util.convertFileIDtoByteArray(Long.parseLong(text(file, "FILEID")));
                    fi.duration = Integer.parseInt(text(file, "DURATION"));
                } catch (NumberFormatException ex) {
                }
                fi.title = text(file, "TITLE");
                fi.description = text(file, "DESCRIPTION");
                fi.link = text(file, "LINK");
                fi.picture = text(file, "PICTURE");
                fi.keywords = text(file, "KEYWORDS");
                fi.fileName = text(file, "FILENAME");
                dimensionShows.add(fi);
            }
            // A DIMENSION without a NAME attribute gets the empty string as its tab title.
            newDimensions.add(dimension.getAttribute("NAME"));
            newShows.add(dimensionShows);
        }
        version = root.hasAttribute("VERSION") ? root.getAttribute("VERSION") : null;
        upgrade = root.hasAttribute("UPGRADE") ? root.getAttribute("UPGRADE") : null;
        // The new lists are published only after all dimensions were read, within the same lock
        // that refreshTable and similarShows take.
        dimensions = newDimensions;
        shows = newShows;
        lastGuide = guide;
        return true;
    }

    /* The text of the first child element with that name, "" when there is none */
    private static String text(Element parent, String name) {
        // getElementsByTagName searches all descendants, not just direct children, and the first
        // match in document order wins.
        NodeList list = parent.getElementsByTagName(name);
        return (list.getLength() > 0) ? list.item(0).getTextContent() : "";
    }

    /** Refills the table of that tab, after making the tabs follow the guide's dimensions.
     */
    public void refreshTable(final int tab) {
        // Swing components may only be touched on the event thread, so the work is queued; the tab
        // index is fixed when the call is made.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                ArrayList<String> names;
                ArrayList<FileInfo> tabShows;
                // Only the references are taken under the lock; the lists themselves are never
                // changed afterwards, so reading them outside it is fine.
                synchronized (Guide.this) {
                    names = dimensions;
                    tabShows = (tab >= 0 && tab < shows.size()) ? shows.get(tab) : null;
                }
                while (tabbedPane.getTabCount() > names.size()) {
                    tabbedPane.removeTabAt(tabbedPane.getTabCount() - 1);
                    tableShows.remove(tableShows.size() - 1);
                }
                while (tabbedPane.getTabCount() < names.size()) {
                    tableShows.add(new ArrayList<FileInfo>());
                    // Adding the first tab to an empty pane selects it, which fires MainFrame's
                    // change listener and queues another refreshTable for tab 0.
                    tabbedPane.addTab("", new JScrollPane(createTable()));
                }
                // Titles are reset on every call, so a renamed dimension updates its tab even when
                // the tab count stays the same.
                for (int i = 0; i < names.size(); i++) {
                    tabbedPane.setTitleAt(i, names.get(i));
                }
                // A tab index outside the new guide, or -1, still adjusts the tabs but fills no
                // table.
                if (tabShows == null) {
                    return;
                }
                // Recorded before the rows are added so that rows and tableShows list the same
                // shows in the same order.
                tableShows.set(tab, tabShows);
                DefaultTableModel model = (DefaultTableModel) getTable(tab).getModel();
                // Clearing the rows also clears the selection, so no old row stays selected
                // against the new list.
                model.setRowCount(0);
                for (FileInfo fi : tabShows) {
                    // Duration in seconds as h:mm:ss: 3725 gives 3725/3600 = 1, 3725/60%60 = 2,
                    // 3725%60 = 5, shown as "1:02:05".
                    model.addRow(new Object[] {fi.title, fi.description,
                        String.format("%d:%02d:%02d", fi.duration / 3600, fi.duration / 60 % 60, fi.duration % 60)});
                }
                // The rows were replaced, so the show buttons are re-enabled or disabled to match
                // the new selection.
                mainFrame.showSelectionChanged();
            }
        });
    }

    /* One table a tab: a row a show; a double-click plays the show */
    private JTable createTable() {
        // Cells are made read-only by overriding isCellEditable; the rows are only a view of
        // tableShows.
        final JTable table = new JTable(new DefaultTableModel(new Object[] {"Title", "Description", "Duration"}, 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // Single selection keeps getSelectedRow meaningful as the one chosen show.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                mainFrame.showSelectionChanged();
            }
        });
        // A double click also selects the row under the mouse, so getSelectedShow returns the
        // clicked show.
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && getSelectedShow() != null) {
                    mainFrame.playShow(getSelectedShow());
                }
            }
        });
        return table;
    }

    private JTable getTable(int tab) {
        // Each tab's component is the JScrollPane created in refreshTable, whose viewport view is
        // the table.
        return (JTable) ((JScrollPane) tabbedPane.getComponentAt(tab)).getViewport().getView();
    }

    /** The show selected in the current tab's table, or null */
    public FileInfo getSelectedShow() {
        // getSelectedIndex is -1 when the pane has no tabs yet.
        int tab = tabbedPane.getSelectedIndex();
        if (tab < 0) {
            return null;
        }
        int row = getTable(tab).getSelectedRow();
        // The bound check covers a selection left over from rows that tableShows no longer holds.
        return (row >= 0 && row < tableShows.get(tab).size()) ? tableShows.get(tab).get(row) : null;
    }

    /** The guide's other shows that share a keyword with this one */
    public synchronized ArrayList<FileInfo> similarShows(FileInfo show) {
        ArrayList<FileInfo> similar = new ArrayList<FileInfo>();
        // Keywords are lower-cased and split on commas, semicolons and whitespace: "Jazz,
        // live;Paris" gives jazz, live and paris.
        ArrayList<String> keywords = new ArrayList<String>(Arrays.asList(show.keywords.toLowerCase().split("[,;\\s]+")));
        // A leading separator makes the first token empty; removing it keeps a show with empty
        // keywords from matching every other one.
        keywords.remove("");
        for (ArrayList<FileInfo> dimensionShows : shows) {
            for (FileInfo fi : dimensionShows) {
                // Skips the show itself, any show with the same file ID, and a show already added
                // from another dimension (contains compares FileInfo references).
                if (Arrays.equals(fi.fileID, show.fileID) || similar.contains(fi)) {
                    continue;
                }
                // One shared keyword is enough; break stops checking this show once it is added.
                for (String keyword : fi.keywords.toLowerCase().split("[,;\\s]+")) {
                    if (keywords.contains(keyword)) {
                        similar.add(fi);
                        break;
                    }
                }
            }
        }
        return similar;
    }

    /** Sends the guide request 0x03 when the DataMover has given no sign of life for 30 s.
     */
    public void proceed() {
        // timer1 starts at 0, so the first call sends a request at once.
        if (System.currentTimeMillis() - timer1 > 30000) {
            dmInterface.sendMessage0x03();
            // Restarting the timer after sending makes the request repeat every 30 s while the
            // DataMover stays silent, instead of on every call.
            timer1 = System.currentTimeMillis();
        }
    }

    /** Offers the software that the guide names when it is newer than this player.
     */
    public void softwareUpgrade() {
        final String offered;
        final String address;
        // version and upgrade are written together by receivedMessage0x04, so both are read under
        // the same lock to get a matching pair.
        synchronized (this) {
            offered = version;
            address = upgrade;
        }
        // Nothing is offered when the guide names no newer version, or while the user's
        // postponement from a previous No is still running.
        if (offered == null || address == null || compareVersions(offered, MainFrame.VERSION) <= 0
                || System.currentTimeMillis() < playerPrefsManagement.playerPrefs.doNotUpgradeTimer) {
            return;
        }
        // The dialog is modal, so it is shown from the event thread rather than from the calling
        // thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                int result = JOptionPane.showConfirmDialog(mainFrame, "Version " + offered
                        + " of the player is available. Do you wish to upgrade now?", "Software upgrade",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Closing the dialog without an answer neither opens the address nor postpones, so
                // the offer comes back on the next call.
                if (result == JOptionPane.YES_OPTION) {
                    mainFrame.openAddress(address);
                } else if (result == JOptionPane.NO_OPTION) {
                    // No postpones the offer by one week: 7 * 24 * 3600 * 1000 = 604800000 ms,
                    // computed as a long.
                    playerPrefsManagement.playerPrefs.doNotUpgradeTimer = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
                }
            }
        });
    }

    /* Compares dotted version numbers part by part: 1.10 is newer than 1.9 */
    private static int compareVersions(String a, String b) {
        // Parts are split on dots after trimming; "1.10" gives 1 and 10.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        // A missing part counts as 0, so "1" and "1.0" compare equal.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = 0;
            int nb = 0;
            try {
                na = (i < pa.length) ? Integer.parseInt(pa[i]) : 0;
                nb = (i < pb.length) ? Integer.parseInt(pb[i]) : 0;
            } catch (NumberFormatException ex) {
                // Any part that is not a number makes the whole strings compare as text instead.
                return a.compareTo(b);
            }
            // The first differing part decides: for 1.10 against 1.9, 1 equals 1, then 10 beats 9,
            // giving a positive result.
            if (na != nb) {
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }
}
