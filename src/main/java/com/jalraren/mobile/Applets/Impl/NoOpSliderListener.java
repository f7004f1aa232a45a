package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderWidget;
import app.layout2.LayoutListener;

/**
 * Implements every callback as empty, so slider events have no effect.
 */
public final class NoOpSliderListener implements LayoutListener {
    @Override
    public final void onItemChanged(SliderWidget sliderWidget, int position, boolean fromUser) {
    }

    @Override
    public final void onShown() {
    }

    @Override
    public final void onHidden() {
    }
}
