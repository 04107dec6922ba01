/*
 * Builds the player's menu bar: File, Media and Help menus, a Content Provider menu shown only
 * when the configuration marks the user as a trusted content provider, and a row of coloured
 * buttons after a separator. Menu items and buttons are public fields created with the object, so
 * other code can attach listeners to them before or after createMenuBar lays them out.
 * createMenuBar adds new JMenus on each call, so it is meant to run once per bar. getImageIcon
 * loads an icon from disk first, then from the class path.
 */
package Player100D;

import Common100D.Configuration;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/** This class implements the MainMenuBar for the player.
 * 
 */
public class MainMenuBar extends JMenuBar {

    public JMenuItem menuFileOpen = new JMenuItem("Open a file");
    public JMenuItem menuFilePreferences = new JMenuItem("Preferences");
    public JMenuItem menuFileExit = new JMenuItem("Exit");
    public JMenuItem menuMediaPlay = new JMenuItem("Play/Pause");
    public JMenuItem menuMediaStop = new JMenuItem("Stop");
    public JMenuItem menuMediaFullScreen = new JMenuItem("FullScreen");
    public JMenuItem menuMediaMute = new JMenuItem("Mute/Unmute");
    public JMenuItem menuMediaDelete = new JMenuItem("Delete");
    public JMenuItem menuAddContent = new JMenuItem("Add content");
    public JMenuItem menuPostContent = new JMenuItem("Post content");
    public JMenuItem menuUnpostContent = new JMenuItem("Unpost content");
    public JMenuItem menuModifyCpWebpage = new JMenuItem("Modify webpage");
    public JMenuItem menuViewCpWebpage = new JMenuItem("View webpage");
    public JMenuItem menuHelpAbout = new JMenuItem("About");
    public JMenuItem menu100DimensionsOnTheWeb = new JMenuItem("100Dimensions on the Web");
    public JButton mailButton = new JButton("Email");
    public JButton similarButton = new JButton("Similar");
    public JButton infoButton = new JButton("Info");
    public JButton deleteButton = new JButton("Delete");
    public JButton webLoginButton = new JButton("Get More Shows");
    /**
     * Only trustedContentProvider is read from it, in createMenuBar.
     */
    private Configuration configuration;

    /** Create an object for the JMenuBar
     * 
     */
    public MainMenuBar(Configuration configuration) {
        // Nothing is laid out here; the bar stays empty until createMenuBar is called.
        this.configuration = configuration;
    }

