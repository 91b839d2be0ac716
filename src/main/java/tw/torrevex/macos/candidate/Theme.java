package tw.torrevex.macos.candidate;

import org.eclipse.swt.graphics.a_2;
import org.eclipse.swt.graphics.c;
import org.eclipse.swt.graphics.e;
import org.eclipse.swt.graphics.k;
import org.eclipse.swt.graphics.r;

import tw.torrevex.macos.AppUtils;

/**
 * Colors, sizes, icons and fonts for the candidate window. All fields are public and filled from
 * outside, mostly by ThemeLoader.
 */
public final class Theme {

    public a_2 borderColor;
    public int borderWidth;
    public int rowHeight;
    public r cornerSize;
    public a_2 selectedBorderColor;
    public int spacing;
    public a_2 textColor;
    public a_2 selectedColor;
    public a_2 highlightBackground;
    public a_2 highlightTextColor;
    public a_2 accentColor;
    public a_2 backgroundColor;
    
    public k traditionalChineseIcon;
    public k simplifiedChineseIcon;
    public k halfShapeIcon;
    public k fullShapeIcon;
    public k settingsIcon;
    public k deleteIcon;
    public k pageUpIcon;
    public k pageDownIcon;

    public int fontSize;
    public String fontName;
    public e font;
    public e commentFont;
    public e smallFont;

    public a_2 pageColor;
    public a_2 pageHighlightColor;

    private r cachedImage;


    public Theme() {
    }

    /**
     * Computed from cornerSize on the first call only, then returned for any later hdc. cornerSize
     * must be set before that first call.
     */
    public final r getCachedImage(c hdc) {
        if (cachedImage == null) {
            cachedImage = AppUtils.scaleDimension(hdc, cornerSize);
        }
        return cachedImage;
    }

}
