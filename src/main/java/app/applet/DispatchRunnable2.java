/*
 * A single Runnable carries an integer kind and two untyped references. Its run method switches on
 * the kind, casts both references, and performs one UI or callback action. The actions include
 * removing or adding views, relaying a button to each applet element tied to a bit, relabeling a
 * sliding page by playlist item type, resetting stopped-player views, and starting a Sonos media
 * root request. Each case assumes the target and argument have exactly the types its casts name,
 * so a mismatched pairing throws ClassCastException when run executes. Instances share nothing;
 * all changed state lives in the objects the cases work on.
 */
package app.applet;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.io.Response;
import app.layout.ActionButton;
import app.layout.Container;
import app.layout.LayoutUpdateTask;
import app.layout.WidgetElement;
import app.net.RequestLogger;
import app.net.RequestQueue;
import app.tasks.SonosUpdateRunnable;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayerFocusListener;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.VariableDisplay;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public final class DispatchRunnable2 implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 16 have their own cases, and any other value goes to
     * the default branch.
     */
    public final int kind;
    /**
     * The object the action works on, such as an applet, a view holder or a Set of elements. Its
     * required type depends on kind.
     */
    public final Object target;
    /**
     * The second input for the action, such as a button, a text view or a List. For kind 12 this
     * is the Sonos applet while target holds the Set.
     */
    public final Object argument;

    /**
     * Parameter order differs from field order: the target comes first and the kind last, so new
     * DispatchRunnable2(tv, button, 1) relays a button to an AppleTV.
     */
    public DispatchRunnable2(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PageHostView.SlidingPageView.ItemAnimationListener) this.target).outer.scrollView.layout.removeView((LinearLayout) this.argument);
                return;
            case 1:
                AppleTV tv = (AppleTV) this.target;
                ActionButton button = (ActionButton) this.argument;
                Bitmap blankBitmap = AppleTV.BLANK_BITMAP;
                // Applies the button to each element the AppleTV returns for bit 2. If no element
                // matches, nothing happens.
                for (WidgetElement element : tv.getAppletsByBit(2)) {
                    tv.scrollTowardStart(button, element);
                }
                return;
            case 2:
                AppleTV appleTv = (AppleTV) this.target;
                AppleTV.PlaylistItem playlistItem = (AppleTV.PlaylistItem) this.argument;
                Bitmap blankBitmap2 = AppleTV.BLANK_BITMAP;
                for (WidgetElement element2 : appleTv.getAppletsByBit(2)) {
                    // Each element's view must be a SlidingPageView, or the cast throws
                    // ClassCastException.
                    PageHostView.SlidingPageView holder = (PageHostView.SlidingPageView) element2.view;
                    // The new list is built from the visible views and inserted at index 0 of the
                    // scroll layout. A progress indicator is then added to the track container,
                    // and the list is swapped in for that container using the applet's animate
                    // flag.
                    LinearLayout newList = holder.collectVisibleViews(appleTv.textBounds);
                    holder.scrollView.layout.addView(newList, 0);
                    holder.trackContainer.addView(holder.getProgressIndicator());
                    holder.switchTrack(true);
                    holder.swapTracks(holder.trackContainer, newList, appleTv.animate);
                    // Records on the applet when this page change happened.
                    appleTv.lastRequestTime = System.currentTimeMillis();
                    // The header text follows the item type. Category lists get fixed string
                    // resources, types 4, 5, 14 and 18 show the item's tag text, and types 8 and
                    // 21 clear the header. A type outside 1 to 21 leaves the header unchanged.
                    switch (playlistItem.type) {
                        case 1:
                            holder.textView.setText(R.string.playlists);
                            break;
                        case 2:
                            holder.textView.setText(R.string.artists);
                            break;
                        case 3:
                            holder.textView.setText(R.string.albums);
                            break;
                        case 4:
                            // The tag must be non-null here, because toString is called on it
                            // directly.
                            holder.textView.setText(playlistItem.tag.toString());
                            break;
                        case 5:
                            holder.textView.setText(playlistItem.tag.toString());
                            break;
                        case 6:
                            holder.textView.setText(R.string.tracks);
                            break;
                        case 7:
                            holder.textView.setText(R.string.playlist_tracks);
                            break;
                        case 8:
                            holder.textView.setText("");
                            break;
                        case 9:
                            holder.textView.setText(R.string.genres);
                            break;
                        case 10:
                            holder.textView.setText(R.string.rentals);
                            break;
                        case 11:
                            holder.textView.setText(R.string.unwatched);
                            break;
                        case 12:
                            holder.textView.setText(R.string.movies);
                            break;
                        case 13:
                            holder.textView.setText(R.string.genres);
                            break;
                        case 14:
                            holder.textView.setText(playlistItem.tag.toString());
                            break;
                        case 15:
                            holder.textView.setText(R.string.unwatched);
                            break;
                        case 16:
                            holder.textView.setText(R.string.tvshows);
                            break;
                        case 17:
                            holder.textView.setText(R.string.genres);
                            break;
                        case 18:
                            holder.textView.setText(playlistItem.tag.toString());
                            break;
                        case 19:
                            holder.textView.setText(R.string.podcasts);
                            break;
                        case 20:
                            holder.textView.setText(R.string.unplayed);
                            break;
                        case 21:
                            holder.textView.setText("");
                            break;
                    }
                }
                return;
            case 3:
                AppleTV stoppedTv = (AppleTV) this.target;
                PageHostView.StackedPageView holder2 = (PageHostView.StackedPageView) this.argument;
                Bitmap blankBitmap3 = AppleTV.BLANK_BITMAP;
                stoppedTv.getClass();
                // Shows the stopped label using the applet's thread context. The time text, seek
                // bar and icon are each cleared only when their matching option flag is on.
                holder2.textView.setText(stoppedTv.thread.context.getString(R.string.now_stopped));
                if (stoppedTv.showCover) {
                    holder2.trackLayout.timeView.setText("");
                }
                if (stoppedTv.showControls) {
                    // Setting the max before the progress leaves the bar at 0 of 0.
                    holder2.trackLayout.seekBar.setMax(0);
                    holder2.trackLayout.seekBar.setProgress(0);
                }
                if (stoppedTv.scrollToNowPlaying) {
                    holder2.trackLayout.iconView.setImageBitmap(null);
                    return;
                }
                return;
            case 4:
                AppleTV linkTv = (AppleTV) this.target;
                PageHostView.SlidingPageView itemHolder = (PageHostView.SlidingPageView) this.argument;
                Bitmap blankBitmap4 = AppleTV.BLANK_BITMAP;
                linkTv.getClass();
                // Opens the applet's altLabel as a URI, using the item view's context.
                JalrarenHelper.handleUri(itemHolder.getContext(), linkTv.altLabel);
                return;
            case 5:
                JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.target;
                ActionButton button2 = (ActionButton) this.argument;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                // Same relay pattern as kind 1, but it asks the media player for bit 3 and scrolls
                // down.
                for (WidgetElement element3 : player.getAppletsByBit(3)) {
                    player.scrollDown(button2, element3);
                }
                return;
            case 6:
                PageHostView.SlidingPageView holder3 = (PageHostView.SlidingPageView) this.target;
                AXTextView textView = (AXTextView) this.argument;
                Bitmap bitmap2 = JalrarenMediaPlayer.placeholderBitmap;
                // Adds the text view to the track container with the holder's own track layout
                // parameters.
                holder3.trackContainer.addView(textView, holder3.trackParams);
                return;
            case 7:
                JalrarenMediaPlayerFocusListener focusListener = (JalrarenMediaPlayerFocusListener) this.target;
                AXTextView textView2 = (AXTextView) this.argument;
                focusListener.getClass();
                // This only acts if the view is still pressed when the runnable executes. Its tag
                // must be an JalrarenMediaPlayer.MediaItem, whose style supplies the background
                // colour.
                if (textView2.isPressed()) {
                    textView2.setBackgroundColor(((JalrarenMediaPlayer.MediaItem) textView2.getTag()).style.highlightColor);
                    textView2.setSelected(true);
                    focusListener.player.elapsedMs = 0;
                    return;
                }
                return;
            case 8:
                GraceReciva reciva = (GraceReciva) this.target;
                ActionButton button3 = (ActionButton) this.argument;
                Bitmap bitmap3 = GraceReciva.placeholderBitmap;
                // Relays the button to each element the applet returns for bit 2, selecting the
                // previous item in each.
                for (WidgetElement element4 : reciva.getAppletsByBit(2)) {
                    reciva.selectPreviousItem(button3, element4);
                }
                return;
            case 9:
                Sonos sonos = (Sonos) this.target;
                ActionButton button4 = (ActionButton) this.argument;
                byte[] marker = Sonos.axrMarker;
                // Sonos uses bit 1 for its elements. Each one scrolls to the previous entry.
                for (WidgetElement element5 : sonos.getAppletsByBit(1)) {
                    sonos.scrollPrevious(button4, element5);
                }
                return;
            case 10:
                Sonos sonos2 = (Sonos) this.target;
                int requestId;
                // Each run takes a new number by incrementing the counter while holding the list's
                // lock, then appends that number. For example, if the counter was 2, this run
                // takes 3 and the list gains 3, so the numbers grow in call order.
                synchronized (sonos2.pendingRequests) {
                    sonos2.requestCounter++;
                    requestId = sonos2.requestCounter;
                    sonos2.pendingRequests.add(Integer.valueOf(requestId));
                }
                int linkId;
                // Only the most recent request goes on
                synchronized (sonos2.pendingRequests) {
                    // size is the last index, and -1 means the list is empty. For example, with
                    // [1, 2, 3] and this run's number of 3, indexOf gives 2, which matches, so
                    // linkId becomes 3. If this run's number is absent, indexOf gives -1 and this
                    // returns.
                    int size = sonos2.pendingRequests.size() - 1;
                    if (size == -1 || sonos2.pendingRequests.indexOf(Integer.valueOf(requestId)) != size) {
                        return;
                    }
                    linkId = (Integer) sonos2.pendingRequests.get(size);
                }
                // From here the applet leaves the root, pushes the current position onto its
                // navigation stack, and switches to source type 3 with the mog_service string as
                // its title.
                sonos2.atRoot = false;
                sonos2.pushNavEntry();
                String mediaRoot = sonos2.rootTitle = sonos2.thread.context.getString(R.string.mog_service);
                sonos2.sourceType = 3;
                // The browse state is reset only when the device has a UDN. Otherwise only the
                // navigation entry, the root title and the source type change.
                if (sonos2.device.udn != null) {
                    sonos2.currentDeviceUdn = null;
                    sonos2.previousDeviceUdn = null;
                    sonos2.currentObjectId = "root";
                    sonos2.currentTitle = mediaRoot;
                    sonos2.itemCount = 0;
                    sonos2.focusedIndex = 0;
                    sonos2.loading = true;
                    // The update runnable is posted before refreshMogLink receives the surviving
                    // request number.
                    sonos2.postNow(new SonosUpdateRunnable(sonos2, 2));
                    sonos2.refreshMogLink(linkId);
                }
                return;
            case 11:
                Sonos sonos3 = (Sonos) this.target;
                AXTextView textView3 = (AXTextView) this.argument;
                byte[] marker2 = Sonos.axrMarker;
                // Hands the text view to the Sonos applet's pending views.
                sonos3.addPendingViews(textView3);
                return;
            case 12:
                // target must be a Set of WidgetElements whose views are StackedPageViews.
                Iterator iterator = ((Set) this.target).iterator();
                Sonos sonos4 = (Sonos) this.argument;
                while (iterator.hasNext()) {
                    PageHostView.StackedPageView holder4 = (PageHostView.StackedPageView) ((WidgetElement) iterator.next()).view;
                    // Each flag guards its own reset. With allowSearch false the seek bar keeps
                    // its values, while the time text is still reset if allowRepeat is true.
                    if (sonos4.allowSearch) {
                        holder4.trackLayout.seekBar.setMax(0);
                        holder4.trackLayout.seekBar.setProgress(0);
                    }
                    if (sonos4.allowRepeat) {
                        holder4.trackLayout.timeView.setText("00:00 / 00:00");
                    }
                }
                return;
            case 13:
                VariableDisplay.VariableEntry variableEntry = (VariableDisplay.VariableEntry) this.target;
                ((VariableDisplay.VariableDisplayView) ((WidgetElement) this.argument).view).webView.loadUrl(variableEntry.owner.pageUrl);
                return;
            case 14:
                Container container = (Container) this.target;
                List<Container> subList = (List) this.argument;
                Container.ContainerVisitor containerVisitor = Container.clearSelectionAction;
                container.getClass();
                for (Container child : subList) {
                    // The children are detached before the selection action runs and the
                    // group's containers are visited.
                    child.detach();
                }
                // With an empty list no child is detached, but the override capture with argument
                // 2 and the page visit still run.
                container.captureOverrides(2);
                container.page.visit(new LayoutUpdateTask(container));
                return;
            case 15:
                ((Button) this.target).setOnClickListener((View.OnClickListener) this.argument);
                return;
            case 16:
                ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.argument, false);
                return;
            default:
                // Any kind other than 0 to 16 lands here, treating the target as a request
                // callback and the argument as a response.
                RequestQueue.RequestCallback callback = (RequestQueue.RequestCallback) this.target;
                Response response = (Response) this.argument;
                Logger logger = RequestLogger.logger;
                callback.getClass();
                response.close();
                response.close();
                throw null;
        }
    }
}
