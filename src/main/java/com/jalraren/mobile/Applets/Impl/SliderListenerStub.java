/*
 * A listener whose three callbacks do nothing; Nest installs it on sliders so their events are
 * ignored.
 */
package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

public final class SliderListenerStub implements LayoutListener {

	@Override
	public void onShown() {
		
	}

	@Override
	public void onHidden() {
		
	}
	
	/**
	 * Slider changes stop here and are never sent on.
	 */
	@Override
	public void onItemChanged(final SliderView sliderWidget, final int targetId, final boolean state) {
		
	}
}
