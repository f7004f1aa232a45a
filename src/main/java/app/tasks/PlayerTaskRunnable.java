/*
 * Passes a link from a media item's style span to JalrarenHelper.handleLink, together with the
 * player. Kind 1 passes the span's artist. Every other kind passes the span's title, including 0
 * and the 2 set by the two-argument constructor.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer.MediaItem;

public final class PlayerTaskRunnable
implements Runnable
{
    public final int kind;
    public final MediaItem item;
    public final JalrarenMediaPlayer player;

    public PlayerTaskRunnable(JalrarenMediaPlayer player, MediaItem item, int kind)
    {
        this.kind = kind;
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        switch (this.kind)
        {
        case 0:
            execA();
            break;
        case 1:
           execB();
            break;
        default:
            execC();
        }
    }
    
    private void execA()
    {
        JalrarenMediaPlayer localJalrarenMediaPlayer = this.player;
        MediaItem localMediaItem = this.item;
        JalrarenHelper.handleLink(localMediaItem.style.span.title, localJalrarenMediaPlayer);
    }
    
    private void execB()
    {
        JalrarenMediaPlayer localJalrarenMediaPlayer = this.player;
        MediaItem localMediaItem = this.item;
        JalrarenHelper.handleLink(localMediaItem.style.span.artist, localJalrarenMediaPlayer);
    }
    
    private void execC()
    {
        MediaItem localMediaItem = this.item;
        JalrarenMediaPlayer localJalrarenMediaPlayer = this.player;
        JalrarenHelper.handleLink(localMediaItem.style.span.title, localJalrarenMediaPlayer);
    }

    /**
     * Kind is fixed at 2 here, which run routes to the default branch. That branch passes the
     * title, exactly as kind 0 does.
     */
    public PlayerTaskRunnable(MediaItem item, JalrarenMediaPlayer player)
    {
        this.kind = 2;
        this.item = item;
        this.player = player;
    }
}
