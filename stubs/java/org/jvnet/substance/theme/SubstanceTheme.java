/*
 * Stand-in for org.jvnet.substance.theme.SubstanceTheme of the Substance look and feel
 * (version 4 API, not served by Maven Central). This is a stand-in, not the real library: a
 * theme here is a named set of colours that the stand-in SubstanceLookAndFeel applies as a
 * Metal theme.
 */
package org.jvnet.substance.theme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named colour set. The palette holds, in this order: primary 1-3 (dark to light accents),
 * secondary 1-3 (borders and controls), the text colour and the text background.
 */
public class SubstanceTheme {

    private static final Map<String, SubstanceTheme> THEMES = new LinkedHashMap<String, SubstanceTheme>();

    static {
        add(new SubstanceTheme("Aqua",
                0x2C5A8C, 0x6FA8DC, 0xB8D8F2, 0x737F8C, 0xA9B8C6, 0xE3ECF4, 0x101820, 0xFFFFFF));
        add(new SubstanceTheme("Ebony",
                0xC8C8C8, 0x5A5A5A, 0x3C3C3C, 0x909090, 0x505050, 0x2B2B2B, 0xE6E6E6, 0x1E1E1E));
        add(new SubstanceTheme("Sepia",
                0x704A2A, 0xB08A60, 0xE2CFB0, 0x7A6A58, 0xB8A890, 0xF0E6D2, 0x3A2A1A, 0xFBF6EC));
        add(new SubstanceTheme("Steel Blue",
                0x2F4F6F, 0x4682B4, 0xB0C4DE, 0x606870, 0x99A3AD, 0xD6DCE2, 0x000000, 0xFFFFFF));
    }

    private final String name;
    private final Color[] palette;

    private SubstanceTheme(String name, int... rgb) {
        this.name = name;
        palette = new Color[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            palette[i] = new Color(rgb[i]);
        }
    }

    private static void add(SubstanceTheme theme) {
        THEMES.put(theme.name, theme);
    }

    /**
     * @param name a theme's display name, e.g. "Ebony"
     * @return that theme, or null when there is none of that name
     */
    public static SubstanceTheme getTheme(String name) {
        return name == null ? null : THEMES.get(name);
    }

    /**
     * @return the names getTheme knows, in a fixed order
     */
    public static String[] getThemeNames() {
        return THEMES.keySet().toArray(new String[0]);
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * @return a copy of primary 1-3, secondary 1-3, text colour, text background
     */
    public Color[] getPalette() {
        return palette.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
