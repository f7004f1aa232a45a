/*
 * Sends a prepared request body over an HTTP connection through the AppleTV player's retry path
 * when the task is run; the constructor only captures the player, the connection, the body bytes
 * and an optional response handler.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.async.ResponseHandler;
import com.jalraren.mobile.Applets.Impl.AppleTV;

import java.net.HttpURLConnection;

public final class AppleTVRequestTask implements Runnable {
  
  public final AppleTV player;
  
  public final HttpURLConnection connection;
  
  public final byte[] data;
  
  public final ResponseHandler callback;
  
  public AppleTVRequestTask(AppleTV player, HttpURLConnection connection, byte[] data, ResponseHandler callback) {
    this.player = player;
    this.connection = connection;
    this.data = data;
    this.callback = callback;
  }
  
  @Override
  public final void run() {
    AppleTV player = this.player;
    HttpURLConnection connection = this.connection;
    byte[] data = this.data;
    ResponseHandler callback = this.callback;
    Bitmap bitmap = AppleTV.BLANK_BITMAP;
    // A null callback falls back to the player's default handler, so the null callback itself is
    // never passed to executeWithRetry, which starts with a final argument of 0.
    ResponseHandler handler = ((callback == null) ? player.defaultHandler : callback);
    player.executeWithRetry(connection, data, handler, 0);
  }
}
