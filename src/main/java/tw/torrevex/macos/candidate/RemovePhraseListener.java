/*
 * Removes one user phrase when its menu item is selected. It logs the phrase text, deletes the
 * phrase from the shared dictionary, clears the service's composition, ends the candidate view and
 * calls init on the state machine. The phrase and host view are fixed when the listener is
 * created.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Candidate;
import tw.torrevex.candidates.Dictionary;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.macos.AppLogger;
import tw.torrevex.macos.TorrevexService;

final class RemovePhraseListener
implements Listener {

    private Candidate phrase;
    private CandidateView host;


    RemovePhraseListener(CandidateView parent, Candidate candidate) {
        super();
        this.host = parent;
        this.phrase = candidate;
    }

    @Override
    public final void handleEvent(Event e) {
        AppLogger.logger.log("CandidateView", "MenuItem Selected: remove phrase "
            + phrase.candidate);
        Dictionary.instance.removeUserPhrase(phrase);
        TorrevexService service = host.window.getService();
        service.clearComposition(CharClassifier.instance);
        service.endCandidateView();
        StateMachine.instance.init();
    }

}
