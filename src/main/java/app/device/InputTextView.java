/*
 * Provides a text view that draws nothing and takes keyboard input. It sends each key through
 * TextViewKeyListener to a KeyCallback and shares a StringBuilder, supplied by the caller, as its
 * typed-text buffer.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.jalraren.mobile.UIElements.AXTextView;

@SuppressLint ("ViewConstructor")
public final class InputTextView extends AXTextView
{
    public StringBuilder textBuffer;
    public boolean imeVisible;

    public InputTextView(Context context, StringBuilder buffer, KeyCallback keyListener)
    {
        super(context);
        imeVisible = false;
        textBuffer = buffer;

        setOnKeyListener(new TextViewKeyListener(this, keyListener));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection conn = new EditableInputConnection(this);

        outAttrs.actionLabel = null;
        // An input type of 0 asks the input method for raw key events rather than text editing, so
        // typing reaches the key listener.
        outAttrs.inputType = 0;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return conn;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Back closes the soft keyboard, so the flag is cleared before the normal handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            imeVisible = false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        // Never display the text view
    }
}
