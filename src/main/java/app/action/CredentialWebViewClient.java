package app.action;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Answers HTTP auth requests of one host with a fixed user name and password.
public final class CredentialWebViewClient extends WebViewClient {
   public final String[] credentials;
   public final String host;

   public CredentialWebViewClient(String[] credentials, String host) {
      super();
      this.credentials = credentials;
      this.host = host;
   }

   @Override
   public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // Needs at least two entries, user name first and password second; every realm of the pair's
      // own host gets the pair, another host is refused.
      if (host.equalsIgnoreCase(this.host)) {
         handler.proceed(credentials[0], credentials[1]);
      } else {
         super.onReceivedHttpAuthRequest(view, handler, host, realm);
      }
   }
}
