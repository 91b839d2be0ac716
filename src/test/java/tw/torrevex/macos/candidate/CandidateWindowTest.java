/*
 * Drives CandidateWindow directly inside a harness started with fontHeight=20 and
 * candidateLines=1, so 60 candidates need more than one page. show fills the window with single
 * characters at consecutive code points starting at 一. paint pumps the SWT event loop until the
 * view has set firstIndex, which the paging assertions rely on. The last test checks that
 * initialize disposes the theme's old font, and that the font made for painting a wide composing
 * text is disposed after the paint.
 */
package tw.torrevex.macos.candidate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.CandidateFactory;
import tw.torrevex.macos.ServiceHarness;

class CandidateWindowTest {
    /**
     * The default Display, which is also the one the window's shell and the event loop in paint
     * use.
     */
    private final Display display = Display.getDefault();
    private ServiceHarness harness;
    private CandidateWindow window;

    @BeforeEach
    void setUp() throws Exception {
        this.harness = ServiceHarness.start("fontHeight=20", "candidateLines=1");
        this.window = this.harness.window();
    }

    /** Runs the event loop until the view has laid out the current page. */
    private void paint() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // A firstIndex of -1 means the page is not yet laid out; when it is already set the loop
        // returns at once, and it gives up after 5 s.
        while (this.window.firstIndex == -1 && System.currentTimeMillis() < end) {
            if (!this.display.readAndDispatch()) {
                // Sleeps only when no event was waiting, so queued paints run without delay.
                Thread.sleep(10);
            }
        }
    }

    private List<Candidate> show(int count) throws InterruptedException {
        List<Candidate> list = new ArrayList<Candidate>();
        for (int i = 0; i < count; ++i) {
            // For example i = 2 gives the character two code points after 一, so every candidate
            // text is distinct.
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
        // The first page ends before index 59, so the list spans several pages.
        assertTrue(last < 59);
        this.window.moveLeft();
        // Moving left from index 0 stays at 0.
        assertEquals(0, this.window.selectedIndex);
        this.window.pageDown();
        paint();
        // The second page starts right after the first page's last index, and the selection
        // follows to the page's first candidate.
        assertEquals(last + 1, this.window.firstIndex);
        assertEquals(last + 1, this.window.selectedIndex);
        // left of a page's first candidate is the last one of the page before
        this.window.moveLeft();
        paint();
        assertEquals(0, this.window.pageIndex);
        assertEquals(last, this.window.selectedIndex);
        this.window.moveToEnd();
        // moveToEnd selects index 59 and sets allShown.
        assertTrue(this.window.allShown);
        assertEquals(59, this.window.selectedIndex);
        int lastPage = this.window.pageIndex;
        this.window.pageDown();
        // pageDown on the last page leaves the page unchanged.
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
        // Selection keys count from 1 on the current page, so '3' picks firstIndex + 2 and '0'
        // stands for the tenth, firstIndex + 9.
        assertTrue(this.window.selectCandidate('3'));
        assertSame(list.get(first + 2), this.window.getCurrent());
        assertSame(list.get(first + 9), this.window.getCandidateAt('0'));
        assertFalse(this.window.isSelectedAt('A'));
        show(2);
        // With only two candidates '3' selects nothing, and the selection stays at 0.
        assertFalse(this.window.selectCandidate('3'));
        assertEquals(0, this.window.selectedIndex);
    }

    @Test
    void fontsTheWindowNoLongerPaintsWithAreDisposed() throws Exception {
        Font font = this.window.theme.font;
        this.window.initialize();
        // initialize gives the theme a new font and disposes the one it replaced.
        assertTrue(font.isDisposed());
        assertFalse(this.window.theme.font.isDisposed());
        // a composing text wider than the window is drawn in a smaller font made for the paint
        List<Font> painted = new ArrayList<Font>();
        PaintListener listener = e -> painted.add(e.gc.getFont());
        Control view = this.window.shell.getChildren()[0];
        view.addPaintListener(listener);
        // Sixty characters are wider than the window, which makes the view paint with a font of
        // its own.
        this.harness.service.setComposingText("一".repeat(60));
        this.window.setVisible(true);
        this.window.setCandidates(null);
        this.harness.paint();
        view.removePaintListener(listener);
        assertNotSame(this.window.theme.smallFont, painted.get(0));
        // The font used for the paint is neither the theme's smallFont nor still alive after the
        // paint.
        assertTrue(painted.get(0).isDisposed());
    }
}
