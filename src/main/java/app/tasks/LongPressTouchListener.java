/*
 * Touch listener for an item text view in the Request applet. Down marks the view pressed and
 * schedules the long-press action 60 ms later; up cancels that schedule and, when the finger is
 * still inside, selects the item, records its Integer tag as idleCounter, sets a pending-action
 * bit and plays a click sound. A move outside the view is turned into a synthetic cancel, which
 * unpresses the view and restores its normal style unless it is the current item. It always
 * returns false, so the events are not consumed.
 */
package app.tasks;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.JalrarenHelper.SoundPlayer;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.regex.Matcher;

public final class LongPressTouchListener implements View.OnTouchListener {

    public final AXTextView  view;
    public final Request    request;
    public final Runnable    longPressAction;

    /**
     * @param target  the enclosing Request instance
     * @param payload dispatch-specific object #1
     * @param context dispatch-specific object #2
     */
    public LongPressTouchListener(
            final Request target,
            final AXTextView payload,
            final Runnable   context) {
        this.request           = target;
        this.view              = payload;
        this.longPressAction   = context;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        // Strict comparisons make the edges count as outside: x equal to 0 or to the view width is
        // outside.
        final boolean inside =
                event.getX() > 0
                        && event.getX() < this.view.getWidth()
                        && event.getY() > 0
                        && event.getY() < this.view.getHeight();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.view.setPressed(true);
                // If the finger lifts before 60 ms, the removeCallbacks on up keeps the long-press
                // action from running at all.
                this.view.postDelayed(this.longPressAction, 60);
                break;
            case MotionEvent.ACTION_UP:
                this.view.removeCallbacks(this.longPressAction);
                if (inside) {
                    this.view.setPressed(false);

                    this.request.applySelectedStyle(this.view);
                    // The view's tag must be an Integer holding the item's index.
                    this.request.idleCounter = ((Integer) this.view.getTag()).intValue();
                    // OR-ing sets this one bit and leaves any other pending bits as they were.
                    this.request.pendingActions |= 0x800000;

                    if (this.request.url != null) {
                        SoundPlayer.playSound(this.request.url);
                    } else if (JalrarenHelper.session != null && JalrarenHelper.session.sessionHandle.clickSound != null) {
                        String result = null;
                        final Matcher m = JalrarenHelper.pattern.matcher(JalrarenHelper.session.sessionHandle.clickSound);
                        while (m.find())
                            result = m.group(1);

                        SoundPlayer.playSound(result);

                    } else if (JalrarenHelper.sounds) {
                        SoundPlayer.playClickSound();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.view.setPressed(false);
                this.view.removeCallbacks(this.longPressAction);

                // The currently selected item keeps its selected look; only other items return to
                // normal style.
                if (((Integer) this.view.getTag()).intValue() != this.request.currentIndex)
                    this.request.applyNormalStyle(this.view);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    // The copy is rerouted through this same method as a cancel and recycled
                    // afterwards; each later move outside repeats the cancel.
                    final MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

                    this.onTouch(v, cancelEvent);
                    cancelEvent.recycle();
                }
                break;
        }
        // Returning false leaves the events unconsumed, so the view's own click and long-click
        // handling still see them.
        return false;
    }
}
