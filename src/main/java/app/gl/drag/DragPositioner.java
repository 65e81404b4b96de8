/*
 * Decides where a dragged item may land in a single-row dock and pushes aside items it would
 * cover. Callers register entries, call loadPrefs for the dock size and enable flag, then
 * startDrag with the item, dragTo as it moves and dropAt on release. Positions are compared as
 * inclusive cell rectangles. relocateItems gathers the covered items and asks findFreeSlot for
 * each, which walks candidateCells and checks canPlaceAt. Each tentative column is parked in
 * cellIndex and copied to rank only if every item found a slot and the listener accepts the dock
 * position. Highlight, dock and move decisions are reported through PositionListener.
 */
package app.gl.drag;

import android.graphics.Rect;

import g.app.gl.home.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DragPositioner {

	public interface PositionListener {
		void setHighlighted(ItemInfo info);

		boolean canDockAt(int i);

		void onItemMoved(ItemInfo itemInfo);

		boolean isDockMode();

	}
	
	private final PositionListener listener;


	private List<DragController.DragEntry> entries;
	
	
	
	public DragPositioner(PositionListener listener) {
		entries = new ArrayList<>();
		this.listener = listener;
		dockEnabled = true;
	}


	private ItemInfo dragItem;
	private int dragX, dragY;
	private int itemWidth, itemHeight;
	private int dockItemCount;
	private int maxRows;

	/**
	 * Removing before adding keeps one copy of an entry, matched by equals, and moves it to the
	 * end.
	 */
	public void addEntry(DragController.DragEntry entry) {
		entries.remove(entry);
		entries.add(entry);
	}

	/**
	 * Edges are inclusive: on each axis, the rectangles overlap when any endpoint of one lies
	 * inside the other. For example, 0..1 and 1..2 overlap at 1. Callers therefore subtract 1 from
	 * right and bottom, so neighbouring cells such as 0..0 and 1..1 do not overlap.
	 */
	private boolean overlaps(Rect r1, Rect r2) {
		boolean xOverlap = false;
		boolean yOverlap = false;

		if (r1.left >= r2.left && r1.left <= r2.right) {
			xOverlap = true;
		} else if (r1.right >= r2.left && r1.right <= r2.right) {
			xOverlap = true;
		} else if (r2.left >= r1.left && r2.left <= r1.right) {
			xOverlap = true;
		} else if (r2.right >= r1.left && r2.right <= r1.right) {
			xOverlap = true;
		}

		if (r1.top >= r2.top && r1.top <= r2.bottom) {
			yOverlap = true;
		} else if (r1.bottom >= r2.top && r1.bottom <= r2.bottom) {
			yOverlap = true;
		} else if (r2.top >= r1.top && r2.top <= r1.bottom) {
			yOverlap = true;
		} else if (r2.bottom >= r1.top && r2.bottom <= r1.bottom) {
			yOverlap = true;
		}

		return yOverlap && xOverlap;
	}

	/**
	 * The first rectangle sits at (i, j) with the dragged item's stored size; the second sits at
	 * (k, l) and is i1 wide and j1 tall.
	 */
	private boolean notOverlapping(int i, int j, int k, int l, int i1,
                                   int j1) {
		Rect r1 = new Rect();
		Rect r2 = new Rect();
		r1.left = i;
		r1.top = j;
		r1.right = r1.left + itemWidth - 1;
		r1.bottom = r1.top + itemHeight - 1;
		r2.left = k;
		r2.top = l;
		r2.right = r2.left + i1 - 1;
		r2.bottom = r2.top + j1 - 1;
		if (overlaps(r1, r2))
			return false;
		else
			return true;
	}

	/**
	 * Clearing dragX to -1 stops the next dragTo from being skipped as a repeat of the same
	 * column.
	 */
	public void reset() {
		dragX = -1;
		
		
	}

	/**
	 * Returns early when the dock is disabled, when x equals the last column seen, or when the
	 * item spans more rows than maxRows. On a free spot, the listener's answer from canDockAt is
	 * ignored here.
	 */
	public void dragTo(int x) {
		if (!dockEnabled)
			return;
		if (dragX == x) {
			return;
		}
		if (itemHeight > maxRows)
			return;
		dragX = x;
		if (isFree(dragX, dragY, itemWidth, itemHeight)) {
			listener.setHighlighted(null);
			listener.canDockAt(dragX);
		} else {
			relocateItems(dragX, dragY, itemWidth, itemHeight);
		}
	}

	/**
	 * Records the final width and column, then reports whether the drop is accepted. It asks the
	 * listener directly when nothing but the dragged item occupies the spot; otherwise the result
	 * comes from relocateItems.
	 */
	public boolean dropAt(int width, int x) {
		itemWidth = width;
		dragX = x;
		if (isFreeDock(dragX, dragY)) {
			return listener.canDockAt(dragX);
		} else {
			return relocateItems(dragX, dragY, itemWidth, itemHeight);
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	private boolean inRange(int x, int maxRange) {
		return ((x >= 0) && (x <= maxRange));
	}

	// Cells around the item's position, in growing rings of distance r
	private List<Integer[]> candidateCells(ItemInfo info) {
		List<Integer[]> l = new ArrayList<>();
		int px = info.getCellX();
		int py = info.getCellY();
		// maxX and maxY are the last start cells that keep the whole span inside the dock. For
		// example, with 5 dock items and span 1, maxX is 4.
		int maxX = (dockItemCount - info.getSpanX());
		int maxY = (maxRows - info.getSpanY());
		// The ring radius grows far enough to reach either bound on both axes from the item's own
		// position.
		int maxDistance = Math.max(Math.max(px, maxX), Math.max(py, maxY));

		for (int r = 1; r <= maxDistance; r++) {
			// Each ring adds columns px+j before px-j, and within each column rows py+i before
			// py-i, so nearer cells come first. For column 2 in a one-row, five-column dock, r=1
			// adds columns 2, 3 and 1, and r=2 reaches 4 and 0.
			for (int j = 0; j <= r; j++) {
				int x = px + j;
				if ((inRange(x, maxX))) {
					for (int i = 0; i <= r; i++) {
						int y = py + i;
						if (inRange(y, maxY)) {
							Integer dest[] = new Integer[]{x, y};
							if (!l.contains(dest)) {
								l.add(dest);
							}
						}
						if ((i != 0)) {
							y = py - i;
							if (inRange(y, maxY)) {
								Integer dest[] = new Integer[]{x, y};
								if (!l.contains(dest)) {
									l.add(dest);
								}
							}
						}
					}
				}
				if ((j != 0)) {
					x = px - j;
					if ((inRange(x, maxX))) {
						for (int i = 0; i <= r; i++) {
							int y = py + i;
							if (inRange(y, maxY)) {
								Integer dest[] = new Integer[]{x, y};
								if (!l.contains(dest)) {
									l.add(dest);
								}
							}
							if (i != 0) {
								y = py - i;
								if (inRange(y, maxY)) {
									Integer dest[] = new Integer[]{x, y};
									if (!l.contains(dest)) {
										l.add(dest);
									}
								}
							}
						}
					}
				}
			}
		}
		l.remove(new Integer[]{px, py});
		l.remove(new Integer[]{dragX, dragY});
		return l;
	}

	/**
	 * Unlike notOverlapping, both sizes are given explicitly: (i, j) is k by l, and (i1, j1) is k1
	 * by l1.
	 */
	private boolean overlapsRect(int i, int j, int k, int l, int i1, int j1,
                                 int k1, int l1) {
		Rect r1 = new Rect();
		Rect r2 = new Rect();
		r1.left = i;
		r1.top = j;
		r1.right = r1.left + k - 1;
		r1.bottom = r1.top + l - 1;
		r2.left = i1;
		r2.top = j1;
		r2.right = r2.left + k1 - 1;
		r2.bottom = r2.top + l1 - 1;
		return overlaps(r1, r2);
	}

	/**
	 * Tests the rectangle against every registered entry's current cell, with no entry skipped.
	 */
	private boolean isFree(int x, int y, int cellWidth, int cellHeight) {
		Rect r1 = new Rect();
		r1.left = x;
		r1.top = y;
		r1.right = r1.left + cellWidth - 1;
		r1.bottom = r1.top + cellHeight - 1;
		for (DragController.DragEntry entry : entries) {
			Rect r2 = new Rect();
			r2.left = entry.getItemInfo().getCellX();
			r2.top = entry.getItemInfo().getCellY();
			r2.right = r2.left + entry.getItemInfo().getSpanX() - 1;
			r2.bottom = r2.top + entry.getItemInfo().getSpanY() - 1;
			if (overlaps(r2, r1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An item that already has a different rank/screenIndex keeps that spot if it stays clear of
	 * the dragged item. Otherwise the first candidate column, tried in row 0, that avoids both the
	 * drag and the other items wins. Returns null when no candidate fits.
	 */
	private int[] findFreeSlot(ItemInfo info) {

		int sx = info.getSpanX();
		int sy = info.getSpanY();

		if (isMoved(info) && (notOverlapping(dragX, dragY, info.getRank(), info.getScreenIndex(), sx, sy))) {
			return new int[]{info.getRank(), info.getScreenIndex()};
		}

		List<Integer[]> candidates = candidateCells(info);

		for (Integer[] i : candidates) {
			if (notOverlapping(dragX, dragY, i[0], 0, sx, sy)
					&& canPlaceAt(i[0], 0, info)) {
				return new int[]{i[0], 0};
			}
		}

		return null;
	}

	/**
	 * True when the item's rank/screenIndex differ from its cellX/cellY.
	 */
	private boolean isMoved(ItemInfo info) {
		return ((info.getCellX() != info.getRank())
				|| (info.getCellY() != info.getScreenIndex()));
	}

	/**
	 * Collects every other entry whose cell overlaps the target rectangle. In dock mode, unless
	 * the dragged class name starts with the bang marker, hitting a folder item or any item
	 * without the marker highlights that item and aborts. Before aborting, the items gathered so
	 * far have their cellIndex/rowIndex restored.
	 */
	private boolean relocateItems(int i, int j, int width, int height) {

		List<ItemInfo> layouts = new ArrayList<>();

		Rect r1 = new Rect();
		r1.left = i;
		r1.top = j;
		r1.right = r1.left + width - 1;
		r1.bottom = r1.top + height - 1;

		for (DragController.DragEntry entry : entries) {
			if (dragItem.getId() == entry.getItemInfo().getId()) {
				continue;
			}

			Rect r2 = new Rect();
			r2.left = entry.getItemInfo().getCellX();
			r2.top = entry.getItemInfo().getCellY();
			r2.right = r2.left + entry.getItemInfo().getSpanX() - 1;
			r2.bottom = r2.top + entry.getItemInfo().getSpanY() - 1;

			if (overlaps(r2, r1)) {

				// Outside dock mode, any highlight is cleared and the covered item is always
				// queued to be moved.
				if (listener.isDockMode()) {
					if (!kotlin.text.StringsKt.startsWith(dragItem.getClassName(), AppSettings.INSTANCE.getBangMarker(), false)) {
						if (Objects.equals(entry.getItemInfo().getClassName(), AppSettings.INSTANCE.getFolderPackage())) {
							for (ItemInfo info : layouts) {
								info.setCellIndex(info.getCellX());
								info.setRowIndex(info.getCellY());
							}
							listener.setHighlighted(entry.getItemInfo());
							return false;
						}
						if (!kotlin.text.StringsKt.startsWith(entry.getItemInfo().getClassName(), AppSettings.INSTANCE.getBangMarker(), false)) {
							for (ItemInfo info : layouts) {
								info.setCellIndex(info.getCellX());
								info.setRowIndex(info.getCellY());
							}
							listener.setHighlighted(entry.getItemInfo());
							return false;
						}
					}
				} else {
					listener.setHighlighted(null);
				}

				layouts.add(entry.getItemInfo());
			}
		}
		// offset counts the items that got a slot; the move is committed only when it equals size.
		int size = layouts.size();
		int offset = 0;
		for (ItemInfo info : layouts) {

			int[] position = findFreeSlot(info);

			if (position != null) {
				info.setCellIndex(position[0]);
				offset++;
			}
		}

		// Commit step: each tentative column becomes the rank, cellIndex returns to cellX, and the
		// listener is told the item moved. When any item failed or the listener refuses, every
		// tentative column is rolled back instead.
		if ((size == offset) && listener.canDockAt(dragX)) {
			for (ItemInfo info : layouts) {
				info.setRank(info.getCellIndex());
				info.setCellIndex(info.getCellX());
				listener.onItemMoved(info);
			}
			return true;
		} else {
			for (ItemInfo info : layouts) {
				info.setCellIndex(info.getCellX());
			}
		}

		return false;
	}

	/**
	 * dragX starts at -1 so the first dragTo always runs; dragY is fixed at 0 because the dock has
	 * one row.
	 */
	public void startDrag(ItemInfo info) {
		dragX = -1;
		dragY = 0;
		itemWidth = info.getSpanX();
		itemHeight = info.getSpanY();
		dragItem = info;
	}

	private boolean dockEnabled;

	/**
	 * The defaults are 5 items and the dock enabled, and maxRows is always 1. Until this runs,
	 * maxRows is 0, so dragTo ignores any item whose row span is 1 or more.
	 */
	public void loadPrefs() {
		dockItemCount = (AppSettings.INSTANCE.getPrefs().getInt("DOCKITEMSNO", 5));
		dockEnabled = AppSettings.INSTANCE.getPrefs().getBoolean("DOCK", true);
		maxRows = 1;
	}

	/**
	 * Same test as isFree, except that the dragged item's own entry is skipped by id so it cannot
	 * block itself.
	 */
	private boolean isFreeDock(int x, int y) {
		Rect r1 = new Rect();
		r1.left = x;
		r1.top = y;
		r1.right = r1.left + itemWidth - 1;
		r1.bottom = r1.top + itemHeight - 1;
		for (DragController.DragEntry entry : entries) {
			if (dragItem.getId() == entry.getItemInfo().getId()) {
				continue;
			}
			Rect r2 = new Rect();
			r2.left = entry.getItemInfo().getCellX();
			r2.top = entry.getItemInfo().getCellY();
			r2.right = r2.left + entry.getItemInfo().getSpanX() - 1;
			r2.bottom = r2.top + entry.getItemInfo().getSpanY() - 1;
			if (overlaps(r2, r1)) {
				return false;
			}
		}
		return true;
	}

	public void removeEntry(DragController.DragEntry entry) {
		entries.remove(entry);
	}

	/**
	 * Replaces the list with a new one instead of emptying the existing one.
	 */
	public void clearEntries() {
		entries = null;
		entries = new ArrayList<>();
	}

	/**
	 * Tests whether info fits at (i, j) against every other entry. The other entry's tentative
	 * cellIndex/rowIndex spot counts when it differs from its cell. Its effective spot is its
	 * rank/screenIndex when the drag covers its current cell, and its current cell otherwise.
	 */
	private boolean canPlaceAt(int i, int j, ItemInfo info) {
		Rect r1 = new Rect();
		r1.left = i;
		r1.top = j;
		r1.right = r1.left + info.getSpanX() - 1;
		r1.bottom = r1.top + info.getSpanY() - 1;

		for (DragController.DragEntry entry : entries) {
			if (entry.getItemInfo().getId() == info.getId()) {
				continue;
			}

			if (!(((entry.getItemInfo().getCellX() == entry.getItemInfo().getCellIndex()) && (entry.getItemInfo().getCellY() == entry.getItemInfo().getRowIndex()))))
				if ((overlapsRect(i, j, info.getSpanX(), info.getSpanY(),
						entry.getItemInfo().getCellIndex(), entry.getItemInfo().getRowIndex(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY()))) {
					return false;
				}

			int cx = 0, cy = 0;

			Rect r2 = new Rect();

			// A moved entry also blocks the candidate at its rank spot, but only while the dragged
			// item sits on the entry's current cell.
			if (isMoved(entry.getItemInfo())) {
				if ((overlapsRect(i, j, info.getSpanX(), info.getSpanY(), entry.getItemInfo().getRank(), entry.getItemInfo().getScreenIndex(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY()))
						&& !(notOverlapping(dragX, dragY, entry.getItemInfo().getCellX(), entry.getItemInfo().getCellY(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY()))) {
					return false;
				}
				if (!(notOverlapping(dragX, dragY, entry.getItemInfo().getCellX(), entry.getItemInfo().getCellY(), entry.getItemInfo().getSpanX(), entry.getItemInfo().getSpanY()))) {
					cx = entry.getItemInfo().getRank();
					cy = entry.getItemInfo().getScreenIndex();
				} else {
					cx = entry.getItemInfo().getCellX();
					cy = entry.getItemInfo().getCellY();
				}
			} else {
				cx = entry.getItemInfo().getCellX();
				cy = entry.getItemInfo().getCellY();
			}

			r2.left = cx;
			r2.top = cy;
			r2.right = r2.left + entry.getItemInfo().getSpanX() - 1;
			r2.bottom = r2.top + entry.getItemInfo().getSpanY() - 1;

			if (overlaps(r1, r2)) {
				return false;
			}

		}
		return true;
	}

}
