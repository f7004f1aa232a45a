/*
 * Builds a page's modal overlay. attachPage records the page container, creates a ModalLayout and
 * picks or creates the content group. onCreateView then fills the ModalLayout with that content at
 * full size, plus each popup from popupItems, sized from its Yoga layout and pinned by gravity. As
 * the panel's listener, the inner ModalLayout moves an open popup's Yoga margin on one edge in
 * step with the slide fraction, re-runs the page layout, and switches scrim and tap-to-close
 * through setModalMode. popupItems is shared by both classes, and attachPage must run before
 * onCreateView.
 */
package app.layout2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaPositionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.layout.Container;
import app.layout.Page;
import app.layout.YogaAnimatedView;
import app.flex.FlexLayout;

public class LayoutFragment extends Fragment
{
	public Container pageView;
	public ViewGroup contentGroup;
	public ModalLayout modalLayout;
	/**
	 * When set, the next onChildRemoved skips the popup's onAttach call and clears this flag.
	 */
	public boolean skipClick;
	/**
	 * Raw set whose elements are cast to YogaAnimatedView everywhere; a HashSet has no fixed
	 * iteration order, so the order in which onCreateView adds popups, and so their stacking, is
	 * not fixed either.
	 */
	public HashSet popupItems = new HashSet();
	
	/**
	 * A Page is unwrapped to the layout it holds; any other content group is returned as is.
	 */
	public final ViewGroup getContentLayout() {
		return contentGroup instanceof Page ? ((Page)contentGroup).getLayout() : contentGroup;
	}

	/**
	 * Full-size panel holding the content and the popups; it hands out FlexLayout layout params,
	 * owns an absolute Yoga node and reacts to slide, state and removal callbacks.
	 */
	public final class ModalLayout extends ModalPanel
		implements YogaContainerView.LayoutDelegate,ModalPanel.ScrollListener {
			
		public boolean modal;
		
		@Override
		public final ViewGroup.LayoutParams convertLayoutParams(ViewGroup.LayoutParams lp) {
			// Calling getClass on a null pageView throws NullPointerException, so this fails
			// before any params are built when no page is attached.
			pageView.getClass();
			return new FlexLayout.LayoutParams(lp);
		}
		
		@Override
		public final void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Resets each popup's base margin to the sentinel, so the next onMeasure captures it
			// again from the Yoga layout.
			for (Object item : popupItems) {
				YogaAnimatedView popup = (YogaAnimatedView)item;
				popup.baseValue = 999999999999999999999f;
			}
		}
		
		private void setModalMode(boolean enable) {
			// Действует, только если текущее состояние совпадает с запрошенным, и переключает его.
			if (modal == enable) {
				// The assignment stores the negated request: called with true while modal is true,
				// it leaves modal false and applies the 0x99000000 scrim with tap-to-close; called
				// with false while modal is false, it leaves modal true with no scrim and no
				// tap-to-close.
				if (modal = !enable) {
					// запретить закрытие по tap
					setScrimColor(0);
					setTapCloseEnabled(false);
				} else {
					// разрешить закрытие по tap
					setScrimColor(0x99000000);
					setTapCloseEnabled(true);
				}
			}
		}
		
		@Override
		public final void onSlide(View v,float f) {
			// Acts only while modal; v is matched by identity, and only a relatively positioned
			// popup is moved.
			if (modal) {
				for (Object item : popupItems) {
					YogaAnimatedView popup = (YogaAnimatedView)item;
					if (v==popup) {
						YogaNode node = popup.getNode();
						if (node.getPositionType() == YogaPositionType.RELATIVE) {
							float base = popup.baseValue;
							// A base not yet captured counts as 0.
							if (base==999999999999999999999f) base=0;
							// The low five bits pick the edge; a value with more than one bit set,
							// or the value 1, leaves the margin alone. The margin runs from base
							// minus the popup size in points at fraction 0 up to base at fraction
							// 1, e.g. width 300 px, scaleX 2, f 0.5 gives base + (-300 + 150) / 2
							// = base - 75.
							switch (popup.edgeMask & 0x1F) {
								case 1:
									break;
								case 2:
									node.setMargin(YogaEdge.RIGHT,base+(-v.getMeasuredWidth()+v.getMeasuredWidth()*f)/pageView.getPage().host.scaleX);
									break;
								case 4:
									node.setMargin(YogaEdge.BOTTOM,base+(-v.getMeasuredHeight()+v.getMeasuredHeight()*f)/pageView.getPage().host.scaleY);
									break;
								case 8:
									node.setMargin(YogaEdge.LEFT,base+(-v.getMeasuredWidth()+v.getMeasuredWidth()*f)/pageView.getPage().host.scaleX);
									break;
								case 16:
									node.setMargin(YogaEdge.TOP,base+(-v.getMeasuredHeight()+v.getMeasuredHeight()*f)/pageView.getPage().host.scaleY);
									break;
							}
						}
						break;
					}
				}
								
				// Re-lays out the whole page tree with effectively unbounded size so the new
				// margin takes effect, then resets the page.
				pageView.getYogaNode().calculateLayout(999999999999999999999f, 999999999999999999999f);
				pageView.reset();
			}
	   }

