package Player100D;

import Common100D.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** This class loads and saves the player preferences.
 *
 */
public class PlayerPreferencesManagement {

    /* The preferences in use */
    public PlayerPreferences playerPrefs = new PlayerPreferences();
    /* Gives the folder of the preferences file */
    private Configuration configuration;

    public PlayerPreferencesManagement(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Reads the preferences from defaultFilePath/playerPreferences.ser. A missing or unreadable
     * file gives new preferences.
     */
    public void loadPreferences() {
        File file = new File(configuration.defaultFilePath, "playerPreferences.ser");
        if (!file.exists()) {
            playerPrefs = new PlayerPreferences();
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            playerPrefs = (PlayerPreferences) in.readObject();
        } catch (Exception e) {
            System.err.println("Could not read the preferences: " + e);
            playerPrefs = new PlayerPreferences();
        }
    }

    /**
     * Writes the preferences to defaultFilePath/playerPreferences.ser, creating the folder if
     * needed.
     */
    public void savePreferences() {
        File dir = new File(configuration.defaultFilePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "playerPreferences.ser")))) {
            out.writeObject(playerPrefs);
        } catch (Exception e) {
            System.err.println("Could not save the preferences: " + e);
        }
    }
}
