/*
 * Gives a slider a listener whose show, hide and item-change callbacks all do nothing, so slider
 * events are ignored.
 */
package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

public final class AppleTVSliderListener implements LayoutListener {
    @Override
    public final void onHidden() { }

    @Override
    public final void onItemChanged(SliderView hlView, int index, boolean fromUser) { }

    @Override
    public final void onShown() { }
}
