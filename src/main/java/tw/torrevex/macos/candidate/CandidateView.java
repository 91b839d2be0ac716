package tw.torrevex.macos.candidate;

import java.util.ArrayList;

import org.eclipse.swt.events.s;
import org.eclipse.swt.graphics.h;
import org.eclipse.swt.graphics.r;
import org.eclipse.swt.graphics.t;
import org.eclipse.swt.widgets.A;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.macos.Account;
import tw.torrevex.macos.AppLogger;
import tw.torrevex.macos.AppUtils;
import tw.torrevex.macos.TorrevexService;

final class CandidateView extends org.eclipse.swt.widgets.b_2 implements org.eclipse.swt.events.t {

		private int lineHeight;
		private int fontHeight;
		private boolean needsPaint;
		private Boolean wideGlyphs;
		final CandidateWindow window;

		public CandidateView(CandidateWindow win, org.eclipse.swt.widgets.f parent) {
			super(parent, 537133056);
			this.window = win;
			a(this);
			a(12, new CandidateEventListener(this, win));
			a(new CandidateMouseListener(this, win));
			a(new PopupToggleListener(this, win));
		}

		@Override
		public final void O() {
			super.O();
			needsPaint = true;
		}

		@Override
		public final void a(int x, int y, int width, int height, boolean resized) {
			super.a(x, y, width, height, resized);
			needsPaint = true;
		}

		public final boolean isPaintPending() {
			return needsPaint;
		}

		boolean selectAt(int x, int y) {
			if (window.firstIndex != -1 && window.lastIndex != -1) {
				for (int index = window.firstIndex; index <= window.lastIndex; ++index) {
					Candidate candidate = (Candidate) window.candidates.get(index);
					if (CandidateWindow.hitCandidate(window, x, y, candidate)) {
						window.selectedIndex = index;
						window.anchorPoint = null;
						return true;
					}
				}
			}

			return false;
		}

		final void editCandidate(int x, int y) {
			Candidate candidate;
			if ((candidate = window.currentCandidate()) == null) {
				return;
			}

			if (candidate.type != 'U' && candidate.type != 'C') {
				return;
			}

			boolean useDefaultXY;
			if (useDefaultXY = x == -1 || y == -1) {
				x = (int) (candidate.left + candidate.width / 2.0F);
				y = (int) (candidate.top + candidate.height / 2.0F);
			}

			r candidateLocation = window.parentShell.aE();
			org.eclipse.swt.widgets.x rootShell = new org.eclipse.swt.widgets.x(window.parentShell, 8);
			org.eclipse.swt.widgets.y editor;
			(editor = new org.eclipse.swt.widgets.y(rootShell, 8)).a(window.theme.editorFont);
			editor.a(new StringBuilder("").append((Object) candidate.candidate).append("").toString());
			editor.a(13, new RemovePhraseListener(this, candidate));
			rootShell.a(candidateLocation.a + x, candidateLocation.b + y);
			rootShell.a(true);
			if (useDefaultXY) {
				rootShell.a(editor);
				editor.a(true);
			}

			while (!rootShell.bA()) {
				if (!rootShell.j()) {
					break;
				}

				if (!window.display.B()) {
					window.display.F();
				}
			}

			while (window.display.B()) {
			}

			rootShell.L();
		}

		@Override
		public final r a(int wHint, int hHint, boolean flushCache) {
			int minValue = Integer.MAX_VALUE;
			A[] shells;
			int length = (shells = window.display.t()).length;

			for (int index = 0; index < length; ++index) {
				A shell;
				int shellValue = (shell = shells[index]).a().c;
				if (minValue > shellValue) {
					minValue = shellValue;
				}
			}

			window.maxWidth = minValue * window.theme.widthPercent / 100;
			h gc = new h(window.display);
			window.margin = window.theme.borderWidth;
			r padding = window.theme.getPadding(window.display);
			gc.a(window.theme.composingFont);
			window.composingHeight = gc.b().d() + (padding.b << 1);
			gc.a(window.theme.candidateFont);
			window.candidateAreaHeight = (gc.b().d() + padding.b) * window.theme.rows + padding.b;
			window.height = window.composingHeight + window.candidateAreaHeight + (window.margin << 1);
			window.inset = AppUtils.scaleValue(window.display, 3);
			return new r(window.maxWidth, window.height);
		}

