/*
 * Builds the input method's preferences window, saves the user's choices through Account and
 * notifies local processes over loopback TCP. main takes a single-instance lock, may start a
 * background license recheck, seeds preferenceValues from Account and the Theme, lays out four
 * tabs and blocks in preferenceDialog.open. Buttons on the contact tab lead to helpers that import
 * Google contact names, a UTF-16 phrase list or an encrypted SQLite phrase file into the user
 * dictionary. Each helper opens Dictionary first and closes it in finally. queryLicense exchanges
 * JSON with a license server over UDP. The static preferenceDialog must exist before getShell or
 * the file choosers run.
 */
package tw.torrevex.macos;

import com.google.api.services.oauth2.model.Userinfo;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Dictionary;
import tw.torrevex.input.source.Database;
import tw.torrevex.input.source.Cursor;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.macos.candidate.Theme;
import tw.torrevex.macos.candidate.ThemeLoader;
import tw.torrevex.macos.db.SqliteDictionary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import org.mihalis.opal.preferenceWindow.PWRow;
import org.mihalis.opal.preferenceWindow.PWTab;
import org.mihalis.opal.preferenceWindow.PreferenceWindow;
import org.mihalis.opal.preferenceWindow.widgets.PWBrowser;
import org.mihalis.opal.preferenceWindow.widgets.PWButton;
import org.mihalis.opal.preferenceWindow.widgets.PWCheckbox;
import org.mihalis.opal.preferenceWindow.widgets.PWCombo;
import org.mihalis.opal.preferenceWindow.widgets.PWFontChooser;
import org.mihalis.opal.preferenceWindow.widgets.PWLabel;
import org.mihalis.opal.preferenceWindow.widgets.PWScale;
import org.mihalis.opal.preferenceWindow.widgets.PWSeparator;
import org.mihalis.opal.preferenceWindow.widgets.PWWidget;

public class SettingsApp {
    /**
     * Loopback TCP port that main contacts after saving settings, waiting for one reply line. main
     * replaces it with args[0] when at least two arguments are given.
     */
    private static int primaryPort = 60445;
    /**
     * Loopback port used by sendMessage, which writes and never reads a reply. main replaces it
     * with args[1] when at least two arguments are given.
     */
    private static int secondaryPort = 60444;
    /**
     * Assigned once in main by PreferenceWindow.create. getShell, both file choosers and
     * KeyboardLayoutValidator read it, so they only work after main has built the window.
     */
    static PreferenceWindow preferenceDialog;
    /**
     * Initial values keyed by preference name and handed to PreferenceWindow.create. Every key
     * that main later reads back with getValueFor is seeded here first, and the casts on those
     * reads depend on the value types put in here.
     */
    static final Map<String, Object> preferenceValues = new HashMap<>();
    private static com.google.gson.Gson gson;
    /**
     * Sign-in button built by addContactSection, held in a static field so other code in the
     * package can reach it after the tab exists.
     */
    static PWButton importButton;

    /**
     * Builds one Gson with a custom date format on the first call and returns that same instance
     * on every later call. Both queryLicense and the server reply parsing share it.
     */
    static com.google.gson.Gson getGson() {
        if (gson == null) {
            gson = new com.google.gson.GsonBuilder().setDateFormat("").create();
        }
        return gson;
    }

