package tw.torrevex.macos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import tw.torrevex.candidates.Settings;

/**
 * The user's preferences, input modes and licence state, kept in account.properties in the
 * support folder. Every save bumps the version stored in the file, so another process sees the
 * change through getVersion() and reloads.
 *
 * Licence status: 0 unknown, 1 trial, 2 trial expired, 3 licensed. An expired trial disables
 * every commit (isEnabled); only the licence server's answer or a registration can change it.
 */
public final class Account implements Settings {
    private static Account instance;

    private long version;

    // preferences (SettingsApp)
    private String themeName;
    private int dimensionPercentage;
    private String fontName;
    private int fontHeight;
    private int fontStyle;
    private int candidateLines;
    private int keyboardLayout;
    private boolean shiftKeyToMoveSelectedCandidate;
    private boolean shiftViKeysToMoveSelectedCandidate;
    private boolean outputFullShapePunctuation;
    private boolean inputInFullForm;
    private boolean showModeIcon;
    private ModifierKey modifierKey;
    private boolean candidateMode;
    private boolean autoCommit;
    private boolean smartSelect;

    // input modes (front end: qs / ss)
    private boolean chineseMode;
    private boolean traditionalChinese;
    private boolean fullShape;
    private boolean passthrough;

    // licence
    private String userAccount;
    private Date startDate;
    private int licenseStatus;
    private boolean settingsOpened;

    private Account() {
        this.apply(new Properties());
    }

    public static synchronized Account getInstance() {
        if (instance == null) instance = new Account();
        return instance;
    }

