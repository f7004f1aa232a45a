/*
 * Defines a container that holds a raw list of Item objects with an integer type and count, and
 * the kinds of entry that go into it. ParsedCommand turns a command string into a type byte and,
 * for some types, an Expression, by collecting the first capture group of each regex match in
 * order. ListEntry pairs an expression with its own child list, which lets entries nest, and
 * FlaggedEntry adds one boolean to that.
 */
package app.device;

import java.util.ArrayList;
import java.util.regex.Matcher;

import com.jalraren.mobile.JalrarenHelper;

import expression.CompoundExpression;
import expression.ConstantExpression;
import expression.Expression;
import expression.RemoteVariable;
import expression.VariableNode;

public final class CommandQueue
{
    /**
     * Has no methods and only groups the entry kinds; the lists are raw ArrayLists, so nothing
     * limits what is added to them.
     */
    public interface Item
    {

    }

    public static final class NameItem implements Item
    {
        public String name;

        public NameItem(String name)
        {
            this.name = name;
        }
    }

    public static final class LabelItem implements Item
    {
        public String label;

        public LabelItem(String label)
        {
            this.label = label;
        }
    }

    /**
     * Built from the group(1) captures of JalrarenHelper.pattern, at most five. A sixth match throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final class ParsedCommand implements Item
    {
        public byte type;
        public Expression exp;

        public ParsedCommand(String commandString)
        {
            String[] substrings = new String[5];
            Matcher matcher = JalrarenHelper.pattern.matcher(commandString);
            int i = 0;
            while (matcher.find())
            {
                substrings[i++] = matcher.group(1);
            }

            // The first capture is read as a return code and the second as the type. With fewer
            // than two matches these stay null, and Integer.parseInt throws NumberFormatException.
            int retcode = Integer.parseInt(substrings[0]);
            type = (byte) Integer.parseInt(substrings[1]);

            // An expression is built only for return code 13. Any other code, or a type outside 1
            // to 4, leaves exp null while type is still set.
            if (retcode == 13)
            {
                switch (type)
                {
                    case 1:
                        exp = new CompoundExpression(Integer.parseInt(substrings[2]));
                        break;
                    case 2:
                        exp = new RemoteVariable(substrings[2], Integer.parseInt(substrings[3]));
                        break;
                    case 3:
                        exp = new ConstantExpression((byte) Integer.parseInt(substrings[2]), substrings[3]);
                        break;
                    case 4:
                        // Type 4 reads all five captures. With only four matches substrings[4]
                        // stays null, so exp is left null instead of a parse being attempted.
                        if (substrings[4] != null)
                        {
                            exp = new VariableNode((byte) Integer.parseInt(substrings[2]), substrings[3], Integer.parseInt(substrings[4]));
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    public static class ListEntry implements Item
    {
        public Expression exp;
        public ArrayList children;

        public ListEntry(Expression exp)
        {
            children = new ArrayList();
            this.exp = exp;
        }
    }

    public static final class FlaggedEntry extends ListEntry
    {
        public boolean flag;

        public FlaggedEntry(Expression exp, boolean flag)
        {
            super(exp);
            this.flag = flag;
        }
    }

    public ArrayList items;
    public int type;
    public int count;

    public CommandQueue(int type)
    {
        items = new ArrayList();
        this.type = type;
    }
}
