/*
 * Routes mouse presses on the candidate canvas to window actions by where they land. Presses with
 * button numbers up to 2 act on the header row, which holds the traditional/simplified, shape and
 * settings buttons. They page when they land at or right of the prev button's left edge, and
 * otherwise select and commit a hit candidate. Button 3 below the composing strip selects a
 * candidate, reports a moved selection, then opens the edit popup. Button rectangles are read from
 * CandidateWindow, where CandidateView.paintControl sets them on every full paint, so hits match
 * what was last drawn.
 */
package tw.torrevex.macos.candidate;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.macos.Account;
import tw.torrevex.macos.AppLogger;
import tw.torrevex.macos.TorrevexService;

final class CandidateMouseListener extends MouseAdapter {

		private CandidateView view;

		CandidateMouseListener(CandidateView view, CandidateWindow window) {
			this.view = view;
		}

		@Override
		public final void mouseDown(MouseEvent event) {
			if (event.button <= 2) {
				// Anything down to the bottom edge of the traditional button counts as the header
				// row, and a press there that misses all three buttons does nothing.
				if (event.y <= view.window.traditionalButton.y + view.window.traditionalButton.height) {
					if (view.window.traditionalButton.contains(event.x, event.y)) {
						view.window.toggleTraditionalChinese();
					} else if (view.window.shapeButton.contains(event.x, event.y)) {
						// Flips the shape mode: when not in half shape, full shape is disabled,
						// otherwise it is enabled, and the repaint then picks the matching icon.
						if (!Account.getInstance().isHalfShape()) {
							view.window.getService().disableFullShape();
						} else {
							view.window.getService().enableFullShape();
						}

						view.redraw();
					} else if (view.window.settingsButton.contains(event.x, event.y)) {
						// The composition is cleared, the candidate view ended and the state
						// machine reset, in that order, before the separate settings process is
						// started with both service ports as arguments.
						TorrevexService service;
						(service = view.window.getService()).clearComposition(CharClassifier.instance);
						service.endCandidateView();
						StateMachine.instance.init();

						// Launch the settings app with the bundled Java runtime
						ProcessBuilder pb;
						(pb = new ProcessBuilder(new File(
								"/Library/Input Methods/TorrevexMacOS.app/Contents/jdk/Contents/Home/jre/bin", "java")
								.getAbsolutePath(), "-XstartOnFirstThread", "-Xverify:none", "", "", "",
								new StringBuilder().append(service.getCorePort()).toString(),
								new StringBuilder().append(service.getImkPort()).toString()))
										.directory(
												new File("/Library/Input Methods/TorrevexMacOS.app/Contents/MacOS"));

						// The child process is not waited on; onSettingsOpened is reached only
						// when start succeeds, and a start failure is logged rather than thrown.
						try {
							pb.start();
							Account.getInstance().onSettingsOpened();
						} catch (IOException throwable) {
							AppLogger.LOG.warn("CandidateView", "Cannot run SettingsApp", throwable);
						}
					}
				} else if (event.x >= view.window.prevButton.x) {
					if (view.window.prevButton.contains(event.x, event.y)) {
						view.window.prevPage();
					} else if (view.window.nextButton.contains(event.x, event.y)) {
						view.window.nextPage();
					}
				} else if (view.selectAt(event.x, event.y)) {
					view.window.commitSelection();
				}
			} else if (event.button == 3 && event.y >= view.window.composingHeight) {
				// The previous index is kept so that a move can be reported; -1 means nothing was
				// selected, and then nothing is reported.
				int oldIndex = view.window.selectedIndex;
				if (view.selectAt(event.x, event.y)) {
					if (oldIndex != -1 && oldIndex != view.window.selectedIndex) {
						CandidateWindow.notifySelectionMoved(view.window, oldIndex, view.window.selectedIndex);
					}

					view.editCandidate(event.x, event.y);
				}
			}

		}
	}
