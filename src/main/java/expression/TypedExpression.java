/*
 * Adds a byte type code to an expression, read back through getType.
 */
package expression;

public interface TypedExpression extends Expression {
    byte getType();
}
