/*
 * Changes an ActionButton's press state according to kind. Kind 0 blocks the button and forces a
 * release, and kind 1 marks it toggled and refreshes its drawable state. Any other kind clears a
 * pending delayed press and releases the button if it is checked.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.layout.ActionButton;
import app.layout2.ScaledLayout;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.MainActivity;

public final class ViewStateTask2 implements Runnable {
  
  public final int kind;
  
  public final ActionButton view;
  
  public ViewStateTask2(ActionButton view, int kind) {
    this.kind = kind;
    this.view = view;
  }
  
  @Override
  public final void run() {
    switch (this.kind) {
    case 0:
      ActionButton view = this.view;
      Bitmap bitmap = GraceReciva.placeholderBitmap;
      view.blocked = true;
      view.setPressed(false);
      view.handleRelease();
      break;
    case 1:
      view = this.view;
      ScaledLayout rootView = MainActivity.rootView;
      view.toggled = true;
      view.refreshDrawableState();
      break;
    default:
      view = this.view;
      view.delayedPressPending = false;
      // onPressRelease runs only for a checked button, while the pending flag is cleared either
      // way.
      if (view.checked)
        view.onPressRelease();
      break;
    } 
  }
}
