/*
 * Supplies the input connection for a text view whose editable is kept starting with '/', and
 * sends single-character backspaces on older platforms as key events.
 */
package app.device;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public final class EditableInputConnection extends BaseInputConnection
{
    public PathSpannableBuilder editable;

    public EditableInputConnection(View targetView)
    {
        // The false argument makes this a connection that is not a full editor.
        super(targetView, false);
        editable = null;
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength)
    {
        if (android.os.Build.VERSION.SDK_INT < 19)
        {
            // Below API 19, a one-character delete before the cursor becomes a DEL down and up
            // pair so key listeners see it. The && skips the up event if sending the down returns
            // false.
            if (leftLength == 1 && rightLength == 0)
            {
                return (sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
            }
        }
        return super.deleteSurroundingText(leftLength, rightLength);
    }

    @Override
    public Editable getEditable()
    {
        if (editable == null)
        {
            int i = PathSpannableBuilder.NONE;
            editable = new PathSpannableBuilder();
            Selection.setSelection(editable, 1);
        }
        else
        {
            // An emptied editable gets its '/' back, and the cursor goes after it at index 1.
            if (editable.length() == 0)
            {
                int i = PathSpannableBuilder.NONE;
                editable.append("/");
                Selection.setSelection(editable, 1); // Cursor placed after the '/'
            }
        }
        return editable;
    }
}
