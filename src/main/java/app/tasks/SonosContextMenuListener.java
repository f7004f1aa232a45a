/*
 * Builds the long-press context menu for a row in a Sonos browse page, with the mode choosing one
 * of three menu layouts. Each mode first highlights the pressed row, unhighlights the row
 * highlighted before, records the new row's index in focusedIndex and plays a click sound. It then
 * titles the menu with the row's text and adds items. All items share the listener passed at
 * construction, which must tell the actions apart by item id. Mode 0 offers a fixed pair of items;
 * the other modes choose items from the row's ItemTag flags.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

public final class SonosContextMenuListener implements View.OnCreateContextMenuListener {

    public final int mode;
    public final Sonos sonos;
    /**
     * The same ids carry different labels in different modes. For example, id 3 is add to
     * favourites for a container row in mode 1 but add to playlist everywhere else. The listener
     * must therefore know which mode built the menu.
     */
    public final MenuItem.OnMenuItemClickListener listener;

    public SonosContextMenuListener(Sonos sonos, MenuItem.OnMenuItemClickListener parentView, int mode)
    {
        this.mode = mode;
        this.sonos = sonos;
        this.listener = parentView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
    {
        switch (mode)
        {
            case 0:
            {
                // Every branch copies the fields to final locals and repeats the same highlight
                // and sound steps before adding its own items.
                final Sonos sonos_ = sonos;
                final MenuItem.OnMenuItemClickListener listener_ = listener;

                byte axrMarker[] = Sonos.axrMarker;
    
                Object obj = v;
                // The view must be an AXTextView whose tag is a Sonos.ItemTag, or this cast or the
                // later tag casts throw ClassCastException.
                final AXTextView view = (AXTextView) obj;
    
                // The result is used without a null check, so the pressed row must sit inside a
                // browse page that findBrowseParent can find.
                final PageHostView.SlidingPageView pagingView = sonos_.findBrowseParent(view);
                
                view.setPressed(false);
                // Asks the scroll view's ancestors not to intercept the current touch gesture
                // while the menu opens.
                pagingView.scrollView.requestDisallowInterceptTouchEvent(true);
                
                sonos_.highlightView(view, sonos_.drawableCache);
                // focusedIndex holds the index of the row highlighted last. getChildAt gives null
                // for an index out of range, so a stale index just skips the unhighlight. The
                // pressed row itself is never unhighlighted.
                AXTextView axtextview1 = (AXTextView)pagingView.trackContainer.getChildAt(sonos_.focusedIndex);
                
                if(axtextview1 != null && axtextview1 != view)
                    sonos_.unhighlightView(axtextview1, sonos_.drawableCache);
                
                // This is set after the unhighlight step, so that step still reads the previous
                // row's index.
                sonos_.focusedIndex = ((Sonos.ItemTag)view.getTag()).index;
                // A non-null label is played as it is. Otherwise a configured host clickSound is
                // matched against JalrarenHelper.pattern and the sound it names is played. With no
                // clickSound, the default click plays only when JalrarenHelper.sounds is true.
                String s1 = sonos_.label;
                if(s1 != null)
                {
                    JalrarenHelper.SoundPlayer.playSound(s1);
                } else
                {
                    String s2 = sonos_.thread.settings.host.clickSound;
                    if(s2 != null)
                    {
                        String s3 = null;
                        Matcher matcher = JalrarenHelper.pattern.matcher(s2);
                        // The loop keeps group 1 of the last match. If nothing matches, s3 stays
                        // null and is still passed to playSound.
                        for(; matcher.find(); s3 = matcher.group(1)) { }
                        JalrarenHelper.SoundPlayer.playSound(s3);
                    } else
                    if(JalrarenHelper.sounds)
                        JalrarenHelper.SoundPlayer.playClickSound();
                }
                
                menu.setHeaderTitle(((AXTextView)v).getText());

                // Mode 0 always adds exactly two items, play now as id 1 and add to favourites as
                // id 2. Each item's order value equals its id.
                MenuItem menuitem = menu.add(0, 1, 1, sonos_.thread.context.getString(R.string.play_now));
                menuitem.setOnMenuItemClickListener(listener_);
                
                MenuItem menuitem1 = menu.add(0, 2, 2, sonos_.thread.context.getString(R.string.add_to_favourites));
                menuitem1.setOnMenuItemClickListener(listener_);
                
                return;
            }

            case 1:
            {
                final Sonos sonos_ = sonos;
                final MenuItem.OnMenuItemClickListener listener_ = listener;

                Object obj = v;
                final AXTextView view = (AXTextView) obj;

                byte axrMarker[] = Sonos.axrMarker;
                
                final PageHostView.SlidingPageView pagingView = sonos_.findBrowseParent(view);
                
                view.setPressed(false);
                pagingView.scrollView.requestDisallowInterceptTouchEvent(true);
                
                sonos_.highlightView(view, sonos_.drawableCache);
                AXTextView axtextview1 = (AXTextView)pagingView.trackContainer.getChildAt(sonos_.focusedIndex);
                
                if((axtextview1 != null) && (axtextview1 != view))
                    sonos_.unhighlightView(axtextview1, sonos_.drawableCache);
                
                sonos_.focusedIndex = ((Sonos.ItemTag)view.getTag()).index;
                String s1 = sonos_.label;
                if(s1 != null)
                {
                    JalrarenHelper.SoundPlayer.playSound(s1);
                } else
                {
                    String s2 = sonos_.thread.settings.host.clickSound;
                    if(s2 != null)
                    {
                        String s3 = null;
                        Matcher matcher = JalrarenHelper.pattern.matcher(s2);
                        if(matcher != null)
                        {
                            while(matcher.find()) 
                                s3 = matcher.group(1);
                            JalrarenHelper.SoundPlayer.playSound(s3);
                        }
                    } else
                    if(JalrarenHelper.sounds)
                        JalrarenHelper.SoundPlayer.playClickSound();
                }
                // v and view are the same object, so the title is the pressed row's text.
                menu.setHeaderTitle(((AXTextView)v).getText());
                // A container row gets add to playlist as id 1 and replace playlist as id 2. A
                // third item depends on browsable: add to favourites as id 3 when it is false,
                // remove favourite as id 6 when it is true.
                if(((Sonos.ItemTag)view.getTag()).container)
                {
                    MenuItem menuitem = menu.add(0, 1, 1, sonos_.thread.context.getString(R.string.add_to_playlist));
                    menuitem.setOnMenuItemClickListener(listener_);
                    
                    MenuItem menuitem1 = menu.add(0, 2, 2, sonos_.thread.context.getString(R.string.replace_playlist));
                    menuitem1.setOnMenuItemClickListener(listener_);
                    
                    if(!((Sonos.ItemTag)view.getTag()).browsable)
                    {
                        MenuItem menuitem2 = menu.add(0, 3, 3, sonos_.thread.context.getString(R.string.add_to_favourites));
                        menuitem2.setOnMenuItemClickListener(listener_);
                    } else
                    {
                        MenuItem menuitem3 = menu.add(0, 6, 6, sonos_.thread.context.getString(R.string.remove_favourite));
                        menuitem3.setOnMenuItemClickListener(listener_);
                    }
                }
                else
                {
                    // A non-container row always gets play now as id 1. Ids 3 and 4, add to and
                    // replace playlist, are added only when broadcast is false. Id 5 or 6 follows
                    // from browsable. For example, a broadcast, browsable row gets only ids 1 and
                    // 6.
                    MenuItem menuitem = menu.add(0, 1, 1, sonos_.thread.context.getString(R.string.play_now));
                    menuitem.setOnMenuItemClickListener(listener_);
                    
                    if(!((Sonos.ItemTag)view.getTag()).broadcast)
                    {
                        MenuItem menuitem2 = menu.add(0, 3, 3, sonos_.thread.context.getString(R.string.add_to_playlist));
                        menuitem2.setOnMenuItemClickListener(listener_);
                        
                        MenuItem menuitem3 = menu.add(0, 4, 4, sonos_.thread.context.getString(R.string.replace_playlist));
                        menuitem3.setOnMenuItemClickListener(listener_);
                    }
                    if(!((Sonos.ItemTag)view.getTag()).browsable)
                    {
                        MenuItem menuitem4 = menu.add(0, 5, 5, sonos_.thread.context.getString(R.string.add_to_favourites));
                        menuitem4.setOnMenuItemClickListener(listener_);
                    } else
                    {
                        MenuItem menuitem5 = menu.add(0, 6, 6, sonos_.thread.context.getString(R.string.remove_favourite));
                        menuitem5.setOnMenuItemClickListener(listener_);
                    }
                }
                
                return;
            }
            
            default:
            {
                final Sonos sonos_ = sonos;
                final MenuItem.OnMenuItemClickListener listener_ = listener;
                
                final byte axrMarker[] = Sonos.axrMarker;
                Object obj = v;
                final AXTextView view = (AXTextView) obj;
                final PageHostView.SlidingPageView pagingView = sonos_.findBrowseParent(view);
                
                view.setPressed(false);
                pagingView.scrollView.requestDisallowInterceptTouchEvent(true);
                
                sonos_.highlightView(view, sonos_.drawableCache);
                AXTextView axtextview1 = (AXTextView)pagingView.trackContainer.getChildAt(sonos_.focusedIndex);
                
                if((axtextview1 != null) && (axtextview1 != view))
                    sonos_.unhighlightView(axtextview1, sonos_.drawableCache);
                
                sonos_.focusedIndex = Integer.valueOf(((Sonos.ItemTag)view.getTag()).index);
                
                String s1 = sonos_.label;
                if(s1 != null)
                {
                    JalrarenHelper.SoundPlayer.playSound(s1);
                } else
                {
                    String s2 = sonos_.thread.settings.host.clickSound;
                    if(s2 != null)
                    {
                        String s3 = null;
                        Matcher matcher = JalrarenHelper.pattern.matcher(s2);
                        if(matcher != null)
                        {
                            while(matcher.find()) 
                                s3 = matcher.group(1);
                            JalrarenHelper.SoundPlayer.playSound(s3);
                        }
                    } else
                    if(JalrarenHelper.sounds)
                        JalrarenHelper.SoundPlayer.playClickSound();
                }
                
                menu.setHeaderTitle(((AXTextView)v).getText());
                // In this mode a container row gets no play item, only ids 3, 4 and 5. The
                // browsable flag is not read anywhere in this mode.
                if(((Sonos.ItemTag)view.getTag()).container)
                {
                    MenuItem menuitem7 = menu.add(0, 3, 3, sonos_.thread.context.getString(R.string.add_to_playlist));
                    menuitem7.setOnMenuItemClickListener(listener_);
                    
                    MenuItem menuitem8 = menu.add(0, 4, 4, sonos_.thread.context.getString(R.string.replace_playlist));
                    menuitem8.setOnMenuItemClickListener(listener_);
                    
                    MenuItem menuitem9 = menu.add(0, 5, 5, sonos_.thread.context.getString(R.string.add_to_favourites));
                    menuitem9.setOnMenuItemClickListener(listener_);
                }
                else
                {
                    // Play now as id 1 and add to favourites as id 5 are always added. Ids 3 and 4
                    // appear only when broadcast is false, so a broadcast row's menu holds just
                    // two items.
                    MenuItem menuitem10 = menu.add(0, 1, 1, sonos_.thread.context.getString(R.string.play_now));
                    menuitem10.setOnMenuItemClickListener(listener_);
                    if(!((Sonos.ItemTag)view.getTag()).broadcast)
                    {
                        MenuItem menuitem11 = menu.add(0, 3, 3, sonos_.thread.context.getString(R.string.add_to_playlist));
                        menuitem11.setOnMenuItemClickListener(listener_);
                        MenuItem menuitem12 = menu.add(0, 4, 4, sonos_.thread.context.getString(R.string.replace_playlist));
                        menuitem12.setOnMenuItemClickListener(listener_);
                    }
                    MenuItem menuitem13 = menu.add(0, 5, 5, sonos_.thread.context.getString(R.string.add_to_favourites));
                    menuitem13.setOnMenuItemClickListener(listener_);
                }
            }
        }
    }
}