		private boolean shrinkFontToFit(h gc, String text, int maxWidth, float fontSize) {
			if (maxWidth <= 0) {
				return false;
			} else if (gc.a(text, 6).a <= maxWidth) {
				return false;
			} else {
				int size = (int) fontSize - 1;

				while (true) {
					AppLogger.LOG.warn("CandidateView", new StringBuilder("try font size=").append(size).toString());
					gc.a(new org.eclipse.swt.graphics.e(window.display,
							new org.eclipse.swt.graphics.f(window.theme.fontName, size, 1)));
					if (gc.a(text, 6).a <= maxWidth) {
						return true;
					}

					--size;
				}
			}
		}

		@Override
		public final void a(s event) {
			try {
				h gc;
				AppLogger.LOG.debug("CandidateView", "CandidateViewPainter.onPaint()");
				t area;
				if ((area = A()).c != 0 && area.d != 0) {
					gc = event.a;
					String text;
					if (wideGlyphs == null) {
						gc.a(true);
						gc.a(window.theme.candidateFont);
						wideGlyphs = gc.a("", 6).a >= 2;
					}

					gc.a(wideGlyphs);
					r padding;
					TorrevexService service;
					if (window.pendingIndexes[0] != -1) {
						drawCandidateAt(gc, window.pendingIndexes[0]);
						drawCandidateAt(gc, window.pendingIndexes[1]);
						window.pendingIndexes[1] = -1;
						window.pendingIndexes[0] = -1;
					} else {
						service = window.getService();
						int half;
						if (window.margin > 0) {
							gc.b(window.theme.borderColor);
							gc.c(window.margin << 1);
							gc.a(area);
						}

						area.a += window.margin;
						area.b += window.margin;
						area.d = window.composingHeight;
						area.c -= window.margin << 1;
						Account account = Account.getInstance();
						gc.a(window.theme.composingBackground);
						gc.b(area);
						gc.a(window.theme.composingFont);
						gc.b(window.theme.composingForeground);
						padding = window.theme.getPadding(window.display);
						text = service.getComposingText();
						if (!account.isStatusHidden()) {
							if (!Account.isStatusKnown()) {
								text = text + AppUtils.decodeText("");
							} else if (account.hasStatusNotice()) {
								text = text + AppUtils.decodeText("");
							}
						}

						org.eclipse.swt.graphics.k moreIcon;
						t moreIconArea = (moreIcon = account.isMoreActive() ? window.theme.moreActiveIcon
								: window.theme.moreIcon).c();
						org.eclipse.swt.graphics.k shapeIcon;
						t shapeIconArea = (shapeIcon = Account.getInstance().isHalfShape() ? window.theme.halfShapeIcon
								: window.theme.fullShapeIcon).c();
						org.eclipse.swt.graphics.k settingsIcon;
						t settingsIconArea = (settingsIcon = window.theme.settingsIcon).c();

						half = padding.b / 2;
						window.settingsButton.c = window.settingsButton.d = area.d - 2 * half;
						int value = area.d - 2 * half;
						window.moreButton.d = value;
						window.moreButton.c = value;
						window.shapeButton.d = value;
						window.shapeButton.c = value;
						window.settingsButton.a = area.a + area.c - window.settingsButton.c - half;
						window.settingsButton.b = area.b + half;
						gc.a(settingsIcon, 0, 0, settingsIconArea.c, settingsIconArea.d, window.settingsButton.a,
								window.settingsButton.b, window.settingsButton.c, window.settingsButton.d);
						window.shapeButton.a = window.settingsButton.a - padding.a - window.shapeButton.c;
						window.shapeButton.b = window.settingsButton.b;
						gc.a(shapeIcon, 0, 0, shapeIconArea.c, shapeIconArea.d, window.shapeButton.a, window.shapeButton.b,
								window.shapeButton.c, window.shapeButton.d);
						window.moreButton.a = window.shapeButton.a - padding.a - window.moreButton.c;
						window.moreButton.b = window.settingsButton.b;
						gc.a(moreIcon, 0, 0, moreIconArea.c, moreIconArea.d, window.moreButton.a, window.moreButton.b,
								window.moreButton.c, window.moreButton.d);
						if (text != null && !text.isEmpty()) {
							AppLogger.LOG.debug("CandidateView", new StringBuilder("Paint composing text: ").append(text).toString());
							int maxWidth = window.moreButton.a - area.a - (padding.a << 1);
							shrinkFontToFit(gc, text, maxWidth, window.theme.composingFontSize);
							gc.a(text, area.a + padding.a, area.b + padding.b, 1);
						}

						area.b += window.composingHeight;
						area.d = window.candidateAreaHeight;
						gc.a(window.theme.candidateBackground);
						gc.b(area);
						if (window.candidates != null && !window.candidates.isEmpty()) {
							gc.a(window.theme.candidateFont);
							fontHeight = gc.b().d();
							window.paddingX = padding.a / 2;
							window.paddingY = padding.b / 2;
							int horizontalPadding = 2 * window.paddingX;
							window.rowHeight = fontHeight + 2 * window.paddingY;
							lineHeight = window.rowHeight;
							int maxRows = window.theme.rows;
							area.b += window.paddingY;
							area.d -= window.paddingY << 1;
							org.eclipse.swt.graphics.k prevIcon;
							t prevIconArea = (prevIcon = window.theme.prevIcon).c();
							org.eclipse.swt.graphics.k nextIcon;
							t nextIconArea = (nextIcon = window.theme.nextIcon).c();

							window.prevButton.c = window.prevButton.d = lineHeight;
							window.nextButton.c = window.nextButton.d = lineHeight;
							if (window.theme.rows == 1) {
								window.nextButton.a = area.a + area.c - lineHeight;
								window.nextButton.b = area.b;
								window.prevButton.a = area.a + area.c - (lineHeight << 1);
								window.prevButton.b = area.b;
							} else {
								window.prevButton.a = area.a + area.c - lineHeight;
								window.prevButton.b = area.b;
								window.nextButton.a = area.a + area.c - lineHeight;
								window.nextButton.b = area.b + lineHeight;
							}

							gc.a(nextIcon, 0, 0, nextIconArea.c, nextIconArea.d, window.nextButton.a, window.nextButton.b,
									window.nextButton.c, window.nextButton.d);
							gc.a(prevIcon, 0, 0, prevIconArea.c, prevIconArea.d, window.prevButton.a, window.prevButton.b,
									window.prevButton.c, window.prevButton.d);
							area.c -= window.theme.rows == 1 ? lineHeight << 1 : lineHeight;
							area.a += window.paddingX;
							area.c -= window.paddingX << 1;
							int rightLimit = area.a + area.c;
							int x = area.a;
							int y = area.b;
							int rowCount = 0;
							window.allShown = false;
							if (window.pageIndex == -1) {
								window.pageIndex = 0;
								window.pageStarts.add(Integer.valueOf(0));
							} else if (window.pageIndex >= window.pageStarts.size()) {
								window.pageStarts.add(Integer.valueOf(window.lastIndex + 1));
							}

							if (window.pageIndex >= window.pageStarts.size()) {
								window.pageIndex = window.pageStarts.size() - 1;
							}

							int index;
							int startIndex = index = (Integer) window.pageStarts.get(window.pageIndex);

							while (true) {
								Candidate candidate;
								// Only an ArrayList is bounds-checked; other lists are expected to yield null past their end
								if (window.candidates.getClass().equals(ArrayList.class)
										&& index >= window.candidates.size()) {
									candidate = null;
								} else {
									candidate = (Candidate) window.candidates.get(index);
								}

								if (candidate != null) {
									if (window.firstIndex == -1) {
										window.firstIndex = index;
									}

									gc.a(window.theme.candidateFont);
									text = candidate.getDisplayText().toString();
									String displayCopy = new StringBuilder("").append(text).toString();
									int cellWidth = gc.a(displayCopy, 6).a + horizontalPadding;
									boolean newRow = false;
									if (x + cellWidth > rightLimit) {
										newRow = startIndex == index;
										if (newRow) {
											candidate.left = x;
											candidate.top = y;
											candidate.width = cellWidth;
											candidate.height = window.rowHeight;
										}

										++rowCount;
										y += window.rowHeight;
										if (rowCount >= maxRows) {
											break;
										}

										layoutRow(gc, startIndex, newRow ? startIndex : index - 1, rightLimit);
										x = area.a;
										startIndex = newRow ? index + 1 : index;
									}

									if (!newRow) {
										candidate.left = x;
										candidate.top = y;
										candidate.width = cellWidth;
										candidate.height = window.rowHeight;
										x = (int) (x + (cellWidth + 0.0F));
									}

									++index;
									continue;
								}

								window.allShown = true;
								window.lastPage = window.pageIndex;
								if (index == 0) {
									window.pageIndex = -1;
									window.pageStarts.clear();
								} else if (index == (Integer) window.pageStarts.get(window.pageIndex)) {
									// The page turned out empty: step back to the previous one and repaint
									--window.pageIndex;
									window.pageStarts.remove(window.pageStarts.size() - 1);
									if (window.savedAnchor != null) {
										window.anchorPoint = window.savedAnchor;
									}

									O();
									return;
								}
								break;
							}

							if (window.pageIndex != -1) {
								window.lastIndex = index - 1;
							}

							if (startIndex <= window.lastIndex) {
								layoutRow(gc, startIndex, window.lastIndex, rightLimit);
							}

							return;
						}

						AppLogger.LOG.debug("CandidateView", "No candidate to paint");
					}
				}
			} catch (Exception throwable) {
				AppLogger.LOG.warn("CandidateView", "paint() throws exception", throwable);
			} finally {
				needsPaint = false;
			}

		}

