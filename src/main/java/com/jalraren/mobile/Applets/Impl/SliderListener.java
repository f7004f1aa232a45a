/*
 * Implements LayoutListener with empty callbacks, so visibility and slider events are received but
 * ignored.
 */
package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

public final class SliderListener implements LayoutListener {
	@Override
	public void onHidden() {
	}

	@Override
	public void onShown() {
	}

	/**
	 * The new value is dropped whether or not the user made the change.
	 */
	@Override
	public void onItemChanged(SliderView slider, int newValue, boolean fromUser) {
	}
}
