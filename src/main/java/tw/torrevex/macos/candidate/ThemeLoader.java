/*
 * Builds candidate-window themes by name, caches one theme per name, and applies the user's size
 * and font preferences on each request. getTheme reads the current preferences from the account,
 * fetches or creates the theme for the preferred name, and then hands it to setFontData, which
 * rewrites its size fields and replaces its three fonts. createTheme maps each known name to fixed
 * colors, border width, padding and icon images. It uses the default builder for the first name
 * and for any name it does not know. Because cached themes are changed in place, all callers
 * asking for the same name share one object and see the same values.
 */
package tw.torrevex.macos.candidate;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import tw.torrevex.macos.Account;
import tw.torrevex.macos.TorrevexService;

public final class ThemeLoader {

    /**
     * Entries are added on a cache miss and never removed here, so the colors, images and current
     * fonts of every theme built stay referenced by this map.
     */
    private static Map<String, Theme> themeCache = new HashMap<String, Theme>();

    
    /**
     * Returns the cached theme named in the preferences, with the width percentage,
     * candidate lines and fonts from the preferences applied.
     */
    public static Theme getTheme(Display display) {
        // All preference values are read on every call, so a cached theme still picks up the
        // current width percentage, candidate lines and font.
        Account profile = Account.getInstance();
        // A null name passes the map lookup but makes createTheme throw a NullPointerException at
        // its first equals call.
        String themeName = profile.getThemeName();
        int dimensionPercentage = profile.getDimensionPercentage();
        int fontSize = profile.getFontSize();
        String fontName = profile.getFontName();
        int fontStyle = profile.getFontStyle();
        int candidateLines = profile.getCandidateLines();

        // The key is the name alone. A later call with another Display gets the theme whose colors
        // and images were made on the Display of the first call for that name.
        Theme theme = themeCache.get(themeName);
        if (theme == null) {
            // If anything in createTheme throws, nothing is stored, so the next call for that name
            // starts the build over.
            theme = createTheme(themeName, display);
            themeCache.put(themeName, theme);
        }
        // Runs on cache hits too. The theme's own dimensionPercentage and candidateLines are always
        // replaced by the preference values, and new font objects are created on each call.
        setFontData(theme, display, dimensionPercentage, fontSize, fontName, fontStyle, candidateLines);
        return theme;
    }

