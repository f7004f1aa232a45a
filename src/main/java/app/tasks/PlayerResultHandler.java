/*
 * Receives the parsed reply to a request made for a JalrarenMediaPlayer. When status is 0, it
 * plays the source item's title with the normalized DIDL taken from the reply's Result attribute.
 * Any other status is ignored, and then no callback is passed on.
 */
package app.tasks;

import app.http.XmlElementHandler;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.jar.Attributes;

public final class PlayerResultHandler implements XmlElementHandler {
   public final JalrarenMediaPlayer player;
   public final JalrarenMediaPlayer.MediaItem source;
   public final JalrarenMediaPlayer.MediaItem fallback;
   public final Runnable onDone;

   public PlayerResultHandler(JalrarenMediaPlayer player, JalrarenMediaPlayer.MediaItem source, JalrarenMediaPlayer.MediaItem fallback, Runnable onDone) {
      this.player = player;
      this.source = source;
      this.fallback = fallback;
      this.onDone = onDone;
   }

   @Override
   public final void onElement(String name, int status, Attributes attributes, Object tag, Object extra) {
      JalrarenMediaPlayer player = this.player;
      JalrarenMediaPlayer.MediaItem source = this.source;
      JalrarenMediaPlayer.MediaItem fallback = this.fallback;
      Runnable onDone = this.onDone;
      if (status == 0) {
         // With a fallback, the completion callback is a ViewUpdateTask2 that carries the fallback
         // and onDone; without one, onDone is passed on directly.
         player.playUri(source.title, player.normalizeDidl(attributes.getValue("Result")), false, fallback != null ? new ViewUpdateTask2(player, fallback, onDone, 0) : onDone);
      }
   }
}
