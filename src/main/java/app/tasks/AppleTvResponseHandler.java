/*
 * Handles HTTP replies for an AppleTV applet, with the kind fixed at construction choosing the
 * branch: kind 0 treats the body as a login reply, and any other kind treats it as a play status.
 * Status codes 200 to 206 count as success. Any other code is logged with a short numbered tag,
 * and both response streams are drained and closed. An IOException, including one from reading the
 * status code, is only printed, and no flag is set after it.
 */
package app.tasks;

import app.async.ResponseHandler;
import app.core.AppHelper;
import app.logging.LogHandler;

import com.jalraren.mobile.Applets.Impl.AppleTV;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AppleTvResponseHandler implements ResponseHandler {
   /**
    * Selects the branch in onResponse: 0 for login replies, every other value for play-status
    * replies.
    */
   public final int kind;
   public final AppleTV tv;

   @Override
   public final void onResponse(InputStream input, HttpURLConnection conn, Object arg) {
      switch(this.kind) {
      case 0: {
         AppleTV tv = this.tv;
         try {
            int responseCode = conn.getResponseCode();
            switch(responseCode) {
            case 200:
            case 201:
            case 202:
            case 203:
            case 205:
            case 206:
               tv.parseLoginResponse(AppHelper.readAllBytes(input));
               // Bit 16 is set only after the body was read and parsed without an IOException; a
               // throw while reading skips it.
               tv.pendingActions |= 16;
               break;
            // A 204 reply carries no body, so nothing is read here; the same bit is set and
            // promptId moves on by one.
            case 204:
               tv.pendingActions |= 16;
               ++tv.promptId;
               break;
            default: {
               LogHandler.logWarning("AppleTV Applet", "6 Failed with Code: " + responseCode);
               // Draining each stream to its end before closing lets HttpURLConnection reuse the
               // connection. The error stream is checked for null because getErrorStream returns
               // null when there is none.
               if (input != null) {
                  while(input.read() != -1) {
                  }

                  input.close();
               }

               InputStream errorStream = conn.getErrorStream();
               if (errorStream != null) {
                  while(errorStream.read() != -1) {
                  }

                  errorStream.close();
               }
               break;
            }
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
         return;
      }
      default: {
         AppleTV tv = this.tv;
         try {
            int responseCode = conn.getResponseCode();
            switch(responseCode) {
            case 200:
            case 201:
            case 202:
            case 203:
            // Unlike the login branch, 204 is parsed the same way as the other success codes.
            case 204:
            case 205:
            case 206:
               tv.parsePlayStatus(AppHelper.readAllBytes(input));
               break;
            default: {
               LogHandler.logWarning("AppleTV Applet", "10 Failed with Code: " + responseCode);
               if (input != null) {
                  while(input.read() != -1) {
                  }

                  input.close();
               }

               InputStream errorStream = conn.getErrorStream();
               if (errorStream != null) {
                  while(errorStream.read() != -1) {
                  }

                  errorStream.close();
               }
               break;
            }
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
         return;
      }
      }
   }

   public AppleTvResponseHandler(AppleTV tv, int kind) {
      this.kind = kind;
      this.tv = tv;
   }
}