    /**
     * Compares the name against each known theme name in order with exact String.equals and builds
     * the first match. Every call allocates new Color and Image objects, so two cache entries
     * never share a resource, though fields within one theme may.
     */
    private static Theme createTheme(String themeName, Display display) {
        LayoutMode layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
        Orientation orientation = Orientation.VERTICAL;
        Theme theme;
        // Uses the same builder as the final fallback, so this theme has the same values as an
        // unknown name's theme but is a separate object.
        if (themeName.equals("微軟藍")) {
            theme = createDefaultTheme(display);
        } 
        else if (themeName.equals("黃與黑")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            theme.borderColor = new Color(display, 29, 28, 31);
            theme.borderWidth = 1;
            // The theme's own width percentage and candidate lines never reach callers, because
            // getTheme always calls setFontData next.
            theme.dimensionPercentage = 70;
            // getScaledPadding reads padding once and keeps the result, so a later change to this
            // size is not picked up.
            theme.padding = new Point(6, 6);
            // Same RGB as borderColor but a second object; this branch aliases only
            // highlightTextColor to textColor.
            theme.selectedBorderColor = new Color(display, 29, 28, 31);
            new Point(10, 10);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            // Highlight and background share RGB values yet are distinct objects, as are the two
            // page colors below.
            theme.highlightBackground = new Color(display, 253, 220, 1);
            theme.backgroundColor = new Color(display, 253, 220, 1);
            theme.candidateLines = 1;
            theme.textColor = new Color(display, 29, 28, 31);
            // From here on both fields refer to one Color, so disposing either one disposes the
            // color of the other.
            theme.highlightTextColor = theme.textColor;
            theme.selectedColor = new Color(display, 255, 188, 27);
            theme.pageColor = new Color(display, 252, 244, 2);
            theme.pageHighlightColor = new Color(display, 252, 244, 2);
            theme.accentColor = new Color(display, 186, 169, 40);

            // Every branch, the default included, reads the same eight icon files from this one
            // folder under the service's resource directory, so themes differ in their Image
            // objects but not in the files read. TorrevexService.getInstance() has to return a
            // service by the time a theme is first built.
            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            // Images are loaded only on a cache miss; later getTheme calls for this name reuse
            // these objects.
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
            
        }
        else if (themeName.equals("綠與白")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            // One Color made here ends up in six fields of this theme: borderColor,
            // selectedBorderColor, textColor, selectedColor, pageColor and pageHighlightColor.
            theme.borderColor = new Color(display, 0, 158, 1);
            theme.borderWidth = 2;
            theme.dimensionPercentage = 60;
            theme.padding = new Point(5, 5);
            theme.selectedBorderColor = theme.borderColor;
            new Point(8, 8);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            theme.highlightBackground = new Color(display, 255, 255, 255);
            theme.backgroundColor = new Color(display, 255, 255, 255);
            theme.candidateLines = 1;
            theme.textColor = theme.borderColor;
            // highlightTextColor is the very object held in highlightBackground, while
            // backgroundColor is a separate object with the same white RGB.
            theme.highlightTextColor = theme.highlightBackground;
            theme.selectedColor = theme.selectedBorderColor;
            theme.pageColor = theme.textColor;
            theme.pageHighlightColor = theme.textColor;
            theme.accentColor = new Color(display, 161, 229, 161);

            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
        }
        else if (themeName.equals("灰與綠")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            theme.borderColor = new Color(display, 107, 108, 112);
            theme.borderWidth = 1;
            theme.dimensionPercentage = 60;
            theme.padding = new Point(6, 6);
            theme.selectedBorderColor = new Color(display, 107, 108, 112);
            new Point(10, 10);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            theme.highlightBackground = new Color(display, 194, 220, 93);
            theme.backgroundColor = new Color(display, 255, 255, 255);
            theme.candidateLines = 1;
            theme.textColor = new Color(display, 103, 104, 106);
            // Differs from textColor by one in blue only, so it is a separate, nearly identical
            // color.
            theme.highlightTextColor = new Color(display, 103, 104, 107);
            theme.selectedColor = new Color(display, 209, 229, 126);
            // pageColor is the only alias in this branch; every other color, including
            // selectedBorderColor with borderColor's RGB, is its own object.
            theme.pageColor = theme.textColor;
            theme.pageHighlightColor = new Color(display, 205, 226, 105);
            theme.accentColor = new Color(display, 196, 197, 204);

            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
        }
        else if (themeName.equals("紅與黑")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            theme.borderColor = new Color(display, 55, 55, 57);
            theme.borderWidth = 2;
            theme.dimensionPercentage = 60;
            theme.padding = new Point(5, 5);
            // selectedBorderColor shares borderColor's object, and pageColor and
            // pageHighlightColor below share textColor's object.
            theme.selectedBorderColor = theme.borderColor;
            new Point(8, 8);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            theme.highlightBackground = new Color(display, 240, 238, 226);
            theme.backgroundColor = new Color(display, 225, 102, 99);
            theme.candidateLines = 1;
            theme.textColor = new Color(display, 252, 231, 217);
            theme.highlightTextColor = new Color(display, 255, 236, 229);
            theme.selectedColor = new Color(display, 176, 80, 77);
            theme.pageColor = theme.textColor;
            theme.pageHighlightColor = theme.textColor;
            theme.accentColor = new Color(display, 255, 150, 150);

            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
        }
        else if (themeName.equals("孔雀藍")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            theme.borderColor = new Color(display, 12, 108, 124);
            theme.borderWidth = 1;
            theme.dimensionPercentage = 60;
            theme.padding = new Point(4, 4);
            // Aliases follow the previous branch: the selected border shares the border's object,
            // and both page colors share the text color's object.
            theme.selectedBorderColor = theme.borderColor;
            new Point(9, 9);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            theme.highlightBackground = new Color(display, 249, 252, 255);
            theme.backgroundColor = new Color(display, 32, 168, 194);
            theme.candidateLines = 1;
            theme.textColor = new Color(display, 252, 250, 251);
            // Same RGB as highlightBackground but created separately, unlike the branch that
            // assigns the highlight background object itself.
            theme.highlightTextColor = new Color(display, 249, 252, 255);
            theme.selectedColor = new Color(display, 1, 83, 105);
            theme.pageColor = theme.textColor;
            theme.pageHighlightColor = theme.textColor;
            theme.accentColor = new Color(display, 141, 214, 223);

            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
        }
        else if (themeName.equals("粉紅")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            theme.borderColor = new Color(display, 255, 43, 94);
            theme.borderWidth = 1;
            theme.dimensionPercentage = 60;
            theme.padding = new Point(4, 4);
            theme.selectedBorderColor = theme.borderColor;
            new Point(8, 8);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            theme.highlightBackground = new Color(display, 249, 240, 0);
            theme.backgroundColor = new Color(display, 250, 210, 210);
            theme.candidateLines = 1;
            theme.textColor = new Color(display, 247, 44, 97);
            theme.highlightTextColor = new Color(display, 254, 242, 244);
            // Goes through selectedBorderColor to borderColor's object, so border, selected border
            // and selection color are one Color in this theme.
            theme.selectedColor = theme.selectedBorderColor;
            theme.pageColor = theme.textColor;
            theme.pageHighlightColor = theme.textColor;
            theme.accentColor = new Color(display, 255, 171, 192);

            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
        }
        else if (themeName.equals("橄欖綠")) {
            theme = new Theme();
            display.getSystemColor(SWT.COLOR_TRANSPARENT);
            theme.borderColor = new Color(display, 190, 190, 16);
            theme.borderWidth = 2;
            theme.dimensionPercentage = 60;
            theme.padding = new Point(5, 5);
            theme.selectedBorderColor = theme.borderColor;
            new Point(8, 8);
            layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
            orientation = Orientation.VERTICAL;
            theme.highlightBackground = new Color(display, 255, 255, 203);
            theme.backgroundColor = new Color(display, 224, 222, 137);
            theme.candidateLines = 1;
            theme.textColor = new Color(display, 97, 95, 23);
            // From here textColor's object fills four fields: textColor, highlightTextColor,
            // pageColor and pageHighlightColor.
            theme.highlightTextColor = theme.textColor;
            theme.selectedColor = new Color(display, 199, 197, 122);
            theme.pageColor = theme.textColor;
            theme.pageHighlightColor = theme.textColor;
            theme.accentColor = new Color(display, 161, 164, 83);

            String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
            theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
            theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
            theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
            theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
            theme.settingsIcon = new Image(display, themePath+"settings.png");
            theme.pageUpIcon = new Image(display, themePath+"page_up.png");
            theme.pageDownIcon = new Image(display, themePath+"page_down.png");
            theme.deleteIcon = new Image(display, themePath+"delete.png");
        }
        else {
            // Unknown names also get a fresh default theme, cached under that name, so each
            // distinct unknown name keeps its own copy.
            theme = createDefaultTheme(display);
        }
        return theme;
    }

