/*
 * Hands a Nest service an HTTP connection, a URL, the connection's current request headers and a
 * response handler, so the request executes when this task is run.
 */
package app.tasks;

import app.async.RequestHeaders;
import app.async.ResponseHandler;
import com.jalraren.mobile.Applets.Impl.Nest;

import java.net.HttpURLConnection;

public final class HttpRequestTask implements Runnable {
  
  public final Nest service;
  
  public final HttpURLConnection connection;
  
  public final String url;
  
  public final ResponseHandler listener;
  
  public HttpRequestTask(Nest service, HttpURLConnection connection, String url) {
    this.service = service;
    this.connection = connection;
    this.url = url;
    // This is the only constructor and it leaves listener null, so run always passes
    // service.redirectHandler as the handler.
    this.listener = null;
  }
  
  @Override
  public final void run() {
    Nest service = this.service;
    HttpURLConnection connection = this.connection;
    String url = this.url;
    ResponseHandler listener = this.listener;
    byte[] bArr = Nest.KEY;
    service.getClass();
    // getRequestProperties throws IllegalStateException once the connection is connected, so this
    // task must run before the connection is opened.
    service.executeRequest(connection, url, new RequestHeaders(connection.getRequestProperties()), (listener != null) ? listener : service.redirectHandler);
  }
}
