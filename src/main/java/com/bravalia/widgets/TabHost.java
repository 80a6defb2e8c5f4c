package com.bravalia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose direct children are the tabs; only the current tab is visible. Tab 1 is the home
 * tab and is current after inflation.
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
