/*
 * Shows a screen-wide, always-on-top strip with its own playback toolbar, parked almost off the
 * bottom of the screen and raised into view when the mouse moves over its visible edge. Every
 * control, key and focus event is forwarded to the MainFrame together with this bar's toolbar. The
 * constructor wires the listeners, then passes the toolbar to MainFrame through miniPlayerStarted
 * before the window is packed and shown. Stop and leaving full screen both clear
 * mainFrame.inFullScreen, call fullScreenChange(false), then hide and dispose the dialog.
 */
package Player100D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.videolan.jvlc.VLCException;

/**
 * This class handles all functions of the minimum player
 */
public class MiniPlayer extends JDialog {

    public MainToolBar miniToolBar;
    private MainFrame mainFrame;
    /**
     * The bar is always placed at the left edge; y is the parked top edge, one pixel above the
     * screen bottom, so only a one-pixel row of the bar shows while parked.
     */
    private final int x = 0;
    private int y;

    /**
     *
     * @param mainFrame The main frame that performs the player actions
     */
    public MiniPlayer(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.y = (int) (MainFrame.SCREENSIZE.getHeight() - 1);
        miniToolBar = new MainToolBar();


        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                miniFocusGainedAction();
            }
        });

        // P toggles play and pause, F or Escape leaves full screen and closes the bar, S stops, M
        // mutes; other keys are ignored.
        addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_P) {
                    miniPlayAction(miniToolBar);
                } else if (e.getKeyCode() == KeyEvent.VK_F || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    miniFullScreenAction();
                } else if (e.getKeyCode() == KeyEvent.VK_S) {
                    miniStopAction(miniToolBar);
                } else if (e.getKeyCode() == KeyEvent.VK_M) {
                    miniMuteAction();
                }
            }
        });

        // The close operation is set to do nothing below, so a close request only parks the bar
        // back at the bottom edge.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                setLocation(x, y);
            }
        });

        // Slide the bar up into view when the mouse moves over it
        addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent evt) {
                // With a 1080-pixel screen and a 50-pixel bar, y is 1079; parked at 1079 the test
                // passes and the bar rises to 1029, fully visible. At 1029 the test still passes
                // and sets the same spot again, so the bar stays up until a close request parks
                // it.
                if (getLocation().getY() > y - 100) {
                    setLocation(x, y - getHeight());
                }
            }
        });

        // The toolbar is laid out before the listeners below are attached, so the sliders being
        // set to 0 raises no change events here.
        getContentPane().add(miniToolBar.createToolBar(), BorderLayout.NORTH);

        miniToolBar.buttonPlay.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                miniPlayAction(miniToolBar);
            }
        });
        miniToolBar.buttonStop.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                miniStopAction(miniToolBar);
            }
        });
        miniToolBar.buttonFullScreen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                miniFullScreenAction();
            }
        });

        // Change listeners fire on every value change, including values set from code, not only
        // user drags.
        miniToolBar.videoSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                miniVideoAction();
            }
        });
        miniToolBar.buttonMute.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                miniMuteAction();
            }
        });
        miniToolBar.volumeSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                miniVolumeAction();
            }
        });


        // Called before pack and setVisible, so MainFrame receives this toolbar while the window
        // is still hidden.
        mainFrame.miniPlayerStarted(miniToolBar);

        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // 50 pixels high and as wide as the screen; pack then sizes the dialog from this preferred
        // size.
        this.setPreferredSize(new Dimension(MainFrame.SCREENSIZE.width, 50));
        this.pack();
        this.setResizable(false);
        setAlwaysOnTop(true);
        this.setLocation(x, y);
        this.setVisible(true);
    }

    private void miniVolumeAction() {
        mainFrame.volumeAction(miniToolBar);
    }

    private void miniVideoAction() {
        mainFrame.videoAction(miniToolBar);
    }

    private void miniFocusGainedAction() {
        mainFrame.focusGainedAction(miniToolBar);
    }

    private void miniMuteAction() {
        mainFrame.muteAction(miniToolBar);
    }

    /**
     * Both catch branches only print the error, and a failed toggle leaves the bar open.
     */
    private void miniPlayAction(MainToolBar toolBar) {
        try {
            mainFrame.pauseChange(toolBar);
        } catch (VLCException ex) {
            System.err.println("miniPlayAction " + ex);
        } catch (Exception ex) {
            System.err.println("miniPlayAction " + ex);
        }
    }

    private void miniStopAction(MainToolBar toolBar) {
        try {
            // Stop stops the show, then leaves full screen and closes the bar.
            mainFrame.stopAction();
            // The flag is cleared before fullScreenChange runs, and the dialog is hidden and
            // disposed after the try, so it closes even if a call throws.
            mainFrame.inFullScreen = false;
            mainFrame.fullScreenChange(false);
        } catch (VLCException ex) {
            System.err.println("miniStopAction " + ex);
        } catch (Exception ex) {
            System.err.println("miniStopAction " + ex);
        }
        setVisible(false);
        dispose();
    }

    private void miniFullScreenAction() {
        // Same shutdown as stop but without calling stopAction: full screen ends, then the bar is
        // hidden and disposed.
        mainFrame.inFullScreen = false;
        try {
            mainFrame.fullScreenChange(false);
        } catch (VLCException ex) {
            System.err.println("miniFullScreenAction " + ex);
        } catch (Exception ex) {
            System.err.println("miniFullScreenAction " + ex);
        }
        setVisible(false);
        dispose();
    }
}
