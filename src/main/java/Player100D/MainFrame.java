/*
 * Builds and runs the player's main window: a menu bar, a tool bar, and a split pane with the
 * video area above the Guide's tabbed pane. The constructor creates the Guide, AddContent and
 * UpdateWebpages helpers, then wires menu items and buttons to actions, several of which send
 * messages to the DataMover through DataMoverInterface. Play, stop, full screen and mute listeners
 * are shared objects, so the menu items and tool bar buttons run the same code. proceed, called
 * repeatedly from outside, updates the video sliders from the JVLC player on the event thread and
 * rebuilds the menu bar whenever the trusted content provider flag no longer matches the one it
 * was built with. Full screen hides everything but the video area, stores the window's normal
 * layout to restore later, and opens a MiniPlayer; exitAction saves the preferences and ends the
 * program.
 */
package Player100D;

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.FileInfo;
import Common100D.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.theme.SubstanceTheme;
import org.videolan.jvlc.JVLC;
import org.videolan.jvlc.VLCException;

/** The main window of the player: the menu bar, the tool bar, the guide's tabs and the video area.
 */
public class MainFrame extends JFrame {

    /**
     * Read once when the class loads; full screen always uses this size.
     */
    public static final Dimension SCREENSIZE = Toolkit.getDefaultToolkit().getScreenSize();
    /* The version of this player, compared with the one the guide offers */
    public static final String VERSION = "1.0";
    public static final String WEBSITE = "http://www.mediahub.example/";
    public Guide guide;
    public AddContent addContent;
    public UpdateWebpages updateWebpages;
    /**
     * Kept in step with the tabbed pane's selected index by the change listener; -1 means no tab
     * is selected.
     */
    public int currentTabbedPaneSelection = -1;
    public boolean gotFirst0x04 = false;
    public boolean inFullScreen = false;
    PlayerPreferencesManagement playerPrefsManagement;
    private DataMoverInterface dmInterface;
    private Configuration configuration;
    private Log log;
    JVLC jvlc = new JVLC();
    MainMenuBar mainMenuBar;
    MainToolBar mainToolBar = new MainToolBar();
    /**
     * Tool bar of the mini player while in full screen, null otherwise; setVideoSliders moves its
     * slider along with the main one.
     */
    private MainToolBar miniToolBar = null;
    private MiniPlayer miniPlayer = null;
    private JSplitPane splitPane;
    private JPanel videoPanel = new JPanel();
    /**
     * Window bounds, divider location and decoration style saved on entering full screen and
     * restored on leaving it; exitAction also saves normalBounds while in full screen.
     */
    private Rectangle normalBounds;
    private int normalDividerLocation;
    private int normalDecorationStyle;
    /* The trusted flag the menu bar was built with */
    private boolean menuTrusted;
    /* True while proceed() moves the video sliders, so that the move does not seek */
    private boolean movingVideoSlider = false;
    /* Play/Pause, Stop, FullScreen and Mute, for the menu items and the tool bar buttons */
    private final ActionListener playListener = new ActionListener() {

        // The toolBar argument is always mainToolBar here; a VLCException from pause or play is
        // only logged.
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                pauseChange(mainToolBar);
            } catch (VLCException ex) {
                log.logEvent("MainFrame: play " + ex);
            }
        }
    };
    /**
     * The same listener objects are added to the menu items in createMenuBar and to the tool bar
     * buttons in joinToolBar.
     */
    private final ActionListener stopListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            stopAction();
        }
    };
    private final ActionListener fullScreenListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            fullScreenAction();
        }
    };
    private final ActionListener muteListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            muteAction(mainToolBar);
        }
    };

    /**
     * Needs the preferences to be loaded already, since their size, place and maximized flag are
     * used at the end.
     */
    public MainFrame(PlayerPreferencesManagement playerPrefsManagement, DataMoverInterface dmInterface,
            Configuration_management cm, Log log) {
        super("100Dimensions Player");
        this.playerPrefsManagement = playerPrefsManagement;
        this.dmInterface = dmInterface;
        this.configuration = cm.configuration;
        this.log = log;
        // The Guide must exist before createMenuBar, which ends with showSelectionChanged and so
        // calls guide.getSelectedShow.
        guide = new Guide(this, dmInterface, playerPrefsManagement);
        addContent = new AddContent(configuration, dmInterface);
        updateWebpages = new UpdateWebpages(dmInterface);

        setJMenuBar(createMenuBar());
        getContentPane().add(mainToolBar.createToolBar(), BorderLayout.NORTH);
        // The listener objects are initialised with the fields above, before this constructor body
        // runs, so they are ready here.
        joinToolBar(mainToolBar);
        videoPanel.setBackground(Color.BLACK);
        videoPanel.setPreferredSize(new Dimension(160, 90));
        // The tabbed pane starts without tabs; tabs appear once a guide arrives and refreshTable
        // runs.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, videoPanel, guide.tabbedPane);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        guide.tabbedPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                currentTabbedPaneSelection = guide.tabbedPane.getSelectedIndex();
                // Index -1, when the last tab was removed, fills no table but still updates the
                // buttons.
                if (currentTabbedPaneSelection != -1) {
                    guide.refreshTable(currentTabbedPaneSelection);
                }
                showSelectionChanged();
            }
        });

        // Closing the window does nothing by itself; windowClosing calls exitAction, which saves
        // the preferences and exits.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                exitAction();
            }
        });
        setSize(playerPrefsManagement.playerPrefs.mainFrameDimension);
        setLocation(playerPrefsManagement.playerPrefs.mainFrameLocation);
        // Maximizing after setSize and setLocation keeps the saved normal size for when the user
        // restores the window.
        if (playerPrefsManagement.playerPrefs.frameIsMaximized) {
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        setVisible(true);
    }

    /* Builds a menu bar for the current trusted flag and joins every item and button */
    private MainMenuBar createMenuBar() {
        // Stored before building so proceed can tell later whether the flag has changed since.
        menuTrusted = configuration.trustedContentProvider;
        // A new MainMenuBar object is created each time, so all listeners are added again to the
        // new items and buttons.
        mainMenuBar = new MainMenuBar(configuration);
        mainMenuBar.createMenuBar();
        mainMenuBar.menuFileOpen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                openFileAction();
            }
        });
        mainMenuBar.menuFilePreferences.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                preferencesAction();
            }
        });
        mainMenuBar.menuFileExit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exitAction();
            }
        });
        mainMenuBar.menuMediaPlay.addActionListener(playListener);
        mainMenuBar.menuMediaStop.addActionListener(stopListener);
        mainMenuBar.menuMediaFullScreen.addActionListener(fullScreenListener);
        mainMenuBar.menuMediaMute.addActionListener(muteListener);
        // One listener serves both the Delete menu item and the delete button.
        ActionListener deleteListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteAction();
            }
        };
        mainMenuBar.menuMediaDelete.addActionListener(deleteListener);
        // The delete button, like the info, similar and mail buttons, is enabled by
        // showSelectionChanged only while a show is selected.
        mainMenuBar.deleteButton.addActionListener(deleteListener);
        mainMenuBar.menuAddContent.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addContent.createAndShowAddContentDialog();
            }
        });
        mainMenuBar.menuPostContent.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                FileInfo fi = selectedShowOrMessage();
                if (fi != null) {
                    updateWebpages.createAndShowPostContentDialog(fi);
                }
            }
        });
        mainMenuBar.menuUnpostContent.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                FileInfo fi = selectedShowOrMessage();
                if (fi != null) {
                    updateWebpages.createAndShowUnpostContentDialog(fi);
                }
            }
        });
        mainMenuBar.menuModifyCpWebpage.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateWebpages.createAndShowModifyDialog();
            }
        });
        mainMenuBar.menuViewCpWebpage.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel returns null, and a blank answer opens nothing.
                String dimension = JOptionPane.showInputDialog(MainFrame.this, "Dimension:", "View webpage",
                        JOptionPane.QUESTION_MESSAGE);
                if (dimension != null && !dimension.trim().equals("")) {
                    // The dimension name is URL-encoded and appended to WEBSITE: "My dimension"
                    // becomes "My%20dimension".
                    openAddress(WEBSITE + encode(dimension.trim()));
                }
            }
        });
        ActionListener websiteListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                openAddress(WEBSITE);
            }
        };
        mainMenuBar.menu100DimensionsOnTheWeb.addActionListener(websiteListener);
        mainMenuBar.menuHelpAbout.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(MainFrame.this, "100Dimensions Player, version " + VERSION,
                        "About", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        mainMenuBar.infoButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                infoAction();
            }
        });
        mainMenuBar.similarButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                similarAction();
            }
        });
        mainMenuBar.mailButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                FileInfo fi = guide.getSelectedShow();
                if (fi != null) {
                    // Builds a mailto address with no recipient, the title as subject and the
                    // title plus link as body, each encoded.
                    openAddress("mailto:?subject=" + encode(fi.title) + "&body=" + encode(fi.title + " " + fi.link));
                }
            }
        });
        mainMenuBar.webLoginButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The preference flag is set before the site opens; it is saved with the other
                // preferences by exitAction.
                playerPrefsManagement.playerPrefs.moreShowsButtonUsed = true;
                openAddress(WEBSITE);
            }
        });
        // A new menu bar starts with its own button states, so they are set here to match the
        // current selection.
        showSelectionChanged();
        return mainMenuBar;
    }

    /* The tool bar's Play, Stop, FullScreen and Mute do what the menu items do; then its sliders */
    private void joinToolBar(final MainToolBar toolBar) {
        // The same listener objects as the menu items, so a button and its menu item always do the
        // same thing.
        toolBar.buttonPlay.addActionListener(playListener);
        toolBar.buttonStop.addActionListener(stopListener);
        toolBar.buttonFullScreen.addActionListener(fullScreenListener);
        toolBar.buttonMute.addActionListener(muteListener);
        // The slider takes the player's volume before its listener is added, so this first
        // setValue does not call volumeAction.
        toolBar.volumeSlider.setValue(jvlc.getVolume());
        // The tool bar is passed in so the same wiring could serve any MainToolBar, each slider
        // acting on its own value.
        toolBar.volumeSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                volumeAction(toolBar);
            }
        });
        toolBar.videoSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                videoAction(toolBar);
            }
        });
    }

    /** Called by CommandThread about every 200 ms: moves the video sliders, stops at the end, and
     * puts up a new menu bar when the trusted content provider flag has changed.
     */
    public void proceed() {
        // Queued on the event thread because it changes Swing components and may rebuild the menu
        // bar.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The flag can change while running, since configuration is the shared object from
                // Configuration_management.
                if (menuTrusted != configuration.trustedContentProvider) {
                    setJMenuBar(createMenuBar());
                    // A menu bar rebuilt during full screen stays hidden like the one it replaces.
                    getJMenuBar().setVisible(!inFullScreen);
                    revalidate();
                }
                long length = jvlc.getLength();
                // A length of 0 or less means nothing is loaded or its length is not known yet;
                // returning here also keeps the division below from dividing by zero.
                if (!jvlc.isPlaying() || length <= 0) {
                    return;
                }
                long time = jvlc.getTime();
                // Reaching the end stops playback and puts the sliders back to 0.
                if (time >= length) {
                    stopAction();
                    return;
                }
                // Slider position in percent, computed in long: at 45000 ms of 180000 ms,
                // 45000*100/180000 = 25.
                setVideoSliders((int) (time * 100 / length));
            }
        });
    }

    /**
     * Used for every programmatic move of the video sliders: proceed, playShow, stopAction and
     * openFileAction.
     */
    private void setVideoSliders(int value) {
        // JSlider.setValue calls its change listeners at once on the same thread, so videoAction
        // sees this flag set and does not seek.
        movingVideoSlider = true;
        mainToolBar.videoSlider.setValue(value);
        if (miniToolBar != null) {
            miniToolBar.videoSlider.setValue(value);
        }
        // Reset after both sliders moved, so a later move by the user seeks again.
        movingVideoSlider = false;
    }

    /** Sends the player's status to the DataMover: 0 stopped, 1 playing, 2 paused */
    public void playerStatus() {
        // Playing is checked before paused, so playing wins if both report true.
        dmInterface.sendMessage0x05((byte) (jvlc.isPlaying() ? 1 : (jvlc.isPaused() ? 2 : 0)));
    }

    /** Enables the four show buttons while a show is selected */
    public void showSelectionChanged() {
        // Called from the guide's tables and tab changes as well as here, so it must run after
        // mainMenuBar exists.
        boolean selected = guide.getSelectedShow() != null;
        mainMenuBar.infoButton.setEnabled(selected);
        mainMenuBar.similarButton.setEnabled(selected);
        mainMenuBar.mailButton.setEnabled(selected);
        mainMenuBar.deleteButton.setEnabled(selected);
    }

    /** Plays a show of the guide and tells the DataMover (0x06) */
    public void playShow(FileInfo fi) {
        // The show's fileName is handed to JVLC as its media path.
        try {
            jvlc.play(fi.fileName);
        } catch (VLCException ex) {
            log.logEvent("MainFrame: could not play " + fi.fileName + " " + ex);
            // On failure the DataMover is not told and the sliders keep their place.
            return;
        }
        // The extension is the text after the last dot: "show.mp4" gives "mp4", and a name without
        // a dot gives the whole name.
        String extension = fi.fileName.substring(fi.fileName.lastIndexOf('.') + 1);
        // Tells the DataMover the show, a 0 and its extension.
        dmInterface.sendMessage0x06(fi, 0, extension);
        setVideoSliders(0);
    }

    /** Play/Pause: toggles pause, or plays the selected show when nothing is playing */
    public void pauseChange(MainToolBar toolBar) throws VLCException {
        // A loaded show, playing or paused, has its pause state toggled rather than being
        // restarted.
        if (jvlc.isPlaying() || jvlc.isPaused()) {
            jvlc.pause();
        } else if (guide.getSelectedShow() != null) {
            playShow(guide.getSelectedShow());
        }
    }

    /**
     * Also used by proceed when a show ends, and it resets both video sliders without seeking.
     */
    void stopAction() {
        jvlc.stop();
        setVideoSliders(0);
    }

    /**
     * The toolBar argument is not used; mute is a toggle of the player's state.
     */
    public void muteAction(MainToolBar toolBar) {
        jvlc.setMute(!jvlc.getMute());
    }

    public void volumeAction(MainToolBar toolBar) {
        jvlc.setVolume(toolBar.volumeSlider.getValue());
    }

    /** Seeks to the slider's place, unless proceed() is the one moving it */
    public void videoAction(MainToolBar toolBar) {
        // Skips moves made by setVideoSliders, and moves while nothing is loaded.
        if (movingVideoSlider || (!jvlc.isPlaying() && !jvlc.isPaused())) {
            return;
        }
        try {
            // Seeks in proportion to the slider, in long: a length of 180000 ms with the slider at
            // 25 seeks to 45000 ms.
            jvlc.setTime(jvlc.getLength() * toolBar.videoSlider.getValue() / 100);
        } catch (VLCException ex) {
            log.logEvent("MainFrame: seek " + ex);
        }
    }

    /** The mini player has the focus: its sliders show the current volume and place */
    public void focusGainedAction(MainToolBar toolBar) {
        // Only the volume slider is updated here; the video slider follows through proceed.
        toolBar.volumeSlider.setValue(jvlc.getVolume());
    }

    /** The mini player's tool bar, whose video slider proceed() moves too */
    public void miniPlayerStarted(MainToolBar toolBar) {
        // From here on setVideoSliders moves this tool bar's slider too, until fullScreenChange
        // clears it on leaving full screen.
        miniToolBar = toolBar;
        toolBar.volumeSlider.setValue(jvlc.getVolume());
    }

    private void fullScreenAction() {
        // The flag is flipped first, so fullScreenChange receives the new state and exitAction
        // knows which bounds to save.
        inFullScreen = !inFullScreen;
        try {
            fullScreenChange(inFullScreen);
        } catch (VLCException ex) {
            log.logEvent("MainFrame: full screen " + ex);
        }
    }

    /** Full screen: the frame fills the screen with the video area only and a MiniPlayer opens.
     * Otherwise the normal window comes back.
     */
    public void fullScreenChange(boolean fullScreen) throws VLCException {
        // The menu bar, tool bar and tabs are hidden or shown first, leaving only the video area
        // in the split pane during full screen.
        getJMenuBar().setVisible(!fullScreen);
        mainToolBar.setVisible(!fullScreen);
        guide.tabbedPane.setVisible(!fullScreen);
        if (fullScreen) {
            // The normal layout is saved only on entering, so calling this twice with true would
            // overwrite it with the full-screen layout.
            normalBounds = getBounds();
            normalDividerLocation = splitPane.getDividerLocation();
            normalDecorationStyle = getRootPane().getWindowDecorationStyle();
            // Removing the decoration and the divider lets the video area fill the whole screen.
            getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            splitPane.setDividerSize(0);
            setBounds(0, 0, SCREENSIZE.width, SCREENSIZE.height);
            // The MiniPlayer receives this frame, which allows it to call back, for example
            // miniPlayerStarted.
            miniPlayer = new MiniPlayer(this);
        } else {
            // The mini player is disposed and forgotten, so proceed stops moving its slider.
            if (miniPlayer != null) {
                miniPlayer.dispose();
            }
            miniPlayer = null;
            miniToolBar = null;
            mainToolBar.volumeSlider.setValue(jvlc.getVolume());
            getRootPane().setWindowDecorationStyle(normalDecorationStyle);
            // The default divider size is taken from a new JSplitPane, as the old size was set to
            // 0 on entering.
            splitPane.setDividerSize(new JSplitPane().getDividerSize());
            // normalBounds is null only if full screen was never entered; then the window keeps
            // its current bounds.
            if (normalBounds != null) {
                setBounds(normalBounds);
                splitPane.setDividerLocation(normalDividerLocation);
            }
        }
        // Lays out the frame again after components were hidden or shown.
        validate();
    }

    private void openFileAction() {
        // The chooser opens in the folder the last file was opened from.
        JFileChooser chooser = new JFileChooser(playerPrefsManagement.playerPrefs.mediaFileDirectory);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            jvlc.play(file.getAbsolutePath());
            // The folder is remembered only once play succeeds; unlike playShow, nothing is sent
            // to the DataMover.
            playerPrefsManagement.playerPrefs.mediaFileDirectory = file.getParent();
            setVideoSliders(0);
        } catch (VLCException ex) {
            JOptionPane.showMessageDialog(this, "Could not play " + file, "Open a file", JOptionPane.ERROR_MESSAGE);
        }
    }

    /* Close the DataMover on exit, and the theme, applied through the look and feel */
    private void preferencesAction() {
        // The dialog is modal, so setVisible at the end blocks until OK disposes it.
        final JDialog dialog = new JDialog(this, "Preferences", true);
        final JCheckBox closeDM = new JCheckBox("Close the DataMover when the player closes",
                playerPrefsManagement.playerPrefs.closeDMuponClosingPlayer);
        final JComboBox<String> theme = new JComboBox<String>(SubstanceTheme.getThemeNames());
        theme.setSelectedItem(SubstanceLookAndFeel.getCurrentThemeName());
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                playerPrefsManagement.playerPrefs.closeDMuponClosingPlayer = closeDM.isSelected();
                dialog.dispose();
                // The theme changes after the dialog is closed; the new value is applied through
                // the Substance look and feel.
                SubstanceLookAndFeel.setCurrentTheme(SubstanceTheme.getTheme((String) theme.getSelectedItem()));
            }
        });
        JPanel themePanel = new JPanel();
        themePanel.add(new JLabel("Theme:"));
        themePanel.add(theme);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(ok);
        dialog.getContentPane().add(closeDM, BorderLayout.NORTH);
        dialog.getContentPane().add(themePanel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // Closing the dialog without OK leaves both preferences unchanged.
        dialog.setVisible(true);
    }

    /** Saves the preferences with the frame's size and place, tells the DataMover (0x07) and exits */
    private void exitAction() {
        // In full screen the saved bounds would be the whole screen, so the normal window's bounds
        // are saved instead.
        Rectangle bounds = inFullScreen ? normalBounds : getBounds();
        // The maximized bit is tested on its own, so other bits of the extended state do not
        // matter.
        playerPrefsManagement.playerPrefs.frameIsMaximized = (getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0;
        playerPrefsManagement.playerPrefs.mainFrameDimension = bounds.getSize();
        playerPrefsManagement.playerPrefs.mainFrameLocation = bounds.getLocation();
        playerPrefsManagement.savePreferences();
        // The preferences are saved before the DataMover is told; 1 asks it to close too, 0 to
        // keep running.
        dmInterface.sendMessage0x07((byte) (playerPrefsManagement.playerPrefs.closeDMuponClosingPlayer ? 1 : 0));
        dmInterface.disconnect();
        log.logEvent("MainFrame: player exits.");
        // Exits the whole program at once, so nothing after the exit message is written by this
        // method.
        System.exit(0);
    }

    /**
     * The DataMover is asked to delete the file only after the user answers Yes.
     */
    private void deleteAction() {
        FileInfo fi = guide.getSelectedShow();
        if (fi == null) {
            return;
        }
        int result = JOptionPane.showConfirmDialog(this, "Do you wish to delete " + fi.title + "?", "Delete",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            // Only the 6-byte file ID is sent to the DataMover.
            dmInterface.sendMessage0x1B(fi.fileID);
        }
    }

    private void infoAction() {
        FileInfo fi = guide.getSelectedShow();
        if (fi == null) {
            return;
        }
        // A null or empty link gets a message instead of opening an address.
        if (fi.link == null || fi.link.equals("")) {
            JOptionPane.showMessageDialog(this, "This show has no link.", "Info", JOptionPane.INFORMATION_MESSAGE);
        } else {
            openAddress(fi.link);
        }
    }

    private void similarAction() {
        FileInfo fi = guide.getSelectedShow();
        if (fi == null) {
            return;
        }
        ArrayList<FileInfo> similar = guide.similarShows(fi);
        String text = "No similar shows found.";
        // Each similar show's title goes on its own line of the message.
        if (!similar.isEmpty()) {
            text = "If you liked " + fi.title + ", you will also like:";
            for (FileInfo show : similar) {
                text += "\n" + show.title;
            }
        }
        JOptionPane.showMessageDialog(this, text, "Similar", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Used by Post and Unpost, which need a show; when none is selected the user is told and null
     * is returned.
     */
    private FileInfo selectedShowOrMessage() {
        FileInfo fi = guide.getSelectedShow();
        if (fi == null) {
            JOptionPane.showMessageDialog(this, "Please select a show first.", "No show selected",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        return fi;
    }

    /**
     * URLEncoder uses "+" for spaces, which mailto and path addresses do not read as a space, so
     * it is replaced with "%20".
     */
    private static String encode(String text) {
        try {
            // For example, "a b&c" becomes "a%20b%26c".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (IOException ex) {
            return text;
        }
    }

    /** Opens an address with the desktop's handler */
    public void openAddress(String address) {
        try {
            if (Configuration.isLinux()) {
                // Any system whose name does not start with "Windows" uses xdg-open; start returns
                // at once without waiting for the program.
                new ProcessBuilder("xdg-open", address).start();
            } else {
                // On Windows, rundll32 with url.dll's FileProtocolHandler opens the address with
                // its registered handler.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", address).start();
            }
        } catch (IOException ex) {
            // A failure to start the program is only logged; the user sees nothing.
            log.logEvent("MainFrame: could not open " + address + " " + ex);
        }
    }
}
