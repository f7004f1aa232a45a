/*
 * Wraps a flex layout node as a layout item that is shown and hidden with animated transitions,
 * either in place or as a popup anchored to one edge. The low five bits of edgeMask choose the
 * mode: 0x01 animates in place, while 0x02, 0x04, 0x08 and 0x10 mark right, bottom, left and top
 * popups. Popups get a margin on their edge, are registered as popup items when copied and are
 * shifted by their own size in onLayout. The id, parent container and animating flag live on the
 * HostView, so copies made by copyWith share them. Showing runs showWithTransition, which builds
 * an animation through applyTransition; the animation callbacks then set visibility, the hardware
 * layer and a global animation counter. An exit ends in markHidden, which a later layout pass
 * turns into GONE.
 */
package app.layout;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.d1_2;

import app.device.NodeStyle;
import app.layout2.LayoutFragment;
import app.flex.FlexLayout;
import com.jalraren.mobile.JalrarenApplication;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobileapp.R;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaValue;

public final class YogaAnimatedView extends FlexLayout implements LayoutItem
{
  /**
   * Loaded once, when the class initialises, from the application context, so that context must
   * already be set before this class is first used.
   */
  public static final Interpolator DECELERATE_INTERPOLATOR = AnimationUtils.loadInterpolator(JalrarenApplication.appContext, android.R.anim.decelerate_interpolator);

  public YogaAnimatedView(Context context)
  {
    super(context, null, 0);
    // With no measure function, Yoga sizes this node from its style and its children.
    containerNode.setMeasureFunction(null);
    containerNode.setOverflow(YogaOverflow.HIDDEN);
  }

  public HostView host;

  /**
   * Margin applied only by applyMargin, and only on the single edge named by edgeMask. When margin
   * is null, applyMargin does nothing.
   */
  public YogaValue margin;
  public float baseValue;
  public NodeStyle attributes;
  /**
   * The low five bits select the mode. 1 is in place; 2, 4, 8 and 16 are the right, bottom, left
   * and top popup edges. A value with more than one of these bits set matches none of the cases in
   * applyMargin, showWithTransition or onLayout.
   */
  public int edgeMask = 0x01;
  /**
   * entering is set by applyTransition and read in onAnimationEnd. hidePending defers GONE to the
   * next layout pass. layingOut guards the nested layout call in onLayout. pendingUpdate links
   * onRecycle to onAttach.
   */
  public boolean entering=true, pendingUpdate=false, hidePending=false, layingOut=false;

  /**
   * The extra-data, zone, preset and source accessors store nothing. The setters ignore their
   * argument, and the getters return the fixed values null, -1, -1 and 0.
   */
  @Override
  public void setExtraData(Object data) {}

  @Override
  public Object getExtraData() {return null;}

  @Override
  public void setZone(int zone) {}

  @Override
  public int getZone() {return -1;}

  @Override
  public void setPreset(int preset) {}

  @Override
  public int getPreset() {return -1;}

  @Override
  public void setSource(int source) {}

  @Override
  public int getSource() {return 0;}

  @Override
  public final void attachTo(Container yogaLayout)
  {
    yogaLayout.attachView(this, containerNode);
  }

  /**
   * Turns the view INVISIBLE at once, so it still takes part in layout. onLayout switches it to
   * GONE at the end of a pass that reaches its tail.
   */
  public final void markHidden()
  {
    hidePending=true;
    setVisibility(INVISIBLE);
  }

