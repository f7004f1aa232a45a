/*
 * Runnable whose action is picked by constructor argument order. Built as (player, item) it gets
 * kind 0, which creates an "artist" station from the item's song token and then repopulates the
 * player's list under a fresh job id. Built as (item, player) it gets kind 1, which opens the
 * item's artist link through JalrarenHelper. Both fields are fixed at construction.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import radio.client.Song;

public final class ArtistQueryTask
        implements Runnable {

    public final JalrarenMediaPlayer    player;
    public final JalrarenMediaPlayer.MediaItem    item;

    /** Dispatch selector. */
    public final int kind;

    /**
     * @param target the enclosing JalrarenMediaPlayer instance
     * @param payload dispatch-specific object #1
     */
    public ArtistQueryTask(
            final JalrarenMediaPlayer.MediaItem payload,
            final JalrarenMediaPlayer target) {
        this.kind = 1;
        this.item = payload;
        this.player = target;
    }

    /**
     * @param payload the enclosing JalrarenMediaPlayer instance
     * @param target dispatch-specific object #1
     */
    public ArtistQueryTask(
            final JalrarenMediaPlayer payload,
            final JalrarenMediaPlayer.MediaItem target) {
        this.kind = 0;
        this.player = payload;
        this.item = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                queryArtist(player, item);
                return;
            default:
                openSecondaryLink(item, player);
                return;
        }
    }

    private void queryArtist(final JalrarenMediaPlayer targetService,
            final JalrarenMediaPlayer.MediaItem object) {
        // The item's payload is cast to Song, so an item holding any other payload type fails here
        // with ClassCastException.
        targetService.session.createStation(((Song) object.payload).trackToken, "artist");

        // Request a repopulate under a new job id

        final int jobId;

        // Incrementing generation and registering the id happen under one lock on pendingRequests,
        // so concurrent tasks get distinct ids and each id is registered before populateList sees
        // it. Example: generation 4 becomes 5 and job 5 is added, then populated.
        synchronized (targetService.pendingRequests) {
            jobId = ++targetService.generation;
            targetService.pendingRequests.add(jobId);
        }
        targetService.populateList(jobId);
    }

    private void openSecondaryLink(final JalrarenMediaPlayer.MediaItem targetService,
            final JalrarenMediaPlayer object) {
        JalrarenHelper.handleLink(targetService.style.span.artist, object);
    }
}
