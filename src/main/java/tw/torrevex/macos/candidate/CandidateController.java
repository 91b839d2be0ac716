/*
 * Owns one CandidateWindow built for a service. show stores it in the shared State.candidates and
 * makes it visible, while hide passes null to setCandidates and then hides it.
 */
package tw.torrevex.macos.candidate;

import tw.torrevex.input.state.State;
import tw.torrevex.macos.TorrevexService;

/**
 * CandidateController shows and hides the CandidateWindow of a
 * TorrevexService.
 */
public final class CandidateController {

    private CandidateWindow window;

    public CandidateController(TorrevexService service) {
        this.window = CandidateWindow.create(service, this);
    }

    public final void show() {
        State.candidates = this.window;
        window.setVisible(true);
    }

    public final void hide() {
        window.setCandidates(null);
        window.setVisible(false);
    }

    public final CandidateWindow getWindow() {
        return window;
    }

}
