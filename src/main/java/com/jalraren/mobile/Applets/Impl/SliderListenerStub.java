package com.jalraren.mobile.Applets.Impl;

import layout.SliderWidget;
import app.layout2.LayoutListener;

public final class SliderListenerStub implements LayoutListener {

	@Override
	public void onShown() {
		
	}

	@Override
	public void onHidden() {
		
	}
	
	@Override
	public void onItemChanged(final SliderWidget sliderWidget, final int targetId, final boolean state) {
		
	}
}