    /**
     * Notifies the process on secondaryPort without waiting for an answer. It connects to the
     * loopback address (getByName(null)) with a 2-second timeout, writes UTF-8 text and flushes.
     * Any IOException, including a refused connection, is swallowed, so saving settings still
     * finishes when no listener is running.
     */
    private static void sendMessage(String message) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(null), secondaryPort), 2000);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(message);
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills the contact tab for a signed-out user with a label and a sign-in button driven by
     * CloudSyncAction and EmailPromptListener. Widths and indents go through AppUtils.scaleValue
     * so they follow the display scale.
     */
    static void addContactSection(org.eclipse.swt.widgets.Display display, PWTab tabPreferences) {
        tabPreferences.add(new PWLabel(AppUtils.shiftString("")).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 5)));
        importButton = new PWButton(AppUtils.shiftString(""), new CloudSyncAction(tabPreferences), new EmailPromptListener(tabPreferences, display));
        tabPreferences.add(importButton.setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 110)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 5)));
    }

    /**
     * Adds the signed-in header row. The account label has a fixed scaled width of 190 and does
     * not grab extra space, so the ClearAction button at scaled width 80 stays next to it.
     */
    static void addSignedInSection(org.eclipse.swt.widgets.Display display, PWTab tabPreferences, String userAccount) {
        PWRow row = new PWRow();
        row.add(new PWLabel(AppUtils.shiftString("") + userAccount, 2).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 5)).setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 190))
                .setGrabExcessSpace(false).setAlignment(org.eclipse.swt.layout.GridData.CENTER));
        row.add(new PWButton("", new ClearAction(tabPreferences, display)).setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 80)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 5)));
        tabPreferences.add(row);
    }

    /**
     * Adds two button rows under a separator. The first row imports or removes contacts, and the
     * second imports a phrase file or a phrase database. The first button in each row is indented
     * 15 scaled units and the second sits beside it.
     */
    static void addContactTools(org.eclipse.swt.widgets.Display display, PWTab tabPreferences) {
        tabPreferences.add(new PWSeparator());
        PWWidget importContactsButton = new PWButton("匯入Google聯絡人姓名", new ImportContactsAction(display), 2)
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 170)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 15));
        PWWidget deleteContactsButton = new PWButton("從用戶詞庫中刪除聯絡人", new ClearContactsAction())
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 170));
        PWRow contactRow;
        (contactRow = new PWRow()).add(importContactsButton);
        contactRow.add(deleteContactsButton);
        tabPreferences.add(contactRow);
        PWRow phraseRow;
        (phraseRow = new PWRow()).add(new PWButton("", new ImportPhraseFileAction(display), 2)
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 170)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 15)));
        phraseRow
                .add(new PWButton("", new ImportPhraseDatabaseAction(display)).setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 170)));
        tabPreferences.add(phraseRow);
    }

    /**
     * Imports a UTF-16 phrase list with one phrase per line: the first space-separated column is
     * the phrase, followed by one syllable column per character. Phrases of 2 to 8 characters go
     * into the user dictionary. Rejected or unparsable lines go to an ImportLog file in the home
     * directory, which is deleted when nothing failed. The dialog reports in every path, including
     * the missing-file case.
     */
    public static void importPhraseFile(StatusDialog dialog, String phraseFilePath) {
        if (!new File(phraseFilePath).exists()) {
            dialog.setMessage("" + phraseFilePath);
            dialog.showAsync();
            return;
        }
        Dictionary dictionary = null;
        FileWriter fileWriter = null;
        BufferedReader lineReader = null;
        // The log name comes from AppUtils.currentDate(). FileWriter truncates an existing file,
        // so two imports that get the same date value share one log and the later run overwrites
        // it.
        File logFile = new File(System.getProperty("user.home"), "ImportLog" + AppUtils.currentDate() + ".txt");
        int successCount = 0, errorCount = 0;
        String resultMessage = null;

        try {
            fileWriter = new FileWriter(logFile);
            UserDictionary userDictionary = UserDictionary.getInstance();
            Account account = Account.getInstance();
            dictionary = Dictionary.getInstance(account, userDictionary);
            // The return value is discarded. The same setup sequence (Dictionary, StateMachine,
            // CharClassifier, ensureOpen) comes before every Dictionary use in this class.
            StateMachine.getInstance(null, account, null);
            dictionary.setInputState(CharClassifier.getInstance(null, account, userDictionary));
            dictionary.ensureOpen();
            lineReader = new BufferedReader(new InputStreamReader(new FileInputStream(phraseFilePath), StandardCharsets.UTF_16));
            String syllables = "";
            String line;
            while ((line = lineReader.readLine()) != null) {
                try {
                    // Splits on runs of spaces, so repeated spaces between columns do not create
                    // empty columns. If a line has fewer syllable columns than phrase characters,
                    // columns[col + 1] throws. For example, "ab x" fails at col 1 and is logged by
                    // the inner catch.
                    String[] columns = line.split(" +");
                    String key = columns[0];
                    // One code array per char of the phrase. length() counts UTF-16 units, so a
                    // supplementary character takes two slots and needs two syllable columns.
                    char[][] codes = new char[key.length()][];
                    for (int col = 0; col < codes.length; col++) {
                        // syllables keeps only the last column processed, so the success log shows
                        // just the final character's syllable.
                        syllables = columns[col + 1].replaceAll("", "");
                        codes[col] = CharClassifier.toCodes(syllables);
                    }
                    // Accepted lengths are 2 to 8 inclusive. A 1-character or 9-character key
                    // skips insertion and counts as an error. Codes are built before this check,
                    // so an over-long line with too few columns is caught as a parse failure
                    // instead.
                    if (key.length() > 1 && key.length() <= 8) {
                        dialog.setMessage("" + key);
                        dictionary.addUserPhrase(key, codes, "");
                        successCount++;
                        log("Inserted: phrase=" + key + ", syllables=" + syllables);
                        continue;
                    }
                    if (key.length() > 8) {
                        fileWriter.append("" + key + "\r\n");
                    } else {
                        fileWriter.append("" + key + "\r\n");
                    }
                    errorCount++;
                } catch (Exception ex) {
                    // Logs at most the first 100 characters of the failing line. Math.min also
                    // covers lines shorter than 100, where the whole line is written.
                    fileWriter.append("" + line.substring(0, Math.min(100, line.length())) + "\r\n");
                    errorCount++;
                }
            }
        } catch (Exception ex) {
            // A failure in setup or reading ends the whole import. When the log is open, the error
            // also becomes resultMessage, so the final dialog shows it instead of the success
            // count.
            log(ex.getMessage());
            try {
                if (fileWriter != null) {
                    resultMessage = "" + phraseFilePath + " (" + ex.getMessage() + ")";
                    fileWriter.append(resultMessage + "\r\n");
                    errorCount++;
                }
            } catch (IOException ioe) {
            }
        } finally {
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (IOException ioe) {
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ioe) {
                }
            }
            // Closed in finally whenever getInstance returned, even if ensureOpen or a later step
            // threw.
            if (dictionary != null) {
                dictionary.close();
            }
            // A run with no errors leaves no log behind. fileWriter has already been closed above,
            // so the delete runs on a closed file.
            if (errorCount == 0) {
                logFile.delete();
            }
            if (resultMessage == null) {
                resultMessage = "" + successCount + "";
            }
            // The log path is appended only when at least one line or step failed, pointing the
            // user to the details.
            if (errorCount > 0) {
                resultMessage += "請參閱匯入日誌: " + logFile.getAbsolutePath();
            }
            dialog.setMessage(resultMessage);
            dialog.showAsync();
        }
    }

    /**
     * Imports phrases from an encrypted SQLite phrase file. AppUtils.decryptFile writes a plain
     * copy into the home directory and SqliteDictionary queries that copy. Column 0 of each row is
     * the phrase, and columns 1 onward hold one syllable string per character. Acceptance, logging
     * and the final dialog follow importPhraseFile, and the decrypted copy is deleted in finally.
     */
    public static void importPhraseDatabase(StatusDialog dialog, String filePath) {
        File phraseDbFile = new File(filePath);
        if (!phraseDbFile.exists()) {
            dialog.setMessage("" + phraseDbFile);
            dialog.showAsync();
            return;
        }
        Dictionary dictionary = null;
        SqliteDictionary sqliteDictionary = null;
        FileWriter fileWriter = null;
        File logFile = new File(System.getProperty("user.home"), "ImportLog" + AppUtils.currentDate() + ".txt");
        File decryptedFile = null;
        Cursor resultSet = null;
        int successCount = 0, errorCount = 0;
        String resultMessage = null;
        try {
            fileWriter = new FileWriter(logFile);
            UserDictionary userDictionary = UserDictionary.getInstance();
            Account account = Account.getInstance();
            dictionary = Dictionary.getInstance(account, userDictionary);
            StateMachine.getInstance(null, account, null);
            dictionary.setInputState(CharClassifier.getInstance(null, account, userDictionary));
            dictionary.ensureOpen();
            // The decrypted copy gets a dated name in the home directory. finally removes it
            // whether the import succeeds, fails or returns early.
            decryptedFile = new File(System.getProperty("user.home"), "android_user_words_phrases_" + AppUtils.currentDate() + "");
            // When decryption fails, this return still runs finally, which closes the dictionary,
            // deletes the copy and shows resultMessage. Because resultMessage is already set here,
            // no success count is shown.
            if (!AppUtils.decryptFile(phraseDbFile, decryptedFile)) {
                decryptedFile.delete();
                resultMessage = "";
                return;
            }
            sqliteDictionary = new SqliteDictionary(decryptedFile);
            resultSet = sqliteDictionary.rawQuery("", null);
            // moveToFirst returns false on an empty result. Zero rows therefore gives zero
            // successes and no errors, and the log file is deleted.
            if (resultSet.moveToFirst()) {
                while (!resultSet.isAfterLast()) {
                    // Reset for each row so the catch logs this row's phrase, or an empty phrase
                    // when getString itself threw.
                    String phrase = "";
                    try {
                        phrase = resultSet.getString(0);
                        int length = phrase.length();
                        if (length > 1 && length <= 8) {
                            char[][] codes = new char[length][];
                            for (int col = 0; col < length; col++) {
                                codes[col] = CharClassifier.toCodes(resultSet.getString(col + 1));
                            }
                            dictionary.addUserPhrase(phrase, codes, "");
                            successCount++;
                            // Progress text is refreshed only after every tenth insert (10, 20,
                            // 30, …), which keeps dialog updates down on large files.
                            if (successCount % 10 == 0) {
                                dialog.setMessage("" + successCount + "): " + phrase);
                            }
                        } else {
                            if (phrase.length() > 8) {
                                fileWriter.append("" + phrase + "\r\n");
                            } else {
                                fileWriter.append("" + phrase + "\r\n");
                            }
                            errorCount++;
                        }
                    } catch (Exception ex) {
                        fileWriter.append("" + phrase + "(" + ex.getMessage() + ")\r\n");
                        errorCount++;
                    }
                    // The cursor advances outside the try, so a failing row is skipped and
                    // processing moves on instead of retrying the same row forever.
                    resultSet.moveToNext();
                }
            }
        } catch (Exception ex) {
            log(ex.getMessage());
            try {
                if (fileWriter != null) {
                    resultMessage = "" + phraseDbFile + " (" + ex.getMessage() + ")";
                    fileWriter.append(resultMessage + "\r\n");
                    errorCount++;
                }
            } catch (IOException ioe) {
            }
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ioe) {
                }
            }
            if (dictionary != null) {
                dictionary.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
            if (sqliteDictionary != null) {
                sqliteDictionary.close();
            }
            // Deleting the decrypted copy here keeps the plain file off disk on every exit path
            // after it was named.
            if (decryptedFile != null) {
                decryptedFile.delete();
            }
            if (errorCount == 0) {
                logFile.delete();
            }
            if (resultMessage == null) {
                resultMessage = "" + successCount + "";
            }
            if (errorCount > 0) {
                resultMessage += "請參閱匯入日誌: " + logFile.getAbsolutePath();
            }
            dialog.setMessage(resultMessage);
            dialog.showAsync();
        }
    }

    /**
     * Sends userInfo as JSON over UDP and maps the reply to a status: 3 when validLicensed, 2 when
     * trialPeriodExpired, otherwise 1. The status is stored through license.saveLicense. Each send
     * waits up to 8 seconds, with at most 3 sends. If all time out, the incoming status is
     * returned, except that an incoming 0 becomes 1 and is saved on the last timeout. Other
     * IOExceptions propagate to the caller.
     */
    static int queryLicense(Account license, int status, UserInfo userInfo) throws IOException {
        String serverAddress = "license-server.example";
        byte[] data = null, output = null;
        int resultStatus = status;
        int port = 31680;
        int attempts = 3, attemptCount = 0;
        // The "macos|" prefix exists only in the serialized JSON. The field is restored right
        // after, so saveLicense below stores the plain account name.
        String userAccount = userInfo.userAccount;
        userInfo.userAccount = "macos|" + userAccount;
        String responseText = getGson().toJson(userInfo);
        userInfo.userAccount = userAccount;
        InetAddress addr = InetAddress.getByName(serverAddress);
        DatagramSocket socket = new DatagramSocket();
        // Timeout per receive is 8000 ms, so three unanswered sends keep the caller waiting about
        // 24 seconds.
        socket.setSoTimeout(8000);
        while (true) {
            // The same request text is packed and resent on every retry. responseText is only
            // replaced after a reply arrives, and the loop then breaks.
            data = AppUtils.packString(responseText);
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
            log("Send data to " + serverAddress);
            log("data: " + responseText);
            log("Ciphered data len=" + data.length + ", " + Arrays.toString(data));
            socket.send(packet);
            try {
                // A 4096-byte buffer bounds the reply, and DatagramSocket truncates longer
                // datagrams. copyOf with packet.getLength keeps only the bytes actually received.
                data = new byte[4096];
                packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                data = packet.getData();
                output = Arrays.copyOf(data, packet.getLength());
                log("Ciphered data=" + Arrays.toString(output));
                responseText = AppUtils.unpackString(output);
                log("Server response: " + responseText);
                ServerResponse response2 = getGson().fromJson(responseText, ServerResponse.class);
                log("Server response: " + response2);
                // Example: a reply with validLicensed false and trialPeriodExpired true yields 2,
                // which is saved with the server's startDate before the loop exits.
                resultStatus = response2.validLicensed ? 3 : (response2.trialPeriodExpired ? 2 : 1);
                license.saveLicense(userInfo.userAccount, response2.startDate, resultStatus);
                break;
            } catch (SocketTimeoutException ex) {
                log("Service response timeout");
                // Only on the third timeout (attemptCount 2 with attempts 3), and only when no
                // status was known (0), does this fall back to 1. A nonzero status supplied by the
                // caller is kept.
                if (attemptCount == attempts - 1 && resultStatus == 0) {
                    resultStatus = 1;
                    license.saveLicense(userInfo.userAccount, null, resultStatus);
                }
            }
            // Counts sends: after the third send times out the counter reaches 3 and the loop
            // stops. A received reply has already left the loop through break.
            if (++attemptCount >= attempts) {
                break;
            }
        }
        socket.close();
        return resultStatus;
    }

    static void log(String message) {
        AppLogger.logger.info("SettingsApp", message);
    }

    /**
     * Uses a JUnique lock so only one settings window runs. The first instance takes the lock and
     * registers BringToFrontHandler for incoming messages. A later instance gets
     * AlreadyLockedException, sends "showUp" to the holder and returns true, so main exits without
     * opening a second window.
     */
    private static boolean isAlreadyRunning() {
        boolean isRunning;
        try {
            JUnique.acquireLock("", new BringToFrontHandler());
            isRunning = false;
        } catch (AlreadyLockedException ignored) {
            isRunning = true;
            log("I'm already running.");
        }
        if (!isRunning) {
            return false;
        }
        JUnique.sendMessage("", "showUp");
        return true;
    }

    /**
     * Startup order matters. The lock check comes first, then the port overrides, the output
     * redirection, the optional license thread, then the Display, Account and Theme.
     * preferenceValues is filled before the window is created, and the settings are saved only
     * after the dialog returns true.
     */
    public static void main(String[] args) {
        if (isAlreadyRunning()) {
            return;
        }
        // Ports are overridden only when both are supplied. A non-numeric argument throws
        // NumberFormatException and ends main before any window appears.
        if (args.length >= 2) {
            primaryPort = Integer.parseInt(args[0]);
            secondaryPort = Integer.parseInt(args[1]);
        }
        try {
            // Standard output and error are both discarded from here on, so diagnostics must go
            // through log.
            PrintStream printStream = new PrintStream(new NullOutputStream());
            System.setOut(printStream);
            System.setErr(printStream);
        } catch (Exception ex) {
        }
        // nextInt(3) returns 0, 1 or 2, so the license recheck runs on about one launch in three.
        // It runs on its own thread, so the window opens without waiting for the network.
        if (new Random().nextInt(3) == 0) {
            new Thread(() -> {
                Account license = Account.getInstance();
                license.refresh();
                // Only accounts currently at status 3 are rechecked. If the server answers with
                // anything else, that status is saved again with a null start date.
                if (license.getLicenseStatus() != 3) {
                    return;
                }
                UserInfo userInfo = new UserInfo();
                userInfo.torrevexVersion = "macos_1.0.6";
                userInfo.userAccount = license.getUserAccount();
                userInfo.name = "";
                userInfo.machineId = "";
                userInfo.licenseRegisterRequest = false;
                try {
                    int status = queryLicense(license, license.getLicenseStatus(), userInfo);
                    if (status != 3) {
                        license.saveLicense(userInfo.userAccount, null, status);
                    }
                } catch (IOException e) {
                    log("Failed to query license, " + e.getMessage());
                }
            }).start();
        }
        org.eclipse.swt.widgets.Display.setAppName("");
        final org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getDefault();
        // The service gets the display and this thread. This thread is also the one that called
        // Display.getDefault, which makes it the SWT UI thread.
        TorrevexService service = TorrevexService.getInstance();
        service.setDisplay(display);
        service.setEventThread(Thread.currentThread());
        final Account account = Account.getInstance();
        // A load failure does not stop startup. The window shows whatever Account holds, and the
        // error is shown 500 ms later through ErrorMessageTask.
        IOException loadException = null;
        try {
            account.load();
        } catch (IOException ex) {
            loadException = ex;
        }
        Theme theme = ThemeLoader.getTheme(display);
        preferenceValues.put("themeName", account.getThemeName());
        // Only the first FontData of the theme font is offered to the font chooser.
        preferenceValues.put("font", theme.font.getFontData()[0]);
        preferenceValues.put("dimensionPercentage", theme.dimensionPercentage);
        preferenceValues.put("candidateLines", theme.candidateLines);
        preferenceValues.put("modeSwitchingKey", account.getModeSwitchingKey().toString());
        int currentLayout = account.getKeyboardLayout();
        // Maps layouts 1 to 3 to combo labels, and any other value maps to the last label. The
        // reverse mapping after the dialog closes compares the same strings, so a label changed
        // here must also change there and in keyboardField.
        preferenceValues.put("keyboardLayout", currentLayout == 1 ? "標準式（大千式）"
                : (currentLayout == 2 ? "" : (currentLayout == 3 ? "倚天26鍵（忘形26鍵）" : "")));
        preferenceValues.put(AppUtils.shiftString(""), "");
        preferenceValues.put("shiftKeyToMoveSelectedCandidate", account.isShiftMoveCandidate());
        preferenceValues.put("shiftViKeysToMoveSelectedCandidate", account.isShiftViKeysEnabled());
        preferenceValues.put("outputFullShapePunctuation", account.isOutputFullShapePunctuation());
        preferenceValues.put("inputInFullForm", account.isInputInFullForm() ? "" : "");
        preferenceValues.put("showModeIcon", account.isShowModeIcon());
        // The window is created only after every key has been seeded, so it receives the complete
        // map of initial values.
        SettingsApp.preferenceDialog = PreferenceWindow.create(null, preferenceValues);
        SettingsApp.preferenceDialog.setIcon(new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("")));
        PWTab tabCandidateAppearance = preferenceDialog.addTab(
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("settings.png")),
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("settings_unselected.png")),
                AppUtils.shiftString(""));
        tabCandidateAppearance.add(new PWSeparator(""));
        tabCandidateAppearance.add(new PWCombo("", "themeName", "", "",
                "", "", "", "",
                "", "").setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 110)));
        tabCandidateAppearance.add(new PWFontChooser("", "font"));
        tabCandidateAppearance.add(new PWSeparator("候選字詞視窗大小"));
        // Scale for the candidate window size, from 30 to 99 in steps of 5.
        tabCandidateAppearance.add(new PWScale("", "dimensionPercentage", 30, 99, 5)
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 250))
                .setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 10)));
        tabCandidateAppearance.add(new PWCombo(
                "", "candidateLines", 1, 2, 3, 4).setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 50)));

        tabCandidateAppearance.add(new PWSeparator("其他輸入法設定"));
        tabCandidateAppearance.add(
                new PWCombo("中英切換按鍵: ",
                        "modeSwitchingKey", "Shift", "左Shift", "右Shift", "Caps Lock", "Control")
                        .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 180)));
        PWCombo keyboardField = new PWCombo("", "keyboardLayout", AppUtils.shiftString(""), AppUtils.shiftString(""), "倚天26鍵（忘形26鍵）", "");
        tabCandidateAppearance.add(keyboardField.setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 180)));
        PWCombo fullFormField = new PWCombo("", "inputInFullForm", "", "");
        tabCandidateAppearance.add(fullFormField.setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 180)));
        // KeyboardLayoutValidator drives whether fullFormField is enabled. It gets the
        // keyboardLayout key and the window to read the current value from.
        fullFormField.setEnabler(new KeyboardLayoutValidator("keyboardLayout",
                SettingsApp.preferenceDialog, fullFormField));
        tabCandidateAppearance.add(new PWCheckbox("中文模式下輸出全形的中文標點", "outputFullShapePunctuation")
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 280)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 15)));
        tabCandidateAppearance.add(new PWCheckbox("顯示中英模式圖示", "showModeIcon")
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 280)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 15)));
        tabCandidateAppearance.add(new PWLabel("移動候選詞：")
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 100)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 15)));
        tabCandidateAppearance.add(new PWCheckbox("", "shiftKeyToMoveSelectedCandidate")
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 250)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 30)));
        tabCandidateAppearance.add(new PWCheckbox("上下左右：[Shift]+[KJHL] 或 [Shift]+[EDSF] 鍵", "shiftViKeysToMoveSelectedCandidate")
                .setWidth(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 350)).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 30)));

        PWTab tabContact = preferenceDialog.addTab(
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("avatar.png")),
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("avatar_unselected.png")),
                "");
        // Tab content depends on the sign-in state read at startup. Signed-in users get the
        // account row and import tools, and others get only the sign-in button.
        if (account.isSignedIn()) {
            addSignedInSection(display, tabContact, account.getUserAccount());
            tabContact.add(new PWLabel(AppUtils.shiftString("")).setIndent(AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), 5)));
            addContactTools(display, tabContact);
        } else {
            addContactSection(display, tabContact);
        }

        String info = AppUtils.readTemplate("");
        PWTab tabInfo = preferenceDialog.addTab(
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("info.png")),
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("info_unselected.png")),
                AppUtils.shiftString(""));
        tabInfo.add(new PWBrowser(info));

        String revisionHistory = AppUtils.readTemplate("revisions.html");
        PWTab tabRevisionHistory = preferenceDialog.addTab(
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("revision.png")),
                new org.eclipse.swt.graphics.Image(display, SettingsApp.class.getClassLoader().getResourceAsStream("revision_unselected.png")),
                AppUtils.unpackString(new byte[]{}));
        tabRevisionHistory.add(new PWBrowser(revisionHistory));

        // Base size 480×620 is scaled for the display before opening.
        org.eclipse.swt.graphics.Point dialogSize = AppUtils.scaleDimension(display, new org.eclipse.swt.graphics.Point(480, 620));
        if (loadException != null) {
            // Scheduled before open blocks, so the error appears once the dialog's event loop is
            // running.
            display.timerExec(500, new ErrorMessageTask(loadException));
        }

        // open returns true when the user confirms. Only then are values read back and saved;
        // otherwise main goes straight to dispose and exit.
        if (preferenceDialog.open(dialogSize)) {
            String themeName = (String) preferenceDialog.getValueFor("themeName");
            org.eclipse.swt.graphics.FontData font = (org.eclipse.swt.graphics.FontData) preferenceDialog.getValueFor("font");
            // These casts unbox whatever the window holds for each key. They work only while the
            // widgets keep the value types seeded into preferenceValues.
            int dimensionPercentage = (int) preferenceDialog.getValueFor("dimensionPercentage");
            int candidateLines = (int) preferenceDialog.getValueFor("candidateLines");

            String keyName = (String) preferenceDialog.getValueFor("modeSwitchingKey");
            ModifierKey modifierKey = ModifierKey.fromName(keyName);
            String selectedKeyboard = (String) preferenceDialog.getValueFor("keyboardLayout");
            // Reverse of the seeding map. For example, 標準式（大千式） gives 1, 倚天26鍵（忘形26鍵） gives 3, and
            // a label that matches none of the three tests gives 4.
            int layout = selectedKeyboard.equals("標準式（大千式）") ?
                    1 : (selectedKeyboard.equals("") ?
                    2 : (selectedKeyboard.equals("倚天26鍵（忘形26鍵）") ? 3 :
                            4));
            boolean shiftKeyToMoveSelectedCandidate = (boolean) preferenceDialog.getValueFor("shiftKeyToMoveSelectedCandidate");
            boolean shiftViKeysToMoveSelectedCandidate = (boolean) preferenceDialog.getValueFor("shiftViKeysToMoveSelectedCandidate");
            boolean outputFullShapePunctuation = (boolean) preferenceDialog.getValueFor("outputFullShapePunctuation");
            boolean inputInFullForm = preferenceDialog.getValueFor("inputInFullForm").equals("");
            boolean showModeIcon = (boolean) preferenceDialog.getValueFor("showModeIcon");

            // font.height is cast to int, while name and style are passed as they are. The layout
            // number follows the reverse mapping above.
            account.saveSettings(themeName, dimensionPercentage, font.name, (int) font.height, font.style, candidateLines, layout,
                    shiftKeyToMoveSelectedCandidate, shiftViKeysToMoveSelectedCandidate,
                    outputFullShapePunctuation, inputInFullForm, showModeIcon, modifierKey);

            // The listener on secondaryPort gets one of two notices depending on showModeIcon.
            if (showModeIcon) {
                sendMessage("");
            } else {
                sendMessage("");
            }
            String message = "";
            // Unlike sendMessage, this waits for one reply line from the primary listener. No read
            // timeout is set, so readLine blocks until a line or end of stream arrives. A failed
            // or refused connect is ignored.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByName(null), primaryPort), 2000);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                writer.write(message);
                writer.flush();
                reader.readLine();
            } catch (IOException ignored) {
            }
        }
        // Reached whether or not settings were saved. System.exit also ends the background license
        // thread if it is still running.
        display.dispose();
        System.exit(0);
    }

    /**
     * Works only after main has assigned preferenceDialog; before that the field is null.
     */
    static org.eclipse.swt.widgets.Shell getShell() {
        return preferenceDialog.getShell();
    }

    /**
     * Runs the Google sign-in and registers the verified email with Account. It then queries the
     * license server and passes the results to RegistrationTask on the UI thread through syncExec.
     * Null or unverified users and thrown exceptions each get their own failure task. syncExec
     * blocks, and queryLicense can wait about 24 seconds, so calling this on the UI thread would
     * freeze the window.
     */
    static void signInWithGoogle(PWTab tabPreferences) {
        try {
            Userinfo googleUser = GoogleServices.loginAndGetUserInfo();
            if (googleUser != null && googleUser.isVerifiedEmail()) {
                log("Signed-in user:");
                log(googleUser.toPrettyString());
                Account account = Account.getInstance();
                Date date = new Date();
                // registerAccount's status becomes the starting status for queryLicense, which
                // keeps it if every send times out.
                int status = account.registerAccount(googleUser.getEmail(), date);
                UserInfo userInfo = new UserInfo();
                userInfo.torrevexVersion = "macos_1.0.6";
                userInfo.userAccount = googleUser.getEmail();
                userInfo.name = googleUser.getName();
                userInfo.machineId = account.getMachineId().toString();
                userInfo.licenseRegisterRequest = false;
                int licenseStatus = queryLicense(account, status, userInfo);
                org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getDefault();
                display.syncExec(new RegistrationTask(tabPreferences, display, googleUser, licenseStatus, account, userInfo));
                return;
            }
            log("Failed to sign in");
            org.eclipse.swt.widgets.Display.getDefault().syncExec(new ShowSignInFailedTask());
        } catch (Exception ex) {
            log("Cannot login! " + ex.getMessage());
            org.eclipse.swt.widgets.Display.getDefault().syncExec(new ShowFailureTask(ex));
        }
    }

    /**
     * Shorthand for AppUtils.scaleValue on the default display.
     */
    static int scale(int value) {
        return AppUtils.scaleValue(org.eclipse.swt.widgets.Display.getDefault(), value);
    }

    /**
     * Runs the Dictionary setup on the UI thread through syncExec, so the caller waits until
     * ensureOpen returns. The opened Dictionary is not closed here.
     */
    static void openDictionaryAsync(org.eclipse.swt.widgets.Display display) {
        display.syncExec(() -> {
            UserDictionary userDictionary = UserDictionary.getInstance();
            Account account = Account.getInstance();
            Dictionary dictionary = Dictionary.getInstance(account, userDictionary);
            StateMachine.getInstance(null, account, null);
            dictionary.setInputState(CharClassifier.getInstance(null, account, userDictionary));
            dictionary.ensureOpen();
        });
    }

    /**
     * Replaces every contact phrase in the user dictionary with names from Google contacts. It
     * deletes rows of type 'C' from user_phrase and user_phrase_2 to user_phrase_8. Each name's
     * characters above U+00FF are then converted to syllables, and names with 2 to 8 such
     * characters are inserted. For 3- and 4-character names, the last two characters are also
     * added as a separate phrase. finally always shows a message.
     */
    static void importContacts(StatusDialog dialog) {
        int count = 0;
        String message = null;
        Dictionary dictionary = null;
        try {
            Set<String> names = GoogleServices.getContactNames();
            // An empty set returns before anything is deleted, so existing contacts stay. finally
            // still closes nothing and reports the message set here.
            if (names.size() == 0) {
                message = "共匯入0個聯絡人。";
                return;
            }
            UserDictionary userDictionary = UserDictionary.getInstance();
            Account account = Account.getInstance();
            dictionary = Dictionary.getInstance(account, userDictionary);
            StateMachine.getInstance(null, account, null);
            dictionary.setInputState(CharClassifier.getInstance(null, account, userDictionary));
            dictionary.ensureOpen();
            Database settingsDictionary = userDictionary.getDatabase();
            dialog.setMessage("刪除現有聯絡人姓名");
            // Old contacts are deleted before any insert, so a failure partway through the loop
            // leaves fewer contacts than before.
            int row = settingsDictionary.deleteRows("user_phrase", "type='C'", null);
            log("Delete " + row + " contacts from user_phrase");
            for (int wc = 2; wc <= 8; wc++) {
                row = settingsDictionary.deleteRows("user_phrase_" + wc, "type='C'", null);
                log("Delete " + row + " contacts from user_phrase_" + wc);
            }
            String prefix = "";
            // Capacity 8 matches the longest name that will be inserted.
            StringBuilder builder = new StringBuilder(8);
            List<String> syllableList = new ArrayList<>();
            for (String name : names) {
                if (name != null) {
                    builder.setLength(0);
                    syllableList.clear();
                    for (char ch : name.toCharArray()) {
                        // Characters at or below U+00FF, such as Latin letters, digits and spaces,
                        // are dropped without logging. A name of Latin letters plus three
                        // ideographs keeps only the three ideographs.
                        if (ch > '\u00ff') {
                            String syllable;
                            // A few characters get fixed syllables from this switch. Other
                            // characters in U+4E00..U+9F9C are looked up in the Dictionary, and
                            // everything else is logged and skipped.
                            switch (ch) {
                                case '\u25cb':
                                    syllable = "";
                                    break;
                                case '\u5140':
                                    syllable = "";
                                    break;
                                case '\u55c0':
                                    syllable = "";
                                    break;
                                case '\u9f9f':
                                    syllable = "";
                                    break;
                                case '\u9fa0':
                                    syllable = "";
                                    break;
                                case '\u9fa2':
                                    syllable = "";
                                    break;
                                case '\u9fa4':
                                    syllable = "";
                                    break;
                                default:
                                    // The read offset is 6 + (ch − 0x4E00) × 6 + 4, where 19968
                                    // equals 0x4E00. For example, U+4E00 reads offset 10 and
                                    // U+4E01 reads offset 16, six units further. The short value
                                    // is decoded into the syllable string.
                                    if (ch >= '\u4e00' && ch <= '\u9f9c') {
                                        // Look up the phonetic code stored for this ideograph
                                        syllable = Dictionary.decodeSyllables((short) dictionary.readSuggestionIdxShort(6 + (ch - 19968) * 6
                                                + 4)).toString();
                                        break;
                                    }
                                    log("Cannot find phonetic of " + ch);
                                    // This continue applies to the loop over characters, not the
                                    // switch, so the unknown character is left out of both the
                                    // phrase and the syllable list.
                                    continue;
                            }
                            builder.append(ch);
                            syllableList.add(syllable);
                        }
                    }
                    // The length check counts only the characters kept. A name with one ideograph
                    // and some Latin letters is therefore not inserted.
                    if (builder.length() > 1 && builder.length() <= 8) {
                        String phrase = builder.toString();
                        int size = syllableList.size();
                        // codes and syllableList have the same size as phrase, so the given-name
                        // indexes below stay within bounds.
                        char[][] codes = new char[size][];
                        for (int i = 0; i < size; i++) {
                            codes[i] = CharClassifier.toCodes(syllableList.get(i));
                        }
                        dialog.setMessage(prefix + phrase);
                        dictionary.addUserPhrase(phrase, codes, "");
                        // Also register the given name without the surname
                        if (phrase.length() == 3) {
                            char[][] givenName = new char[2][];
                            givenName[0] = codes[1];
                            givenName[1] = codes[2];
                            dictionary.addUserPhrase(phrase.substring(1), givenName, "");
                        } else if (phrase.length() == 4) {
                            char[][] givenName = new char[2][];
                            givenName[0] = codes[2];
                            givenName[1] = codes[3];
                            dictionary.addUserPhrase(phrase.substring(2), givenName, "");
                        }
                        // count counts full names only; the extra given-name phrases are not
                        // included.
                        count++;
                        log("Inserted: name=" + phrase + ", syllables=" + syllableList.toString());
                    }
                }
            }
            log("Insert " + count + " names into user_pharse* totally.");
            message = "" + count + "";
        } catch (Exception ex) {
            // A message containing "timed out" selects the connection-failure text. The null check
            // comes first, since getMessage can return null.
            if (ex.getMessage() != null && ex.getMessage().contains("timed out")) {
                message = "無法連線取得聯絡人。(" + ex.getMessage() + ")";
            } else {
                message = "無法匯入聯絡人。(" + ex.getMessage() + ")";
            }
        } finally {
            if (dictionary != null) {
                dictionary.close();
            }
            if (message == null) {
                message = "" + count + "";
            }
            dialog.setMessage(message);
            dialog.showAsync();
        }
    }

    /**
     * Does the same deletion as the start of importContacts without importing anything. The
     * Dictionary is opened with the usual setup before the deletes and closed afterwards.
     */
    static void deleteContacts() {
        UserDictionary userDictionary = UserDictionary.getInstance();
        Account account = Account.getInstance();
        Dictionary dictionary = Dictionary.getInstance(account, userDictionary);
        StateMachine.getInstance(null, account, null);
        dictionary.setInputState(CharClassifier.getInstance(null, account, userDictionary));
        dictionary.ensureOpen();
        Database settingsDictionary = userDictionary.getDatabase();
        int row = settingsDictionary.deleteRows("user_phrase", "type='C'", null);
        log("Delete " + row + " contacts from user_phrase");
        for (int wc = 2; wc <= 8; wc++) {
            row = settingsDictionary.deleteRows("user_phrase_" + wc, "type='C'", null);
            log("Delete " + row + " contacts from user_phrase_" + wc);
        }
        dictionary.close();
    }

    /**
     * Lets the user pick a .txt phrase file. Cancelling, or any Throwable from the dialog, returns
     * without a message. The import runs on a new thread through DelayedActionTask, so the UI
     * thread stays free while StatusDialog shows progress.
     */
    static void choosePhraseFile(org.eclipse.swt.widgets.Display display) {
        String path;
        try {
            org.eclipse.swt.widgets.FileDialog fileDialog = new org.eclipse.swt.widgets.FileDialog(preferenceDialog.getShell(), org.eclipse.swt.SWT.OPEN);
            fileDialog.setText("");
            fileDialog.setFilterExtensions(new String[]{"*.txt"});
            if ((path = fileDialog.open()) == null) {
                return;
            }
        } catch (Throwable ex) {
            return;
        }
        StatusDialog dialog = new StatusDialog(preferenceDialog.getShell(), 67616, DialogStyle.DEFAULT, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(new DelayedActionTask(display, dialog, path)).start();
    }

    /**
     * Same flow as choosePhraseFile, but the chosen path goes to DelayedAlternateTask on a new
     * thread.
     */
    static void choosePhraseDatabase(org.eclipse.swt.widgets.Display display) {
        String path;
        try {
            org.eclipse.swt.widgets.FileDialog fileDialog = new org.eclipse.swt.widgets.FileDialog(preferenceDialog.getShell(), org.eclipse.swt.SWT.OPEN);
            fileDialog.setText("選擇使用者詞庫檔");
            fileDialog.setFilterExtensions(new String[]{""});
            if ((path = fileDialog.open()) == null) {
                return;
            }
        } catch (Throwable ex) {
            return;
        }
        StatusDialog dialog = new StatusDialog(preferenceDialog.getShell(), 67616, DialogStyle.DEFAULT, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(new DelayedAlternateTask(display, dialog, path)).start();
    }
}
