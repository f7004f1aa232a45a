/*
 * Updates media player rows in one of two ways, and the constructor used fixes which one runs. The
 * first constructor stores a page set, a position and a text. It rewrites the text and icons of
 * the row for that position on each page. The second constructor stores a playback task and a
 * service. It sends transport action 32 and then passes the service and position to the task.
 * target and argument hold different types depending on the branch, and run casts them to match.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView.SlidingPageView;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Set;

public final class PlayerItemUpdater implements Runnable {
    public final int type;
    public final JalrarenMediaPlayer player;
    public final Object target;
    public final Object argument;
    public final int position;

    public PlayerItemUpdater(JalrarenMediaPlayer jalrarenMediaPlayer, Set set, int i, String str) {
        this.type = 0;
        this.player = jalrarenMediaPlayer;
        this.target = set;
        this.position = i;
        this.argument = str;
    }

    public PlayerItemUpdater(JalrarenMediaPlayer jalrarenMediaPlayer, JalrarenMediaPlayer.PlaybackTask playbackTask, ContentDirectoryService contentDirectoryService, int i) {
        this.type = 1;
        this.player = jalrarenMediaPlayer;
        this.target = playbackTask;
        this.argument = contentDirectoryService;
        this.position = i;
    }

    @Override
    public final void run() {
        if (this.type == 0) {
            JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
            Set set = (Set) this.target;
            int i2 = this.position;
            String str = (String) this.argument;
            Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
            for (WidgetElement widgetElement : (Set<WidgetElement>) set) {
                SlidingPageView slidingPageView = (SlidingPageView) widgetElement.view;
                // The row offset is the position minus getPlayingState. For example, position 7
                // with playing state 5 updates row 2, while position 3 gives -2 and is skipped.
                // Nothing is updated while dragging is enabled.
                int playingState = i2 - jalrarenMediaPlayer.getPlayingState();
                if (!(jalrarenMediaPlayer.dragEnabled || playingState < 0)) {
                    // getTextViewAt can return null for an offset beyond the rows the page holds,
                    // and that row is then left alone.
                    AXTextView textViewAt = slidingPageView.getTextViewAt(playingState);
                    if (textViewAt != null) {
                        jalrarenMediaPlayer.setItemText(textViewAt, i2, str);
                        // Icons are restyled from the row's own MediaItem tag after its text is
                        // set.
                        jalrarenMediaPlayer.styleItemIcons(textViewAt, (JalrarenMediaPlayer.MediaItem) textViewAt.getTag());
                    }
                } else if (!jalrarenMediaPlayer.dragEnabled) {
                    slidingPageView.trackContainer.getChildCount();
                }
            }
            return;
        }
        JalrarenMediaPlayer jalrarenMediaPlayer2 = this.player;
        JalrarenMediaPlayer.PlaybackTask playbackTask = (JalrarenMediaPlayer.PlaybackTask) this.target;
        ContentDirectoryService contentDirectoryService = (ContentDirectoryService) this.argument;
        int i3 = this.position;
        Bitmap bitmap2 = JalrarenMediaPlayer.placeholderBitmap;
        // The action is sent even when there is no playback task to notify.
        jalrarenMediaPlayer2.sendTransportAction(32, true);
        if (playbackTask != null) {
            ((JalrarenMediaPlayer.PlaybackCallback) playbackTask).onResponse(contentDirectoryService, i3);
        }
    }
}
