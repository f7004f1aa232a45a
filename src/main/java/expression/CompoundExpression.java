/*
 * Evaluates a flat chain of operands joined by binary operator codes, applying the operators in
 * the precedence levels that CommandUtils.TYPE_TABLE gives each code. The caller allocates the
 * object with a size and then fills operands and operators. evaluate computes every operand first,
 * then folds the chain into one value on working copies, so the stored arrays are the same on the
 * next call. Boolean, Integer and String operands each have their own operator set; a null,
 * mixed-class or unsupported pairing logs a warning and yields null.
 */
package expression;

import app.core.CommandUtils;
import app.device.UpnpException;
import app.logging.LogHandler;

public final class CompoundExpression implements Expression {
    /**
     * Operator codes between neighbouring operands: operators[k] joins operands[k] and operands[k
     * + 1], so it holds size - 1 entries.
     */
    public final byte[] operators;
    /**
     * Filled by the caller after construction; every slot below size must hold an expression
     * before subscribe, unsubscribe or evaluate runs, as each of them loops over all of them.
     */
    public final Expression[] operands;
    public final int size;

    /**
     * Only allocates the arrays; a size of 1 gives an empty operator array and a single operand
     * slot.
     */
    public CompoundExpression(int size) {
        this.size = size;
        operators = new byte[size > 0 ? size - 1 : 0];
        operands = new Expression[size];
    }

    /**
     * Forwards the event to each operand so that a change in any part of the chain reaches it;
     * unsubscribe mirrors this.
     */
    @Override
    public void subscribe(final UpnpException event) {
        for (int a = 0; a < size; a++)
            operands[a].subscribe(event);
    }

    @Override
    public void unsubscribe(UpnpException event) {
        for (int a = 0; a < size; a++)
            operands[a].unsubscribe(event);
    }

