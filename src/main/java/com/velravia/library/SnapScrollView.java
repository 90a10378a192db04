/*
 * Counts pages as whole multiples of itemWidth. After a release or a fling it animates to one
 * page, stores that page in activeItem and reports it to the listener. onTouchEvent and fling
 * share the flung flag, so a fling that happens during a release decides the page instead of the
 * release.
 */
package com.velravia.library;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroller of itemCount pages of itemWidth each that settles on a whole page when a
 * drag or a fling ends, and tells its listener which page it settled on.
 */
public class SnapScrollView extends HorizontalScrollView {

	public interface OnScrollListener {
		void scrolledToPage(int page);
	}

	public OnScrollListener listener;
	public int activeItem;
	private int itemCount;
	private int itemWidth;
	private boolean flung;

	public SnapScrollView(Context context, int itemCount, int itemWidth) {
		super(context);
		this.itemCount = itemCount;
		this.itemWidth = itemWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Cleared before the superclass handles the event, because its handling of ACTION_UP may
		// call the overridden fling(), which sets the flag. The release snap below is then skipped
		// in favour of the fling's snap.
		flung = false;
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
			// Rounds to the nearest page: with itemWidth 300, scrollX 460 gives (460+150)/300 = 2
			// and scrollX 440 gives 1.
			snapTo((getScrollX() + itemWidth / 2) / itemWidth);
		}
		return handled;
	}

	@Override
	public void fling(int velocityX) {
		flung = true;
		// super.fling is not called, so the snap animation replaces the free fling. With itemWidth
		// 300 and scrollX 460, a positive velocity gives 460/300+1 = 2 and any other velocity
		// gives 1.
		snapTo(getScrollX() / itemWidth + (velocityX > 0 ? 1 : 0));
	}

	private void snapTo(int page) {
		// Clamped to 0..itemCount-1. With itemCount 0 the min gives -1 and the max lifts it to 0.
		activeItem = Math.max(0, Math.min(itemCount - 1, page));
		smoothScrollTo(activeItem * itemWidth, 0);
		if (listener != null) {
			listener.scrolledToPage(activeItem);
		}
	}
}
