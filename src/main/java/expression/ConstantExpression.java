/*
 * Holds one value fixed at construction, parsed from text by a type code, and returns it on every
 * evaluation; subscribe and unsubscribe do nothing, since the value never changes.
 */
package expression;

import app.device.UpnpException;

/** Represents an expression that stores a constant value */
public final class ConstantExpression implements Expression {
    public final Object value;

    /**
     * Code 0 parses a boolean, where only "true" in any letter case gives true. Code 1 parses an
     * int and throws NumberFormatException on other text. Code 2 keeps the text, and any other
     * code stores null.
     */
    public ConstantExpression(byte type, String value) {
        switch (type) {
            case 0:
                this.value = Boolean.parseBoolean(value);
                break;
            case 1:
                this.value = Integer.parseInt(value);
                break;
            case 2:
                this.value = value;
                break;
            default:
                this.value = null;
                break;
        }
    }

    @Override
    public void subscribe(UpnpException event) {

    }

    @Override
    public void unsubscribe(UpnpException event) {

    }

    @Override
    public Object evaluate(Object senderObject) {
        return value;
    }
}
