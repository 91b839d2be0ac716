package tw.torrevex.macos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import tw.torrevex.core.InputMethodSession;
import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Dictionary;
import tw.torrevex.input.state.ComposingState;
import tw.torrevex.input.state.EditingState;
import tw.torrevex.input.state.KeyEvent;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.input.state.SymbolState;
import tw.torrevex.input.candidate.CandidateStore;
import tw.torrevex.macos.candidate.CandidateController;
import tw.torrevex.macos.candidate.CandidateWindow;
import tw.torrevex.macos.util.ValueHolder;

public class TorrevexService implements InputMethodSession {
    private static TorrevexService instance;

    private int imkPort;
    private int corePort;
    private long lastHandshake;
    private String applicationSupportDirectory;
    private String resourceDirectory;
    private String dictionaryDirectory;
    private String userHomeDirectory;
    private Display display;
    private Thread eventThread;

    private KeyHandler keyHandler;
    private List<String> pendingCommands = new ArrayList<>();
    private String composingText;
    private String lastCommittedText;
    private boolean composing;
    private CandidateController candidateController;
    private Rectangle candidateRect = new Rectangle(0, 0, 0, 0);
    private boolean handlingKeyEvent = false;
    private IOException socketError = null;
    private boolean initialized = false;
    private boolean configured = false;
    private final List<String> arguments = new ArrayList<>();

    private TorrevexService() {}

    public static TorrevexService getInstance() {
        if (instance == null) instance = new TorrevexService();
        return instance;
    }

    public final void setDisplay(Display display) {
        if (this.display != null) return;
        this.display = display;
    }

    public final int getImkPort() {
        return imkPort;
    }

    public final int getCorePort() {
        return corePort;
    }

    public final String getApplicationSupportDirectory() {
        if (AppUtils.isBlank(applicationSupportDirectory)) {
            String userHomeDir = AppUtils.isBlank(userHomeDirectory) ? System.getProperty("user.home")
                : userHomeDirectory;
            String supportDir = userHomeDir + "/Library/Application Support/Torrevex";
            File supportDirFile = new File(supportDir);
            if (!supportDirFile.exists()) supportDirFile.mkdirs();
            return supportDir;
        }
        return applicationSupportDirectory;
    }

    public final String getResourceDirectory() {
        return resourceDirectory != null ? resourceDirectory
            : "/Library/Input Methods/TorrevexMacOS.app/Contents/Resources";
    }

    public final String getDictionaryDirectory() {
        return dictionaryDirectory != null ? dictionaryDirectory
            : getResourceDirectory() + File.separator + "Dictionary";
    }

    private void initialize() {
        try {
            AppLogger logger = AppLogger.create(getApplicationSupportDirectory());

            AppLogger.info("initialize() starts...");
            Account account = Account.getInstance();
            try {
                account.load();
            } catch (IOException ignored) {
            }

            Dictionary.asyncEnabled = false;

            UserDictionary userDict = UserDictionary.getInstance();
            Dictionary dictionary = Dictionary.getInstance(account, userDict);
            dictionary.ensureOpen();

            CandidateWindow window = (CandidateWindow) this.getComposition();
            window.initialize();

            StateMachine.getInstance(this, account, logger).init();
            StateMachine.enableDebug();

            CharClassifier classifier = CharClassifier.getInstance(this, account, userDict);
            EditingState editingState = EditingState.instance;
            ComposingState composingState = ComposingState.instance;
            SymbolState symbolState = SymbolState.instance;

            // Warm up the classifier with a sample syllable
            classifier.addKey('ㄆ');
            classifier.addKey('ㄧ');
            classifier.addKey('ㄥ');
            classifier.addKey('ˊ');

            List<Candidate> candidates = classifier.getCandidates(999);
            if (candidates != null) {
                candidates.get(0);
                candidates.get(1);
                candidates.get(2);
            }

            this.clearComposition(classifier);
            // the warm-up composition is not the user's: no composition is open yet
            this.composing = false;

            this.keyHandler = new KeyHandler(this);

            this.initialized = true;
            AppLogger.info("initialize() ends.");
        } catch (Exception e) {
            AppLogger.error("Creating TorrevexService failed", e);
        }
    }

