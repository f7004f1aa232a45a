package app.layout;

import android.content.Context;
import android.view.ViewParent;

import app.action.LayoutInfo;

public final class LayoutHostView extends Page2
{
  public int offsetX=0, offsetY=0, stackIndex=0;
  /**
   * Both item sizes start at 0, so any size multiplied by them is 0 until they are set.
   */
  public float itemWidth=0,itemHeight=0;
  public boolean dynamic=false, centred=false;
  public LayoutItem primaryChild=null;
  public LayoutItem secondaryChild=null;
  public LayoutItem tertiaryChild=null;
  public int itemsPerRow=0, itemCount=0, startPage=0;

  public LayoutHostView(Context host, LayoutInfo envelope){
    super(host, envelope);
  }

  @Override
  public final void selectIndex(int index)
  {
    // Selection is forwarded to each child slot that is set; null slots are skipped.
    super.selectIndex(index);
    LayoutItem item;
    if((item=primaryChild)!=null)
      item.selectAt(index);
    if((item=secondaryChild)!=null)
      item.selectAt(index);
    if((item=tertiaryChild)!=null)
      item.selectAt(index);
  }

  public final Page getScrollParent()
  {
    ViewParent parentLayout;
    // Null when detach's direct parent is not a Page.
    if((parentLayout=detach.getParent()) instanceof Page)
      return(Page)parentLayout;
    return null;
  }

  public final int getScaledHeight(){
    // Uses the host's scaleY, not this view's own itemHeight. Example: a layout height of 120.4 at
    // scale 2 gives 241.
    return Math.round(detach.getNode().getLayoutHeight()*host.scaleY);
  }

  public final int getScaledWidth(){
    return Math.round(detach.getNode().getLayoutWidth()*host.scaleX);
  }
}
