package httpcore;

/** A request that carries a body (HttpCore BasicHttpEntityEnclosingRequest). */
public class EntityRequest extends BasicRequest {
    public EntityRequest(RequestLine requestLine) {
        super(requestLine);
    }
}