    public final boolean isCompositionStarted() {
        return composing;
    }

    final void startComposition() {
        composing = true;
        if (handlingKeyEvent) pendingCommands.add("sc");
    }

    final void endComposition() {
        AppLogger.info("endComposition()");

        composing = false;
        if (handlingKeyEvent) pendingCommands.add("ec");
        else {
            AppLogger.info("Send command to imk_command: " + "ec");
            this.sendCommand("ec\n");
        }
    }

    final void startCandidateView() {
        AppLogger.info("startCandidateView");
        this.candidateController.show();
    }

    public void endCandidateView() {
        AppLogger.info("endCandidateView");
        if (this.candidateController != null) {
            try {
                this.candidateController.hide();
                this.clearComposition(CharClassifier.instance);
                this.endComposition();
            } catch (Exception e) {
                AppLogger.error(e.getMessage(), e);
            }
        }

        if (this.keyHandler != null) {
            this.keyHandler.clearCommandKey(false);
        }
    }

    @Override
    public final void commitText(CharSequence text) {
        AppLogger.info("commitText: " + text);
        Account account = Account.getInstance();
        if (!Account.isEnabled() || account.isPassthrough()) return;

        if (handlingKeyEvent) pendingCommands.add("c" + text);
        else {
            AppLogger.info("Send command to imk_command: " + "c" + text);
            if (text.equals(",")) text = "comma";
            this.sendCommand("c" + text + "\n");
        }
    }

    private void sendModeCommand(boolean chineseMode) {
        if (handlingKeyEvent) pendingCommands.add(chineseMode ? "CM" : "EM");
        else this.sendCommand(chineseMode ? "CM\n" : "EM\n");
    }

    public final String getComposingText() {
        return this.composingText;
    }

    public final void selectCandidate(Candidate candidate) {
        CharClassifier classifier = CharClassifier.instance;
        boolean isFinal = classifier.accept(candidate);
        if (isFinal) {
            CharSequence buffer = classifier.getInput();
            boolean selectAll = candidate.candidate.length() == buffer.length();
            if (!buffer.equals("！") && !buffer.equals("？"))
                classifier.getHistory().add(buffer.toString());
            else classifier.clearBuffer();

            Account account = Account.getInstance();
            if (!account.isTraditionalChinese())
                buffer = Dictionary.instance.convertToSimplified(buffer);

            this.endComposition();
            commitText(buffer);

            boolean locked = candidate.isLocked && selectAll;
            if (locked) {
                if (buffer.toString().equals(this.lastCommittedText))
                    classifier.commitHistory();
                this.lastCommittedText = buffer.toString();
            } else {
                classifier.commitHistory();
                this.lastCommittedText = null;
            }

            classifier.setActive(true);
            classifier.finish();
            this.closeSession();
        } else {
            CharSequence pendingText = classifier.getPendingText();
            this.setComposingText(pendingText);
            this.closeSession();
        }
    }

    @Override
    public final boolean isActive() {
        Account account = Account.getInstance();
        return account.isChineseMode();
    }

    @Override
    public final boolean isComposing() {
        Account account = Account.getInstance();
        return account.isChineseMode();
    }

    @Override
    public final void setComposingText(CharSequence text) {
        String textStr = text.toString();
        AppLogger.info("setComposingText, text=" + textStr);
        this.composingText = textStr;
        if (textStr != null && textStr.length() > 0 && !this.composing) {
            AppLogger.info("startComposition and startCandidateView");
            this.startComposition();
        }
    }

    @Override
    public final void finishComposing() {
        if (candidateController == null) return;
        CharClassifier classifier = CharClassifier.instance;
        CharSequence buffer = classifier.getComposingBuffer();
        if (buffer.length() > 0) {
            this.endComposition();
            this.commitText(buffer.toString());
            Account account = Account.getInstance();
            if (account.isAutoCommit()) classifier.flushInput();
        }

        this.endCandidateView();
    }

