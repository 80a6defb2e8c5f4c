package com.bravalia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame whose direct children are the tabs; only the current tab is visible. Tab 1 is the home
 * tab and is current after inflation. A horizontal swipe moves one tab, as the D-pad's left and
 * right keys do in Main: towards the left shows the next tab.
 */
public class TabHost extends FrameLayout {

	/**
	 * Told the index of the tab that became current.
	 */
	public interface OnTabChangeListener {
		void onTabChanged(int tab);
	}

	private int currentTab = 1;

	private OnTabChangeListener listener;

	private float downX;

	private float downY;

	public TabHost(final Context context) {
		super(context);
	}

	public TabHost(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		showCurrentTab();
	}

	/**
	 * Takes the touch from the tab's views once it moves further across than the touch slop and
	 * further across than down.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && isSwipe(event)) {
			setCurrentTab(currentTab + (event.getX() < downX ? 1 : -1));
		}
		return true;
	}

	private boolean isSwipe(final MotionEvent event) {
		final float across = Math.abs(event.getX() - downX);
		return across > ViewConfiguration.get(getContext()).getScaledTouchSlop() && across > Math.abs(event.getY() - downY);
	}

	public void setOnTabChangeListener(final OnTabChangeListener listener) {
		this.listener = listener;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Shows the tab and tells the listener, only when it is not already current.
	 */
	public void setCurrentTab(final int index) {
		selectTab(index, false, true);
	}

	/**
	 * Shows the tab at index. With force the tab is shown again even when it is already current;
	 * with notify the listener is told. Indexes outside the children are ignored.
	 */
	public void selectTab(final int index, final boolean force, final boolean notify) {
		if (index < 0 || index >= getChildCount() || (index == currentTab && !force)) {
			return;
		}
		currentTab = index;
		showCurrentTab();
		if (notify && listener != null) {
			listener.onTabChanged(index);
		}
	}

	private void showCurrentTab() {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int visibility = i == currentTab ? VISIBLE : GONE;
			if (child.getVisibility() != visibility) {
				child.setVisibility(visibility);
			}
		}
	}
}
