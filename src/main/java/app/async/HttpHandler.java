package app.async;

/**
 * Serves one registered path of an HttpServer.
 */
public interface HttpHandler {
    void handle(HttpExchange request, HttpExchange response);
}
