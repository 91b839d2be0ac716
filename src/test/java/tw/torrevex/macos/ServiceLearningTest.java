/*
 * Checks what the service learns from a commit: a phrase committed in two parts is stored and
 * later ranked first with type 'U'. Delete on that phrase opens a popup menu, and pickMenuItemSoon
 * chooses the menu's item from a timer, which lets the press finish. A second test follows the
 * commit into the suggestion state and clicks a suggestion by sending a mouse event to the
 * window's private view.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.input.state.SuggestionState;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.macos.candidate.CandidateWindow;

/** Learning and association after a commit through the protocol lines. */
class ServiceLearningTest {
    /**
     * Replaced by each test's own ServiceHarness.start; current reads the window of this harness.
     */
    private ServiceHarness h;

    /**
     * Text of the highlighted candidate; this throws if nothing is highlighted.
     */
    private String current() {
        return this.h.window().getCurrent().candidate.toString();
    }

    // picks the item of the popup menu the Delete key opens, as the user does
    private static void pickMenuItemSoon() {
        Display display = Display.getCurrent();
        // Scheduled before the Delete press so that it runs from the event loop 300 ms later, once
        // the menu exists.
        display.timerExec(300, () -> {
            try {
                // The menus each shell holds are read from SWT's private Decorations field by
                // reflection.
                Field menus = Decorations.class.getDeclaredField("menus");
                menus.setAccessible(true);
                for (Shell shell : display.getShells()) {
                    Menu[] list = (Menu[]) menus.get(shell);
                    for (int i = 0; list != null && i < list.length; ++i) {
                        // Skips empty slots, disposed menus and menus without items, so only a
                        // live menu is acted on.
                        if (list[i] != null && !list[i].isDisposed() && list[i].getItemCount() > 0) {
                            // A Selection event on the first item stands in for the user's pick;
                            // setVisible(false) then closes the menu.
                            list[i].getItem(0).notifyListeners(SWT.Selection, null);
                            list[i].setVisible(false);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                // The Runnable cannot throw a checked exception, so reflection failures are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void aCommittedPhraseComesBackFirstAndDeleteRemovesIt() throws Exception {
        this.h = ServiceHarness.start();
        // ㄋㄧˇㄏㄠˇ chosen in two parts: 妳, then 好
        this.h.type("su3cl3");
        assertEquals("你好", current());
        this.h.press(35, "");
        assertEquals("妳", current());
        // This first Enter settles 妳 for the first syllable and leaves 好 composing; the second
        // Enter commits both as 妳好.
        this.h.press(13, "");
        assertEquals("ec,c妳好,ec", this.h.press(13, ""));
        // the user phrase is suggested after its first character
        this.h.type("su3");
        this.h.press(35, "");
        assertEquals("ec,c妳", this.h.press(13, ""));
        assertEquals("好", current());
        this.h.type("su3cl3");
        assertEquals("妳好", current());
        // The learned phrase now outranks 你好 and carries type 'U'.
        assertEquals('U', this.h.window().getCurrent().type);
        pickMenuItemSoon();
        this.h.press(46, "");
        assertFalse(this.h.window().isVisible());
        this.h.type("su3cl3");
        // After the menu pick removed the user phrase, the same keys convert to 你好 again.
        assertEquals("你好", current());
    }

    @Test
    void afterACommitSuggestionsAreOfferedAndAClickCommitsOne() throws Exception {
        this.h = ServiceHarness.start("candidateMode=true");
        this.h.type("su3");
        assertEquals("ec,c你", this.h.press(13, ""));
        // After the commit the state machine is in the shared SuggestionState instance, and the
        // window stays open with suggestions.
        assertEquals(SuggestionState.instance, StateMachine.instance.getCurrentState());
        assertTrue(this.h.window().isVisible());
        Candidate second = this.h.window().getCandidates().get(1);
        assertEquals("們", second.candidate.toString());
        // a click on the suggestion, as the mouse listener of the view receives it
        Field view = CandidateWindow.class.getDeclaredField("view");
        view.setAccessible(true);
        Event click = new Event();
        click.button = 1;
        // The click lands in the middle of the candidate's box; for example left 40 and width 20
        // give x = 50, and the int cast truncates any fraction.
        click.x = (int) (second.left + second.width / 2);
        click.y = (int) (second.top + second.height / 2);
        ((Control) view.get(this.h.window())).notifyListeners(SWT.MouseDown, click);
        assertTrue(this.h.pushes().contains("c們"));
    }

}
