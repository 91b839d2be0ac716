package tw.torrevex.macos.candidate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.input.candidate.CandidateSelection;
import tw.torrevex.input.candidate.CandidateStore;
import tw.torrevex.input.state.CandidateState;
import tw.torrevex.input.state.State;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.input.state.SymbolState;
import tw.torrevex.macos.Account;
import tw.torrevex.macos.AppUtils;
import tw.torrevex.macos.TorrevexService;

/**
 * The candidate window: a shell holding a CandidateView, placed under the caret rectangle of the
 * service. It keeps the candidates, the page and the selection that the view lays out and paints.
 * Selection keys are the digits 1..9 and 0, in that order on each page.
 */
public final class CandidateWindow implements CandidateStore, CandidateSelection {

    private static final String SELECTION_KEYS = "1234567890";

    private TorrevexService service;
    private CandidateView view;

    Theme theme;
    Display display;
    Shell parentShell;
    Shell shell;
    ToolTip toolTip;
    Rectangle traditionalButton = new Rectangle(0, 0, 0, 0);
    Rectangle shapeButton = new Rectangle(0, 0, 0, 0);
    Rectangle settingsButton = new Rectangle(0, 0, 0, 0);
    // The "F8" hint shows over the settings button, whose settings F8 reloads.
    Rectangle toggleBounds = settingsButton;
    Rectangle prevButton = new Rectangle(0, 0, 0, 0);
    Rectangle nextButton = new Rectangle(0, 0, 0, 0);
    List<Candidate> candidates;
    int selectedIndex = -1;
    int firstIndex = -1;
    int lastIndex = -1;
    Point anchorPoint;
    Point savedAnchor;
    int pageIndex = -1;
    List<Integer> pageStarts = new ArrayList<Integer>();
    int lastPage;
    boolean allShown;
    int[] pendingIndexes = {-1, -1};
    boolean highlight;
    boolean numberLabels;
    int maxKeyOffset;
    int maxWidth;
    int height;
    int margin;
    int composingHeight;
    int candidateAreaHeight;
    int inset;
    int rowHeight;
    int paddingX;
    int paddingY;

    private CandidateWindow(TorrevexService service) {
        this.service = service;
    }

    public static CandidateWindow create(TorrevexService service, CandidateController controller) {
        return new CandidateWindow(service);
    }

    public final Shell createShell(Display display) {
        this.display = display;
        this.shell = this.parentShell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
        this.shell.setLayout(new FillLayout());
        this.view = new CandidateView(this, this.shell);
        return this.shell;
    }

    /**
     * Loads the theme from the preferences. In keyboard layouts 3 and 4 the digits select while
     * composing, so their labels always show as active.
     */
    public final void initialize() {
        this.theme = ThemeLoader.getTheme(this.display);
        this.numberLabels = Account.getInstance().getKeyboardLayout() >= 3;
    }

    public final void reload() {
        this.initialize();
        this.setVisible(this.isVisible());
        this.refresh();
    }

    public final void refresh() {
        this.view.redraw();
    }

    public final void dispose() {
        this.shell.dispose();
    }

    /**
     * Shows the window just below the service's caret rectangle, sized by the view.
     */
    public final void setVisible(boolean visible) {
        if (visible) {
            Point size = this.view.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            Rectangle caret = this.service.getCandidateRect();
            this.shell.setBounds(caret.x, caret.y + caret.height, size.x, size.y);
        }
        this.shell.setVisible(visible);
    }

    @Override
    public final boolean isVisible() {
        return this.shell.isVisible();
    }

    public final TorrevexService getService() {
        return this.service;
    }

    @Override
    public final void setCandidates(List<Candidate> candidates) {
        this.candidates = candidates;
        this.pageIndex = -1;
        this.pageStarts.clear();
        this.firstIndex = this.lastIndex = this.selectedIndex = -1;
        this.anchorPoint = this.savedAnchor = null;
        this.pendingIndexes[0] = this.pendingIndexes[1] = -1;
        this.maxKeyOffset = 0;
        this.view.redraw();
    }

    @Override
    public final List<Candidate> getCandidates() {
        return this.candidates;
    }