		/**
		 * State 0 with nothing open and modal set calls setModalMode(true); states 1 and 2 look
		 * for an open popup whose edgeMask lacks bit 0x80; any other state does nothing.
		 */
		@Override
		public final void onStateChanged(View view,int state) {
			// открыта ли сама view или хотя бы один popup
			boolean anyOpen = isOpen(view);
			if (!anyOpen) {
				for (Object item : popupItems) {
					if (isOpen((YogaAnimatedView)item)) {
						anyOpen = true;
						break;
					}
				}
			}
			if (state != 0) {
				if (state == 1 || state == 2) {
					// While modal, such a popup leads to setModalMode(true); without one, nothing
					// changes.
					if (modal) {
						for (Object item : popupItems) {
							YogaAnimatedView popup = (YogaAnimatedView)item;
							if (isOpen(popup) && (popup.edgeMask&0x80)==0) {
								setModalMode(true);
								return;
							}
						}
						return;
					}
					for (Object item : popupItems) {
						YogaAnimatedView popup = (YogaAnimatedView)item;
						if (isOpen(popup) && (popup.edgeMask&0x80)==0) {
							return;
						}
					}
					// Not modal and no such popup: setModalMode(false) runs only if the view
					// itself or any popup, even one with bit 0x80, is open.
					if (anyOpen) setModalMode(false);
				}
			} else if (!anyOpen && modal) {
				setModalMode(true);
			}
		}
		
		/**
		 * Takes the view out of layout, then reapplies the margin of a matching, relatively
		 * positioned popup.
		 */
		@Override
		public final void onViewHidden(View view) {
			view.setVisibility(View.GONE);

			for (Object item : popupItems) {
				YogaAnimatedView popup = (YogaAnimatedView)item;
				if (view==popup) {
					YogaNode node = popup.getNode();
					if (node.getPositionType() == YogaPositionType.RELATIVE) {
						popup.applyMargin();
					}                           
					break;
				}
			}
		}
				
		@Override
		public final void onChildRemoved(View view) {
			// skipClick пропускает одну обработку и сбрасывается
			if (!skipClick) {
			   for (Object item : popupItems) {
					YogaAnimatedView popup = (YogaAnimatedView)item;
					if (view==popup) {
						popup.getPopUpLayout().onAttach();
						break;
					}
				}
			   
			} else skipClick = false;
			
			// Whether or not skipClick was set, a matching relative popup gets its margin
			// reapplied, as in onViewHidden.
			for (Object item : popupItems) {
				YogaAnimatedView popup = (YogaAnimatedView)item;
				if (view==popup) {
					YogaNode node = popup.getNode();
					if (node.getPositionType() == YogaPositionType.RELATIVE) {
						popup.applyMargin();
					}                           
					break;
				}
			}
		}
		
		@Override
		public final ViewGroup.LayoutParams createDefaultLayoutParams() {
			return pageView.generateDefaultLayoutParams();
		}
		
		@Override
		public final void onAttachedToWindow()
		{
			super.onAttachedToWindow();
		}
		
		@Override
		public final boolean checkParams(ViewGroup.LayoutParams p)
		{
			// Throws NullPointerException when no page is attached; otherwise only FlexLayout
			// params are accepted.
			pageView.getClass();
			return p instanceof FlexLayout.LayoutParams;
		}                   

		@Override
		public final boolean checkLayoutParams(ViewGroup.LayoutParams p)
		{
			return checkParams(p);
		}

		@Override
		public final ViewGroup.LayoutParams createLayoutParams(AttributeSet paramAttributeSet)
		{
		  return ((Container)pageView).generateLayoutParams(paramAttributeSet);
		}
		
		@Override
		public final void offsetContent(int paramInt1, int paramInt2) {};
		
		public YogaNode yogaNode;
		
		@Override
		public YogaNode getContainerNode() {
			// The container node is the owner of this panel's Yoga node, not the node itself.
			return ((YogaNode)yogaNode).getOwner();
		}
		public YogaNode getNode() {
			return yogaNode;
		} 
		
		@Override
		public void setVisibility(int visibility) {
			// Only a real change reaches the view and the Yoga node; GONE maps to display NONE so
			// Yoga drops the panel from layout, and any other visibility maps to FLEX.
			if (visibility!=getVisibility()) {
				super.setVisibility(visibility);
				if (getVisibility()!=GONE) {
					yogaNode.setDisplay(YogaDisplay.FLEX);
				} else {
				   yogaNode.setDisplay(YogaDisplay.NONE);
				}
			}
		}
	  
