package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

/**
 * Every callback is empty, so slider changes are ignored here.
 */
public final class SliderListener implements LayoutListener {

	@Override
	public final void onItemChanged(SliderView slider1, int i, boolean flag) {
	}

	@Override
	public final void onShown() {
	}

	@Override
	public final void onHidden() {
	}
}
