package tw.torrevex.macos.candidate;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.events.o;
import org.eclipse.swt.events.p;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.macos.Account;
import tw.torrevex.macos.AppLogger;
import tw.torrevex.macos.TorrevexService;

final class CandidateMouseListener extends o {

		private CandidateView view;

		CandidateMouseListener(CandidateView view, CandidateWindow window) {
			this.view = view;
		}

		@Override
		public final void b(p event) {
			if (event.a <= 2) {
				if (event.c <= view.window.moreButton.b + view.window.moreButton.d) {
					if (view.window.moreButton.a(event.b, event.c)) {
						view.window.openMore();
					} else if (view.window.shapeButton.a(event.b, event.c)) {
						Account account;
						boolean isFull;
						if (isFull = !(account = Account.getInstance()).isHalfShape()) {
							view.window.getService().switchToHalfShape();
						} else {
							view.window.getService().switchToFullShape();
						}

						view.O();
					} else if (view.window.settingsButton.a(event.b, event.c)) {
						TorrevexService service;
						(service = view.window.getService()).clearComposition(CharClassifier.DEFAULT);
						service.endCandidateView();

						// Launch the settings app with the bundled Java runtime
						File javaExe;
						ProcessBuilder pb;
						(pb = new ProcessBuilder((javaExe = new File(
								"/Library/Input Methods/TorrevexMacOS.app/Contents/jdk/Contents/Home/jre/bin", "java"))
								.getAbsolutePath(), "-XstartOnFirstThread", "-Xverify:none", "", "", "",
								new StringBuilder().append(service.getCorePort()).toString(),
								new StringBuilder().append(service.getImkPort()).toString()))
										.directory(
												new File("/Library/Input Methods/TorrevexMacOS.app/Contents/MacOS"));

						try {
							pb.start();
							Account.getInstance().onSettingsOpened();
						} catch (IOException throwable) {
							AppLogger.LOG.warn("CandidateView", "Cannot run SettingsApp", throwable);
						}
					}
				} else if (event.b >= view.window.prevButton.a) {
					if (view.window.prevButton.a(event.b, event.c)) {
						view.window.prevPage();
					} else if (view.window.nextButton.a(event.b, event.c)) {
						view.window.nextPage();
					}
				} else if (view.selectAt(event.b, event.c)) {
					view.window.commitSelection();
				}
			} else if (event.a == 3 && event.c >= view.window.composingHeight) {
				int oldIndex = view.window.selectedIndex;
				boolean selected;
				if (selected = view.selectAt(event.b, event.c)) {
					if (oldIndex != -1 && oldIndex != view.window.selectedIndex) {
						CandidateWindow.notifySelectionMoved(view.window, oldIndex, view.window.selectedIndex);
					}

					view.editCandidate(event.b, event.c);
				}
			}

		}
	}
