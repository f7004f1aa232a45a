package androidx.emoji2.text;

import app.layout.Container;
import app.layout2.ScaledLayout;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

/**
 * Runnable the build synthesised from the app's lambdas over one captured value, picked by kind.
 */
public final class k_2 implements Runnable {
    public final Object target;
    public final int kind;

    public k_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 3: {
            // The selected look is applied only if the row is still pressed when this runs.
            AXTextView textView = (AXTextView) this.target;
            if (textView.isPressed()) {
                textView.setBackgroundColor(((JalrarenMediaPlayer.MediaItem) textView.getTag()).style.highlightColor);
                textView.setSelected(true);
            }
            return;
        }
        case 6: {
            Sonos sonos = ((SonosBrowseParser) this.target).sonos;
            JalrarenHelper.handleLink(sonos.extraField2, sonos);
            return;
        }
        case 10:
            ((Container) this.target).updateStyleState(true, 3);
            return;
        case 11:
            // 400 ms after the last touch ended.
            ((ScaledLayout) this.target).touchStarted = false;
            return;
        }
    }
}
