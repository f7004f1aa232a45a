/*
 * Hosts one applet page as a constraint layout bound to a Yoga-backed widget element and a weakly
 * held AppletBase, with subclasses that stack a single-line title, a player overlay and a
 * scrollable track list. Each subclass builds its child views with fixed ids and records their
 * constraints in the shared ConstraintSet; its updateHeight then asks the instance for a title
 * height, writes it into that set and calls remeasure. remeasure either re-runs measure and layout
 * at the current size at once or, while animations or transitions are active, only requests a
 * layout. The paged sliding variant moves visible track rows into swap layouts and animates them
 * in and out sideways.
 */
package app.applet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;

import app.compat.insets.ViewUtils;
import app.device.FontStyle;
import app.device.TextViewHelper;
import app.layout.Container;
import app.layout.LayoutUtils;
import app.layout.PagingScrollView2;
import app.layout.Styleable;
import app.layout.TextStyle;
import app.layout.WidgetElement;
import app.layout2.BaseConstraintView;
import app.layout2.BoundedLinearLayout;
import app.layout2.LayoutListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.LEFT;
import static androidx.constraintlayout.widget.ConstraintSet.PARENT_ID;
import static androidx.constraintlayout.widget.ConstraintSet.RIGHT;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;

/**
 * Base page host; the constructor installs the shared constraint set before setInstance and
 * setContainer run, so subclass overrides of setInstance already see it.
 */
@SuppressLint("ViewConstructor")
public class PageHostView extends BaseConstraintView {

    // View ids used by the page layouts
    private static final int TEXT_PAGE_VIEW = 4096;
    /**
     * Fixed ids let constraints be connected before the views exist; for example MAIN_PAGE_VIEW's
     * top is tied to TEXT_PAGE_VIEW's bottom by id alone.
     */
    private static final int MEDIA_VIEW = 4097;
    private static final int TRACK_LIST_VIEW = 4098;
    private static final int PAGER_VIEW = 4099;
    private static final int MAIN_PAGE_VIEW = 4100;

    /**
     * Starts empty, so getInstance returns null until setInstance runs; each updateHeight does
     * nothing while it is null.
     */
    public WeakReference<AppletBase> instanceRef = new WeakReference<>(null);
    /**
     * Installed as this view's constraint set by the constructor; subclasses add connections,
     * margins, heights and visibilities to it by view id.
     */
    public ConstraintSet constraints = new ConstraintSet();

    /**
     * Widget this view renders; setContainer also points the widget and its Yoga node back at this
     * view.
     */
    public WidgetElement container;

    /**
     * Implemented by the page types that own a player overlay, so callers can reach it without
     * knowing the concrete class.
     */
    public interface PlayingTrackHolder {
        MediaInfo.PlayerOverlayView getPlayingTrackLayout();
    }

    /**
     * setInstance is overridable and runs here before subclass fields exist, which is why the
     * overrides null-check trackLayout.
     */
    public PageHostView(Context context, WidgetElement widget, AppletBase instance)
    {
        super(context);
        setId(LayoutUtils.nextId());
        setConstraintSet(constraints);
        setInstance(instance);
        setContainer(widget);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom); // lays out the BaseConstraintView

