/*
 * Dispose listener that forwards every event it receives to the static CandidateView.onDispose
 * hook, ignoring the event itself.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class CandidateEventListener implements Listener {

		private CandidateView view;

		CandidateEventListener(CandidateView view, CandidateWindow window) {
			this.view = view;
		}

		@Override
		public final void handleEvent(Event event) {
			CandidateView.onDispose();
		}
	}