		/**
		 * The Yoga node is absolute at left 0, top 0 with 100% width and height, so it covers its
		 * owner. setData links the node back to this view, and each instance is appended to
		 * registry, which is created on first use.
		 */
		public ModalLayout(Context context)
		{
			super(context);
			
			yogaNode = new YogaNode();
			yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
			yogaNode.setPosition(YogaEdge.LEFT,0);
			yogaNode.setPosition(YogaEdge.TOP,0);
			yogaNode.setWidthPercent(100);
			yogaNode.setHeightPercent(100);
			
			yogaNode.setData(this);
			if (registry==null) registry = new ArrayList();
			registry.add(this);
		}
		
		@Override
		public final void onMeasure(int paramInt1, int paramInt2)
		{
			// Before measuring, each popup with GravityLayoutParams takes its pixel size from its
			// Yoga layout size times the host scale, e.g. 150 points at scaleX 2 gives a width of
			// 300.
			for (Object item : popupItems) {           
				YogaAnimatedView popup = (YogaAnimatedView)item;

				ViewGroup.LayoutParams lp = popup.getLayoutParams();
				if (lp instanceof ModalPanel.GravityLayoutParams) {
					lp.width = Math.round(popup.getNode().getLayoutWidth()*popup.host.host.scaleX);
					lp.height = Math.round(popup.getNode().getLayoutHeight()*popup.host.host.scaleY);
				}
				
				// A popup whose base still holds the sentinel captures its current layout margin
				// on its edge; edge value 1 captures nothing.
				if (popup.baseValue==999999999999999999999f) {                           
					switch (popup.edgeMask & 0x1F) {
						case 1:
							break;
						case 2:
							popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.RIGHT);
							break;
						case 4:
					       popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.BOTTOM);
							break;
						case 8:
					       popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.LEFT);
							break;
						case 16:
					        popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.TOP);
							break;
					}
				}
			}	
			
			super.onMeasure(paramInt1, paramInt2);
		}                                          
	  
	}
	
	/**
	 * Must run before onCreateView, which reads pageView, modalLayout and contentGroup. When the
	 * page has no scroll layout, a new YogaContainerView becomes the content and gets modalLayout
	 * as its parent item.
	 */
	public final void attachPage(Container v)
	{
		pageView = v;
		modalLayout = (LayoutFragment.ModalLayout)new LayoutFragment.ModalLayout(v.getContext());
		
		contentGroup = (ViewGroup)v.getScrollLayout();                 
		if (contentGroup==null) {
			YogaContainerView container = new YogaContainerView(v.getContext());
			contentGroup = container;
			container.setParentItem(modalLayout);
		}
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		// Builds the view only when it is inflated into the attached page; any other container
		// gets null.
		if (paramViewGroup == pageView) {
		
			// Clearing first lets a repeated call rebuild the panel without duplicate children.
			modalLayout.removeAllViews();
			
			pageView.attachView(modalLayout, modalLayout.yogaNode);
			
			// -1 is MATCH_PARENT, so the content fills the panel beneath the popups that are added
			// after it.
			modalLayout.addView(contentGroup, new ModalPanel.GravityLayoutParams(-1, -1));

			Iterator iIterator = popupItems.iterator(); 
			while(iIterator.hasNext()) {           
				YogaAnimatedView popup = (YogaAnimatedView)iIterator.next();

				int layoutWidth = Math.round(popup.getNode().getLayoutWidth()*popup.host.host.scaleX);
				int layoutHeight = Math.round(popup.getNode().getLayoutHeight()*popup.host.host.scaleY);
				ModalPanel.GravityLayoutParams lp = new ModalPanel.GravityLayoutParams(layoutWidth, layoutHeight);
				popup.setLayoutParams(lp);

				// Gravity pins the popup to the side opposite its margin edge, e.g. a RIGHT margin
				// pins it LEFT. The current margin becomes the base that onSlide offsets from.
				switch (popup.edgeMask & 0x1F) {
					case 1:
						// A popup with edge value 1 captures no base margin and keeps the default
						// gravity.
						break;

					case 2:
						popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.RIGHT);
						lp.gravity = Gravity.LEFT;
						break;
					case 4:
						popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.BOTTOM);
						lp.gravity = Gravity.TOP;
						break;
					case 8:
						popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.LEFT);
						lp.gravity = Gravity.RIGHT;
						break;
					case 16:
						popup.baseValue = popup.getNode().getLayoutMargin(YogaEdge.TOP);
						lp.gravity = Gravity.BOTTOM;
						break;
				}
				modalLayout.addView(popup);
			}                
			return modalLayout;
			
		} else return null;
	}
	
	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
	}

}
