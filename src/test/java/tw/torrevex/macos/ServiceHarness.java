package tw.torrevex.macos;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Dictionary;
import tw.torrevex.input.state.ComposingState;
import tw.torrevex.input.state.EditingState;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.macos.candidate.CandidateController;
import tw.torrevex.macos.candidate.CandidateWindow;

/**
 * The core service initialized in-process as main() and the front end's {@code activate} build it:
 * the Display and the candidate window shell, options sent through the {@code set} path (a temp
 * support folder, dist/Resources), then {@code activate}. The front end is played by a listener on
 * an imkPort of its own (pushed lines) and by lines fed to the service's handleClient (replies).
 * The service and the engine are singletons: the service is initialized once per JVM, and each
 * {@link #start} rewrites account.properties, reloads the Account, empties the user database and
 * returns the engine to an empty composition.
 * <ul>
 * <li>{@link #start(String...)}: account.properties lines; licenseStatus=3 unless one is given.</li>
 * <li>{@link #send(String...)}: protocol lines, returns the reply lines ("0,qs", "0,ss 110", ...).</li>
 * <li>{@link #press(int, String)} / {@link #press(int, String, String)}: a key down and up (code,
 * text, modifier flags), returns the key-down reply; {@link #down} / {@link #up} send one line.</li>
 * <li>{@link #type(String)}: letter and digit keys in turn, returns the last reply.</li>
 * <li>{@link #pushes()}: the lines pushed to the front end since the last call, comma-joined.</li>
 * <li>{@link #window()}, {@link #dir()}, {@link #paint()}.</li>
 * </ul>
 */
public final class ServiceHarness {
    private static ServiceHarness harness;

    public final TorrevexService service = TorrevexService.getInstance();
    private final Display display = Display.getDefault();
    private final LinkedBlockingQueue<String> pushed = new LinkedBlockingQueue<String>();
    private final Path dir;
    private CandidateWindow window;

    private ServiceHarness() throws Exception {
        this.dir = Files.createTempDirectory("service");
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) this.pushed.add(line);
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        set("imkPort", listener.getLocalPort());
        set("eventThread", Thread.currentThread());
        set("display", this.display);
    }

    /** The initialized service with these account.properties lines and an empty composition. */
    public static ServiceHarness start(String... accountLines) throws Exception {
        boolean first = harness == null;
        if (first) harness = new ServiceHarness();
        ServiceHarness h = harness;
        String lines = String.join("\n", accountLines);
        if (!lines.contains("licenseStatus=")) lines = "licenseStatus=3\n" + lines;
        Files.writeString(h.dir.resolve("account.properties"), lines + "\n");
        h.send("0,set applicationSupportDirectory=" + h.dir, "0,set userHomeDirectory=" + h.dir,
            "0,set resourceDirectory=" + new File("dist/Resources").getAbsolutePath(),
            "0,set dictionaryDirectory=" + new File("dist/Resources/Dictionary").getAbsolutePath());
        Account.getInstance().load();
        if (first) {
            // as main() builds the window shell, then the front end's activate initializes
            CandidateController controller = new CandidateController(h.service);
            set("candidateController", controller);
            h.window = controller.getWindow();
            h.window.createShell(h.display);
            h.send("0,activate");
        } else {
            h.service.endCandidateView();
            // an empty user database, as in a new support folder: nothing learned by an earlier start
            Dictionary.instance.close();
            Files.delete(h.dir.resolve("user_words_phrases.db"));
            Dictionary.instance.ensureOpen();
            Field cache = Dictionary.class.getDeclaredField("userPhraseCache");
            cache.setAccessible(true);
            cache.set(Dictionary.instance, null);
            CharClassifier.instance.reset();
            CharClassifier.instance.clearBuffer();
            StateMachine.instance.init();
            EditingState.instance.skipAccept = EditingState.instance.ignoreBackspace = true;
            EditingState.instance.skipNext = ComposingState.instance.skipNext = false;
            h.window.initialize();
            set("keyHandler", new KeyHandler(h.service));
            set("lastCommittedText", null);
        }
        h.paint();
        h.pushed.clear();
        return h;
    }

    /** Feeds lines to the service's client handler, as the front end does, and returns its replies. */
    public String send(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        Socket socket = new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }
        };
        Method handleClient = TorrevexService.class.getDeclaredMethod("handleClient", Socket.class);
        handleClient.setAccessible(true);
        handleClient.invoke(this.service, socket);
        return out.toString(StandardCharsets.UTF_8);
    }

    public String down(int code, String text, String mods) throws Exception {
        String reply = send("k,1," + code + "," + text + ",0,(100, 100, 1, 18)," + mods).trim();
        paint();
        return reply;
    }

    public String up(int code, String text, String mods) throws Exception {
        String reply = send("k,0," + code + "," + text + ",0,(100, 100, 1, 18)," + mods).trim();
        paint();
        return reply;
    }

    /** Key down and up with the modifier flags (Shift, Control, Option, Command); the down reply. */
    public String press(int code, String text, String mods) throws Exception {
        String reply = down(code, text, mods);
        up(code, text, mods);
        return reply;
    }

    public String press(int code, String text) throws Exception {
        return press(code, text, "0000");
    }

    /** Presses the unshifted letter and digit keys of the text in turn; returns the last reply. */
    public String type(String keys) throws Exception {
        String reply = "";
        for (char c : keys.toCharArray())
            reply = press(Character.toUpperCase(c), String.valueOf(c));
        return reply;
    }

    /** The lines pushed to the front end since the last call, joined by commas. */
    public String pushes() throws InterruptedException {
        StringBuilder lines = new StringBuilder();
        for (String line; (line = this.pushed.poll(lines.length() == 0 ? 500 : 100, TimeUnit.MILLISECONDS)) != null; ) {
            lines.append(lines.length() == 0 ? "" : ",").append(line);
        }
        return lines.toString();
    }

    public CandidateWindow window() {
        return this.window;
    }

    public Path dir() {
        return this.dir;
    }

    /** Runs the event loop until it is idle, as the service's main loop runs between keys. */
    public void paint() throws Exception {
        for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(5)) {
            while (this.display.readAndDispatch()) {
            }
            if (!paintPending() || System.currentTimeMillis() > end) return;
        }
    }

    // true while the shown window has a redraw its view has not painted yet (a paint may stop early)
    private boolean paintPending() throws Exception {
        Field field = CandidateWindow.class.getDeclaredField("view");
        field.setAccessible(true);
        Object view = field.get(this.window);
        Method pending = view.getClass().getMethod("isPaintPending");
        pending.setAccessible(true);
        return this.window.isVisible() && (boolean) pending.invoke(view);
    }

    static void set(String field, Object value) throws Exception {
        Field f = TorrevexService.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(TorrevexService.getInstance(), value);
    }
}
