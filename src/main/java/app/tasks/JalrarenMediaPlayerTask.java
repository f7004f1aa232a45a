/*
 * A two-step task for a JalrarenMediaPlayer. Kind 0 sets flags on the player and schedules a kind
 * 1 copy of itself 10 later; that copy opens the item's span title as a link. The same item is
 * carried from the first step to the second.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class JalrarenMediaPlayerTask implements Runnable {
   public final int kind;
   public final JalrarenMediaPlayer player;
   public final com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer.TextStyle item;

   @Override
   public final void run() {
      JalrarenMediaPlayer player;
      com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer.TextStyle item;
      switch(this.kind) {
      case 0:
         player = this.player;
         item = this.item;
         // Sets the top bit of stateFlags and the 8 bit of updateFlags before the link step is
         // scheduled.
         player.stateFlags |= Integer.MIN_VALUE;
         player.updateFlags |= 8;
         player.postDelayed(new JalrarenMediaPlayerTask(player, item, 1), 10);
         return;
      default:
         player = this.player;
         item = this.item;
         JalrarenHelper.handleLink(item.span.title, player);
         return;
      }
   }

   public JalrarenMediaPlayerTask(JalrarenMediaPlayer player, com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer.TextStyle item, int kind) {
      this.kind = kind;
      this.player = player;
      this.item = item;
   }
}
