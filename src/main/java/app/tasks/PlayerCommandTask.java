/*
 * Runs one player command, picked by kind, against a JalrarenMediaPlayer. Kind 0 stops the current
 * loader and releases the shared Registry, and kind 1 drops the two service subscriptions. Kind 2
 * parses a pending metadata URL and kind 3 hides overlays. Any other kind deletes the current
 * station from the radio session and then repopulates the list under a fresh generation id.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.device2.Registry;
import app.http.ContentDirectoryService;
import app.http.HttpResourceLoader;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import radio.client.PandoraClient;
import radio.client.Station;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerCommandTask implements Runnable {
  
  public final int kind;
  
  public final JalrarenMediaPlayer player;
  
  public PlayerCommandTask(JalrarenMediaPlayer player, int kind) {
    this.kind = kind;
    this.player = player;
  }
  
  @Override
  public final void run() {
    switch (this.kind) {
    case 0:
      JalrarenMediaPlayer player = this.player;
      HttpResourceLoader loader = player.currentTask;
      if (loader != null)
        loader.stopAndClear(); 
      // The Registry is released only while the player is active and only if its instance exists;
      // needsUpdate is set either way.
      if (player.active) {
        Registry manager = Registry.instance;
        if (manager != null)
          manager.release(); 
      } 
      player.needsUpdate = true;
      break;
    case 1:
      player = this.player;
      ContentDirectoryService controller = player.avTransport;
      // Each unsubscribe clears only its own flag, so one service is still torn down when the
      // other is null.
      if (controller != null) {
        controller.unsubscribe();
        player.avTransportSubscribed = false;
      } 
      controller = player.controlPoint;
      if (controller != null) {
        controller.unsubscribe();
        player.dataLoaded = false;
      } 
      break;
    case 2:
      player = this.player;
      // nextUrl is cleared after parsing so the same URL is handled only once.
      if (player.nextUrl != null) {
        player.parseMetadata(player.nextUrl);
        player.nextUrl = null;
      } 
      break;
    case 3:
      player = this.player;
      Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
      player.hideOverlays();
      break;
    default:
      player = this.player;
      Station station = player.currentItemData;
      // Quick-mix stations are skipped entirely, with no delete call and no list refresh.
      if (!station.quickMix) {
        PandoraClient client = player.session;
        String token = station.stationToken;
        client.getClass();
        try {
          JSONObject json1 = new JSONObject();
          json1.accumulate("stationToken", token);
          JSONObject json0 = client.callMethod("station.deleteStation", json1, false);
          client.checkStatus(json0, "failed to remove station");
        } catch (JSONException ignored) {}
        int i;
        // The counter is incremented and recorded in pendingRequests under one lock, so each
        // populateList call gets a distinct id. For example, generation 4 becomes 5, and 5 is
        // queued and passed on.
        synchronized (player.pendingRequests) {
          i = player.generation + 1;
          player.generation = i;
          player.pendingRequests.add(Integer.valueOf(i));
        } 
        player.populateList(i);
      } 
      break;
    } 
  }
}