    /**
     * Commits the highlighted candidate: the states call this when a key ends the choice.
     */
    @Override
    public final void clear() {
        this.commitSelection();
    }

    /**
     * The highlighted candidate; before the view has placed the highlight, the first one of the
     * page, as the view will highlight it.
     */
    @Override
    public final Candidate getCurrent() {
        if (this.candidates == null || this.candidates.isEmpty()) {
            return null;
        }
        return this.candidates.get(this.selectedIndex != -1 ? this.selectedIndex : Math.max(this.firstIndex, 0));
    }

    final Candidate currentCandidate() {
        return this.getCurrent();
    }

    /** The candidate labelled with the selection key keyCode on this page, or null. */
    @Override
    public final Candidate getCandidateAt(int keyCode) {
        int index = this.indexOfKey(keyCode);
        return index == -1 ? null : this.candidates.get(index);
    }

    /** Commits the candidate labelled with keyCode; false when no candidate has that label. */
    @Override
    public final boolean hasCandidateAt(int keyCode) {
        if (!this.selectCandidate(keyCode)) {
            return false;
        }
        this.commitSelection();
        return true;
    }

    /** True when keyCode is the selection key of a candidate on this page. */
    @Override
    public final boolean isSelectedAt(int keyCode) {
        return this.indexOfKey(keyCode) != -1;
    }

    /** True once the highlight is on another candidate than the first. */
    @Override
    public final boolean hasSelection() {
        return this.selectedIndex > 0;
    }

    @Override
    public final Candidate getSelection() {
        return this.getCurrent();
    }

    /** Highlights the candidate labelled with keyCode; false when no candidate has that label. */
    public final boolean selectCandidate(int keyCode) {
        int index = this.indexOfKey(keyCode);
        if (index == -1) {
            return false;
        }
        this.selectedIndex = index;
        this.view.redraw();
        return true;
    }

    private int indexOfKey(int keyCode) {
        int offset = SELECTION_KEYS.indexOf((char) keyCode);
        if (offset == -1 || this.firstIndex == -1 || this.firstIndex + offset > this.lastIndex) {
            return -1;
        }
        return this.firstIndex + offset;
    }

    public final void commitSelection() {
        this.service.selectCandidate(this.getCurrent());
    }

    /** Highlights the candidate in [first, last] under the anchor point, if any. */
    final void selectAt(int first, int last) {
        for (int index = first; index <= last; ++index) {
            if (hitCandidate(this, this.anchorPoint.x, this.anchorPoint.y, this.candidates.get(index))) {
                this.selectedIndex = index;
                return;
            }
        }
    }

    /** The traditional/simplified button. */
    final void toggleTraditionalChinese() {
        Account account = Account.getInstance();
        account.setTraditionalChinese(!account.isTraditionalChinese());
        this.view.redraw();
    }

    public final void onSpecialKey() {
        this.view.editCandidate(-1, -1);
    }

    public final void moveLeft() {
        if (this.selectedIndex > this.firstIndex) {
            this.moveSelection(this.selectedIndex - 1);
        } else if (this.pageIndex > 0) {
            this.prevPage();
            this.selectedIndex = this.pageStarts.get(this.pageIndex + 1) - 1;
        }
    }

    public final void moveRight() {
        if (this.selectedIndex != -1 && this.selectedIndex < this.lastIndex) {
            this.moveSelection(this.selectedIndex + 1);
        } else if (!this.allShown) {
            this.nextPage();
            this.selectedIndex = this.lastIndex + 1;
        }
    }

    public final void moveUp() {
        this.moveRow(-1);
    }

    public final void moveDown() {
        this.moveRow(1);
    }

