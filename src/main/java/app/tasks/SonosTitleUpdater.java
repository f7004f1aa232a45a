/*
 * Listens to a Sonos stacked page's slider and visibility. When the boolean argument is true,
 * position info is present and the seek bar's maximum is positive, an item change clears
 * hasPositionInfo, sets the 0x40000000 bit in stateFlags and plays a click sound. onShown and
 * onHidden toggle the static ReflectiveGestureDetector.sLongPressHandled flag, and onHidden also
 * sets that same stateFlags bit.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

import app.applet.PageHostView.StackedPageView;
import app.layout2.LayoutListener;
import app.layout2.ReflectiveGestureDetector;
import app.layout.SliderView;

import java.util.regex.Matcher;

public final class SonosTitleUpdater implements LayoutListener {
    public final StackedPageView pageView;
    public final Sonos thread;

    public SonosTitleUpdater(Sonos sonos, StackedPageView stackedPageView) {
        this.thread = sonos;
        this.pageView = stackedPageView;
    }

    @Override
    public final void onItemChanged(SliderView sliderView, int i, boolean z) {
        if (z && this.thread.hasPositionInfo && this.pageView.trackLayout.seekBar.getMax() > 0) {
            // Clearing hasPositionInfo makes later calls do nothing until it is set true again.
            // 1073741824 equals 0x40000000, the bit that onHidden sets.
            this.thread.hasPositionInfo = false;
            this.thread.stateFlags |= 1073741824;
            // A set label takes precedence; otherwise the host's click sound is used, and failing
            // that the default click, but only when sounds are on.
            if (this.thread.label != null) {
                JalrarenHelper.SoundPlayer.playSound(this.thread.label);
                return;
            }
            String str = this.thread.thread.settings.host.clickSound;
            if (str != null) {
                String str2 = null;
                // The loop keeps the last match's first group; with no match, null is passed to
                // playSound.
                Matcher matcher = JalrarenHelper.pattern.matcher(str);
                while (matcher.find()) {
                    str2 = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(str2);
            } else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
    }

    @Override
    public final void onShown() {
        // sLongPressHandled is static, so this setting is shared by every detector, not just this
        // page's.
        ReflectiveGestureDetector.sLongPressHandled = false;
    }

    @Override
    public final void onHidden() {
        Sonos sonos = this.thread;
        sonos.stateFlags |= 0x40000000;
        ReflectiveGestureDetector.sLongPressHandled = true;
    }
}
