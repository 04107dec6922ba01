/*
 * Builds a horizontal, fixed toolbar of playback controls: play, stop, a position slider, full
 * screen, and a grouped mute button and volume slider. The buttons get their icons in the
 * constructor, so they exist as public fields before createToolBar places them, and a missing icon
 * leaves a button with no image instead of failing. Each MiniPlayer makes its own instance, so its
 * controls are separate objects from any other bar's.
 */
package Player100D;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;

/** This class implements the MainToolBar for the Player 
 *
 */
public class MainToolBar extends JToolBar {

    public JButton buttonPlay;
    public JButton buttonStop;
    public JButton buttonFullScreen;
    public JButton buttonMute;
    /**
     * A JSlider built this way spans 0 to 100 and starts at 50 until createToolBar sets it to 0.
     */
    public JSlider volumeSlider = new JSlider(JSlider.HORIZONTAL);
    public JSlider videoSlider = new JSlider(JSlider.HORIZONTAL);
    /**
     * The fixed width keeps the volume slider small; the video slider has no such cap set here.
     */
    private final Dimension volumeSliderSize = new Dimension(50, 20);
    private final Dimension separatorSize = new Dimension(10, 20);

    /* Load the icons for each button.
     */
    public MainToolBar() {
        // Each path is tried first as a file, then on the class path; a null from getImageIcon
        // gives a button with no icon.
        buttonPlay = new JButton(getImageIcon("pic/button_play.png"));
        buttonStop = new JButton(getImageIcon("pic/button_stop.png"));
        buttonFullScreen = new JButton(getImageIcon("pic/fullscreen.png"));
        buttonMute = new JButton(getImageIcon("pic/button_unmute.png"));
    }

    /** CReate the mainToolBar
     *
     * @return This class
     */
    public JToolBar createToolBar() {

        // Box layout along X keeps the controls in one row, and setFloatable(false) stops the bar
        // being dragged out of its container.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setFloatable(false);


        buttonPlay.setFocusable(false);
        buttonPlay.setFocusPainted(false);
        buttonPlay.setToolTipText("Play");
        add(buttonPlay);

        buttonStop.setFocusable(false);
        buttonStop.setFocusPainted(false);
        buttonStop.setToolTipText("Stop");
        add(buttonStop);

        videoSlider.setFocusable(false);
        // A change listener added to this slider before this call would see this reset as a change
        // event.
        videoSlider.setValue(0);

        add(videoSlider);

        buttonFullScreen.setFocusable(false);
        buttonFullScreen.setFocusPainted(false);
        buttonFullScreen.setToolTipText("Fullscreen");
        add(buttonFullScreen);

        addSeparator(separatorSize);

        // The mute button and volume slider share a panel, so they stay side by side as one unit
        // at the right end.
        JPanel volumePanel = new JPanel();
        volumePanel.setLayout(new BoxLayout(volumePanel, BoxLayout.X_AXIS));

        buttonMute.setFocusable(false);
        buttonMute.setFocusPainted(false);
        buttonMute.setToolTipText("Volume");
        volumePanel.add(buttonMute);

        volumeSlider.setFocusable(false);
        volumeSlider.setToolTipText("Volume");
        volumeSlider.setValue(0);
        volumeSlider.setPreferredSize(volumeSliderSize);
        volumeSlider.setMaximumSize(volumeSliderSize);
        volumePanel.add(volumeSlider);

        add(volumePanel);

        return this;
    }

    /* Loads image and returns as ImageIcon or null
     */
    ImageIcon getImageIcon(String path) {
        // Same lookup as the menu bar's loader: file first, then class path, and null on a read
        // error or a missing resource.
        ImageIcon icon = null;
        File imageFile = new File(path);

        if (imageFile.exists()) {
            try {
                Image image = ImageIO.read(imageFile);
                icon = new ImageIcon(image);
            } catch (IOException ex) {
                System.err.println(ex);
                return null;
            }
        } else {
            URL imageUrl = getClass().getClassLoader().getResource(path);
            if (imageUrl != null) {
                icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(imageUrl));
            } else {
                System.err.println(path + " icon is missing");
                return null;
            }
        }
        return icon;
    }
}
