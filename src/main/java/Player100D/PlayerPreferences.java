package Player100D;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

/** This class represents the player preferences.
 *
 */
public class PlayerPreferences implements Serializable {

    /**
     * PlayerPreferences implements Serializable without a declared serialVersionUID, so the
     * default UID depends on the class's shape and changes when fields are added or removed. This
     * field is true for new preferences.
     */
    public boolean firstTimePlay = true;
    /* User preference to close DM when the player is closed*/
    public boolean closeDMuponClosingPlayer = false;
    /* User preference to start DM when the player is open*/
    public boolean autoStartDM = true;
    /* The current theme of  the interface*/
    public String theme = "Ebony";
    public long doNotUpgradeTimer;
    /* True if more shows button was activated */
    public boolean moreShowsButtonUsed = false;
    /* The location of the media files already downloaded */
    public String mediaFileDirectory = "";
    /* The main frame size */
    public Dimension mainFrameDimension = new Dimension(400, 300);
    /* The main frame location */
    public Point mainFrameLocation = new Point(0, 0);
    /* True if the main frame is maximized */
    public boolean frameIsMaximized = false;
}
