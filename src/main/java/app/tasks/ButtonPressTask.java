/*
 * Runs one of several deferred actions on an ActionButton, chosen by kind. Kinds 0 and 1 block the
 * button, clear its pressed state and run its release handling. Kind 2 cancels the press. Any
 * other kind performs an auto-repeat step that ends by re-posting the button's clickState runnable
 * after a delay.
 */
package app.tasks;

import app.layout.ActionButton;

public final class ButtonPressTask implements Runnable {
  public final int kind;
  public final ActionButton view;

  public ButtonPressTask(ActionButton view, int i) {
    this.kind = i;
    this.view = view;
  }

  @Override
  public final void run() {
    // Kinds 0 and 1 run identical steps.
    switch (kind) {
      case 0: {
        ActionButton b = view;
        b.blocked = true;
        b.setPressed(false);
        b.handleRelease();
        break;
      }
      case 1: {
        ActionButton b = view;
        b.blocked = true;
        b.setPressed(false);
        b.handleRelease();
        break;
      }
      case 2: {
        view.onPressCancel();
        break;
      }
      // Only an autoFit button dispatches its action and counts the press, but the delayed re-post
      // at the end happens in either case.
      default: {
        ActionButton b = view;
        b.drawBackground = false;
        if (b.autoFit) {
          b.attached = true;
          b.dispatchAction();
          b.clickable = true;
          b.setManuallyPressed(true);
          String spec;
          // Orientation 0 with an actionSpec runs that spec with flags 16 and then records the
          // click. Otherwise the click is only recorded when sourceCode is not negative.
          if (b.orientation == 0 && (spec = b.actionSpec) != null) {
            b.actionFlags = 16;
            b.runActions(spec, true);
            b.trackClick();
          } else if (b.sourceCode > -1) {
            b.trackClick();
          }
          ++b.pressCount;
        }
        // Repeat faster after the first few presses
        if (b.pressCount < 6) {
          // The count is incremented before this check. So the press that brings pressCount to 5
          // still waits 200 ms, and from a count of 6 onward each repeat waits 50 ms.
          b.postDelayed(b.clickState, 200L);
        } else {
          b.postDelayed(b.clickState, 50L);
        }
      }
    }
  }
}
