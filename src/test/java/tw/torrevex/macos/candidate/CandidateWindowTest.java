package tw.torrevex.macos.candidate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.CandidateFactory;
import tw.torrevex.macos.Account;
import tw.torrevex.macos.TorrevexService;

class CandidateWindowTest {
    @TempDir
    Path dir;

    private final TorrevexService service = TorrevexService.getInstance();
    private final Display display = Display.getDefault();
    private CandidateWindow window;

    private void set(String field, Object value) throws Exception {
        Field f = TorrevexService.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(this.service, value);
    }

    @BeforeEach
    void setUp() throws Exception {
        // a valid licence, or the paint stops at the hidden licence banner
        Files.writeString(this.dir.resolve("account.properties"), "licenseStatus=3\nfontHeight=20\ncandidateLines=1\n");
        set("applicationSupportDirectory", this.dir.toString());
        set("resourceDirectory", new File("dist/Resources").getAbsolutePath());
        Account.getInstance().load();
        this.window = CandidateWindow.create(this.service, null);
        this.window.createShell(this.display);
        this.window.initialize();
    }

    @AfterEach
    void tearDown() {
        this.window.dispose();
    }

    /** Runs the event loop until the view has laid out the current page. */
    private void paint() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (this.window.firstIndex == -1 && System.currentTimeMillis() < end) {
            if (!this.display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    private List<Candidate> show(int count) throws InterruptedException {
        List<Candidate> list = new ArrayList<Candidate>();
        for (int i = 0; i < count; ++i) {
            list.add(CandidateFactory.create(String.valueOf((char) ('一' + i))));
        }
        this.window.setVisible(true);
        this.window.setCandidates(list);
        paint();
        return list;
    }

    @Test
    void arrowAndPageMovesCrossPagesAndStopAtTheEnds() throws Exception {
        show(60);
        int last = this.window.lastIndex;
        assertTrue(last < 59);
        this.window.moveLeft();
        assertEquals(0, this.window.selectedIndex);
        this.window.pageDown();
        paint();
        assertEquals(last + 1, this.window.firstIndex);
        assertEquals(last + 1, this.window.selectedIndex);
        // left of a page's first candidate is the last one of the page before
        this.window.moveLeft();
        paint();
        assertEquals(0, this.window.pageIndex);
        assertEquals(last, this.window.selectedIndex);
        this.window.moveToEnd();
        assertTrue(this.window.allShown);
        assertEquals(59, this.window.selectedIndex);
        int lastPage = this.window.pageIndex;
        this.window.pageDown();
        assertEquals(lastPage, this.window.pageIndex);
        this.window.moveToStart();
        paint();
        assertEquals(0, this.window.firstIndex);
        assertEquals(0, this.window.selectedIndex);
    }

    @Test
    void selectionKeysPickOnlyCandidatesOfThePage() throws Exception {
        List<Candidate> list = show(60);
        this.window.pageDown();
        paint();
        int first = this.window.firstIndex;
        assertTrue(this.window.selectCandidate('3'));
        assertSame(list.get(first + 2), this.window.getCurrent());
        assertSame(list.get(first + 9), this.window.getCandidateAt('0'));
        assertFalse(this.window.isSelectedAt('A'));
        show(2);
        assertFalse(this.window.selectCandidate('3'));
        assertEquals(0, this.window.selectedIndex);
    }

    @Test
    @org.junit.jupiter.api.Disabled("open: symbol table through the service")
    void selectionKeyCommitsASymbolThroughTheService() throws Exception {
        this.window.dispose();
        CandidateController controller = new CandidateController(this.service);
        this.window = controller.getWindow();
        this.window.createShell(this.display);
        set("candidateWindow", controller);
        set("eventThread", Thread.currentThread());
        set("dictionaryDirectory", new File("dist/Resources/Dictionary").getAbsolutePath());
        Method initialize = TorrevexService.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(this.service);
        set("configured", true);

        // the quote key opens the symbol table; the second symbol is labelled 2
        send("k,1,222,',0,(100, 100, 1, 18),0000");
        paint();
        assertTrue(send("k,1,50,2,0,(100, 100, 1, 18),0000").contains("c；"));
    }

    private String send(String line) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8));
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
}
