package app.action;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Answers HTTP auth requests with a fixed user name and password.
public final class CredentialWebViewClient extends WebViewClient {
   public final String[] credentials;

   public CredentialWebViewClient(String[] credentials) {
      super();
      this.credentials = credentials;
   }

   @Override
   public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // Needs at least two entries, user name first and password second; every host and realm gets
      // the same pair.
      handler.proceed(credentials[0], credentials[1]);
   }
}
