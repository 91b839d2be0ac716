/*
 * Custom-drawn canvas for the candidate window: a composing strip with three icon buttons on top,
 * then a paged grid of candidates. computeSize derives the fixed size from the narrowest monitor
 * and the theme fonts. paintControl lays out and draws, writing button rectangles, cell positions,
 * page starts and selection into shared CandidateWindow fields that the mouse listeners later
 * hit-test. Rows are filled left to right, then layoutRow stretches each row to full width, picks
 * a selection if none exists and draws it. When pendingIndexes holds indexes, a paint redraws only
 * those two cells.
 */
package tw.torrevex.macos.candidate;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;

import tw.torrevex.candidates.Candidate;
import tw.torrevex.macos.Account;
import tw.torrevex.macos.AppLogger;
import tw.torrevex.macos.AppUtils;
import tw.torrevex.macos.TorrevexService;

final class CandidateView extends Canvas implements PaintListener {

		/**
		 * Row height from the last full paint; also the side length of the square paging buttons.
		 */
		private int lineHeight;
		/**
		 * Height of the main theme font, measured during a full paint and used by drawCandidate to
		 * centre text vertically inside a row.
		 */
		private int fontHeight;
		/**
		 * Set by both redraw overloads and cleared in paintControl's finally block, even when
		 * painting throws.
		 */
		private boolean needsPaint;
		/**
		 * Null until the first paint measures a text extent with the theme font; from then on it
		 * fixes whether advanced rendering is switched on.
		 */
		private Boolean wideGlyphs;
		/**
		 * Holds geometry, the candidate list, paging and selection state that this view writes and
		 * the listeners read.
		 */
		final CandidateWindow window;

		public CandidateView(CandidateWindow window, Composite parent) {
			// NO_BACKGROUND leaves clearing to paintControl, which fills the border, strip and
			// candidate areas itself; double buffering keeps that from flickering.
			super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
			this.window = window;
			addPaintListener(this);
			addListener(SWT.Dispose, new CandidateEventListener(this, window));
			addMouseListener(new CandidateMouseListener(this, window));
			addMouseMoveListener(new PopupToggleListener(this, window));
		}

		@Override
		public final void redraw() {
			super.redraw();
			needsPaint = true;
		}

		@Override
		public final void redraw(int x, int y, int width, int height, boolean resized) {
			super.redraw(x, y, width, height, resized);
			needsPaint = true;
		}

		/**
		 * True from a redraw request until the next paint finishes, so callers can tell whether a
		 * paint is still outstanding.
		 */
		public final boolean isPaintPending() {
			return needsPaint;
		}

