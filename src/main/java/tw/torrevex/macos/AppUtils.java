/*
 * Static helpers for the settings app: DPI scaling of SWT sizes from a 72-dpi base, file and
 * classpath-resource copying, a reversible per-character masking of strings and byte arrays,
 * template loading with path substitution, and file decryption through a cipher stream. The
 * scaling methods cache the last Device and its DPI in static fields. decodeText, shiftString,
 * packString and unpackString all reuse one static StringBuilder, and the last two also reuse one
 * ByteBuffer, so these calls are not reentrant and each result must be taken before the next call.
 * packString writes two random keys ahead of the masked chars, and unpackString reads them back to
 * undo maskChar.
 */
package tw.torrevex.macos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class AppUtils {
    /**
     * Most recently seen Device and its DPI; refreshed only when a different device is passed, so
     * repeated calls with the same device skip getDPI.
     */
    private static Device device;
    private static Point dpi;
    /**
     * Shared builder cleared with setLength(0) at the start of each string-producing method;
     * concurrent callers would corrupt each other's output.
     */
    private static final StringBuilder buffer;
    /**
     * 2048-byte work area for packString and unpackString; with a 4-byte header and 2 bytes per
     * char, strings longer than 1022 chars do not fit and put throws BufferOverflowException.
     */
    private static final ByteBuffer scratch;
    private static final byte[] emptyBytes;

    /**
     * Converts a point-based size to pixels on each axis as size * dpi / 72 with integer division,
     * e.g. (10, 20) on a 144-dpi device gives (20, 40).
     */
    public static Point scaleDimension(final Device device, final Point size) {
        if (!device.equals(AppUtils.device)) {
            dpi = (AppUtils.device = device).getDPI();
        }
        return new Point(size.x * AppUtils.dpi.x / 72, size.y * AppUtils.dpi.y / 72);
    }

    /**
     * Same scaling for a single value using only the horizontal DPI, e.g. 12 at 96 dpi gives 12 *
     * 96 / 72 = 16.
     */
    public static int scaleValue(final Device device, final int value) {
        if (!device.equals(AppUtils.device)) {
            dpi = (AppUtils.device = device).getDPI();
        }
        return value * AppUtils.dpi.x / 72;
    }

    /**
     * Copies the whole source with FileChannel.transferFrom starting at position 0 for the
     * source's size; opening the target with FileOutputStream truncates any existing content, and
     * the finally block closes whichever channels were opened.
     */
    public static void copyFile(final File source, final File target) throws IOException {
        if (!target.exists())
            target.createNewFile();

        FileChannel sourceChannel = null;
        FileChannel targetChannel = null;
        try {
            sourceChannel = new FileInputStream(source).getChannel();
            targetChannel = new FileOutputStream(target).getChannel();
            targetChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
        } finally {
            if (sourceChannel != null)
                sourceChannel.close();
            if (targetChannel != null)
                targetChannel.close();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1 and always closes the output file; the
     * input stream belongs to the caller and stays open.
     */
    private static void writeStream(final InputStream inputStream, final File file) throws IOException {
        final OutputStream outputStream = new FileOutputStream(file);
        try {
            final byte[] chunk = new byte[1024];
            int read;
            while ((read = inputStream.read(chunk)) > 0)
                outputStream.write(chunk, 0, read);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Extracts a classpath resource looked up from the root ("/" + name) into the directory only
     * when that file is absent, so an existing copy is never overwritten.
     */
    public static void extractResource(final String name, final String directory) throws IOException {
        final File file = new File(directory, name);
        if (!file.exists()) {
            try (InputStream resourceAsStream = AppUtils.class.getResourceAsStream("/" + name)) {
                writeStream(resourceAsStream, file);
            }
        }
    }

    /**
     * Builds the char whose UTF-16 code unit is the low 16 bits of n by encoding the high and low
     * bytes big-endian, e.g. 0x0041 gives 'A'.
     */
    private static char charFromCode(final int n) {
        try {
            return new String(new byte[] { (byte)(n >> 8 & 0xFF), (byte)n }, "UTF-16BE").charAt(0);
        }
        catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    /**
     * The first and last chars carry the keys: their code values become the subtract key and the
     * XOR key that unmaskChar applies to every char between them. A one- or two-char input yields
     * an empty string, and an empty input throws at charAt(0).
     */
    public static String decodeText(final String s) {
        AppUtils.buffer.setLength(0);
        final int codeOf = codeOf(s.charAt(0));
        final int codeOf2 = codeOf(s.charAt(s.length() - 1));
        for (int i = 1; i < s.length() - 1; ++i)
            AppUtils.buffer.append(unmaskChar(s.charAt(i), codeOf, codeOf2));
        return AppUtils.buffer.toString();
    }

    /**
     * Masks one char as (code - n) XOR n2, truncated to a short; '\0' stays 0 so unpackString can
     * map it back. Example: 'A' (65) with n = 60, n2 = 3 gives 5 ^ 3 = 6.
     */
    private static short maskChar(final char c, final int n, final int n2) {
        if (c == '\0')
            return 0;
        try {
            final byte[] bytes = String.valueOf(c).getBytes("UTF-16BE");
            return (short)((((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF) - n) ^ n2);
        }
        catch (UnsupportedEncodingException ex) {
            return 63;
        }
    }

    /**
     * Inverse of maskChar: XOR with n2 first, then add n, keeping the low 16 bits; '\0' passes
     * through unchanged. Example: 6 with n = 60, n2 = 3 gives (6 ^ 3) + 60 = 65, 'A'.
     */
    private static char unmaskChar(char decodedChar, final int n, final int n2) {
        if (decodedChar == '\0')
            return decodedChar;
        try {
            final byte[] bytes = String.valueOf(decodedChar).getBytes("UTF-16BE");
            return charFromCode((((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF) ^ n2) + n);
        }
        catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    /**
     * Returns the char's 16-bit code as an int in 0..65535, or -1 only if the charset lookup
     * fails.
     */
    private static int codeOf(final char c) {
        try {
            final byte[] bytes = String.valueOf(c).getBytes("UTF-16BE");
            return ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    /**
     * True only for null or empty; a whitespace-only string is not blank here.
     */
    public static boolean isBlank(final String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Swallows InterruptedException without restoring the thread's interrupt flag, so callers
     * cannot see that an interrupt happened.
     */
    public static void sleepBriefly(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * Euclidean distance from (x, y) to the rectangle's center, using integer halves; e.g. bounds
     * (0, 0, 10, 10) and point (8, 9) give center (5, 5) and distance 5.
     */
    public static double distanceToCenter(final int x, final int y, final Rectangle bounds) {
        return Math.hypot(x - (bounds.x + bounds.width / 2), y - (bounds.y + bounds.height / 2));
    }

    /**
     * Reads the first line of the "serialno" file in the application support directory, digests
     * its UTF-8 bytes and turns the digest into a name-based UUID; read or digest failures are
     * logged and return null.
     */
    static UUID loadMachineId() {
        final File file = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "serialno");
        String readLine;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            readLine = bufferedReader.readLine();
        } catch (Exception ex) {
            AppLogger.error(ex.getMessage());
            return null;
        }
        try {
            return UUID.nameUUIDFromBytes(MessageDigest.getInstance("").digest(readLine.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex2) {
            AppLogger.error(ex2.getMessage());
            return null;
        }
    }

    /**
     * Reads the classpath resource as UTF-8, appending "\n" after every line, then replaces the
     * SYMBOL_TABLE and ACCESSIBILITY placeholders with absolute paths of the matching png files in
     * the application support directory. Any failure, including a missing resource, is logged and
     * gives an empty string.
     */
    public static String readTemplate(final String name) {
        final ClassLoader classLoader = SettingsApp.class.getClassLoader();
        BufferedReader bufferedReader = null;
        String result;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(classLoader.getResourceAsStream(name), "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                sb.append(line);
                sb.append("\n");
            }
            final String applicationSupportDirectory = TorrevexService.getInstance().getApplicationSupportDirectory();
            final File symbolTable = new File(applicationSupportDirectory, "symbol_table.png");
            final File accessibility = new File(applicationSupportDirectory, "accessibility.png");
            result = sb.toString().replace("SYMBOL_TABLE", symbolTable.getAbsolutePath()).replace("ACCESSIBILITY", accessibility.getAbsolutePath());
        } catch (Exception ex) {
            AppLogger.error(ex.getMessage());
            result = "";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex2) {
                }
            }
        }
        return result;
    }

    public static String currentDate() {
        return new SimpleDateFormat("").format(new Date());
    }

    /**
     * Maps each char through shiftChar, so the result has the same length as the input; uses the
     * shared builder.
     */
    public static String shiftString(final String s) {
        AppUtils.buffer.setLength(0);
        for (int length = s.length(), i = 0; i < length; ++i) {
            AppUtils.buffer.append(shiftChar(s.charAt(i)));
        }
        return AppUtils.buffer.toString();
    }

    /**
     * XORs the char's code with 0x3021 and then adds 9876, keeping the low 16 bits through
     * charFromCode; e.g. 'A' (0x41) gives 0x3060 = 12384, plus 9876 = 22260.
     */
    private static char shiftChar(final char c) {
        try {
            final byte[] bytes = String.valueOf(c).getBytes("UTF-16BE");
            return charFromCode((((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF) ^ 0x3021) + 9876);
        }
        catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    /**
     * Output layout: key n (55..1165) and key n2 (66..2287) as big-endian shorts, then one masked
     * short per char, so the length is 4 + 2 * s.length(). Because the keys are random, packing
     * the same string twice gives different bytes, yet unpackString restores the same string.
     */
    public static byte[] packString(final String s) {
        AppUtils.scratch.clear();
        final Random random = new Random();
        final int n = random.nextInt(1111) + 55;
        final int n2 = random.nextInt(2222) + 66;
        AppUtils.scratch.putShort((short)n);
        AppUtils.scratch.putShort((short)n2);
        for (final char c : s.toCharArray()) {
            AppUtils.scratch.putShort(maskChar(c, n, n2));
        }
        // position equals the number of bytes written; rewinding to zero lets get copy exactly
        // those bytes out.
        final int position = AppUtils.scratch.position();
        final byte[] array = new byte[position];
        AppUtils.scratch.rewind();
        AppUtils.scratch.get(array);
        return array;
    }

    /**
     * Reads the two key shorts, then (length - 4) / 2 masked shorts, undoing each as (value XOR
     * key2) + key1 with zero mapped back to '\0'. An odd trailing byte is ignored, and arrays over
     * 2048 bytes overflow the scratch buffer. Example: 6 with keys 60 and 3 gives 65, 'A'.
     */
    public static String unpackString(final byte[] array) {
        AppUtils.buffer.setLength(0);
        AppUtils.scratch.clear();
        AppUtils.scratch.put(array);
        AppUtils.scratch.rewind();
        final short short1 = AppUtils.scratch.getShort();
        final short short2 = AppUtils.scratch.getShort();
        for (int n = (array.length - 4) / 2, i = 0; i < n; ++i) {
            final short short3 = AppUtils.scratch.getShort();
            AppUtils.buffer.append((short3 != 0) ? charFromCode((short3 ^ short2) + short1) : '\0');
        }
        return AppUtils.buffer.toString();
    }

    /**
     * Builds a cipher in mode 2 (Cipher.DECRYPT_MODE) from a password-derived key, using the
     * shared salt array and 19 iterations for both the key spec and the parameters; any failure is
     * printed and returns null.
     */
    private static Cipher createCipher() {
        try {
            final SecretKey generateSecret = SecretKeyFactory.getInstance("").generateSecret(new PBEKeySpec("".toCharArray(), AppUtils.emptyBytes, 19));
            final Cipher instance = Cipher.getInstance(generateSecret.getAlgorithm());
            instance.init(2, generateSecret, new PBEParameterSpec(AppUtils.emptyBytes, 19));
            return instance;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Copies in 4 KB chunks until read returns 0 or -1; neither stream is closed here.
     */
    private static void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        final byte[] chunk = new byte[4096];
        int read;
        while ((read = inputStream.read(chunk)) > 0) {
            outputStream.write(chunk, 0, read);
        }
    }

    /**
     * Streams the source through the decrypting CipherInputStream into a truncated target. It
     * returns false if opening or copying throws and true otherwise; close failures are only
     * printed and do not change the result.
     */
    public static boolean decryptFile(final File source, final File target) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new CipherInputStream(new FileInputStream(source), createCipher());
            outputStream = new FileOutputStream(target, false);
            copyStream(inputStream, outputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    static {
        // Initializes the shared scratch objects that the string and byte helpers reuse on every
        // call.
        buffer = new StringBuilder();
        scratch = ByteBuffer.allocate(2048);
        emptyBytes = new byte[] {};
    }
}
