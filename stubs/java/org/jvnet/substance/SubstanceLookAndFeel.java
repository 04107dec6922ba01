/*
 * Stand-in for org.jvnet.substance.SubstanceLookAndFeel of the Substance look and feel (version 4
 * API; Maven Central serves only 5.3 and later, which lack it). This is a stand-in, not the real
 * library: a Metal look and feel whose colours come from the current SubstanceTheme.
 */
package org.jvnet.substance;

import java.awt.Color;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.jvnet.substance.theme.SubstanceTheme;
import org.jvnet.substance.theme.ThemeChangeListener;

public class SubstanceLookAndFeel extends MetalLookAndFeel {

    private static volatile SubstanceTheme currentTheme = SubstanceTheme.getTheme("Aqua");
    private static final List<ThemeChangeListener> listeners = new CopyOnWriteArrayList<ThemeChangeListener>();

    @Override
    public String getName() {
        return "Substance";
    }

    @Override
    public String getID() {
        return "Substance";
    }

    @Override
    public String getDescription() {
        return "Metal look and feel coloured by the current Substance theme (stand-in)";
    }

    /**
     * Every time this look and feel is installed, it paints with the current theme's colours.
     */
    @Override
    public UIDefaults getDefaults() {
        MetalLookAndFeel.setCurrentTheme(new Palette(currentTheme));
        return super.getDefaults();
    }

    /**
     * Makes theme the current theme. When this look and feel is installed, it is installed again
     * with the new colours and every window's components are updated. A null theme keeps the
     * current one and tells nobody.
     */
    public static void setCurrentTheme(SubstanceTheme theme) {
        if (theme == null) {
            return;
        }
        currentTheme = theme;
        if (UIManager.getLookAndFeel() instanceof SubstanceLookAndFeel) {
            Runnable reinstall = new Runnable() {

                @Override
                public void run() {
                    try {
                        LookAndFeel laf = UIManager.getLookAndFeel().getClass().getDeclaredConstructor().newInstance();
                        UIManager.setLookAndFeel(laf);
                    } catch (UnsupportedLookAndFeelException | ReflectiveOperationException ex) {
                        return;
                    }
                    for (Window window : Window.getWindows()) {
                        SwingUtilities.updateComponentTreeUI(window);
                        window.repaint();
                    }
                }
            };
            if (Window.getWindows().length == 0 || SwingUtilities.isEventDispatchThread()) {
                reinstall.run();
            } else {
                SwingUtilities.invokeLater(reinstall);
            }
        }
        for (ThemeChangeListener listener : listeners) {
            listener.themeChanged();
        }
    }

    public static String getCurrentThemeName() {
        return currentTheme.getDisplayName();
    }

    public static void registerThemeChangeListener(ThemeChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * A Metal theme fed a SubstanceTheme's colours.
     */
    private static class Palette extends DefaultMetalTheme {

        private final String name;
        private final ColorUIResource[] colours;

        Palette(SubstanceTheme theme) {
            name = theme.getDisplayName();
            Color[] palette = theme.getPalette();
            colours = new ColorUIResource[palette.length];
            for (int i = 0; i < palette.length; i++) {
                colours[i] = new ColorUIResource(palette[i]);
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        protected ColorUIResource getPrimary1() {
            return colours[0];
        }

        @Override
        protected ColorUIResource getPrimary2() {
            return colours[1];
        }

        @Override
        protected ColorUIResource getPrimary3() {
            return colours[2];
        }

        @Override
        protected ColorUIResource getSecondary1() {
            return colours[3];
        }

        @Override
        protected ColorUIResource getSecondary2() {
            return colours[4];
        }

        @Override
        protected ColorUIResource getSecondary3() {
            return colours[5];
        }

        @Override
        protected ColorUIResource getBlack() {
            return colours[6];
        }

        @Override
        protected ColorUIResource getWhite() {
            return colours[7];
        }
    }
}
