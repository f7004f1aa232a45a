/*
 * Touch listener that runs a layout item's action string on press or release. The trigger phase
 * comes from the item's state alpha. The action key is split by the shared pattern, with the first
 * token defaulting to PLAY_SOUND. Actions are skipped while an animation or another action is in
 * progress.
 */
package app.action;

import android.view.MotionEvent;
import android.view.View;

import app.core.CommandUtils;
import app.layout.NodeLayoutItem;
import app.layout2.ScaledLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import java.util.regex.Matcher;

public final class SoundTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final NodeLayoutItem model;

    public SoundTouchListener(MainActivity activity, NodeLayoutItem model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        MainActivity activity = this.activity;
        NodeLayoutItem item = this.model;
        ScaledLayout rootView = MainActivity.rootView;
        Class<MainActivity> lock = MainActivity.class;
        boolean ready = false;
        // Action 0 is a press and 1 a release. The state's alpha 1 fires on press and 0 on release.
        switch (event.getActionMasked()) {
            case 0:
                ready = item.state.alpha == 1;
                break;
            case 1:
                ready = item.state.alpha == 0;
                break;
        }
        if (ready) {
            // Nothing runs while any animation is counted or this activity already has an action
            // pending; such touches are dropped, not queued.
            synchronized (lock) {
                ready = MainActivity.animationCount == 0 && activity.pendingActions == 0;
            }
            if (ready) {
                synchronized (lock) {
                    activity.pendingActions++;
                }
                // Room for seven matches; an eighth would overflow the array.
                String[] parts = new String[7];
                Matcher matcher = JalrarenHelper.pattern.matcher(item.state.key);
                int count = 0;
                while (matcher.find()) {
                    parts[count] = matcher.group(1);
                    count += 1;
                }
                // At least a command and one argument are needed. An unknown first token becomes
                // PLAY_SOUND, e.g. ["click", "a.wav"] runs as PLAY_SOUND a.wav.
                if (count > 1) {
                    if (CommandUtils.parseCommandType(parts[0]) == -1) {
                        parts[0] = "PLAY_SOUND";
                    }
                    activity.runActions(parts, count, item);
                }
                // The count is clamped so it never drops below zero.
                synchronized (lock) {
                    MainActivity mainActivity = activity;
                    mainActivity.pendingActions -= 1;
                    if (activity.pendingActions < 0) {
                        activity.pendingActions = 0;
                    }
                }
            }
            // A triggering event returns false even when it was dropped; all other events are
            // consumed.
            return false;
        }
        return true;
    }
}
