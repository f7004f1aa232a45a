package android.support.v4.media;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.action.LayoutInfo;
import app.applet.AppletBase;
import app.applet.DispatchRunnable;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.regex.Matcher;

/**
 * Helpers the build synthesised: the shared touch handling and click sound of the applets' list
 * rows, and StringBuilder starts.
 */
public final class c_2 {
    /**
     * The one instance, handed on where a callback object is passed but never called.
     */
    public static final c_2 a = new c_2();

    /**
     * The task that shows the pressed row in the listener's colour once the press has lasted.
     */
    public static Runnable a(AppletBase.AppletListener listener, AXTextView textView) {
        return new DispatchRunnable(listener, textView, 0);
    }

    /**
     * A press marks the row and shows it pressed after the tap timeout. Lifting the finger selects
     * the row unless the applet is busy; a cancelled touch (the list scrolls) or a busy applet
     * leaves it to onTextUnbound, which keeps the highlight only on the current row.
     */
    public static void b(AppletBase.AppletListener listener, View view, MotionEvent event) {
        AXTextView textView = (AXTextView) view;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            textView.setPressed(true);
            textView.postDelayed(listener.createUpdate(textView), ViewConfiguration.getTapTimeout());
            break;
        case MotionEvent.ACTION_UP:
            textView.setPressed(false);
            if (!listener.isEnabled()) {
                listener.onTextBound(textView);
            } else {
                listener.onTextUnbound(textView);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            textView.setPressed(false);
            listener.onTextUnbound(textView);
            break;
        }
    }

    /**
     * Plays the applet's own sound when it has one, else the layout's click sound (the first group
     * of the last match of the link pattern), else the system click when sounds are on.
     */
    public static void c(String sound, LayoutInfo layout) {
        if (sound != null) {
            JalrarenHelper.SoundPlayer.playSound(sound);
        } else if (layout.clickSound != null) {
            Matcher matcher = JalrarenHelper.pattern.matcher(layout.clickSound);
            String group = null;
            while (matcher.find()) {
                group = matcher.group(1);
            }
            JalrarenHelper.SoundPlayer.playSound(group);
        } else if (JalrarenHelper.sounds) {
            JalrarenHelper.SoundPlayer.playClickSound();
        }
    }
}
