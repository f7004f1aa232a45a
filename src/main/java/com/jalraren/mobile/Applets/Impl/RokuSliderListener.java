/*
 * Slider listener whose three callbacks do nothing, so a slider given it by Roku.onMaxChanged
 * sends no commands.
 */
package com.jalraren.mobile.Applets.Impl;

import app.layout.SliderView;
import app.layout2.LayoutListener;

public final class RokuSliderListener implements LayoutListener {

    @Override
    public final void onItemChanged(SliderView item, int maxValue, boolean progressType) {
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final void onShown() {
    }
}
