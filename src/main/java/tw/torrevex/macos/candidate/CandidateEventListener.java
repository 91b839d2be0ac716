package tw.torrevex.macos.candidate;

import org.eclipse.swt.widgets.n;
import org.eclipse.swt.widgets.w;

final class CandidateEventListener implements w {

		private CandidateView view;

		CandidateEventListener(CandidateView view, CandidateWindow window) {
			this.view = view;
		}

		@Override
		public final void handleEvent(n event) {
			CandidateView.onDispose();
		}
	}
