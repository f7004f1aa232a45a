package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

/**
 * Slider listener that ignores all events.
 */
public final class NoOpSliderListener implements LayoutListener {
    /**
     * Every slider event is dropped whatever its source, so nothing is ever sent.
     */
    @Override public void onItemChanged(SliderView slider, int position, boolean fromUser) { }
    @Override public void onHidden()  { }
    @Override public void onShown()   { }
}