    /**
     * Evaluates the operands left to right, then for each level from 1 to 8 scans the chain and
     * applies every operator of that level in place, shrinking the live count c by one per applied
     * operator.
     */
    @Override
    public Object evaluate(Object senderObject) {
        int a, c = size;
        Object[] opd = new Object[c];
        // The operators are copied because the fold below overwrites and shifts them; folding the
        // operators field itself would corrupt the chain for the next evaluation.
        byte[] opr = new byte[c - 1];

        for (a = 0; a < c - 1; a++) {
            opd[a] = operands[a].evaluate(senderObject);
            opr[a] = operators[a];
        }
        // The loop leaves a at c - 1, so this evaluates the last operand, which has no operator
        // after it.
        opd[a] = operands[a].evaluate(senderObject);

        /* Applies the operators level by level, from level 1 to 8, as given by CommandUtils.TYPE_TABLE.
         * Each applied operator merges its two operands into the left one.
         */
        for (byte level = 1; level < 9; level++)
            for (int i = 1; i < c; i++)
                if (CommandUtils.TYPE_TABLE[opr[i - 1]] == level) {
                    // A null operand makes the whole result null rather than a partial value.
                    if (opd[i - 1] == null || opd[i] == null) {
                        LogHandler.logWarning("ME-Compound", "Result of the expression is invalid");
                        return null;
                    }

                    Class<?> t = opd[i - 1].getClass();

                    // Both sides must have the same class, so an Integer beside a String is
                    // refused. A pair of any other class passes through none of the branches
                    // below, so the left value is kept and the right one dropped.
                    if (t != opd[i].getClass()) {
                        LogHandler.logWarning("ME-Compound", "Expressions on each side of the operator are incompatible");
                        return null;
                    } else if (t == Boolean.class) {
                        // Operations on boolean values
                        boolean l = Boolean.TRUE.equals(opd[i - 1]);
                        boolean r = Boolean.TRUE.equals(opd[i]);
                        boolean result;

                        // Codes 1 and 2 test equality and inequality, and 14, 15 and 16 give
                        // logical and, or and exclusive or; any other code is rejected for
                        // booleans.
                        switch (opr[i - 1]) {
                            case 1:
                                result = l == r;
                                break;
                            case 2:
                                result = l != r;
                                break;
                            case 14:
                                result = l && r;
                                break;
                            case 15:
                                result = l || r;
                                break;
                            case 16:
                                result = l ^ r;
                                break;
                            default:
                                LogHandler.logWarning("ME-Compound", "Operator incompatible with type of expression");
                                return null;
                        }

                        opd[i - 1] = result;
                    } else if (t == Integer.class) {
                        // Operations on integer values
                        int l = opd[i - 1] == null ? 0 : (Integer) opd[i - 1];
                        int r = opd[i] == null ? 0 : (Integer) opd[i];
                        boolean result = false; // Result of a comparison operator

                        // Evaluates the operator and stores the result in the left operand
                        switch (opr[i - 1]) {
                            case 1:
                                result = l == r;
                                break;
                            case 2:
                                result = l != r;
                                break;
                            case 3:
                                result = l <= r;
                                break;
                            case 4:
                                result = l >= r;
                                break;
                            case 5:
                                result = l < r;
                                break;
                            case 6:
                                result = l > r;
                                break;
                            case 8:
                            case 10:
                                l = l + r;
                                break;
                            case 9:
                                l = l - r;
                                break;
                            case 11:
                                l = l * r;
                                break;
                            case 12:
                                l = l / r;
                                break;
                            case 13:
                                l = l % r;
                                break;
                            case 14:
                                l = l & r;
                                break;
                            case 15:
                                l = l | r;
                                break;
                            case 16:
                                l = l ^ r;
                                break;
                            case 17:
                                // Java uses only the low five bits of an int shift count, so a
                                // shift by 33 acts as a shift by 1.
                                l = l << r;
                                break;
                            case 18:
                                l = l >> r;
                                break;
                            default:
                                LogHandler.logWarning("ME-Compound", "Operator incompatible with type of expression");
                                return null;
                        }

                        // Comparison operators give a boolean, the others an integer
                        if (opr[i - 1] >= 1 && opr[i - 1] <= 6) opd[i - 1] = result;
                        else opd[i - 1] = l;
                    } else if (t == String.class) {
                        // Operations on string values
                        String l = (String) opd[i - 1];
                        String r = (String) opd[i];
                        boolean result = false; // Result of a comparison operator

                        // Evaluates the operator and stores the result in the left operand
                        switch (opr[i - 1]) {
                            case 1:
                                result = l != null && l.equals(r);
                                break;
                            case 2:
                                result = l != null && !l.equals(r);
                                break;
                            case 8:
                                // Code 8 joins the two strings, so "ab" and "cd" give "abcd".
                                if (l != null) l = l.concat(r);
                                break;
                            default:
                                LogHandler.logWarning("ME-Compound", "Operator incompatible with type of expression");
                                return null;
                        }

                        // For strings only codes 1 and 2 store a Boolean here; code 8 stores the
                        // joined string.
                        if (opr[i - 1] >= 1 && opr[i - 1] <= 6) opd[i - 1] = result;
                        else opd[i - 1] = l;
                    }

                    // Removes the applied operator and its right operand
                    for (int n = --c, m = i; m < n; m++) {
                        // Shifts later operands and operators one place left over the consumed
                        // slots. With operands [2, 3, 4] and operators [9, 9], two subtractions,
                        // the first step leaves [-1, 4] and [9] with c at 2. The decrement of i
                        // then makes the scan retry the same position, giving -5, so operators of
                        // one level apply left to right.
                        opd[m] = opd[m + 1];
                        opr[m - 1] = opr[m];
                    }

                    // Rechecks the operator now at the same position
                    i -= 1;
                }

        // Once every operator has been applied, opd[0] is the only live slot and holds the final
        // value.
        return opd[0];
    }
}
