/*
 * One object that serves two unrelated callbacks, and the same three constructor arguments are
 * read differently by each. As an XML element handler, the arguments must be a
 * JalrarenMediaPlayer, the current MediaItem and a next MediaItem, which may be null. As a
 * producer, they must be a JobDispatcher, an EventContext and an EventData. Calling a method whose
 * types do not match the arguments throws ClassCastException.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.jar.Attributes;

public final class MediaResultCallback implements app.http.XmlElementHandler, app.concurrent.ValueRunner.Producer {
    public final Object target;
    public final Object item;
    public final Object extra;

    public MediaResultCallback(final Object target, final Object item, final Object extra) {
        this.target = target;
        this.item = item;
        this.extra = extra;
    }

    @Override
    public final void onElement(final String name, final int index, final Attributes attributes, final Object list, final Object chars) {
        final JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.target;
        final JalrarenMediaPlayer.MediaItem mediaItem = (JalrarenMediaPlayer.MediaItem) this.item;
        final JalrarenMediaPlayer.MediaItem nextItem = (JalrarenMediaPlayer.MediaItem) this.extra;
        // Only the first element is used: its Result attribute is normalized with normalizeDidl
        // and played under the item's title. A follow-up mode-0 task is passed only when a next
        // item exists.
        if (index == 0) {
            player.playUri(mediaItem.title, player.normalizeDidl(attributes.getValue("Result")), false,
                    nextItem != null ? new JalrarenPlayerTask(player, nextItem, 0) : null);
        }
    }

    @Override
    public final Object produce() {
        ((jobs.scheduling.JobDispatcher) this.target).store.save((app.events.EventContext) this.item, (app.events.EventData) this.extra);
        ((jobs.scheduling.JobDispatcher) this.target).config.apply((app.events.EventContext) this.item, 1);
        return null;
    }
}
