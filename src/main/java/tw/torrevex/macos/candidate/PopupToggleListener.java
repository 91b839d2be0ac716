package tw.torrevex.macos.candidate;

import org.eclipse.swt.events.p;
import org.eclipse.swt.events.r;
import org.eclipse.swt.widgets.K;

/**
 * Events failing either toggle-bounds check never create the menu; they only call a(false) on an
 * existing menu whose d() is true.
 */
final class PopupToggleListener
implements r {

    private CandidateView host;


    PopupToggleListener(CandidateView host, CandidateWindow parent) {
        super();
        this.host = host;
    }

    @Override
    public final void a(p event) {
        if (event.c > host.window.toggleBounds.b + host.window.toggleBounds.d ||
            !host.window.toggleBounds.a(event.b, event.c)) {
            if (host.window.popupMenu != null && host.window.popupMenu.d()) {
                host.window.popupMenu.a(false);
            }
            return;
        }
        
        // Created once and kept on the window for later toggles.
        if (host.window.popupMenu == null) {
            host.window.popupMenu = new K(host.window.shell, 0);
        }
        if (!host.window.popupMenu.d()) {
            host.window.popupMenu.a("F8");
            org.eclipse.swt.graphics.r shellLoc = host.window.shell.aE();
            // Example: shell at (100, 200) with toggle a=10, b=50, d=20 gives (110, 230).
            host.window.popupMenu.a(shellLoc.a + host.window.toggleBounds.a,
                           shellLoc.b + host.window.toggleBounds.b -
                           host.window.toggleBounds.d);
            host.window.popupMenu.a(true);
        }
    }

}