		private void layoutRow(h gc, int first, int last, int right) {
			float totalWidth = 0.0F;

			int index;
			Candidate candidate;
			for (index = first; index <= last; ++index) {
				candidate = (Candidate) window.candidates.get(index);
				totalWidth += candidate.width;
			}

			float left = ((Candidate) window.candidates.get(first)).left;
			float availableWidth = right - left;

			// Stretch the row's cells proportionally so that the row fills the available width
			for (index = first; index <= last - 1; ++index) {
				candidate = (Candidate) window.candidates.get(index);
				candidate.left = left;
				candidate.width = availableWidth * candidate.width / totalWidth;
				left += candidate.width;
			}

			candidate = (Candidate) window.candidates.get(last);
			candidate.left = left;
			candidate.width = right - left;
			if (window.selectedIndex == -1) {
				if (window.anchorPoint != null) {
					window.selectAt(first, last);
					if (window.allShown && window.selectedIndex == -1) {
						if (window.savedAnchor == null) {
							window.selectedIndex = last;
						} else {
							window.anchorPoint = window.savedAnchor;
							int nearest;
							if (window.anchorPoint == null) {
								nearest = -1;
							} else {
								// Pick the candidate whose centre lies closest to the anchor point
								int nearestIndex = first;
								int minDistance = Integer.MAX_VALUE;

								for (index = first; index <= last; ++index) {
									Candidate other = (Candidate) window.candidates.get(index);
									int x2 = (int) other.left + (int) (other.width / 2.0F);
									int y2 = (int) other.top + (int) (other.height / 2.0F);
									int dx = x2 - window.anchorPoint.a;
									int dy = y2 - window.anchorPoint.b;
									int r2;
									if ((r2 = dx * dx + dy * dy) < minDistance) {
										minDistance = r2;
										nearestIndex = index;
									}
								}

								nearest = nearestIndex;
							}

							window.selectedIndex = nearest;
							if (window.selectedIndex == -1) {
								window.selectedIndex = first;
							}
						}
					}
				} else {
					window.selectedIndex = first;
				}
			}

			window.highlight = CandidateWindow.computeHighlight(window);

			for (index = first; index <= last; ++index) {
				drawCandidate(gc, window.highlight, index, false);
			}

		}