    /**
     * Used both for the first named theme and for unmatched names. Its dimensionPercentage and
     * candidateLines are replaced by setFontData, as in every branch.
     */
    private static Theme createDefaultTheme(Display display) {
        Theme theme = new Theme();
        display.getSystemColor(SWT.COLOR_TRANSPARENT);
        theme.borderColor = new Color(display, 0, 114, 198);
        theme.borderWidth = 1;
        theme.dimensionPercentage = 60;
        theme.padding = new Point(6, 6);
        // selectedBorderColor shares borderColor's object. textColor and selectedColor repeat its
        // RGB as separate objects, and both page colors below share textColor's object.
        theme.selectedBorderColor = theme.borderColor;
        new Point(8, 8);
        LayoutMode layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
        Orientation orientation = Orientation.VERTICAL;
        // Highlight background, background and highlight text are three separate white Color
        // objects.
        theme.highlightBackground = new Color(display, 255, 255, 255);
        theme.backgroundColor = new Color(display, 255, 255, 255);
        theme.candidateLines = 1;
        theme.textColor = new Color(display, 0, 114, 198);
        theme.highlightTextColor = new Color(display, 255, 255, 255);
        theme.selectedColor = new Color(display, 0, 114, 198);
        theme.pageColor = theme.textColor;
        theme.pageHighlightColor = theme.textColor;
        theme.accentColor = new Color(display, 128, 202, 255);


        String themePath = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
        theme.traditionalChineseIcon = new Image(display, themePath+"traditional_chinese.png");
        theme.simplifiedChineseIcon = new Image(display, themePath+"simplified_chinese.png");
        theme.halfShapeIcon = new Image(display, themePath+"half_shape.png");
        theme.fullShapeIcon = new Image(display, themePath+"full_shape.png");
        theme.settingsIcon = new Image(display, themePath+"settings.png");
        theme.pageUpIcon = new Image(display, themePath+"page_up.png");
        theme.pageDownIcon = new Image(display, themePath+"page_down.png");
        theme.deleteIcon = new Image(display, themePath+"delete.png");
        return theme;
    }
    
    /**
     * Writes the preference values into theme in place. Because theme is the cached instance,
     * every holder of it sees the new sizes and fonts.
     */
    private static void setFontData(Theme theme, Display display,
                                    int dimensionPercentage, int fontSize,
                                    String fontName, int fontStyle, int candidateLines) {
        theme.dimensionPercentage = dimensionPercentage;
        theme.candidateLines = candidateLines;
        theme.fontName = fontName;
        // the stored size is 60% of the preferred one and is used for the small font
        theme.fontSize = fontSize * 6 / 10;
        // the fonts of an earlier call: the window paints with the theme's fields, never a kept copy
        if (theme.font != null) {
            // The three fonts are assigned only together below, so a non-null font means the other
            // two also exist from an earlier call. On a theme's first call all three are null and
            // nothing is disposed.
            theme.smallFont.dispose();
            theme.font.dispose();
            theme.commentFont.dispose();
        }
        // smallFont uses the reduced theme.fontSize, not the preferred size. Integer math
        // truncates: 15 gives 90/10 = 9, and 16 gives 96/10 = 9.
        theme.smallFont =
            new Font(display,
                               new FontData(fontName, theme.fontSize, SWT.BOLD));
        // Uses the preferred size and style unchanged: 18 stays 18, while smallFont above gets 18
        // * 6 / 10 = 10, in bold whatever the style.
        theme.font =
            new Font(display,
                               new FontData(fontName, fontSize, fontStyle));
        // Half the preferred size, truncated, in plain style: 18 gives 9 and 15 gives 7.
        theme.commentFont =
            new Font(display,
                               new FontData(fontName, fontSize/2, SWT.NORMAL));
    }

}