    @Override
    public final void reset() {
        this.setComposingText("");
    }

    @Override
    public final void handleKey(KeyEvent keyEvent) {
        CandidateWindow window = (CandidateWindow) this.getComposition();
        if (window == null) return;
        int code = keyEvent.value;
        switch (code) {
            case 33:
                window.pageUp();
                break;
            case 34:
                window.pageDown();
                break;
            case 35:
                window.moveToEnd();
                break;
            case 36:
                window.moveToStart();
                break;
            case 37:
            case 72:
            case 83:
            case 160:
            case 219:
                window.moveLeft();
                break;
            case 38:
            case 69:
            case 75:
                window.moveUp();
                break;
            case 39:
            case 70:
            case 76:
            case 161:
            case 221:
                window.moveRight();
                break;
            case 40:
            case 68:
            case 74:
                window.moveDown();
                break;
            default:
                break;
        }
    }

    @Override
    public final void showCandidates(CharSequence text) {
        this.commitText(text.toString());
        boolean isEllipsisOrEmDash =
            "\u2026".equals(text) || "\u2014".equals(text);
        if (isEllipsisOrEmDash) {
            this.commitText(text.toString());
        }
    }

    @Override
    public final void handleChar(char key) {
        this.commitText(String.valueOf(key));
    }

    @Override
    public final void closeSession() {
        CharClassifier classifier = CharClassifier.instance;
        List<Candidate> candidates = classifier.getCandidates(999);
        if (candidates == null && classifier.hasPendingInput()) {
            AppLogger.info("postUpdateCandidates(): candidates == null");
            this.endCandidateView();
        } else {
            AppLogger.info("postUpdateCandidates(): candidates != null");
            this.startCandidateView();
            this.candidateController.getWindow().setCandidates(candidates);
        }
    }

    @Override
    public final CandidateStore getComposition() {
        return this.candidateController != null ? this.candidateController.getWindow() : null;
    }

    public final boolean isCandidateVisible() {
        CandidateWindow candidateWindow = (CandidateWindow) this.getComposition();
        return candidateWindow != null && candidateWindow.isVisible();
    }

    public final void clearComposition(CharClassifier classifier) {
        classifier.setActive(true);
        classifier.reset();
        this.setComposingText("");
    }

    final boolean toggleChineseMode() {
        Account account = Account.getInstance();
        boolean value = !account.isChineseMode();
        account.setChineseMode(value);
        this.sendModeCommand(value);
        return value;
    }

    final void enableChineseMode() {
        Account account = Account.getInstance();
        account.setChineseMode(true);
        this.sendModeCommand(true);
    }

    final void disableChineseMode() {
        Account account = Account.getInstance();
        account.setChineseMode(false);
        this.sendModeCommand(false);
    }

    final void reloadEngine() {
        CandidateWindow window = (CandidateWindow) this.getComposition();
        if (window != null) window.reload();
    }

    static boolean toggleFullShape() {
        Account account = Account.getInstance();
        boolean value = !account.isFullShape();
        account.setFullShape(value);
        return value;
    }

    public static void disableFullShape() {
        Account account = Account.getInstance();
        account.setFullShape(false);
    }

    public static void enableFullShape() {
        Account account = Account.getInstance();
        account.setFullShape(true);
    }

    @Override
    public final boolean canUndo() {
        Account account = Account.getInstance();
        return account.isFullShape();
    }

    @Override
    public final boolean hasCandidates() {
        return this.keyHandler != null && this.keyHandler.isShiftDown();
    }

    public final Rectangle getCandidateRect() {
        return this.candidateRect;
    }