    private static File getFile() {
        return new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "account.properties");
    }

    private static Properties read() throws IOException {
        Properties properties = new Properties();
        File file = getFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** Reads preferences, modes and licence from the file; a missing file gives the defaults. */
    public final synchronized void load() throws IOException {
        this.apply(read());
    }

    /** Re-reads the licence state only. */
    public final synchronized void refresh() {
        try {
            this.applyLicense(read());
        } catch (IOException e) {
            AppLogger.error("Cannot read " + getFile(), e);
        }
    }

    private void apply(Properties p) {
        this.version = Long.parseLong(p.getProperty("version", "0"));
        this.themeName = p.getProperty("themeName", "微軟藍");
        this.dimensionPercentage = Integer.parseInt(p.getProperty("dimensionPercentage", "60"));
        this.fontName = p.getProperty("fontName", "PingFang TC");
        this.fontHeight = Integer.parseInt(p.getProperty("fontHeight", "18"));
        this.fontStyle = Integer.parseInt(p.getProperty("fontStyle", "0"));
        this.candidateLines = Integer.parseInt(p.getProperty("candidateLines", "1"));
        this.keyboardLayout = Integer.parseInt(p.getProperty("keyboardLayout", "1"));
        this.shiftKeyToMoveSelectedCandidate = Boolean.parseBoolean(p.getProperty("shiftKeyToMoveSelectedCandidate", "false"));
        this.shiftViKeysToMoveSelectedCandidate = Boolean.parseBoolean(p.getProperty("shiftViKeysToMoveSelectedCandidate", "false"));
        this.outputFullShapePunctuation = Boolean.parseBoolean(p.getProperty("outputFullShapePunctuation", "true"));
        this.inputInFullForm = Boolean.parseBoolean(p.getProperty("inputInFullForm", "false"));
        this.showModeIcon = Boolean.parseBoolean(p.getProperty("showModeIcon", "true"));
        this.modifierKey = ModifierKey.fromValue(Integer.parseInt(p.getProperty("modifierKey", "0")));
        this.candidateMode = Boolean.parseBoolean(p.getProperty("candidateMode", "true"));
        this.autoCommit = Boolean.parseBoolean(p.getProperty("autoCommit", "true"));
        this.smartSelect = Boolean.parseBoolean(p.getProperty("smartSelect", "true"));
        this.chineseMode = Boolean.parseBoolean(p.getProperty("chineseMode", "true"));
        this.traditionalChinese = Boolean.parseBoolean(p.getProperty("traditionalChinese", "true"));
        this.fullShape = Boolean.parseBoolean(p.getProperty("fullShape", "false"));
        this.applyLicense(p);
    }

    private void applyLicense(Properties p) {
        this.userAccount = p.getProperty("userAccount");
        String start = p.getProperty("startDate");
        this.startDate = start == null ? null : new Date(Long.parseLong(start));
        this.licenseStatus = Integer.parseInt(p.getProperty("licenseStatus", "0"));
    }

    /** Writes everything with the next version number. */
    private synchronized void save() {
        Properties p = new Properties();
        try {
            this.version = Math.max(this.version, Long.parseLong(read().getProperty("version", "0"))) + 1;
        } catch (IOException | NumberFormatException e) {
            this.version++;
        }
        p.setProperty("version", Long.toString(this.version));
        p.setProperty("themeName", this.themeName);
        p.setProperty("dimensionPercentage", Integer.toString(this.dimensionPercentage));
        p.setProperty("fontName", this.fontName);
        p.setProperty("fontHeight", Integer.toString(this.fontHeight));
        p.setProperty("fontStyle", Integer.toString(this.fontStyle));
        p.setProperty("candidateLines", Integer.toString(this.candidateLines));
        p.setProperty("keyboardLayout", Integer.toString(this.keyboardLayout));
        p.setProperty("shiftKeyToMoveSelectedCandidate", Boolean.toString(this.shiftKeyToMoveSelectedCandidate));
        p.setProperty("shiftViKeysToMoveSelectedCandidate", Boolean.toString(this.shiftViKeysToMoveSelectedCandidate));
        p.setProperty("outputFullShapePunctuation", Boolean.toString(this.outputFullShapePunctuation));
        p.setProperty("inputInFullForm", Boolean.toString(this.inputInFullForm));
        p.setProperty("showModeIcon", Boolean.toString(this.showModeIcon));
        p.setProperty("modifierKey", Integer.toString(this.modifierKey.getValue()));
        p.setProperty("candidateMode", Boolean.toString(this.candidateMode));
        p.setProperty("autoCommit", Boolean.toString(this.autoCommit));
        p.setProperty("smartSelect", Boolean.toString(this.smartSelect));
        p.setProperty("chineseMode", Boolean.toString(this.chineseMode));
        p.setProperty("traditionalChinese", Boolean.toString(this.traditionalChinese));
        p.setProperty("fullShape", Boolean.toString(this.fullShape));
        if (this.userAccount != null) p.setProperty("userAccount", this.userAccount);
        if (this.startDate != null) p.setProperty("startDate", Long.toString(this.startDate.getTime()));
        p.setProperty("licenseStatus", Integer.toString(this.licenseStatus));
        try (OutputStream out = new FileOutputStream(getFile())) {
            p.store(out, null);
        } catch (IOException e) {
            AppLogger.error("Cannot write " + getFile(), e);
        }
    }

    /** The version last saved by any process, read from the file. */
    public final long getVersion() {
        try {
            return Long.parseLong(read().getProperty("version", "0"));
        } catch (IOException | NumberFormatException e) {
            return this.version;
        }
    }

    public final synchronized void saveSettings(String themeName, int dimensionPercentage, String fontName,
            int fontHeight, int fontStyle, int candidateLines, int keyboardLayout,
            boolean shiftKeyToMoveSelectedCandidate, boolean shiftViKeysToMoveSelectedCandidate,
            boolean outputFullShapePunctuation, boolean inputInFullForm, boolean showModeIcon,
            ModifierKey modifierKey) {
        this.themeName = themeName;
        this.dimensionPercentage = dimensionPercentage;
        this.fontName = fontName;
        this.fontHeight = fontHeight;
        this.fontStyle = fontStyle;
        this.candidateLines = candidateLines;
        this.keyboardLayout = keyboardLayout;
        this.shiftKeyToMoveSelectedCandidate = shiftKeyToMoveSelectedCandidate;
        this.shiftViKeysToMoveSelectedCandidate = shiftViKeysToMoveSelectedCandidate;
        this.outputFullShapePunctuation = outputFullShapePunctuation;
        this.inputInFullForm = inputInFullForm;
        this.showModeIcon = showModeIcon;
        this.modifierKey = modifierKey;
        this.save();
    }

    // Input modes

    public final boolean isChineseMode() {
        return this.chineseMode;
    }

    public final synchronized void setChineseMode(boolean chineseMode) {
        this.chineseMode = chineseMode;
        this.save();
    }

    @Override
    public final boolean isTraditionalChinese() {
        return this.traditionalChinese;
    }

    public final synchronized void setTraditionalChinese(boolean traditionalChinese) {
        this.traditionalChinese = traditionalChinese;
        this.save();
    }

    public final boolean isFullShape() {
        return this.fullShape;
    }

    public final synchronized void setFullShape(boolean fullShape) {
        this.fullShape = fullShape;
        this.save();
    }

    public final boolean isFullShapeMode() {
        return this.fullShape;
    }

    public final boolean isHalfShape() {
        return !this.fullShape;
    }

    /** The traditional/simplified button of the candidate window is lit for traditional output. */
    public final boolean isTraditionalIconShown() {
        return this.traditionalChinese;
    }

    public final boolean isPassthrough() {
        return this.passthrough;
    }

    /** The licence gate of every commit: false once the trial has expired. */
    public static boolean isEnabled() {
        return getInstance().licenseStatus != 2;
    }

    @Override
    public final boolean isCandidateMode() {
        return this.candidateMode;
    }

    @Override
    public final boolean isAutoCommit() {
        return this.autoCommit;
    }

    @Override
    public final boolean isSmartSelect() {
        return this.smartSelect;
    }

    // Preferences

    public final String getThemeName() {
        return this.themeName;
    }

    /** The window width in percent of the narrowest monitor. */
    public final int getDimensionPercentage() {
        return this.dimensionPercentage;
    }

    /** The number of candidate lines. */
    public final int getCandidateLines() {
        return this.candidateLines;
    }

    public final String getFontName() {
        return this.fontName;
    }

    public final int getFontSize() {
        return this.fontHeight;
    }

    public final int getFontStyle() {
        return this.fontStyle;
    }

    final ModifierKey getModeSwitchingKey() {
        return this.modifierKey;
    }

    final ModifierKey getModifierKey() {
        return this.modifierKey;
    }

    @Override
    public final int getKeyboardLayout() {
        return this.keyboardLayout;
    }

    public final boolean isPrimaryLayout() {
        return this.keyboardLayout == 1;
    }

    /** The letter layout whose digits select, with layout 3 (EditingState's modes 3 and 4). */
    public final boolean isSecondaryLayout() {
        return this.keyboardLayout == 4;
    }

    public final boolean isTertiaryLayout() {
        return this.keyboardLayout == 3;
    }

    /** The layout of KeyHandler's keyCodeToShiftZhuyin table (EditingState's mode 2, typeNumber). */
    public final boolean isShiftLayout() {
        return this.keyboardLayout == 2;
    }

    public final boolean isShiftMoveCandidate() {
        return this.shiftKeyToMoveSelectedCandidate;
    }

    public final boolean isShiftSelectEnabled() {
        return this.shiftKeyToMoveSelectedCandidate;
    }

    public final boolean isShiftViKeysEnabled() {
        return this.shiftViKeysToMoveSelectedCandidate;
    }

    public final boolean isShiftLetterMode() {
        return this.shiftViKeysToMoveSelectedCandidate;
    }

    @Override
    public final boolean isOutputFullShapePunctuation() {
        return this.outputFullShapePunctuation;
    }

    public final boolean isInputInFullForm() {
        return this.inputInFullForm;
    }

    public final boolean isShowModeIcon() {
        return this.showModeIcon;
    }

    // Licence and account

    public final boolean isSignedIn() {
        return this.userAccount != null && !this.userAccount.isEmpty();
    }

    public final String getUserAccount() {
        return this.userAccount;
    }

    public final int getLicenseStatus() {
        return this.licenseStatus;
    }

    public final boolean isActivated() {
        return this.licenseStatus == 3;
    }

    /** Records the licence status the licence server gave for the account. */
    public final synchronized void saveLicense(String userAccount, Date startDate, int status) {
        this.userAccount = userAccount;
        if (startDate != null) this.startDate = startDate;
        this.licenseStatus = status;
        this.save();
    }

    /** Registration with a code the user received (offline, by e-mail). */
    public final void register(String userAccount, Date startDate, int status) {
        this.saveLicense(userAccount, startDate, status);
    }

    /** Registration with the activation code of this machine. */
    public final void report(String userAccount, Date startDate, int status) {
        this.saveLicense(userAccount, startDate, status);
    }

    /**
     * Records the signed-in account; a new account starts its trial date. The licence status
     * stays as it is and is returned, for the licence server to confirm.
     */
    public final synchronized int registerAccount(String userAccount, Date date) {
        if (!userAccount.equals(this.userAccount) || this.startDate == null) this.startDate = date;
        this.userAccount = userAccount;
        this.save();
        return this.licenseStatus;
    }

    /** Sign-out: forgets the account; an expired trial stays expired. */
    public static void clear() {
        Account account = getInstance();
        synchronized (account) {
            account.userAccount = null;
            account.startDate = null;
            if (account.licenseStatus != 2) account.licenseStatus = 0;
            account.save();
        }
    }

    /**
     * The code for the e-mail registration. Codes are issued by the vendor and cannot be derived
     * on this machine, so this gives a fresh random value that no typed code matches.
     */
    public static String verificationCode(String email) {
        return UUID.randomUUID().toString();
    }

    /**
     * The activation code of a machine id. Like verificationCode, it is issued by the vendor and
     * cannot be derived here: a fresh random value that no typed code matches.
     */
    public static String encode(String machineId) {
        return UUID.randomUUID().toString();
    }

    public final UUID getMachineId() throws IOException {
        UUID machineId = AppUtils.loadMachineId();
        if (machineId == null) throw new IOException("No machine id");
        return machineId;
    }

    /** The start of the trial, or null when unknown. */
    public final String getStatusText() {
        return this.startDate == null ? null : DateFormat.getDateInstance().format(this.startDate);
    }

    /** No licence banner once the licence is valid. */
    public final boolean isStatusHidden() {
        return this.licenseStatus == 3;
    }

    /** False while the licence status is unknown (never confirmed by the licence server). */
    public static boolean isStatusKnown() {
        return getInstance().licenseStatus != 0;
    }

    /** A notice is due for an expired trial, and for a running trial until the settings were opened. */
    public final boolean hasStatusNotice() {
        return this.licenseStatus == 2 || (this.licenseStatus == 1 && !this.settingsOpened);
    }

    public final void onSettingsOpened() {
        this.settingsOpened = true;
    }
}
