/*
 * Turns key-down events on an InputTextView into edits of its shared text buffer and calls to a
 * KeyCallback, consuming the keys it handles. Enter also hides the soft keyboard, and '/' is
 * swallowed without reaching the callback.
 */
package app.device;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class TextViewKeyListener implements View.OnKeyListener
{
    public final InputTextView textView;
    public final KeyCallback callback;

    public TextViewKeyListener(InputTextView textView, KeyCallback callback)
    {
        this.textView = textView;
        this.callback = callback;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        InputTextView textView = this.textView;
        KeyCallback callback = this.callback;

        // Only key-down is handled. Other actions return false and fall through to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int i = PathSpannableBuilder.NONE;
            // A '/' is consumed with no buffer change and no callback, which keeps it out of the
            // typed text.
            if (event.getUnicodeChar() == '/')
            {
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
                InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                textView.imeVisible = false;
                // The callback runs before the buffer is cleared, so it can still read the full
                // line that was entered.
                callback.onKeyTyped(keyCode, (char) 0);
                // Clear the text buffer
                if (textView.textBuffer != null)
                {
                    textView.textBuffer.delete(0, textView.textBuffer.length());
                }

                return true;
            }

            else if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                // A null buffer is skipped and the callback still gets the key. An empty buffer is
                // left as it is.
                if (textView.textBuffer != null)
                {
                    if (textView.textBuffer.length() > 0)
                    {
                        textView.textBuffer.deleteCharAt(textView.textBuffer.length() - 1);
                    }
                }

                //Send as special key
                callback.onKeyTyped(keyCode, (char) 0);
                return true;
            }
            else
            {
                int c = event.getUnicodeChar();
                // getUnicodeChar returns 0 for keys with no character, such as arrows, so those
                // return false unhandled.
                if (c > 0)
                {
                    // Append to the text buffer
                    if (textView.textBuffer != null)
                    {
                        textView.textBuffer.append((char) c);
                    }
                    callback.onKeyTyped(keyCode, (char) c);
                    return true;
                }
            }
        }
        return false;
    }
}
