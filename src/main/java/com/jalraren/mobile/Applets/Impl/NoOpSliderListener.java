/*
 * Slider listener whose callbacks all do nothing; Arrowhead.onMaxChanged installs it so slider
 * changes have no effect.
 */
package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

public final class NoOpSliderListener implements LayoutListener {
    @Override
    public final void onItemChanged(SliderView sliderWidget, int position, boolean fromUser) {
    }

    @Override
    public final void onShown() {
    }

    @Override
    public final void onHidden() {
    }
}
