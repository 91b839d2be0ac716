/*
 * Shows a tooltip reading "F8" while the mouse moves inside the toggle bounds of the host's
 * window, and hides it once the pointer leaves them. The tooltip is kept in a field of that window
 * and created on its shell at the first in-bounds move, then reused. The window must therefore
 * have its shell and toggle bounds set before mouse moves arrive.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Events failing either toggle-bounds check never create the tooltip; they only call setVisible(false) on an
 * existing tooltip that is visible.
 */
final class PopupToggleListener
implements MouseMoveListener {

    private CandidateView host;


    PopupToggleListener(CandidateView host, CandidateWindow parent) {
        super();
        this.host = host;
    }

    @Override
    public final void mouseMove(MouseEvent event) {
        if (event.y > host.window.toggleBounds.y + host.window.toggleBounds.height ||
            !host.window.toggleBounds.contains(event.x, event.y)) {
            if (host.window.toolTip != null && host.window.toolTip.isVisible()) {
                host.window.toolTip.setVisible(false);
            }
            return;
        }
        
        if (host.window.toolTip == null) {
            host.window.toolTip = new ToolTip(host.window.shell, SWT.NONE);
        }
        // Message and location are set only while the tooltip is hidden, so a visible tooltip
        // stays where it is as the pointer moves within the toggle.
        if (!host.window.toolTip.isVisible()) {
            host.window.toolTip.setMessage("F8");
            Point shellLoc = host.window.shell.getLocation();
            // Example: shell at (100, 200) with toggle x=10, y=50, height=20 gives (110, 230).
            host.window.toolTip.setLocation(shellLoc.x + host.window.toggleBounds.x,
                           shellLoc.y + host.window.toggleBounds.y -
                           host.window.toggleBounds.height);
            host.window.toolTip.setVisible(true);
        }
    }

}