  //apply the stored margin to the edge this popup is anchored to
  public final void applyMargin()
  {
    // Only the four single edge bits match. Example: edgeMask 0x28 masks to 8, which sets the LEFT
    // margin, while 0x01 matches no case, so an in-place item gets no margin.
    if(margin!=null)
      switch(edgeMask&0x1F)
      {
        case 8:
        {
          switch(margin.unit)
          {
            case POINT:
            {
              containerNode.setMargin(YogaEdge.LEFT, margin.value);
            }
            break;
            case PERCENT:
            {
              containerNode.setMarginPercent(YogaEdge.LEFT, margin.value);
            }
            break;
            // An AUTO or UNDEFINED unit both become an auto margin, so the value stored in margin
            // is ignored for those units.
            case AUTO:
            case UNDEFINED:
            {
              containerNode.setMarginAuto(YogaEdge.LEFT);
            }
          }
        }
        break;
        case 2:
        {
          switch(margin.unit)
          {
            case POINT:
            {
              containerNode.setMargin(YogaEdge.RIGHT, margin.value);
            }
            break;
            case PERCENT:
            {
              containerNode.setMarginPercent(YogaEdge.RIGHT, margin.value);
            }
            break;
            case AUTO:
            case UNDEFINED:
            {
              containerNode.setMarginAuto(YogaEdge.RIGHT);
            }
          }
        }
        break;
        case 16:
        {
          switch(margin.unit)
          {
            case POINT:
            {
              containerNode.setMargin(YogaEdge.TOP, margin.value);
            }
            break;
            case PERCENT:
            {
              containerNode.setMarginPercent(YogaEdge.TOP, margin.value);
            }
            break;
            case AUTO:
            case UNDEFINED:
            {
              containerNode.setMarginAuto(YogaEdge.TOP);
            }
          }
        }
        break;
        case 4:
        {
          switch(margin.unit)
          {
            case POINT:
            {
              containerNode.setMargin(YogaEdge.BOTTOM, margin.value);
            }
            break;
            case PERCENT:
            {
              containerNode.setMarginPercent(YogaEdge.BOTTOM, margin.value);
            }
            break;
            case AUTO:
            case UNDEFINED:
            {
              containerNode.setMarginAuto(YogaEdge.BOTTOM);
            }
          }
        }
      }
  }

