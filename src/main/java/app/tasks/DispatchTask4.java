/*
 * Runs one of two deferred actions chosen by kind. For kind 0 the target must be a
 * PlaybackStartTask, and the task either connects its player with the stored credentials or resets
 * the player to an idle root state. Any other kind treats the target as a Sonos player and starts
 * playback only when arg is 32. Because target is a plain Object, pairing a kind with the wrong
 * target type fails with a ClassCastException inside run.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Sonos;

public final class DispatchTask4 implements Runnable {
  
  public final int kind;
  
  public final Object target;
  
  public final int arg;
  
  public DispatchTask4(Object target, int arg, int kind) {
    this.kind = kind;
    this.target = target;
    this.arg = arg;
  }
  
  @Override
  public final void run() {
    switch (this.kind) {
    case 0:
      PlaybackStartTask task = (PlaybackStartTask) this.target;
      int arg = this.arg;
      JalrarenMediaPlayer player;
      // Both key and value must be non-null to connect, and arg is passed through to
      // connectWithCredentials unchanged.
      if (task.key != null && task.value != null) {
        player = task.player;
        String key = task.key;
        String value = task.value;
        boolean autoPlay = task.enabled;
        Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
        player.connectWithCredentials(key, value, autoPlay, arg);
        break;
      } 
      // Without credentials, the reset sequence enables dragging, posts a DispatchTask of kind 2,
      // clears the connected flag, restores the root tag and the 256-item limit, and then calls
      // onIdle.
      player = task.player;
      player.dragEnabled = true;
      player.postNow(new DispatchTask(task, 2));
      player.connected = false;
      player.rootTag = "_axroot_";
      player.maxItems = 256;
      player.onIdle();
      break;
    default:
      Sonos sonos = (Sonos)this.target;
      int playbackState = this.arg;
      byte[] bArr = Sonos.axrMarker;
      sonos.getClass();
      if (playbackState == 32)
        sonos.startPlayback();
      break;
    }
  }
}
