/*
 * Runs one of seven player actions, chosen by type. Type 0 adds progress rows and records the
 * time, the same as MediaPlayerRefreshTask's types 0 and 3. Types 1 and 2 drop subscriptions. Type
 * 3 parses a waiting next URL once. Type 4 shows every view. Type 5 opens the link from the text
 * style's span title. Any other type fetches metadata for the next playlist item.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.AppletBase;
import app.applet.PageHostView.SlidingPageView;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class PlayerStateTask implements Runnable {
    public final int type;
    public final JalrarenMediaPlayer player;

    public PlayerStateTask(JalrarenMediaPlayer jalrarenMediaPlayer, int i) {
        this.type = i;
        this.player = jalrarenMediaPlayer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                for (WidgetElement widgetElement : jalrarenMediaPlayer.getVisibleApplets(69)) {
                    jalrarenMediaPlayer.addProgressRow((SlidingPageView) widgetElement.view, true);
                }
                jalrarenMediaPlayer.lastUpdateMillis = System.currentTimeMillis();
                return;
            case 1:
                JalrarenMediaPlayer jalrarenMediaPlayer2 = this.player;
                // The avTransportSubscribed flag is cleared only when the transport exists, and
                // dataLoaded only when the control point exists. A missing object leaves its flag
                // unchanged.
                if (jalrarenMediaPlayer2.avTransport != null) {
                    jalrarenMediaPlayer2.avTransport.unsubscribe();
                    jalrarenMediaPlayer2.avTransportSubscribed = false;
                }
                if (jalrarenMediaPlayer2.controlPoint != null) {
                    jalrarenMediaPlayer2.controlPoint.unsubscribe();
                    jalrarenMediaPlayer2.dataLoaded = false;
                    return;
                }
                return;
            case 2:
                JalrarenMediaPlayer jalrarenMediaPlayer3 = this.player;
                // Unlike type 1, this leaves the control point subscribed.
                if (jalrarenMediaPlayer3.avTransport != null) {
                    jalrarenMediaPlayer3.avTransport.unsubscribe();
                    jalrarenMediaPlayer3.avTransportSubscribed = false;
                    return;
                }
                return;
            case 3:
                JalrarenMediaPlayer jalrarenMediaPlayer4 = this.player;
                String str = jalrarenMediaPlayer4.nextUrl;
                // nextUrl is cleared after parsing, so a second run does nothing. If parseMetadata
                // throws, nextUrl stays set.
                if (str != null) {
                    jalrarenMediaPlayer4.parseMetadata(str);
                    jalrarenMediaPlayer4.nextUrl = null;
                }
                return;
            case 4:
                JalrarenMediaPlayer jalrarenMediaPlayer5 = this.player;
                Bitmap bitmap2 = JalrarenMediaPlayer.placeholderBitmap;
                jalrarenMediaPlayer5.showAllViews();
                return;
            case 5:
                AppletBase appletBase = this.player;
                Bitmap bitmap3 = JalrarenMediaPlayer.placeholderBitmap;
                // The text style's optionalData must be a JalrarenMediaPlayer.TextStyle for this
                // cast.
                JalrarenHelper.handleLink(((JalrarenMediaPlayer.TextStyle) appletBase.textStyle.optionalData).span.title, appletBase);
                return;
            default:
                JalrarenMediaPlayer jalrarenMediaPlayer6 = this.player;
                // Bounds check on the next index: with currentIndex2 4 and a playlist of 5, 5 < 5
                // fails and nothing happens. With 6 items, item 5 is browsed and its title becomes
                // nextUri.
                if (jalrarenMediaPlayer6.currentIndex2 + 1 < jalrarenMediaPlayer6.playlist.size()) {
                    JalrarenMediaPlayer.MediaItem mediaItem = (JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer6.playlist.get(jalrarenMediaPlayer6.currentIndex2 + 1);
                    jalrarenMediaPlayer6.browseMetadata(mediaItem, false);
                    jalrarenMediaPlayer6.nextUri = mediaItem.title;
                    return;
                }
                return;
        }
    }
}
