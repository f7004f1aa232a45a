/*
 * A Page2 whose detach view is made clickable. YogaAnimatedView reads and writes its parentLayout
 * and its volatile animating flag. getParentView returns detach's parent only when that parent is
 * a YogaAnimatedView, and otherwise null.
 */
package app.layout;

import android.content.Context;
import android.view.ViewParent;

import app.action.LayoutInfo;

public final class HostView extends Page2
{
  public Container parentLayout;
  public volatile boolean animating=false;

  public HostView(Context host, LayoutInfo envelope)
  {
    super(host, envelope);
    detach.setClickable(true);
  }

  public final YogaAnimatedView getParentView()
  {
    ViewParent parentLayout;
    if((parentLayout=detach.getParent()) instanceof YogaAnimatedView)
      return(YogaAnimatedView)parentLayout;
    return null;
  }
}
