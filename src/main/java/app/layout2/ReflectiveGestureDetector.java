/*
 * Extends the platform GestureDetector to record pointer positions early in a gesture and, when
 * enabled, to pass move events to the superclass with a reflected boolean field on the detector
 * forced to false. Down events reset the pointer count, and extra pointers that arrive quickly
 * update it. Every path ends in the superclass handler.
 */
package app.layout2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public final class ReflectiveGestureDetector extends GestureDetector {
    public static boolean sLongPressHandled = true;
    public static boolean sDoubleTapHandled = true;
    public static boolean sScrollHandled = true;
    /**
     * Move handling changes only when reflectionActive is true and touchHandlingField is a boolean
     * field readable on this detector; otherwise moves go straight to the superclass.
     */
    public boolean reflectionActive;
    public int pointerCount = 1;
    public int[] pointerYs = new int[4];
    public Field touchHandlingField;

    public ReflectiveGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        super(context, listener);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        boolean result;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets to a single pointer at the down Y.
                this.pointerCount = 1;
                this.pointerYs[0] = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // If reading the field fails, handled stays false and the move is passed on
                // unchanged. Other access failures are printed and the call continues.
                if (this.reflectionActive) {
                    if (this.touchHandlingField != null) {
                        try {
                            handled = this.touchHandlingField.getBoolean(this);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    if (handled) {
                        // Clear the flag while the superclass handles the move, then restore it
                        if (this.touchHandlingField != null) {
                            try {
                                this.touchHandlingField.setBoolean(this, false);
                            } catch (IllegalAccessException e2) {
                                e2.printStackTrace();
                            }
                        }
                        result = super.onTouchEvent(ev);
                        if (this.touchHandlingField != null) {
                            try {
                                this.touchHandlingField.setBoolean(this, true);
                            } catch (IllegalAccessException e22) {
                                e22.printStackTrace();
                            }
                        }
                        return result;
                    }
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Extra pointers count only within 75 milliseconds of the initial down; their Y is
                // stored by action index, and indexes of 4 or more are not stored so pointerYs
                // stays in range.
                if (ev.getEventTime() - ev.getDownTime() < 75) {
                    this.pointerCount = ev.getPointerCount();
                    int index = ev.getActionIndex();
                    if (index < this.pointerYs.length) {
                        this.pointerYs[index] = (int) ev.getY(index);
                        break;
                    }
                }
                break;
        }
        result = super.onTouchEvent(ev);
        return result;
    }
}