    /** Create the menu bar and set up all teh menu items as well as the buttons on 
     * on the bar.
     * 
     * @return This menu bar
     */
    public JMenuBar createMenuBar() {
        // Menus are added left to right in this order, so the Content Provider menu, when present,
        // sits between Media and Help.
        JMenu menuFile = new JMenu("File");
        add(menuFile);

        JMenu menuMedia = new JMenu("Media");
        add(menuMedia);

        JMenu menuContent = new JMenu("Content Provider");
        // The menu is always created and filled below; this flag only decides whether it appears
        // on the bar, so its items exist either way but can't be opened from this bar when the
        // flag is false.
        if (configuration.trustedContentProvider) {
            add(menuContent);
        }

        JMenu menuHelp = new JMenu("Help");
        add(menuHelp);

        // This separator divides the menus from the show buttons; another one below sets the web
        // button apart from them.
        add(new JSeparator());

        // Each button gets the same RGB (190, 230, 0) text colour and is made non-focusable, so
        // clicking one doesn't take keyboard focus from the rest of the window.
        infoButton.setForeground(new Color(190, 230, 0));
        infoButton.setToolTipText("Makers of this show have more to say..");
        infoButton.setFocusable(false);
        add(infoButton);

        similarButton.setForeground(new Color(190, 230, 0));
        similarButton.setToolTipText("If you liked this show, you will also like..");
        similarButton.setFocusable(false);
        add(similarButton);

        mailButton.setForeground(new Color(190, 230, 0));
        mailButton.setToolTipText("Tell a friend about this show");
        mailButton.setFocusable(false);
        add(mailButton);

        deleteButton.setForeground(new Color(190, 230, 0));
        deleteButton.setToolTipText("Delete this show");
        deleteButton.setFocusable(false);
        add(deleteButton);

        add(new JSeparator());

        webLoginButton.setForeground(new Color(190, 230, 0));
        webLoginButton.setToolTipText("Explore all the dimensions");
        webLoginButton.setFocusable(false);
        add(webLoginButton);

        // The four show buttons start disabled and only the web button is usable at first; they
        // stay disabled until a caller enables them through the public fields.
        infoButton.setEnabled(false);
        mailButton.setEnabled(false);
        similarButton.setEnabled(false);
        deleteButton.setEnabled(false);

        // Add each item to the file menu and set the accelerator.


        menuFileOpen.setHorizontalAlignment(JMenuItem.LEFT);
        // File items use Ctrl shortcuts: Ctrl+F opens a file, Ctrl+P opens preferences, Ctrl+E
        // exits. The false argument binds each stroke to the key press, not the release.
        menuFileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK, false));
        menuFile.add(menuFileOpen);

        menuFilePreferences.setHorizontalAlignment(JMenuItem.LEFT);
        menuFilePreferences.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK, false));
        menuFile.add(menuFilePreferences);

        menuFileExit.setHorizontalAlignment(JMenuItem.LEFT);
        menuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK, false));
        menuFile.add(menuFileExit);

        // Add each item to the media menu and set the accelerator.
        menuMediaPlay.setHorizontalAlignment(JMenuItem.LEFT);
        // Media items take bare keys with no modifier, parsed from strings: P, S, F, M and the
        // Delete key. Plain P here differs from Ctrl+P for preferences and Alt+P for posting, so
        // the three don't clash.
        menuMediaPlay.setAccelerator(KeyStroke.getKeyStroke("P"));
        menuMedia.add(menuMediaPlay);

        menuMediaStop.setHorizontalAlignment(JMenuItem.LEFT);
        menuMediaStop.setAccelerator(KeyStroke.getKeyStroke("S"));
        menuMedia.add(menuMediaStop);

        menuMediaFullScreen.setHorizontalAlignment(JMenuItem.LEFT);
        menuMediaFullScreen.setAccelerator(KeyStroke.getKeyStroke("F"));
        menuMedia.add(menuMediaFullScreen);

        menuMediaMute.setHorizontalAlignment(JMenuItem.LEFT);
        menuMediaMute.setAccelerator(KeyStroke.getKeyStroke("M"));
        menuMedia.add(menuMediaMute);

        menuMediaDelete.setHorizontalAlignment(JMenuItem.LEFT);
        menuMediaDelete.setAccelerator(KeyStroke.getKeyStroke("DELETE"));
        menuMedia.add(menuMediaDelete);

        // Add each item to the content provider menu and set the accelerator.
        menuAddContent.setHorizontalAlignment(JMenuItem.LEFT);
        // Content and Help items all use Alt shortcuts: A, P, U, M and V in this menu, W and H in
        // the Help menu.
        menuAddContent.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_MASK, false));
        menuContent.add(menuAddContent);

        menuPostContent.setHorizontalAlignment(JMenuItem.LEFT);
        menuPostContent.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.ALT_MASK, false));
        menuContent.add(menuPostContent);

        menuUnpostContent.setHorizontalAlignment(JMenuItem.LEFT);
        menuUnpostContent.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.ALT_MASK, false));
        menuContent.add(menuUnpostContent);

        menuModifyCpWebpage.setHorizontalAlignment(JMenuItem.LEFT);
        menuModifyCpWebpage.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.ALT_MASK, false));
        menuContent.add(menuModifyCpWebpage);

        menuViewCpWebpage.setHorizontalAlignment(JMenuItem.LEFT);
        menuViewCpWebpage.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.ALT_MASK, false));
        menuContent.add(menuViewCpWebpage);

        // Add each item to the help menu and set the accelerator.
        menu100DimensionsOnTheWeb.setHorizontalAlignment(JMenuItem.LEFT);
        menu100DimensionsOnTheWeb.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.ALT_MASK, false));
        menuHelp.add(menu100DimensionsOnTheWeb);

        menuHelpAbout.setHorizontalAlignment(JMenuItem.LEFT);
        menuHelpAbout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.ALT_MASK, false));
        menuHelp.add(menuHelpAbout);

        // Returns this same bar, so a caller can build and install it in one expression.
        return this;
    }

    /* Loads image as ImageIcon, from a file or else from the class path
     */
    ImageIcon getImageIcon(String path) {
        ImageIcon icon = null;
        File imageFile = new File(path);

        // A file on disk wins over a class-path resource with the same path; a relative path is
        // resolved against the working directory.
        if (imageFile.exists()) {
            try {
                // A read error is printed and turns into a null result rather than an exception
                // reaching the caller.
                Image image = ImageIO.read(imageFile);
                icon = new ImageIcon(image);
            } catch (IOException ex) {
                System.err.println(ex);
                return null;
            }
        } else {
            // The class loader resolves the path from the class path root, so it takes no leading
            // slash, for example "pic/x.png" rather than "/pic/x.png".
            URL imageUrl = getClass().getClassLoader().getResource(path);
            if (imageUrl != null) {
                // Unlike the file branch, a resource that can't be decoded still yields a non-null
                // icon here; only a missing resource gives null.
                icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(imageUrl));
            } else {
                System.err.println(path + " image is missing");
                return null;
            }
        }
        return icon;
    }
}
