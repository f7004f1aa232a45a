/*
 * Base for expressions that hold one inner operand and a byte type code.
 */
package expression;

public abstract class ExpressionWrapper implements Expression {
    public Expression operand;
    public byte type;
}
