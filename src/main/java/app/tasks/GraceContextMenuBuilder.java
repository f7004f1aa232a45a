/*
 * Builds context menus for items in the GraceReciva applet; kind 0 gives the full menu and any
 * other kind the play menu. Both paths find the item's row, move the highlight from the focused
 * child to the pressed view, store the index from the view's ItemTag as focused, play a click
 * sound and title the menu with the view's text. They differ only in which entries each item type
 * gets. Every entry routes to the listener given at construction, which has to tell entries apart
 * by item id.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView.SlidingPageView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.JalrarenHelper.SoundPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

public final class GraceContextMenuBuilder
        implements View.OnCreateContextMenuListener {

    public final MenuItem.OnMenuItemClickListener listener;
    public final GraceReciva reciva;

    /** Dispatch selector. */
    public final int kind;

    /**
     * @param target the enclosing GraceReciva instance
     * @param payload dispatch-specific object #1
     * @param selector dispatch selector
     */
    public GraceContextMenuBuilder(
            final GraceReciva target,
            final MenuItem.OnMenuItemClickListener payload,
            final int selector) {
        this.kind = selector;
        this.reciva = target;
        this.listener = payload;
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
            final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {

        // Only 0 selects the full menu; all other selector values give the play menu.
        switch (kind) {
            case 0: {
                createFullMenu(menu, view, this.listener);
                return;
            }
            default: {
                createPlayMenu(menu, view, this.listener);
                return;
            }
        }
    }

    private void createFullMenu(final ContextMenu menu, final View view, final MenuItem.OnMenuItemClickListener listener) {
        final GraceReciva applet = reciva;
        final AXTextView view2 = (AXTextView) view;
        // The row is looked up from the pressed view rather than stored, so one builder serves
        // views in any row of the applet.
        final SlidingPageView row = GraceReciva.findContainerView(applet, view2);

        view2.setPressed(false);
        row.scrollView.requestDisallowInterceptTouchEvent(true);

        applet.highlightView(view2, applet.artCache);
        // focusedIndex still names the previously focused item at this point; a null child, when
        // the index is outside the row, skips the unhighlight.
        final AXTextView currentView = (AXTextView) row.trackContainer.getChildAt(applet.focusedIndex);

        if (currentView != null) {
            if (currentView != view2)
                applet.unhighlightView(currentView, applet.artCache);
        }
        final Matcher m;

        // The view's tag must be a GraceReciva.ItemTag; the same tag also decides the entries
        // below.
        applet.focusedIndex = ((GraceReciva.ItemTag) view2.getTag()).index;
        // Sound choice: logoUrl when set, otherwise the last group 1 capture of the host
        // click-sound pattern, otherwise the stock click if sounds are enabled.
        if (applet.logoUrl != null) {
            SoundPlayer.playSound(applet.logoUrl);
        } else if (applet.thread.settings.host.clickSound != null) {
            String result = null;
            m = JalrarenHelper.pattern.matcher(applet.thread.settings.host.clickSound);

            if (m != null) {
                while (m.find())
                    result = m.group(1);

                SoundPlayer.playSound(result);
            }
        } else if (JalrarenHelper.sounds) {
            SoundPlayer.playClickSound();
        }

        menu.setHeaderTitle(view2.getText());

        // Containers get add (id 1) and replace (id 2); stations get play (id 1) only; any other
        // item gets play (1), add (3) and replace (4). Id 1 therefore means add for a container
        // but play for everything else.
        if (((GraceReciva.ItemTag) view2.getTag()).isContainer) {
            menu.add(0, 1, 1, applet.thread.context.getString(R.string.add_to_playlist))
                    .setOnMenuItemClickListener(listener);
            menu.add(0, 2, 2, applet.thread.context.getString(R.string.replace_playlist))
                    .setOnMenuItemClickListener(listener);
        }
        else if (((GraceReciva.ItemTag) view2.getTag()).isStation) {
            menu.add(0, 1, 1, applet.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(listener);
        }
        else {
            menu.add(0, 1, 1, applet.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(listener);
            menu.add(0, 3, 3, applet.thread.context.getString(R.string.add_to_playlist))
                    .setOnMenuItemClickListener(listener);
            menu.add(0, 4, 4, applet.thread.context.getString(R.string.replace_playlist))
                    .setOnMenuItemClickListener(listener);
        }
    }

    private void createPlayMenu(final ContextMenu menu, final View view, final MenuItem.OnMenuItemClickListener listener) {
        final GraceReciva applet = reciva;
        final AXTextView view2 = (AXTextView) view;
        final SlidingPageView row = GraceReciva.findContainerView(applet, view2);

        view2.setPressed(false);
        row.scrollView.requestDisallowInterceptTouchEvent(true);

        applet.highlightView(view2, applet.artCache);
        final AXTextView currentView = (AXTextView) row.trackContainer.getChildAt(applet.focusedIndex);

        if (currentView != null) {
            if (currentView != view2)
                applet.unhighlightView(currentView, applet.artCache);
        }
        final Matcher m;

        // Set only after the old focused view was looked up above, since that lookup needs the
        // previous index.
        applet.focusedIndex = ((GraceReciva.ItemTag) view2.getTag()).index;
        if (applet.logoUrl != null) {
            SoundPlayer.playSound(applet.logoUrl);
        } else if (applet.thread.settings.host.clickSound != null) {
            String result = null;
            m = JalrarenHelper.pattern.matcher(applet.thread.settings.host.clickSound);

            if (m != null) {
                while (m.find())
                    result = m.group(1);

                SoundPlayer.playSound(result);
            }
        } else if (JalrarenHelper.sounds) {
            SoundPlayer.playClickSound();
        }

        menu.setHeaderTitle(view2.getText());

        // Containers get no entries at all and the menu stays empty; stations get play (id 1)
        // only; other items get play (1), add (3) and replace (4).
        if (!((GraceReciva.ItemTag) view2.getTag()).isContainer) {
            menu.add(0, 1, 1, applet.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(listener);
            if (!((GraceReciva.ItemTag) view2.getTag()).isStation) {
                menu.add(0, 3, 3, applet.thread.context.getString(R.string.add_to_playlist))
                        .setOnMenuItemClickListener(listener);
                menu.add(0, 4, 4, applet.thread.context.getString(R.string.replace_playlist))
                        .setOnMenuItemClickListener(listener);
            }
        }
    }
}
