/*
 * Stand-in for org.jvnet.substance.theme.ThemeChangeListener of the Substance look and feel
 * (version 4 API, not served by Maven Central). This is a stand-in, not the real library.
 */
package org.jvnet.substance.theme;

/**
 * Told whenever SubstanceLookAndFeel.setCurrentTheme changes the theme.
 */
public interface ThemeChangeListener {

    void themeChanged();
}