		/**
		 * Hit-tests only the cells laid out on the current page, firstIndex through lastIndex. On
		 * a hit it selects that index and clears anchorPoint so drawCandidate recomputes it from
		 * the new cell. Returns false when either bound is -1, meaning nothing has been laid out.
		 */
		boolean selectAt(int x, int y) {
			if (window.firstIndex != -1 && window.lastIndex != -1) {
				for (int index = window.firstIndex; index <= window.lastIndex; ++index) {
					Candidate candidate = window.candidates.get(index);
					if (CandidateWindow.hitCandidate(window, x, y, candidate)) {
						window.selectedIndex = index;
						window.anchorPoint = null;
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Shows a one-item popup for removing the current candidate, but only for types 'U' and
		 * 'C'. Passing -1 for x or y centres the menu on the candidate's cell and makes the item
		 * the default. A nested event loop runs until the menu closes, then queued events are
		 * drained before the menu is disposed.
		 */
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
				// Example: a cell with left 100 and width 60 gives x = 130.
				x = (int) (candidate.left + candidate.width / 2.0F);
				y = (int) (candidate.top + candidate.height / 2.0F);
			}

			// Menu positions are in display coordinates, so the canvas point is offset by the
			// parent shell's location.
			Point shellLocation = window.parentShell.getLocation();
			Menu menu = new Menu(window.parentShell, SWT.POP_UP);
			MenuItem item;
			(item = new MenuItem(menu, SWT.PUSH)).setImage(window.theme.deleteIcon);
			item.setText(new StringBuilder("").append((Object) candidate.candidate).append("").toString());
			item.addListener(SWT.Selection, new RemovePhraseListener(this, candidate));
			menu.setLocation(shellLocation.x + x, shellLocation.y + y);
			menu.setVisible(true);
			if (useDefaultXY) {
				menu.setDefaultItem(item);
				item.setEnabled(true);
			}

			// Blocks here while the menu is showing; the loop also ends if the menu gets disposed.
			while (!menu.isDisposed()) {
				if (!menu.isVisible()) {
					break;
				}

				if (!window.display.readAndDispatch()) {
					window.display.sleep();
				}
			}

			// Dispatches every event already queued, including any posted while the menu was
			// closing, before the menu is disposed.
			while (window.display.readAndDispatch()) {
			}

			menu.dispose();
		}

		@Override
		public final Point computeSize(int wHint, int hHint, boolean flushCache) {
			// Starting at MAX_VALUE lets the loop keep the narrowest monitor width.
			int minWidth = Integer.MAX_VALUE;
			Monitor[] monitors;
			int length = (monitors = window.display.getMonitors()).length;

			for (int index = 0; index < length; ++index) {
				int monitorWidth = monitors[index].getBounds().width;
				if (minWidth > monitorWidth) {
					minWidth = monitorWidth;
				}
			}

			window.maxWidth = minWidth * window.theme.dimensionPercentage / 100;
			// A temporary GC on the display measures font heights and is disposed before the
			// method returns.
			GC gc = new GC(window.display);
			window.margin = window.theme.borderWidth;
			Point padding = window.theme.getScaledPadding(window.display);
			gc.setFont(window.theme.smallFont);
			window.composingHeight = gc.getFontMetrics().getHeight() + (padding.y << 1);
			gc.setFont(window.theme.font);
			window.candidateAreaHeight = (gc.getFontMetrics().getHeight() + padding.y) * window.theme.candidateLines + padding.y;
			gc.dispose();
			window.height = window.composingHeight + window.candidateAreaHeight + (window.margin << 1);
			window.inset = AppUtils.scaleValue(window.display, 3);
			return new Point(window.maxWidth, window.height);
		}

		/**
		 * Returns false and leaves the GC font alone when maxWidth is not positive or the text
		 * already fits. Otherwise it tries bold theme fonts one point smaller each time, starting
		 * at fontSize - 1, until the text fits. It then returns true with the fitting font still
		 * set on the GC, which the caller must dispose. Example: fontSize 14 tries 13, then 12,
		 * each new font replacing and disposing the one before.
		 */
		private boolean shrinkFontToFit(GC gc, String text, int maxWidth, float fontSize) {
			if (maxWidth <= 0) {
				return false;
			} else if (gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x <= maxWidth) {
				return false;
			} else {
				int size = (int) fontSize - 1;

				while (true) {
					AppLogger.LOG.warn("CandidateView", new StringBuilder("try font size=").append(size).toString());
					Font tried = gc.getFont();
					gc.setFont(new Font(window.display,
							new FontData(window.theme.fontName, size, SWT.BOLD)));
					// the font of the size tried before; the first try replaces the caller's font, which stays
					if (size < (int) fontSize - 1) {
						tried.dispose();
					}
					if (gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x <= maxWidth) {
						return true;
					}

					--size;
				}
			}
		}

		@Override
		public final void paintControl(PaintEvent event) {
			try {
				GC gc;
				AppLogger.LOG.debug("CandidateView", "CandidateViewPainter.onPaint()");
				Rectangle area;
				// A zero-width or zero-height client area paints nothing.
				if ((area = getClientArea()).width != 0 && area.height != 0) {
					gc = event.gc;
					String text;
					if (wideGlyphs == null) {
						gc.setAdvanced(true);
						gc.setFont(window.theme.font);
						wideGlyphs = gc.textExtent("", SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x >= 2;
					}

					gc.setAdvanced(wideGlyphs);
					Point padding;
					TorrevexService service;
					if (window.pendingIndexes[0] != -1) {
						drawCandidateAt(gc, window.pendingIndexes[0]);
						drawCandidateAt(gc, window.pendingIndexes[1]);
						// Both slots go back to -1 so the following paint is a full one.
						window.pendingIndexes[1] = -1;
						window.pendingIndexes[0] = -1;
					} else {
						service = window.getService();
						int half;
						if (window.margin > 0) {
							gc.setForeground(window.theme.borderColor);
							// The line is twice the margin wide and centred on the client edge, so
							// only its inner half, margin pixels, falls inside the view.
							gc.setLineWidth(window.margin << 1);
							gc.drawRectangle(area);
						}

						// From here area is the composing strip: inset by the margin on every side
						// and composingHeight tall.
						area.x += window.margin;
						area.y += window.margin;
						area.height = window.composingHeight;
						area.width -= window.margin << 1;
						Account account = Account.getInstance();
						gc.setBackground(window.theme.highlightBackground);
						gc.fillRectangle(area);
						gc.setFont(window.theme.smallFont);
						gc.setForeground(window.theme.selectedBorderColor);
						padding = window.theme.getScaledPadding(window.display);
						text = service.getComposingText();
						// Unless the status is hidden, a suffix from AppUtils.decodeText is
						// appended when the status is not yet known or when a notice is pending.
						if (!account.isStatusHidden()) {
							if (!Account.isStatusKnown()) {
								text = text + AppUtils.decodeText("");
							} else if (account.hasStatusNotice()) {
								text = text + AppUtils.decodeText("");
							}
						}

						Image traditionalIcon;
						Rectangle traditionalIconArea = (traditionalIcon = account.isTraditionalIconShown()
								? window.theme.traditionalChineseIcon : window.theme.simplifiedChineseIcon).getBounds();
						Image shapeIcon;
						Rectangle shapeIconArea = (shapeIcon = Account.getInstance().isHalfShape() ? window.theme.halfShapeIcon
								: window.theme.fullShapeIcon).getBounds();
						Image settingsIcon;
						Rectangle settingsIconArea = (settingsIcon = window.theme.settingsIcon).getBounds();

						// Buttons are squares of the strip height minus a half-padding above and
						// below, e.g. strip 30 and padding.y 8 give half 4 and 22-pixel buttons.
						// They are placed right to left: settings at the edge, then shape, then
						// traditional, each separated by padding.x.
						half = padding.y / 2;
						window.settingsButton.width = window.settingsButton.height = area.height - 2 * half;
						int buttonSize = area.height - 2 * half;
						window.traditionalButton.height = buttonSize;
						window.traditionalButton.width = buttonSize;
						window.shapeButton.height = buttonSize;
						window.shapeButton.width = buttonSize;
						window.settingsButton.x = area.x + area.width - window.settingsButton.width - half;
						window.settingsButton.y = area.y + half;
						gc.drawImage(settingsIcon, 0, 0, settingsIconArea.width, settingsIconArea.height, window.settingsButton.x,
								window.settingsButton.y, window.settingsButton.width, window.settingsButton.height);
						window.shapeButton.x = window.settingsButton.x - padding.x - window.shapeButton.width;
						window.shapeButton.y = window.settingsButton.y;
						gc.drawImage(shapeIcon, 0, 0, shapeIconArea.width, shapeIconArea.height, window.shapeButton.x, window.shapeButton.y,
								window.shapeButton.width, window.shapeButton.height);
						window.traditionalButton.x = window.shapeButton.x - padding.x - window.traditionalButton.width;
						window.traditionalButton.y = window.settingsButton.y;
						gc.drawImage(traditionalIcon, 0, 0, traditionalIconArea.width, traditionalIconArea.height, window.traditionalButton.x,
								window.traditionalButton.y, window.traditionalButton.width, window.traditionalButton.height);
						if (text != null && !text.isEmpty()) {
							AppLogger.LOG.debug("CandidateView", new StringBuilder("Paint composing text: ").append(text).toString());
							// The text starts padding.x in from the strip and must end padding.x
							// before the traditional button; wider text gets a smaller font, which
							// is disposed after drawing.
							int maxWidth = window.traditionalButton.x - area.x - (padding.x << 1);
							boolean shrunk = shrinkFontToFit(gc, text, maxWidth, window.theme.fontSize);
							gc.drawText(text, area.x + padding.x, area.y + padding.y, SWT.DRAW_TRANSPARENT);
							if (shrunk) {
								gc.getFont().dispose();
							}
						}

						// area now becomes the candidate block directly below the strip.
						area.y += window.composingHeight;
						area.height = window.candidateAreaHeight;
						gc.setBackground(window.theme.backgroundColor);
						gc.fillRectangle(area);
						if (window.candidates != null && !window.candidates.isEmpty()) {
							gc.setFont(window.theme.font);
							// Rows are the font height plus a half-padding above and below, and
							// lineHeight mirrors that for the paging buttons.
							fontHeight = gc.getFontMetrics().getHeight();
							window.paddingX = padding.x / 2;
							window.paddingY = padding.y / 2;
							int horizontalPadding = 2 * window.paddingX;
							window.rowHeight = fontHeight + 2 * window.paddingY;
							lineHeight = window.rowHeight;
							int maxRows = window.theme.candidateLines;
							area.y += window.paddingY;
							area.height -= window.paddingY << 1;
							Image prevIcon;
							Rectangle prevIconArea = (prevIcon = window.theme.pageUpIcon).getBounds();
							Image nextIcon;
							Rectangle nextIconArea = (nextIcon = window.theme.pageDownIcon).getBounds();

							window.prevButton.width = window.prevButton.height = lineHeight;
							window.nextButton.width = window.nextButton.height = lineHeight;
							// With one line, both paging buttons sit side by side at the right end
							// of the row; with more lines they stack in the first two rows of the
							// rightmost column.
							if (window.theme.candidateLines == 1) {
								window.nextButton.x = area.x + area.width - lineHeight;
								window.nextButton.y = area.y;
								window.prevButton.x = area.x + area.width - (lineHeight << 1);
								window.prevButton.y = area.y;
							} else {
								window.prevButton.x = area.x + area.width - lineHeight;
								window.prevButton.y = area.y;
								window.nextButton.x = area.x + area.width - lineHeight;
								window.nextButton.y = area.y + lineHeight;
							}

							gc.drawImage(nextIcon, 0, 0, nextIconArea.width, nextIconArea.height, window.nextButton.x, window.nextButton.y,
									window.nextButton.width, window.nextButton.height);
							gc.drawImage(prevIcon, 0, 0, prevIconArea.width, prevIconArea.height, window.prevButton.x, window.prevButton.y,
									window.prevButton.width, window.prevButton.height);
							// Candidates may not use the width taken by the paging buttons: two
							// button widths for one line, one otherwise.
							area.width -= window.theme.candidateLines == 1 ? lineHeight << 1 : lineHeight;
							area.x += window.paddingX;
							area.width -= window.paddingX << 1;
							int rightLimit = area.x + area.width;
							int x = area.x;
							int y = area.y;
							int rowCount = 0;
							window.allShown = false;
							// pageStarts records the first candidate index of each page visited,
							// and -1 means a fresh list whose page 0 starts at index 0. Moving
							// past the last known page appends lastIndex + 1, the index after the
							// previous page's last shown cell.
							if (window.pageIndex == -1) {
								window.pageIndex = 0;
								window.pageStarts.add(Integer.valueOf(0));
							} else if (window.pageIndex >= window.pageStarts.size()) {
								window.pageStarts.add(Integer.valueOf(window.lastIndex + 1));
							}

							// Clamps pageIndex when it jumped more than one past the known pages.
							if (window.pageIndex >= window.pageStarts.size()) {
								window.pageIndex = window.pageStarts.size() - 1;
							}

							int index;
							int startIndex = index = window.pageStarts.get(window.pageIndex);

							// Walks candidates from the page start, placing each at x on the
							// current row. When a cell would pass rightLimit, the row is closed
							// and layoutRow stretches the cells before it. A too-wide cell that is
							// first on its row (startIndex == index) keeps a row to itself. The
							// loop stops when maxRows rows are closed, leaving the overflowing
							// cell for the next page, or when the list ends.
							while (true) {
								Candidate candidate;
								// Only an ArrayList is bounds-checked; other lists are expected to yield null past their end
								if (window.candidates.getClass().equals(ArrayList.class)
										&& index >= window.candidates.size()) {
									candidate = null;
								} else {
									candidate = window.candidates.get(index);
								}

								// A null candidate marks the end of the list.
								if (candidate != null) {
									if (window.firstIndex == -1) {
										window.firstIndex = index;
									}

									gc.setFont(window.theme.font);
									text = candidate.getDisplayText().toString();
									String displayCopy = new StringBuilder("").append(text).toString();
									int cellWidth = gc.textExtent(displayCopy, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x + horizontalPadding;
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
										x = area.x;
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

								// The list ended within this page, so this page is the last one.
								window.allShown = true;
								window.lastPage = window.pageIndex;
								// Index 0 means the list produced nothing at all, so the paging
								// state is reset.
								if (index == 0) {
									window.pageIndex = -1;
									window.pageStarts.clear();
								} else if (index == window.pageStarts.get(window.pageIndex)) {
									// The page turned out empty: step back to the previous one and repaint
									--window.pageIndex;
									window.pageStarts.remove(window.pageStarts.size() - 1);
									if (window.savedAnchor != null) {
										window.anchorPoint = window.savedAnchor;
									}

									redraw();
									return;
								}
								break;
							}

							if (window.pageIndex != -1) {
								window.lastIndex = index - 1;
							}

							// Lays out the final row, which the loop leaves open both at the end
							// of the list and when it stops on maxRows.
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

		/**
		 * Stretches cells first..last to span from the first cell's left edge to right, each in
		 * proportion to its measured width. The last cell takes whatever remains, so rounding
		 * leaves no gap; e.g. widths 40 and 60 over 200 pixels become 80 and 120. It then picks a
		 * selection if none exists and draws every cell without a background fill.
		 */
		private void layoutRow(GC gc, int first, int last, int right) {
			float totalWidth = 0.0F;

			int index;
			Candidate candidate;
			for (index = first; index <= last; ++index) {
				candidate = window.candidates.get(index);
				totalWidth += candidate.width;
			}

			float left = window.candidates.get(first).left;
			float availableWidth = right - left;

			// Stretch the row's cells proportionally so that the row fills the available width
			for (index = first; index <= last - 1; ++index) {
				candidate = window.candidates.get(index);
				candidate.left = left;
				candidate.width = availableWidth * candidate.width / totalWidth;
				left += candidate.width;
			}

			candidate = window.candidates.get(last);
			candidate.left = left;
			candidate.width = right - left;
			// With no anchor, the row's first cell is selected. With an anchor, window.selectAt is
			// tried on the row. If nothing is selected on the last page, the cell nearest
			// savedAnchor is chosen, or the row's last cell when there is no saved anchor.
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
									Candidate other = window.candidates.get(index);
									// Uses squared distances, so no square root is needed; e.g.
									// centre (130, 40) against anchor (100, 30) gives 900 + 100 =
									// 1000.
									int centerX = (int) other.left + (int) (other.width / 2.0F);
									int centerY = (int) other.top + (int) (other.height / 2.0F);
									int dx = centerX - window.anchorPoint.x;
									int dy = centerY - window.anchorPoint.y;
									int distance;
									if ((distance = dx * dx + dy * dy) < minDistance) {
										minDistance = distance;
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

		/**
		 * Draws one cell. A selected cell gets the selection fill and moves anchorPoint to its
		 * centre; layoutRow and drawCandidateAt check anchorPoint before calling window.selectAt.
		 * Other cells are filled only when drawBackground is set. Text is centred in the cell, the
		 * key label sits left of the text near the top, and a type letter goes at the top right
		 * for '+', 'U' and 'C' candidates.
		 */
		private void drawCandidate(GC gc, boolean active, int index, boolean drawBackground) {
			Candidate candidate = window.candidates.get(index);
			boolean selected = window.selectedIndex >= 0 && index == window.selectedIndex;
			if (selected) {
				if (window.anchorPoint == null) {
					window.anchorPoint = new Point(0, 0);
				}

				window.anchorPoint.x = (int) (candidate.left + candidate.width / 2.0F);
				window.anchorPoint.y = (int) (candidate.top + candidate.height / 2.0F);
				gc.setBackground(window.theme.selectedColor);
				gc.fillRectangle((int) candidate.left, (int) candidate.top, (int) candidate.width, (int) candidate.height);
			} else if (drawBackground) {
				gc.setBackground(window.theme.backgroundColor);
				gc.fillRectangle((int) candidate.left, (int) candidate.top, (int) candidate.width, (int) candidate.height);
			}

			String text = candidate.getDisplayText().toString();
			gc.setFont(window.theme.font);
			Color fg = selected ? window.theme.highlightTextColor : window.theme.textColor;
			gc.setForeground(fg);
			// The width is measured before the foreground is replaced: '+' uses the page colour,
			// forecasting candidates the page highlight colour, and all others keep fg.
			int textWidth = gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x;
			boolean isPlus = candidate.type == '+';
			gc.setForeground(isPlus ? window.theme.pageColor : (candidate.forecasting ? window.theme.pageHighlightColor : fg));
			int textX = (int) (candidate.left + (candidate.width - textWidth) / 2.0F);
			gc.drawText(text, textX, (int) (candidate.top + (window.rowHeight - fontHeight) / 2), true);
			// keyOffset is the cell's position on the page, 0 at firstIndex; maxKeyOffset keeps
			// the largest offset drawn so far.
			int keyOffset = index - window.firstIndex;
			if (window.maxKeyOffset < keyOffset) {
				window.maxKeyOffset = keyOffset;
			}

			String label;
			if (!(label = CandidateWindow.keyLabel(window, keyOffset)).isEmpty()) {
				gc.setFont(window.theme.commentFont);
				char labelKey = label.charAt(0);
				// When not active, labels use the accent colour, except digit labels while
				// numberLabels is on, which keep the normal colours.
				boolean isNumberLabel = window.numberLabels && labelKey >= '0' && labelKey <= '9';
				if (!active && !isNumberLabel) {
					gc.setForeground(window.theme.accentColor);
				} else if (selected) {
					gc.setForeground(window.theme.highlightTextColor);
				} else {
					gc.setForeground(window.theme.textColor);
				}

				gc.drawText(label, textX - gc.textExtent(label, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x - window.inset,
						(int) candidate.top + window.inset, true);
			}

			if (isPlus || candidate.type == 'U' || candidate.type == 'C') {
				gc.setForeground(isPlus ? window.theme.pageColor : fg);
				String typeText = String.valueOf(candidate.type);
				float edge = candidate.left + candidate.width - window.inset;
				gc.drawText(typeText, (int) (edge - gc.textExtent(typeText, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).x),
						(int) (candidate.top + window.inset), true);
			}

		}

		/**
		 * Repaints a single cell with its background for the pendingIndexes path; if nothing is
		 * selected but an anchor exists, window.selectAt is first tried on just this index.
		 */
		private void drawCandidateAt(GC gc, int index) {
			if (window.selectedIndex == -1 && window.anchorPoint != null) {
				window.selectAt(index, index);
			}

			window.highlight = CandidateWindow.computeHighlight(window);
			drawCandidate(gc, window.highlight, index, true);
		}

		/**
		 * Called by CandidateEventListener when the canvas is disposed; the body is empty, so
		 * nothing is released here.
		 */
		static void onDispose() {
		}
	}