    /**
     * Moves the highlight to the nearest candidate of the next row in the direction; past the
     * first or last row, to the last or first row of the page before or after.
     */
    private void moveRow(int direction) {
        if (this.selectedIndex == -1 || this.firstIndex == -1) {
            return;
        }
        Candidate current = this.candidates.get(this.selectedIndex);
        int x = (int) (current.left + current.width / 2.0F);
        int y = (int) (current.top + current.height / 2.0F) + direction * this.rowHeight;
        int nearest = -1;
        double minDistance = Double.MAX_VALUE;
        for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
            Candidate other = this.candidates.get(index);
            if ((int) other.top == (int) current.top + direction * this.rowHeight) {
                double distance = AppUtils.distanceToCenter(x, y, new Rectangle((int) other.left, (int) other.top,
                        (int) other.width, (int) other.height));
                if (distance < minDistance) {
                    minDistance = distance;
                    nearest = index;
                }
            }
        }
        if (nearest != -1) {
            this.moveSelection(nearest);
            return;
        }
        Candidate first = this.candidates.get(this.firstIndex);
        if (direction > 0 && !this.allShown) {
            this.nextPage();
            this.anchorPoint = new Point(x, (int) first.top + this.rowHeight / 2);
        } else if (direction < 0 && this.pageIndex > 0) {
            this.prevPage();
            this.anchorPoint = new Point(x,
                    (int) first.top + (this.theme.candidateLines - 1) * this.rowHeight + this.rowHeight / 2);
        } else {
            return;
        }
        this.savedAnchor = new Point(this.anchorPoint.x, this.anchorPoint.y);
    }

    private void moveSelection(int index) {
        int oldIndex = this.selectedIndex;
        this.selectedIndex = index;
        notifySelectionMoved(this, oldIndex, index);
    }

    public final void pageUp() {
        this.prevPage();
    }

    public final void pageDown() {
        this.nextPage();
    }

    /** The first candidate of the first page. */
    public final void moveToStart() {
        if (this.pageIndex == -1) {
            return;
        }
        this.pageIndex = 0;
        this.firstIndex = -1;
        this.selectedIndex = 0;
        this.view.redraw();
    }

    /**
     * The last candidate of the last page. Pages are laid out only when painted, so each page up
     * to the last is painted off screen in turn.
     */
    public final void moveToEnd() {
        Image image = new Image(this.display, this.maxWidth, this.height);
        GC gc = new GC(image);
        while (!this.allShown && this.firstIndex != -1) {
            this.nextPage();
            this.view.print(gc);
        }
        gc.dispose();
        image.dispose();
        this.selectedIndex = this.lastIndex;
        this.view.redraw();
    }

    /**
     * Turns to the previous page; the anchor point keeps the highlight at the same place.
     */
    final void prevPage() {
        if (this.pageIndex <= 0) {
            return;
        }
        this.turnPage(-1);
    }

    final void nextPage() {
        if (this.pageIndex == -1 || this.allShown) {
            return;
        }
        this.turnPage(1);
    }

    private void turnPage(int step) {
        this.savedAnchor = this.anchorPoint == null ? null : new Point(this.anchorPoint.x, this.anchorPoint.y);
        this.pageIndex += step;
        this.firstIndex = -1;
        this.selectedIndex = -1;
        this.view.redraw();
    }

    static boolean hitCandidate(CandidateWindow window, int x, int y, Candidate candidate) {
        return x >= candidate.left && x < candidate.left + candidate.width && y >= candidate.top
                && y < candidate.top + candidate.height;
    }

    /** Labels are active while a selection key picks a candidate (candidate and symbol states). */
    static boolean computeHighlight(CandidateWindow window) {
        StateMachine machine = StateMachine.instance;
        State state = machine == null ? null : machine.getCurrentState();
        return state == CandidateState.instance || state == SymbolState.instance;
    }

    static String keyLabel(CandidateWindow window, int keyOffset) {
        return keyOffset < SELECTION_KEYS.length() ? String.valueOf(SELECTION_KEYS.charAt(keyOffset)) : "";
    }

    /** Repaints only the cells of the old and the new selection. */
    static void notifySelectionMoved(CandidateWindow window, int oldIndex, int newIndex) {
        window.pendingIndexes[0] = oldIndex;
        window.pendingIndexes[1] = newIndex;
        Candidate from = window.candidates.get(oldIndex);
        Candidate to = window.candidates.get(newIndex);
        Rectangle area = new Rectangle((int) from.left, (int) from.top, (int) from.width + 1, (int) from.height + 1)
                .union(new Rectangle((int) to.left, (int) to.top, (int) to.width + 1, (int) to.height + 1));
        window.view.redraw(area.x, area.y, area.width, area.height, false);
    }
}