		private void drawCandidate(h gc, boolean active, int index, boolean drawBackground) {
			Candidate candidate = (Candidate) window.candidates.get(index);
			boolean selected = window.selectedIndex >= 0 && index == window.selectedIndex;
			if (selected) {
				if (window.anchorPoint == null) {
					window.anchorPoint = new r(0, 0);
				}

				window.anchorPoint.a = (int) (candidate.left + candidate.width / 2.0F);
				window.anchorPoint.b = (int) (candidate.top + candidate.height / 2.0F);
				gc.a(window.theme.selectedBackground);
				gc.c((int) candidate.left, (int) candidate.top, (int) candidate.width, (int) candidate.height);
			} else if (drawBackground) {
				gc.a(window.theme.candidateBackground);
				gc.c((int) candidate.left, (int) candidate.top, (int) candidate.width, (int) candidate.height);
			}

			String text = candidate.getDisplayText().toString();
			gc.a(window.theme.candidateFont);
			org.eclipse.swt.graphics.a_2 fg = selected ? window.theme.selectedForeground : window.theme.candidateForeground;
			gc.b(fg);
			int textWidth = gc.a(text, 6).a;
			boolean isPlus = candidate.type == '+';
			gc.b(isPlus ? window.theme.plusForeground : (candidate.marked ? window.theme.markedForeground : fg));
			int textX = (int) (candidate.left + (candidate.width - textWidth) / 2.0F);
			gc.a(text, textX, (int) (candidate.top + (window.rowHeight - fontHeight) / 2), true);
			int keyOffset = index - window.firstIndex;
			if (window.maxKeyOffset < keyOffset) {
				window.maxKeyOffset = keyOffset;
			}

			String label;
			if (!(label = CandidateWindow.keyLabel(window, keyOffset)).isEmpty()) {
				gc.a(window.theme.labelFont);
				char charAt = label.charAt(0);
				boolean isNumberLabel = window.numberLabels && charAt >= '0' && charAt <= '9';
				if (!active && !isNumberLabel) {
					gc.b(window.theme.inactiveLabelForeground);
				} else if (selected) {
					gc.b(window.theme.selectedForeground);
				} else {
					gc.b(window.theme.candidateForeground);
				}

				gc.a(label, textX - gc.a(label, 6).a - window.inset,
						(int) candidate.top + window.inset, true);
			}

			if (isPlus || candidate.type == 'U' || candidate.type == 'C') {
				gc.b(isPlus ? window.theme.plusForeground : fg);
				String typeText = String.valueOf(candidate.type);
				float edge = candidate.left + candidate.width - window.inset;
				gc.a(typeText, (int) (edge - gc.a(typeText, 6).a), (int) (candidate.top + window.inset), true);
			}

		}

		private void drawCandidateAt(h gc, int index) {
			if (window.selectedIndex == -1 && window.anchorPoint != null) {
				window.selectAt(index, index);
			}

			window.highlight = CandidateWindow.computeHighlight(window);
			drawCandidate(gc, window.highlight, index, true);
		}

		static void onDispose() {
		}
	}