        // A re-layout with unchanged bounds on an already laid-out view posts nothing; only new
        // bounds or a first layout schedule the task after this pass.
        if(changed || !ViewUtils.isLaidOut(this))
        {
            post(new TaskRunnable(this, 0));
        }
    }

    /**
     * Marks the view and every descendant as needing layout, so the measure in remeasure
     * recomputes children instead of reusing cached sizes; child order does not matter.
     */
    public final void forceLayoutRecursive(final View view) {
        view.forceLayout();

        if (view instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) view;
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                forceLayoutRecursive(parent.getChildAt(i));
            }
        }
    }

    /**
     * Rebinding detaches this view from any current parent, so it stays unattached until something
     * adds it again.
     */
    public void setContainer(WidgetElement widget)
    {
        container = widget;
        widget.view = this;
        widget.node.setData(this);

        if(this.getParent() != null)
            ((ViewGroup)this.getParent()).removeView(this);

        // Visibility mirrors the Yoga display flag: GONE for display none, VISIBLE otherwise.
        if(widget.node.getDisplay() == YogaDisplay.NONE) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * No-op on the base host; the text-bearing subclasses override it to recompute the title
     * height.
     */
    public void updateHeight()
    {

    }

    /**
     * When no animation or transition is running, re-measures synchronously with the current
     * measured size as exact specs, so only the children reflow; e.g. measured 400x120 at left 0,
     * top 50 is laid out again at (0, 50, 400, 170). Otherwise it falls back to requestLayout.
     */
    public final void remeasure()
    {
        if(MainActivity.animationCount == 0 && Container.transitionDepth == 0) {
            forceLayoutRecursive(this);

            int measuredwidth = getMeasuredWidth();
            int specwidth = MeasureSpec.makeMeasureSpec(measuredwidth, MeasureSpec.EXACTLY);

            int measuredheight = getMeasuredHeight();
            int specheight = MeasureSpec.makeMeasureSpec(measuredheight, MeasureSpec.EXACTLY);

            onMeasure(specwidth, specheight);

            int left = getLeft();
            int top = getTop();
            int bottom = top + getMeasuredHeight();
            int right = left + getMeasuredWidth();

            // Passing changed as false means this onLayout posts its task only if the view has not
            // been laid out yet.
            onLayout(false, left, top, right, bottom);

            layout(left, top, right, bottom);
        }
        else
        {
            requestLayout();
        }
    }

    public AppletBase getInstance()
    {
        return instanceRef.get();
    }

    public void setInstance(AppletBase instance)
    {
        instanceRef = new WeakReference<>(instance);
    }

    /**
     * Title text with a player overlay whose constraints are written into the same set and tied to
     * the title by id.
     */
    public static class StackedPageView extends TextPageView implements PlayingTrackHolder
    {
        /**
         * Null until setupTrackLayout runs; updateHeight dereferences it, so setup must come
         * first.
         */
        public MediaInfo.PlayerOverlayView trackLayout;

        public StackedPageView(Context context, WidgetElement widget, AppletBase instance)
        {
            super(context, widget, instance);
        }

        /**
         * Expects setupText to have run, because the overlay and the bottom margin refer to
         * TEXT_PAGE_VIEW. The container parameter shadows the field, which is why the margin uses
         * this.container.
         */
        public final void setupTrackLayout(MediaInfo mediaInfo, Styleable container,
                                           boolean addExtra, boolean showTime, boolean addSlider, LayoutListener listener)
        {
            trackLayout = new MediaInfo.PlayerOverlayView(getContext(), mediaInfo, this, this, constraints, TEXT_PAGE_VIEW);
            trackLayout.setId(MEDIA_VIEW);
            trackLayout.setOrientation(LinearLayout.VERTICAL);
            trackLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            trackLayout.setTextMode(0, container, 0);

            if(addExtra)
            {
                trackLayout.setupExtraView(container);
            }

            if(showTime)
            {
                trackLayout.setTimeMode(2, container, 0);
            }

            if(addSlider)
            {
                trackLayout.setupSlider(listener, 0, true);
            }

            // Gap of three scaled units, rounded; a scaleX of 2.5 gives Math.round(7.5f) = 8
            // pixels under the title.
            int padding = Math.round(this.container.getPage().host.scaleX * 3);
            constraints.setMargin(TEXT_PAGE_VIEW, BOTTOM, padding);

            addView(trackLayout);
        }

        /**
         * The null check covers the call made from the base constructor, before trackLayout has
         * been created.
         */
        @Override
        public void setInstance(AppletBase instance)
        {
            super.setInstance(instance);
            if(trackLayout != null)
                trackLayout.setDatastore(instance.getPrimaryApplet());
        }

        @Override
        public MediaInfo.PlayerOverlayView getPlayingTrackLayout()
        {
            return trackLayout;
        }

        /**
         * The overlay's textSize read at the start is the previous height. Because && binds
         * tighter than ||, the measuring branch runs when that height is 0, or when the style is
         * complete and the line height is a percentage. An incomplete style, one with an undefined
         * line height and no typeface, instead fits the text into the measured height less 5. Both
         * branches run when the height is 0 and the style is incomplete, and the fitted value
         * wins.
         */
        @Override
        public final void updateHeight()
        {
            AppletBase instance;
            if((instance = getInstance()) != null)
            {
                boolean incomplete = false;

                int fontHeight = trackLayout.textSize;

                Styleable zone = container.zoneHolder;

                YogaValue styleWidth = zone.getLineHeight();
                FontStyle font = zone.getFontRef();

                if(styleWidth == YogaValue.UNDEFINED && (font == null || font.typeface == null)) {
                    incomplete = true;
                }

                // If the height is not initialized or the width is a percentage
                if (fontHeight == 0 || !(incomplete) && styleWidth.unit == YogaUnit.PERCENT) {
                    boolean autoFont = (font == FontStyle.FONT || (font != null && font.typeface != null));

                    if (autoFont && textView.getMeasuredHeight() == 0) {
                        // Setting -1 makes the later comparison see a change even if the new size
                        // equals the old one, so the height constraint is reapplied once the text
                        // view is actually measured.
                        fontHeight = -1;
                    }

                    int heightChange = instance.measureTextHeight(textView, this, zone);

                    trackLayout.applyScale(heightChange, textView.getTextSize());
                }

                // Update font height affected by style font or style width change
                if (incomplete) {
                    TextViewHelper.applyTextStyle(textView, zone);

                    int newHeight = instance.fitTextLines(textView, getMeasuredHeight() - 5, 1, 16);
                    trackLayout.applyScale(newHeight, textView.getTextSize());
                }

                // Compares the overlay's textSize after the scaling calls against the starting
                // value; only a difference rewrites the title height constraint and remeasures,
                // and the same flag goes to onAppletChanged.
                if(trackLayout.textSize != fontHeight)
                {
                    constraints.constrainHeight(TEXT_PAGE_VIEW, trackLayout.textSize);
                    remeasure();
                }
                instance.onAppletChanged(container, trackLayout.textSize != fontHeight);
            }
        }
    }

    /**
     * Title text above a scroll view of track rows; in paged mode the rows live in an inner
     * constraint layout so swap layouts can be animated over them.
     */
    public static class SlidingPageView extends TextPageView
    {
        /**
         * These fields stay null until setupScrollLayout runs; textViews must be assigned before
         * collectTextViews, which locks on it, and trackParams before updateHeight.
         */
        public PagingScrollView2 scrollView;
        public BoundedLinearLayout trackContainer;
        public ArrayList<AXTextView> textViews;
        /**
         * Either the page's own set in non-paged mode or the inner layout's set in paged mode;
         * visibility changes and overlay constraints go to whichever is active.
         */
        public ConstraintSet activeConstraints;
        public LinearLayout.LayoutParams trackParams;

        public SlidingPageView(Context context, WidgetElement applet, AppletBase instance) {
            super(context, applet, instance);
        }

        /** Listens to a sliding track layout; outer is the page it slides in. */
        public abstract class ItemAnimationListener implements Animation.AnimationListener {
            /**
             * Inside the anonymous listeners, this is the listener, while post resolves to the
             * enclosing page, so end tasks run on this view's queue.
             */
            public final SlidingPageView outer = SlidingPageView.this;
        }

        /**
         * Returns null both for a child that is not an AXTextView and for an out-of-range index,
         * since getChildAt yields null there.
         */
        public final AXTextView getTextViewAt(int index)
        {
            View view = trackContainer.getChildAt(index);
            if(view instanceof AXTextView)
                return (AXTextView) view;
            return null;
        }

        /**
         * Scroll view width and height 0 mean match-constraint, filled by the connections made at
         * the end. In the ConstraintSet calls 0 is the parent id, -2 is wrap content and -1 is
         * match parent.
         */
        public final void setupScrollLayout(boolean pageEnabled)
        {
            scrollView = new PagingScrollView2(getContext());
            scrollView.setId(MAIN_PAGE_VIEW);
            scrollView.setFillViewport(true);
            scrollView.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
            trackContainer = new BoundedLinearLayout(getContext());
            trackContainer.setId(TRACK_LIST_VIEW);
            trackContainer.setPadding(5, 0, 10, 0);
            trackContainer.setOrientation(LinearLayout.VERTICAL);
            activeConstraints = constraints;

            // Paged mode wraps the track list in its own constraint layout and set, and
            // pre-connects PAGER_VIEW to all four edges so a later swap layout with that id fills
            // it.
            if(pageEnabled)
            {
                scrollView.layout = new BaseConstraintView(getContext());
                ConstraintSet c = activeConstraints = new ConstraintSet();
                ((BaseConstraintView) scrollView.layout).setConstraintSet(c);
                scrollView.layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                scrollView.layout.addView(trackContainer, new ConstraintLayout.LayoutParams(0, -2));
                c.connect(TRACK_LIST_VIEW, LEFT, 0, LEFT);
                c.connect(TRACK_LIST_VIEW, RIGHT, 0, RIGHT);
                c.connect(TRACK_LIST_VIEW, TOP, 0, TOP);
                c.constrainHeight(TRACK_LIST_VIEW, -2);
                trackContainer.setMinHeight(LayoutParams.MATCH_PARENT);

                c.connect(PAGER_VIEW, LEFT, 0, LEFT);
                c.connect(PAGER_VIEW, RIGHT, 0, RIGHT);
                c.connect(PAGER_VIEW, TOP, 0, TOP);
                c.connect(PAGER_VIEW, BOTTOM, 0, BOTTOM);
            }
            else
            {
                // Non-paged mode leaves activeConstraints as the page's set, and swapTracks later
                // recognises this mode by layout being trackContainer.
                trackContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                // The track container itself becomes the scroll content
                scrollView.layout = trackContainer;
            }

            scrollView.addView(scrollView.layout);

            // Places the scroll area under the title with the same rounded three-unit gap the
            // overlay page uses.
            int padding = Math.round(container.getPage().host.scaleX * 3);
            constraints.connect(MAIN_PAGE_VIEW, LEFT, 0, LEFT);
            constraints.connect(MAIN_PAGE_VIEW, RIGHT, 0, RIGHT);
            constraints.connect(MAIN_PAGE_VIEW, TOP, TEXT_PAGE_VIEW, BOTTOM);
            constraints.connect(MAIN_PAGE_VIEW, BOTTOM, 0, BOTTOM);
            constraints.setMargin(MAIN_PAGE_VIEW, TOP, padding);

            addView(scrollView);
        }

        /**
         * Ignores playing here and always shows the track list; a remeasure is forced only when
         * the list was previously hidden or gone.
         */
        public void switchTrack(boolean playing)
        {
            boolean recall = false;

            if(trackContainer.getVisibility() != View.VISIBLE) {
                recall = true;
            }
            trackContainer.setVisibility(View.VISIBLE);
            // The constraint set entry is updated along with the view so the two agree when the
            // set is applied again.
            activeConstraints.setVisibility(trackContainer.getId(), ConstraintSet.VISIBLE);

            if(recall)
            {
                remeasure();
            }
        }

        /**
         * Rebuilds the cache from the current children under the list's own lock, skipping any
         * child that is not an AXTextView; an empty container leaves it empty.
         */
        public final void collectTextViews()
        {
            synchronized (textViews)
            {
                textViews.clear();
                int count = trackContainer.getChildCount();
                for(int i = 0; i < count; ++i)
                {
                    View view = trackContainer.getChildAt(i);
                    if(view instanceof AXTextView)
                        textViews.add((AXTextView) view);
                }
            }
        }

        /**
         * Builds a fresh, unattached full-size container with a centred indeterminate large
         * spinner on each call; the caller adds and removes it.
         */
        public RelativeLayout getProgressIndicator()
        {
            RelativeLayout progressContainer = new RelativeLayout(getContext());
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressContainer.addView(progressBar, progressParams);
            progressContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return progressContainer;
        }

        /**
         * Same height procedure as the stacked page, but the previous height comes from
         * trackParams.height and the result is stored there.
         */
        @Override
        public void updateHeight()
        {
            AppletBase instance;
            if((instance = getInstance()) != null)
            {
                boolean incomplete = false;

                int fontHeight = trackParams.height;

                Styleable zone = container.zoneHolder;

                YogaValue styleWidth = zone.getLineHeight();
                FontStyle font = zone.getFontRef();

                if(styleWidth == YogaValue.UNDEFINED && (font == null || font.typeface == null)) {
                    incomplete = true;
                }

                // If the height is not initialized or the width is a percentage
                if (fontHeight == 0 || !(incomplete) && styleWidth.unit == YogaUnit.PERCENT) {
                    boolean autoFont = (font == FontStyle.FONT || (font != null && font.typeface != null));

                    if (autoFont && textView.getMeasuredHeight() == 0) {
                        fontHeight = -1;
                    }

                    int heightChange = instance.measureTextHeight(textView, this, zone);

                    trackParams.height = heightChange;
                }

                // Update font height affected by style font or style width change
                if (incomplete) {
                    TextViewHelper.applyTextStyle(textView, zone);

                    int newHeight = instance.fitTextLines(textView, getMeasuredHeight() - 5, 1, 16);
                    trackParams.height = newHeight;
                }

                // Also reapplies when the title's constraint height is still 0; e.g. a stored 40
                // that measures 40 again still gets constrained if the set holds 0.
                if(trackParams.height != fontHeight || constraints.getParameters(TEXT_PAGE_VIEW).layout.mHeight == 0)
                {
                    constraints.constrainHeight(TEXT_PAGE_VIEW, trackParams.height);
                    remeasure();
                }
                instance.onAppletChanged(container, trackParams.height != fontHeight);
            }
        }

        /**
         * Overwrites the caller's hitRect with the scroll view's visible area, then empties the
         * track list completely: rows that intersect that area move, with their own layout params,
         * into a new vertical layout, and the rest are dropped.
         */
        public final LinearLayout collectVisibleViews(Rect hitRect)
        {
            // Latch on visible track layouts only
            LinearLayout swapLayout = new LinearLayout(getContext());
            swapLayout.setId(PAGER_VIEW);
            // Params match the parent the swap layout will join: constraint params when paged,
            // frame params when the list is the scroll content itself.
            if(activeConstraints != constraints)
                swapLayout.setLayoutParams(new ConstraintLayout.LayoutParams(0, -2));
            else
                swapLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            swapLayout.setOrientation(LinearLayout.VERTICAL);
            // move the views visible in the scroll view into the linear layout and drop the rest
            scrollView.getDrawingRect(hitRect);
            // Always takes child 0, because each removal shifts the remaining rows down; the loop
            // ends only when the list is empty.
            while(trackContainer.getChildCount() > 0)
            {
                View child = trackContainer.getChildAt(0);
                Rect childRect = new Rect();
                child.getHitRect(childRect);
                if(Rect.intersects(hitRect, childRect))
                {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    trackContainer.removeViewAt(0);
                    swapLayout.addView(child, params);
                }
                else
                {
                    trackContainer.removeViewAt(0);
                }
            }
            return swapLayout;
        }

        @SuppressLint("RtlHardcoded")
        public final void swapTracks(LinearLayout scrollIn, LinearLayout scrollOut, boolean leftToRight)
        {
            // Should not be swapping if trackContainer is scrollView.layout
            // just make sure no-animation is occurring on no-paged behavior
            if(scrollView.layout != trackContainer)
            {
                // animations are based on swipe directions
                if(!leftToRight)
                {
                    // Moving right to left: the outgoing layout leaves to the left while the
                    // incoming one enters from the right.
                    slideRight(scrollOut, false);
                    slideRight(scrollIn, true);
                }
                else
                {
                    // Moving left to right: the outgoing layout leaves to the right while the
                    // incoming one enters from the left.
                    slideLeft(scrollOut, false);
                    slideLeft(scrollIn, true);
                }
            }
        }

        /**
         * Showing slides the layout in from one own width to the left to its place; hiding slides
         * it from its place one width to the right. Only the hiding set gets a listener.
         */
        public final void slideLeft(final LinearLayout linearLayout, boolean show)
        {
            AnimationSet animSet = new AnimationSet(true);
            TranslateAnimation animation;
            Animation fade;
            if(show)
            {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.f,
                        Animation.ABSOLUTE, 0.f,
                        Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f);
                fade = android.support.v4.media.e_2.e(animation, 300L, 0.f, 1.f);
                // The helper-built animation is given a 300 ms duration; the set shares one
                // interpolator across both parts.
                fade.setDuration(300);
                animSet.addAnimation(animation);
                animSet.addAnimation(fade);
            }
            else
            {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0.f,
                        Animation.RELATIVE_TO_SELF, 1.f,
                        Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f);
                fade = android.support.v4.media.e_2.e(animation, 300L, 1.f, 0.f);
                fade.setDuration(300);
                animSet.addAnimation(animation);
                animSet.addAnimation(fade);
                animSet.setAnimationListener(new ItemAnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Once the outgoing layout has left the screen its rows are discarded,
                        // then the end task is posted rather than run inside the animation
                        // callback.
                        linearLayout.removeAllViews();
                        post(new SlideLeftEndTask(this, linearLayout, 0));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            linearLayout.startAnimation(animSet);
        }

        /**
         * Mirror of slideLeft: showing enters from one own width to the right, hiding leaves by
         * one width to the left, with the same 300 ms setting and end handling.
         */
        public final void slideRight(final LinearLayout linearLayout, boolean show)
        {
            AnimationSet animSet = new AnimationSet(true);
            TranslateAnimation animation;
            Animation fade;
            if(show)
            {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.f,
                        Animation.ABSOLUTE, 0.f,
                        Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f);
                fade = android.support.v4.media.e_2.e(animation, 300L, 0.f, 1.f);
                fade.setDuration(300);
                animSet.addAnimation(animation);
                animSet.addAnimation(fade);
            }
            else
            {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0.f,
                        Animation.RELATIVE_TO_SELF, -1.f,
                        Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f);
                fade = android.support.v4.media.e_2.e(animation, 300L, 1.f, 0.f);
                fade.setDuration(300);
                animSet.addAnimation(animation);
                animSet.addAnimation(fade);
                animSet.setAnimationListener(new ItemAnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        linearLayout.removeAllViews();
                        post(new SlideRightEndTask(this, linearLayout, 0));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            linearLayout.startAnimation(animSet);
        }
    }

    /**
     * Track list and player overlay as alternatives in the same area, toggled by switchTrack.
     */
    public static class DualTrackPageView extends SlidingPageView implements PlayingTrackHolder
    {
        public MediaInfo.PlayerOverlayView trackLayout;

        public DualTrackPageView(Context context, WidgetElement applet, AppletBase instance)
        {
            super(context, applet, instance);
        }

        @Override
        public void setInstance(AppletBase instance)
        {
            super.setInstance(instance);
            if(trackLayout != null)
                trackLayout.setDatastore(instance.getPrimaryApplet());
        }

        /**
         * Requires setupScrollLayout first: the overlay is bound to the inner layout and set in
         * paged mode, otherwise to this page and its set. Unlike setupTrackLayout, it adds the
         * overlay to no parent here.
         */
        public final void createTrackLayout(MediaInfo mediaInfo, Styleable container,
                                            boolean addExtra, boolean addTime, boolean addSlider, LayoutListener listener)
        {
            trackLayout = new MediaInfo.PlayerOverlayView(getContext(), mediaInfo, this,
                    activeConstraints != constraints
                    ?   (ConstraintLayout) scrollView.layout : this, activeConstraints, 0);

            trackLayout.setId(MEDIA_VIEW);
            trackLayout.setOrientation(LinearLayout.VERTICAL);
            trackLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            trackLayout.setTextMode(0, container, 0);

            if(addExtra)
            {
                trackLayout.setupExtraView(container);
            }

            if(addTime)
            {
                trackLayout.setTimeMode(2, container, 0);
            }

            if(addSlider)
            {
                trackLayout.setupSlider(listener, 0, true);
            }
        }

        /**
         * Playing shows the track list and hides the overlay; not playing does the reverse. recall
         * is set only when the view being shown was not visible, so repeated calls with the same
         * state neither scroll nor remeasure.
         */
        @Override
        public void switchTrack(boolean playing)
        {
            boolean recall = false;

            if(playing)
            {
                if(trackContainer.getVisibility() != View.VISIBLE) {
                    recall = true;
                }
                trackContainer.setVisibility(View.VISIBLE);
                activeConstraints.setVisibility(trackContainer.getId(), ConstraintSet.VISIBLE);

                trackLayout.setVisibility(View.GONE);
                activeConstraints.setVisibility(trackLayout.getId(), ConstraintSet.GONE);
            }
            else
            {
                if(trackLayout.getVisibility() != View.VISIBLE) {
                    recall = true;
                }
                trackLayout.setVisibility(View.VISIBLE);
                activeConstraints.setVisibility(trackLayout.getId(), ConstraintSet.VISIBLE);

                trackContainer.setVisibility(View.GONE);
                activeConstraints.setVisibility(trackContainer.getId(), ConstraintSet.GONE);

                // Returns the list to its top when the overlay first takes over, so the next
                // switch back starts at the first row.
                if(recall)
                    scrollView.scrollTo(0, 0);
            }

            if(recall) {
                remeasure();
            }
        }

        /**
         * Same as the sliding page's procedure, but a changed height is also passed to the
         * overlay's applyScale before remeasuring.
         */
        @Override
        public final void updateHeight()
        {
            AppletBase instance;
            if((instance = getInstance()) != null)
            {
                boolean incomplete = false;

                int fontHeight = trackParams.height;

                Styleable zone = container.zoneHolder;

                YogaValue styleWidth = zone.getLineHeight();
                FontStyle font = zone.getFontRef();

                if(styleWidth == YogaValue.UNDEFINED && (font == null || font.typeface == null)) {
                    incomplete = true;
                }

                // If the height is not initialized or the width is a percentage
                if (fontHeight == 0 || !(incomplete) && styleWidth.unit == YogaUnit.PERCENT) {
                    boolean autoFont = (font == FontStyle.FONT || (font != null && font.typeface != null));

                    if (autoFont && textView.getMeasuredHeight() == 0) {
                        fontHeight = -1;
                    }

                    int heightChange = instance.measureTextHeight(textView, this, zone);

                    trackParams.height = heightChange;
                }

                // Update font height affected by style font or style width change
                if (incomplete) {
                    TextViewHelper.applyTextStyle(textView, zone);

                    int newHeight = instance.fitTextLines(textView, getMeasuredHeight() - 5, 1, 16);
                    trackParams.height = newHeight;
                }

                if(trackParams.height != fontHeight || constraints.getParameters(TEXT_PAGE_VIEW).layout.mHeight == 0)
                {
                    constraints.constrainHeight(TEXT_PAGE_VIEW, trackParams.height);
                    trackLayout.applyScale(trackParams.height, textView.getTextSize());

                    remeasure();
                }
                instance.onAppletChanged(container,  trackParams.height != fontHeight);
            }
        }

        @Override
        public MediaInfo.PlayerOverlayView getPlayingTrackLayout()
        {
            return trackLayout;
        }
    }

    /**
     * Adds one single-line title view, constrained to the top of the page, that the other page
     * types build on.
     */
    public static class TextPageView extends PageHostView
    {
        public AXTextView textView;

        public TextPageView(Context context, WidgetElement applet, AppletBase instance) {
            super(context, applet, instance);
        }

        /**
         * Keeps the smallest laid-out text size seen for a scalable font: with 18 stored and 14
         * laid out it becomes 14; with 14 stored and 20 laid out it stays 14. A stored 0 takes any
         * value, even 0. It writes into the FontStyle the style returns, so the value persists
         * across layouts.
         */
        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);

            FontStyle font;
            YogaValue widthValue;

            // Track the text size of scalable fonts when the width is defined
            if(container.zoneHolder != null)
            {
                Styleable styleZone = container.zoneHolder;
                font = styleZone.getFontRef();
                widthValue = container.zoneHolder.getLineHeight();
            }
            else
            {
                TextStyle textStyle = container.applet;
                font = textStyle.background;
                widthValue = textStyle.lineHeight;
            }

            // Needs setupText to have run whenever a typeface and a line height are set, since it
            // reads textView.
            if(font != null && font.typeface != null && widthValue != YogaValue.UNDEFINED)
            {
                float layoutTextSize = textView.getTextSize();

                if(font.textSize == 0 || font.textSize > layoutTextSize && layoutTextSize > 0)
                {
                    // The lesser font size for allocated font-scaling applet is used
                    font.textSize = layoutTextSize;
                }
            }
        }

        /**
         * Height is left unconstrained here; the subclasses' updateHeight writes the
         * TEXT_PAGE_VIEW height later.
         */
        public void setupText(Styleable zone, int defaultTextColor, String text)
        {
            textView = new AXTextView(getContext());
            textView.setId(TEXT_PAGE_VIEW);
            textView.setGravity(zone.getGravity());
            textView.setMaxLines(1);
            textView.setAllCaps(false); // disable textCaps
            textView.setIncludeFontPadding(false); // textview font will center vertically then
            textView.setLineSpacing(0.f, 1.0f);
            TextViewHelper.applyEllipsize(textView, zone, TextUtils.TruncateAt.END, 0);
            TextViewHelper.applyTextStyle(textView, zone);

            // Applied after the style helper, so this color is the one left on the view if both
            // set it.
            textView.setTextColor(defaultTextColor);

            textView.setTypeface(zone.getTypeface());

            zone.getFontStyle();

            textView.setText(text);
            // Pins the title to the parent's left, right and top, which the overlay margin and the
            // scroll view's top connection then build on.
            constraints.connect(TEXT_PAGE_VIEW, LEFT, PARENT_ID, LEFT);
            constraints.connect(TEXT_PAGE_VIEW, RIGHT, PARENT_ID, RIGHT);
            constraints.connect(TEXT_PAGE_VIEW, TOP, PARENT_ID, TOP);
            addView(textView);
        }
    }
}
