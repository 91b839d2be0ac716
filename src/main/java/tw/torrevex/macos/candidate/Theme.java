/*
 * Carries the colors, icons, fonts and sizes used to draw the candidate window as public fields
 * that the creator fills in directly; the constructor sets nothing. The one derived value, the
 * scaled padding, is computed lazily and then cached in a private field.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

import tw.torrevex.macos.AppUtils;

public final class Theme {

    public Color borderColor;
    public int borderWidth;
    /**
     * Replaced by the preference value on every ThemeLoader.getTheme call.
     */
    public int dimensionPercentage;
    public Point padding;
    public Color selectedBorderColor;
    public int candidateLines;
    public Color textColor;
    public Color selectedColor;
    public Color highlightBackground;
    public Color highlightTextColor;
    public Color accentColor;
    public Color backgroundColor;
    
    public Image traditionalChineseIcon;
    public Image simplifiedChineseIcon;
    public Image halfShapeIcon;
    public Image fullShapeIcon;
    public Image settingsIcon;
    public Image deleteIcon;
    public Image pageUpIcon;
    public Image pageDownIcon;

    /**
     * ThemeLoader stores 60 percent of the preferred size here, which is the size of smallFont
     * rather than of font.
     */
    public int fontSize;
    public String fontName;
    public Font font;
    public Font commentFont;
    public Font smallFont;

    public Color pageColor;
    public Color pageHighlightColor;

    private Point scaledPadding;


    public Theme() {
    }

    /**
     * Computed from padding on the first call only, then returned for any later device. padding
     * must be set before that first call.
     */
    public final Point getScaledPadding(Device device) {
        if (scaledPadding == null) {
            scaledPadding = AppUtils.scaleDimension(device, padding);
        }
        return scaledPadding;
    }

}
