/*
 * Small text helpers: a null-or-empty check and a delimiter join. It also holds lookup tables of
 * formal Chinese numeral digits, place units and currency suffixes in traditional and simplified
 * script, along with an amount range and a fixed-width amount format.
 */
package tw.torrevex.core;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public final class TextUtils {
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999999.99");
    private static final BigDecimal MIN_UNIT = new BigDecimal("0.01");

    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    private static final String[] traditionalDigits = new String[] { "零", "壹", "貳", "參", "肆", "伍", "陸", "柒", "捌", "玖" };
    /**
     * The first row holds the places within a four-digit group (ones to thousands). The second row
     * holds group units from largest to none: 兆, 億, 萬, then empty. The third row holds the
     * fractional units 角 and 分.
     */
    private static final String[][] traditionalUnits = new String[][] {
        new String[] { "", "拾", "佰", "仟" },
        new String[] { "兆", "億", "萬", "" },
        new String[] { "角", "分" },
    };
    private static final String[] traditionalSuffixes = new String[] { "元", "整" };

    private static final String[] simplifiedDigits = new String[] { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
    private static final String[][] simplifiedUnits = new String[][] {
        new String[] { "", "拾", "佰", "仟" },
        new String[] { "兆", "亿", "万", "" },
        new String[] { "角", "分" },
    };
    private static final String[] simplifiedSuffixes = new String[] { "元", "整" };

    private static final DecimalFormat amountFormat;

    static {
        // Pads to 16 integer digits and exactly two decimals, e.g. 12.5 formats as
        // "0000000000000012.50", the same width as MAX_AMOUNT.
        amountFormat = new DecimalFormat("0000000000000000.00");
        Pattern xmlEntityPattern = Pattern.compile("0x([0-9a-fA-F]+);");
    }

    /**
     * The delimiter goes only between tokens, so an empty iterable gives "" and one token gives
     * just that token. A null token appends "null".
     */
    public static String join(CharSequence delimiter, Iterable tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object token : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }
}