    private void sendCommand(String command) {
        try (Socket socket = new Socket()) {
            SocketAddress endpoint = new InetSocketAddress(InetAddress.getByName(null), this.imkPort);
            socket.connect(endpoint, 2000);
            BufferedWriter writer;
            (writer = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)))
                .write(command);
            writer.flush();
        } catch (IOException e) {
            AppLogger.error("Cannot connect to server on port " + this.imkPort, e);
        }
    }

    private void runEventLoop() {
        try (ServerSocket serverSocket = new ServerSocket(corePort, 50, InetAddress.getLoopbackAddress())) {
            AppLogger.info("Core service is ready to accept connection on port " + this.corePort);

            int pid = getProcessId();
            File pidFile = new File(this.getApplicationSupportDirectory(), "pid");
            // Flag the pid file entry as ready when it belongs to this process
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(pidFile, "rw")) {
                String line = randomAccessFile.readLine();
                String[] parts = line.split(",");

                int savedPid = Integer.parseInt(parts[0]);
                if (savedPid == pid) {
                    long seekPos = parts[0].length() + 1;
                    randomAccessFile.seek(seekPos);
                    char pidFlag = '1';
                    randomAccessFile.write(pidFlag);
                }
            } catch (Exception ignored) {
            }

            while (true) {
                try {
                    try (Socket socket = serverSocket.accept()) {
                        handleClient(socket);
                    }
                } catch (Exception e) {
                    AppLogger.error("Something wrong in eventLoop()", e);
                    String message = e.getMessage();
                    if (message != null && message.contains("Device is disposed")) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error("Stop running because core service cannot bind to port " + this.corePort, e);
            System.exit(1);
        } finally {
            this.shutdown();

            AppLogger.info("Out of eventLoop()");
        }
    }

    private void handleClient(Socket socket) {
        try {
            this.socketError = null;
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

            String line;
            AppLogger.info("Ready to read from socket");

            while ((line = reader.readLine()) != null) {
                AppLogger.info("Get command: " + line);

                parseCommand(line, this.arguments);
                String cmd = this.arguments.get(0);
                String subcmd = this.arguments.get(1);
                if (subcmd.startsWith("set ")) {
                    this.applyOption(subcmd.substring(4));
                    this.configured = true;
                } else if (subcmd.startsWith("ss ")) {
                    char[] data = subcmd.substring(3).toCharArray();
                    boolean newM = data[0] == '1';
                    boolean newT = data[1] == '1';
                    boolean newF = data[2] == '1';

                    Account account = Account.getInstance();
                    boolean currentM = account.isChineseMode();
                    boolean currentT = account.isTraditionalChinese();
                    boolean currentF = account.isFullShape();

                    if (newM != currentM) {
                        boolean chineseMode = this.toggleChineseMode();

                        AppLogger.info("Switch to chineseMode=" + chineseMode);
                    }

                    if (newT != currentT) {
                        account.setTraditionalChinese(newT);

                        AppLogger.info("Switch to TraditionalChinese=" + newT);
                    }

                    if (newF != currentF) {
                        account.setFullShape(newF);

                        AppLogger.info("Switch to FullShape=" + newF);
                    }
                } else if (subcmd.equals("qs")) {
                    Account account = Account.getInstance();
                    long version = account.getVersion();
                    if (version != this.lastHandshake) {
                        try {
                            account.load();
                        } catch (IOException ignored) {
                        }
                        this.lastHandshake = version;
                    }
                    char[] modes = new char[] {account.isChineseMode() ? '1' : '0',
                        account.isTraditionalChinese() ? '1' : '0',
                        account.isFullShape() ? '1' : '0', account.isActivated() ? '1' : '0', '\n'};
                    writer.write(modes);
                    writer.flush();
                } else if (!subcmd.equals("initialize") && !subcmd.equals("activate")) {
                    if (subcmd.equals("deactivate")) {
                        if (this.initialized) {
                            this.runOnEventThread(() -> {
                                this.endCandidateView();
                                StateMachine.instance.init();
                            });
                        }
                    } else if (this.initialized) {
                        this.runOnEventThread(() -> {
                            try {
                                handleKeyEvent(writer, this.arguments);
                            } catch (IOException e) {
                                this.socketError = e;
                            }
                        });

                        if (this.socketError != null) throw this.socketError;
                    }
                } else {
                    if (!this.initialized && this.configured) {
                        runOnEventThread(this::initialize);
                        this.initialized = true;
                    }

                    if (this.keyHandler != null) this.keyHandler.clearCommandKey(false);
                }
                AppLogger.info("Ready to read from socket");
            }

            AppLogger.info("Reach end-of-socket-stream");
        } catch (IOException e) {
            AppLogger.error("Cannot read/write server socket", e);
        }
    }

    private void handleKeyEvent(BufferedWriter writer, List<String> arguments) throws IOException {
        String output;
        try {
            this.handlingKeyEvent = true;
            this.pendingCommands.clear();

            boolean keyDown = arguments.get(1).equals("1");
            int keyCode = Integer.parseInt(arguments.get(2));

            String text = arguments.get(3);
            if (text.isEmpty() && keyCode == 188) text = ",";
            char key = text.isEmpty() ? '\u0000' : text.charAt(0);

            String coordinates = arguments.get(5);
            String[] bounds = coordinates.split(", ");
            this.candidateRect.x =
                (new BigDecimal(bounds[0])).setScale(0, RoundingMode.HALF_UP).intValue();
            this.candidateRect.y =
                (new BigDecimal(bounds[1])).setScale(0, RoundingMode.HALF_UP).intValue();
            this.candidateRect.width =
                (new BigDecimal(bounds[2])).setScale(0, RoundingMode.HALF_UP).intValue();
            this.candidateRect.height =
                (new BigDecimal(bounds[3])).setScale(0, RoundingMode.HALF_UP).intValue();

            String modifiers = arguments.get(6);

            boolean result;
            if (keyDown)
                result = this.keyHandler.onKeyDown(modifiers, keyCode, key);
            else result = this.keyHandler.onKeyUp(modifiers, keyCode, key);
            if (result) {
                if (this.pendingCommands.isEmpty()) output = "y";
                else {
                    StringBuilder cmdBuilder = new StringBuilder();
                    int count = 0;
                    for (String cmd : this.pendingCommands) {
                        if ("c,".equals(cmd)) cmd = "ccomma";
                        if (count++ > 0) cmdBuilder.append(',');
                        cmdBuilder.append(cmd);
                    }
                    output = cmdBuilder.toString();
                }
            } else output = "n";
        } catch (Exception e) {
            AppLogger.error("Failed to handle key event", e);
            output = "n";
        } finally {
            this.handlingKeyEvent = false;
        }

        writer.write(output + "\n");
        writer.flush();
    }

    // Splits a command into up to six comma-separated fields, then a field
    // closed by ')' and the remainder after it
    private static void parseCommand(String command, List<String> out) {
        out.clear();
        int start = 0;
        int end = command.indexOf(44);
        if (end == -1) return;
        out.add(command.substring(start, end));

        for (int i = 0; i < 4; ++i) {
            start = end + 1;
            end = command.indexOf(44, start);
            if (end == -1) {
                out.add(command.substring(start));
                return;
            }
            out.add(command.substring(start, end));
        }

        start = end + 1;
        end = command.indexOf(41, start);
        if (end == -1) {
            out.add(command.substring(start));
            return;
        }
        out.add(command.substring(start + 1, end));
        out.add(command.substring(end + 2));
    }

    private void applyOption(String keyValue) {
        String[] parts = keyValue.split("=");
        String key = parts[0];
        String value = parts[1];
        switch (key) {
            case "applicationSupportDirectory":
                this.applicationSupportDirectory = value;
                File dir = new File(value);
                if (!dir.exists()) dir.mkdirs();
                break;
            case "resourceDirectory":
                this.resourceDirectory = value;
                break;
            case "dictionaryDirectory":
                this.dictionaryDirectory = value;
                break;
            case "userHomeDirectory":
                this.userHomeDirectory = value;
                break;
        }
    }

    public final void runOnEventThread(Runnable runnable) {
        if (this.eventThread == Thread.currentThread()) runnable.run();
        else this.display.syncExec(runnable);
    }

    public final int getIntOnEventThread(IntSupplier supplier) {
        if (this.eventThread == Thread.currentThread()) return supplier.getAsInt();
        else {
            AtomicInteger result = new AtomicInteger();
            this.display.syncExec(() -> result.set(supplier.getAsInt()));
            return result.intValue();
        }
    }

    public final <T> T getOnEventThread(Supplier<T> supplier) {
        if (this.eventThread == Thread.currentThread()) return supplier.get();
        else {
            ValueHolder<T> result = new ValueHolder<>();
            this.display.syncExec(() -> result.set(supplier.get()));
            return result.get();
        }
    }

    private void shutdown() {
        Runnable dispose = () -> {
            try {
                CandidateWindow composition = (CandidateWindow) getComposition();
                if (composition != null) {
                    composition.dispose();
                }
                this.display.dispose();
            } catch (Throwable e) {
                AppLogger.error("Cannot finish()", e);
            }
        };

        if (this.eventThread == Thread.currentThread()) {
            dispose.run();
        } else {
            this.display.asyncExec(dispose);

            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static int getProcessId() {
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        String pidStr = runtimeName.split("@")[0];
        return Integer.parseInt(pidStr);
    }

    private void runValidationChecker() {
        int ourPid = getProcessId();
        File pidFile = new File(this.getApplicationSupportDirectory(), "pid");
        long pidFileTime = 0L;

        while (true) {
            AppUtils.sleepBriefly(7890L);
            if (pidFile.exists()) {
                long lastModified = pidFile.lastModified();
                if (lastModified != pidFileTime) {
                    pidFileTime = lastModified;

                    try {
                        BufferedReader reader = new BufferedReader (new FileReader(pidFile));
                        try {
                            String line = reader.readLine();
                            String[] parts = line.split(",");

                            int registeredPid = Integer.parseInt(parts[0]);
                            if (registeredPid != ourPid) {
                                try {
                                    AppLogger.warn("I'm not the legal core service, kill myself.");
                                    this.shutdown();
                                    AppLogger.warn("After finish()");
                                } catch (Throwable e) {
                                    AppLogger.error("finish() failed", e);
                                } finally {
                                    AppLogger.warn("Going to do exit(0)");
                                    System.exit(0);
                                }
                                return;
                            }
                        } finally {
                            reader.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public final void setEventThread(Thread eventThread) {
        if (this.eventThread != null) return;
        this.eventThread = eventThread;
    }

    public static void main(String[] args) {
        TorrevexService service = TorrevexService.getInstance();
        service.eventThread = Thread.currentThread();
        if (args.length >= 2) {
            service.imkPort = Integer.parseInt(args[0]);
            service.corePort = Integer.parseInt(args[1]);
        } else {
            service.imkPort = 60444;
            service.corePort = 60445;
        }

        AppLogger.info("imkPortNumber=" + service.imkPort + ", corePortNumber=" + service.corePort);

        for (int i = 2; i < args.length; ++i) {
            service.applyOption(args[i]);
            AppLogger.info(args[i]);
        }

        service.configured = true;

        String supportDir = service.getApplicationSupportDirectory();
        try {
            AppLogger.info("copy symbol_table.png to " + supportDir);

            AppUtils.extractResource("symbol_table.png", supportDir);
        } catch (IOException e) {
            AppLogger.error("Cannot extract symbol_table.png to " + supportDir, e);
        }

        try {
            AppLogger.info("copy accessibility.png to " + supportDir);

            AppUtils.extractResource("accessibility.png", supportDir);
        } catch (IOException e) {
            AppLogger.error("Cannot extract accessibility.png to " + supportDir, e);
        }

        Display.setAppName("超注音");
        Display display = new Display();
        service.display = display;

        service.candidateController = new CandidateController(service);
        CandidateWindow window = (CandidateWindow) service.getComposition();
        Shell shell = window.createShell(service.display);
        service.initialize();

        Thread eventThread = new Thread(service::runEventLoop, "EventLoopThread");
        eventThread.setDaemon(true);
        eventThread.start();

        Thread checkThread = new Thread(service::runValidationChecker, "ValidationCheckerThread");
        checkThread.setDaemon(true);
        checkThread.start();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }

        display.dispose();

        AppLogger.info("TorrevexService is terminated.");
    }
}
