/*
 * After every scroll change, checks whether the bottom of the last child lies within the visible
 * area. If it does, the public listener is called with that bottom.
 */
package com.velravia.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it is scrolled to the bottom.
 */
public class ScrollViewListener extends ScrollView {

	public interface OnScrollListener {
		void onEndReached(int viewBottom);
	}

	public OnScrollListener listener;

	public ScrollViewListener(Context context) {
		super(context);
	}

	public ScrollViewListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getChildCount() > 0) {
			int viewBottom = getChildAt(getChildCount() - 1).getBottom();
			// For a child bottom of 2000, a height of 800 and a scroll of 1200: 2000-(800+1200) =
			// 0, so the end is reached. The check runs on every scroll change, so the listener can
			// be called many times while the view sits at the bottom.
			if (listener != null && viewBottom - (getHeight() + getScrollY()) <= 0) {
				listener.onEndReached(viewBottom);
			}
		}
	}
}
