package expression;

import app.device.UpnpException;

public interface Expression {
    /**
     * Implementations without live inputs leave subscribe and unsubscribe empty.
     */
    void subscribe(UpnpException event);
    void unsubscribe(UpnpException event);
    /**
     * Evaluates the expression.
     * @param senderObject the object the expression is evaluated for
     * @return the resulting object from the evaluation
     */
    Object evaluate(Object senderObject);
}
