/*
 * Handles the Back key in a dialog that holds a ViewFlipper. When Back is released on any page but
 * page 0, it returns to page 0, clears the flipper's tag and consumes the key; otherwise it
 * returns false.
 */
package app.layout;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ViewFlipper;

public final class BackKeyListener implements DialogInterface.OnKeyListener
{
  public final ViewFlipper flipper;

  public BackKeyListener(final ViewFlipper flipper){
    this.flipper=flipper;
  }

  @Override
  public final boolean onKey(DialogInterface dialogInterface, int code, KeyEvent keyEvent) {
    ViewFlipper flipper=this.flipper;
    if(code==KeyEvent.KEYCODE_BACK&&keyEvent.getAction()==KeyEvent.ACTION_UP&&flipper.getDisplayedChild()!=0){
      flipper.setDisplayedChild(0);
      flipper.setTag(null);
      return true;
    }
    return false;
  }
}