  /**
   * Builds the animation for a transition index and stores it with setAnimation, but does not
   * start it. Index 0 is instant, 1 is a 400 ms fade, 2 is a zoom, and 3 to 10 are slides. Any
   * other index only posts an error through the helper handler, and the view's current animation
   * is left unchanged.
   */
  public final void applyTransition(final int transitionIndex, final boolean in)
  {
    // onAnimationEnd reads this flag to choose between finishing a show and hiding the view.
    entering=in;
    Animation anim;
    AnimationSet animSet;
    Handler handler;
    switch(transitionIndex)
    {
      case 0:// none
      {
        if(!in)
        {
          anim=new AlphaAnimation(1f, 0f);
          // A zero duration still runs through the animation callbacks, so visibility, the
          // animating flag and the counter are updated the same way as for the animated
          // transitions.
          anim.setDuration(0);
          animSet=new AnimationSet(true);
          animSet.addAnimation(anim);
          setAnimation(animSet);
        }
        else
        {
          anim=new AlphaAnimation(0f, 1f);
          anim.setDuration(0);
          animSet=new AnimationSet(true);
          animSet.addAnimation(anim);
          setAnimation(animSet);
        }
      }
      break;
      case 1:// dissolve
      {
        if(!in)
        {
          anim=new AlphaAnimation(1f, 0f);
          anim.setDuration(400);
          animSet=new AnimationSet(true);
          animSet.addAnimation(anim);
          setAnimation(animSet);
        }
        else
        {
          anim=new AlphaAnimation(0f, 1f);
          anim.setDuration(400);
          animSet=new AnimationSet(true);
          animSet.addAnimation(anim);
          setAnimation(animSet);
        }
      }
      break;
      case 2:// zoom
      {
        if(!in)
        {
          // Zooming out shrinks the view from full size to 40% about its centre while fading it,
          // with both parts lasting 400 ms.
          float begin=1f;
          float end=0.4f;
          float xPivot=0.5f;
          float yPivot=0.5f;
          anim=new ScaleAnimation(begin, end, begin, end, Animation.RELATIVE_TO_SELF, xPivot, Animation.RELATIVE_TO_SELF, yPivot);
          anim.setDuration(400);
          Animation second=new AlphaAnimation(1f, 0f);
          second.setDuration(400);
          animSet=new AnimationSet(true);
          animSet.addAnimation(anim);
          animSet.addAnimation(second);
          // The set is built with true, so this decelerate interpolator is shared by both child
          // animations.
          animSet.setInterpolator(DECELERATE_INTERPOLATOR);
          setAnimation(animSet);
        }
        else
        {
          // Zooming in starts at twice the size and settles to full size with no fade.
          float begin=2f;
          float end=1f;
          float xPivot=0.5f;
          float yPivot=0.5f;
          anim=new ScaleAnimation(begin, end, begin, end, Animation.RELATIVE_TO_SELF, xPivot, Animation.RELATIVE_TO_SELF, yPivot);
          anim.setDuration(400);
          animSet=new AnimationSet(true);
          animSet.addAnimation(anim);
          animSet.setInterpolator(DECELERATE_INTERPOLATOR);
          setAnimation(animSet);
        }
      }
      break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      {
        TranslateAnimation translate;
        if(!in)
        {
          // Exit directions by index: 3 and 8 slide down by the view's own height, 4 and 7 slide
          // up, 5 and 10 slide right by the view's own width, and 6 and 9 slide left.
          switch(transitionIndex)
          {
            case 3:
            case 8:
              translate=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 1f);
              break;
            case 4:
            case 7:
              translate=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, -1f);
              break;
            case 5:
            case 10:
              translate=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
              break;
            default:// 6 and 9
              translate=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
          }
          // A second animation is built from the translate with the arguments 400 and 1 to 0, and
          // both are added to one set. The entering branch passes 0 to 1 instead.
          Animation second=android.support.v4.media.e_2.e(translate, 400L, 1f, 0f);
          second.setDuration(400);
          animSet=new AnimationSet(true);
          animSet.addAnimation(translate);
          animSet.addAnimation(second);
          setAnimation(animSet);
        }
        else
        {
          // Entry directions by index: 3 and 7 start one height above and slide down, 4 and 8
          // start one height below, 5 and 9 start one width to the left, and 6 and 10 start one
          // width to the right.
          switch(transitionIndex)
          {
            case 3:
            case 7:
              translate=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0f);
              break;
            case 4:
            case 8:
              translate=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0f);
              break;
            case 5:
            case 9:
              translate=new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
              break;
            default:// 6 and 10
              translate=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
          }
          Animation second=android.support.v4.media.e_2.e(translate, 400L, 0f, 1f);
          second.setDuration(400);
          animSet=new AnimationSet(true);
          animSet.addAnimation(translate);
          animSet.addAnimation(second);
          setAnimation(animSet);
        }
      }
      break;
      default:
      {
        final int unknownTransition=R.string.animation_err;
        // The message is sent only when the helper returns a handler, so with no handler an
        // unknown index passes silently.
        if(((handler=JalrarenHelper.getHandler())!=null))
          handler.obtainMessage(3, 1, 0, getContext().getString(unknownTransition)).sendToTarget();
      }
    }
  }

  /**
   * Shows the item. Popups are handed to the modal layout, and an in-place item animates itself.
   * An edgeMask whose low bits are not a single recognised value does nothing here, beyond
   * clearing hidePending.
   */
  public final void showWithTransition(final int transition)
  {
    // Cleared first, so that a hide left over from an earlier exit cannot turn the newly shown
    // view GONE on the next layout pass.
    hidePending=false;
    int edge=edgeMask&0x1F;
    switch(edge)
    {
      case 0x08:
      case 0x02:
      case 0x04:
      case 0x10:
      {
        setVisibility(VISIBLE);
        LayoutFragment yogaHost=getParentLayout().yogaHost;
        // Sets skipClick on the host before the popup is shown, and passes transition>0 to
        // showPopup to say whether it should animate.
        yogaHost.skipClick=true;
        yogaHost.modalLayout.showPopup(this, transition>0);
      }
      break;
      case 0x01:{
        if(transition>0 && transition<=10)
        {
          // The view stays invisible until onAnimationStart makes it visible. The host's detach
          // view uses a hardware layer until onAnimationEnd drops it.
          setVisibility(INVISIBLE);
          setAnimating(true);
          host.detach.setLayerType(LAYER_TYPE_HARDWARE, null);
          applyTransition(transition, true);
          // Starts the animation that applyTransition has just stored on this view.
          startAnimation(getAnimation());
        }
        else
        {
          // An unknown transition only posts its error and shows the view at once.
          if(transition>10) applyTransition(transition, true);
          setVisibility(VISIBLE);
          setAnimating(false);
        }
        // Both in-place branches recompute layout from the root page, whether or not an animation
        // was started.
        getPage().getRootPage().calculateLayout2();
      }
    }
  }

  @Override
  public YogaNode getNode()
  {
    return containerNode;
  }

  @Override
  public final LayoutItem copyWith(final Container group, final CloneParams clone)
  {
    // Only host, edgeMask, the id and attributes carry over, so the copy shares the HostView and
    // its animating flag and parent. margin and baseValue are not copied.
    YogaAnimatedView result=new YogaAnimatedView(getContext());
    result.host=host;
    result.edgeMask=edgeMask;
    result.setId(result.host.zOrder);
    // 0x1E covers every edge bit, so any popup copy is registered with the group's host. An
    // in-place copy, with edgeMask 0x01, is not registered.
    if((result.edgeMask&0x1E)!=0)
      group.yogaHost.popupItems.add(result);
    if(attributes!=null)
    {
      try
      {
        // The copy gets its own NodeStyle through clone. If clone throws, the stack trace is
        // printed and the copy keeps null attributes.
        result.attributes=(NodeStyle)attributes.clone();
      }
      catch(CloneNotSupportedException e)
      {
        e.printStackTrace();
      }
    }
    return result;
  }

  @Override
  public View getView(){
    return this;
  }

  @Override
  public final void reset(){
    ;
  }

  @Override
  public void setPage(Page2 page){
  }

  @Override
  public int getID(){
    return host.zOrder;
  }

  @Override
  public final void selectAt(int position){
    host.selectIndex(position);
  }

  @Override
  public void setPassive(boolean active){
  }

  @Override
  public final boolean isPassive(){
    return false;
  }

  @Override
  public Page2 getPage(){
    return host.detach.getRootPage();
  }

  @Override
  public Container getParentLayout(){
    return host.parentLayout;
  }

  public Container getPopUpLayout() {
    return host.detach;
  }

  @Override
  public final void onAttach()
  {
    // This runs only after onRecycle has set pendingUpdate, so the detach view is re-attached once
    // per recycle.
    if(pendingUpdate)
    {
      pendingUpdate=false;
      host.detach.onAttach();
    }
  }

  @Override
  public final void onDetach()
  {
    LayoutUtils.applyVisibility(this);
  }

  @Override
  public final void onRecycle()
  {
    // Recycling is skipped for an item with no parent layout. In that case pendingUpdate stays
    // false, and the next onAttach does nothing.
    if(host.parentLayout!=null)
    {
      pendingUpdate=true;
      host.animating=false;
      host.detach.onRecycle();
    }
  }

  @Override
  public void setParentLayout(Container newParent){
    host.parentLayout=newParent;
  }

  @Override
  public final boolean isEnabled2(){
    // The item counts as enabled only while it has a parent layout and the host's detach view
    // reports enabled.
    return(host.parentLayout!=null &&host.detach.isEnabled2());
  }

  /**
   * Writes the zOrder shared by every copy that holds the same host, which changes their ids too.
   */
  public void setID(int ID)
  {
    host.zOrder=ID;
  }

  @Override
  public int getCurrentHighlightColour()
  {
    return LayoutUtils.resolveSpacing(this);
  }

  @Override
  public final void refresh()
  {
    LayoutUtils.scrollToSibling(this);
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // edge popups are laid out offset by their own width or height
    if(!changed || layingOut || !(this.getLayoutParams() instanceof FlexLayout.LayoutParams))
      super.onLayout(changed, left, top, right, bottom);
    else
      switch(edgeMask&0x1F)
      {
        case 8:
        {
          // Example: left=0 and right=200 give width 200, so a left-edge popup is laid out from
          // 200 to 400. layingOut makes the nested layout call take the standard branch, so the
          // shift is not applied twice.
          int width=(right-left);
          layingOut=true;
          layout(left+width, top, right+width, bottom);
          layingOut=false;
        }
        // Returns here; the nested layout call runs with layingOut set, so when it reaches
        // onLayout it takes the standard branch and comes to the hidePending check.
        return;
        case 2:
        {
          int width=(right-left);
          layingOut=true;
          layout(left-width, top, right-width, bottom);
          layingOut=false;
        }
        return;
        case 16:
        {
          int height=(bottom-top);
          layingOut=true;
          layout(left, top+height, right, bottom+height);
          layingOut=false;
        }
        return;
        case 4:
        {
          int height=(bottom-top);
          layingOut=true;
          layout(left, top-height, right, bottom-height);
          layingOut=false;
        }
        return;
        default:
        {
          super.onLayout(changed, left, top, right, bottom);
        }
      }
    // This completes markHidden: the view is laid out once while invisible, and only then becomes
    // GONE.
    if(hidePending)
    {
      setVisibility(View.GONE);
      hidePending=false;
    }
  }

  @Override
  public final void onAnimationStart()
  {
    super.onAnimationStart();
    // Animations built for entry first keep the view INVISIBLE, so making it visible here is what
    // shows it once the animation begins.
    setVisibility(VISIBLE);
    // The counter is shared by all views through MainActivity, so it is changed under the class
    // lock.
    synchronized(MainActivity.class){
      ++MainActivity.animationCount;
    }
  }

  @Override
  public final void onAnimationEnd()
  {
    super.onAnimationEnd();
    // A finished entry clears the animating flag and the hardware layer, except on KITKAT and
    // older, where work is posted to the view instead. A finished exit hides the view and clears
    // them directly.
    if(entering)
    {
      if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT)
        post(new d1_2(this, 12));
      else
      {
        setAnimating(false);
        host.detach.setLayerType(LAYER_TYPE_NONE, null);
      }
    }
    else
    {
      markHidden();
      setAnimating(false);
      host.detach.setLayerType(LAYER_TYPE_NONE, null);
    }
    synchronized(MainActivity.class){
      // The counter is clamped at zero, so an extra end callback cannot leave it negative.
      if(--MainActivity.animationCount<0)
        MainActivity.animationCount=0;
    }
  }

  @Override
  public void setVisibility(int visibility)
  {
    // Does nothing when the visibility is unchanged, which avoids requesting a layout pass for
    // nothing.
    if(visibility!=getVisibility())
    {
      int edge=edgeMask&0x1F;
      if((edge==2||edge==4||edge==8||edge==16)&&visibility==View.GONE)
      {
        super.setVisibility(visibility);
        // An edge popup going GONE also has its Yoga display set to CUSTOM before the layout pass
        // is requested.
        containerNode.setDisplay(YogaDisplay.CUSTOM);
        LayoutUtils.requestLayoutPass(this);
      }
      else
      {
        super.setVisibility(visibility);
        LayoutUtils.requestLayoutPass(this);
      }
    }
  }

  @Override
  public float getVerticalScalingFactor(){
    // The scale comes from the host's own host, the same scaleY and scaleX that LayoutHostView
    // uses for its scaled sizes.
    return host.host.scaleY;
  }

  @Override
  public float getHorizontalScalingFactor(){
    return host.host.scaleX;
  }

  public boolean getAnimating(){
    return host.animating;
  }

  public void setAnimating(boolean animating){
    host.animating=animating;
  }


  @Override
  public Page getEnclosingScrollView(){
    return LayoutUtils.findScrollContainer(this);
  }

  @Override
  public NodeStyle getAttributes(){
    return attributes;
  }

  @Override
  public TextStyle getApplet(){
    return null;
  }
}
