/*
 * Reads a flow definition XML document into a list of CommandQueue blocks, each holding command,
 * label, condition and loop items with nested bodies. parse picks one of two tag-name sets,
 * creates a pull parser and hands it to parseElements. parseElements walks the events recursively:
 * an ID tag opens a new block, IF, WHILE and ELSE entries recurse into their own child lists, and
 * expression elements with nested operands go to parseChildren. parseExpression turns a
 * condition's text into an Expression object. All recursive calls share the static eventType and
 * blockIndex, so the current event and block number carry across calls.
 */
package app.definitions;

import com.jalraren.mobile.JalrarenHelper;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import app.device.CommandQueue;

import expression.CompoundExpression;
import expression.ConstantExpression;
import expression.Expression;
import expression.RemoteVariable;
import expression.StatusCheck;
import expression.VariableNode;
import expression.ZoneMatchExpression;
import expression.ZoneOccupiedExpression;
import expression.ZoneRelationExpression;
import expression.ZoneStateExpression;
import expression.ZoneTypeExpression;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class FlowXmlParser {
    /**
     * Tag names in use for the current parse; parse sets all nine before reading, and every tag
     * comparison below uses them.
     */
    public static String idTag;
    public static String whileTag;
    public static String ifTag;
    public static String elseTag;
    public static String commandTag;
    public static String expressionTag;
    public static String operatorTag;
    public static String controlFlowTag;
    public static String seqAltTag;
    /**
     * Current parser event, shared by every recursive call. A caller advances it before recursing,
     * so the callee starts on the event after the current text or tag. The callee returns with it
     * still on the end tag where it stopped, and the caller's loop then steps past that tag.
     */
    public static int eventType;
    /**
     * Index of the last block created. parse resets it to -1 and each ID tag pre-increments it, so
     * the first block gets 0 and it stays equal to the newest block's position in blockList.
     */
    public static int blockIndex;

    /**
     * Collects group 1 of each JalrarenHelper.pattern match as a value. The first value is the id
     * and the second, if present, is the type (0 otherwise); the id then picks the Expression
     * class. Ids not listed return null. For example, matches yielding 13, 3, 2 and x give a
     * ConstantExpression built from (byte) 2 and x.
     */
    public static Expression parseExpression(String line) {
        String[] vals = new String[5];
        Matcher matcher = JalrarenHelper.pattern.matcher(line);
        int nVals = 0;
        while (matcher.find()) {
            vals[nVals] = matcher.group(1);
            nVals++;
        }
        byte id = (byte) Integer.parseInt(vals[0]);
        int type = nVals > 1 ? Integer.parseInt(vals[1]) : 0;
        Expression expr = null;
        switch (id) {
            case 6:
            case 7:
                expr = new ZoneStateExpression(type, id);
                break;
            case 9:
            case 10:
                expr = new ZoneTypeExpression(type, id);
                break;
            case 13:
                // Id 13 is the only case whose type picks the class. Later values are read by
                // position, so type 4 needs all five values and yields null when the fifth is
                // missing.
                switch (type) {
                    case 1:
                        expr = new CompoundExpression(Integer.parseInt(vals[2]));
                        break;
                    case 2:
                        expr = new RemoteVariable(vals[2], Integer.parseInt(vals[3]));
                        break;
                    case 3:
                        expr = new ConstantExpression((byte) Integer.parseInt(vals[2]), vals[3]);
                        break;
                    case 4:
                        if (vals[4] != null) {
                            expr = new VariableNode((byte) Integer.parseInt(vals[2]), vals[3], Integer.parseInt(vals[4]));
                            break;
                        }
                        break;
                }
                break;
            case 14:
                expr = new ZoneMatchExpression((byte) type, id);
                break;
            case 15:
            case 16:
                expr = new ZoneRelationExpression(type, id);
                break;
            case 17:
                expr = new StatusCheck(id);
                break;
            case 18:
            case 19:
                expr = new ZoneOccupiedExpression(id);
                break;
        }
        return expr;
    }

    /**
     * Walks events from the current eventType, adding items to currentList, which starts as
     * itemList and switches to a new block's items on each ID tag. The top-level call passes null,
     * so an ID tag must come before any item. Returns at the closing tag of IF, ELSE or WHILE,
     * leaving eventType on that tag for the caller to step past, or at the document's end.
     */
    public static void parseElements(XmlPullParser parser, List<CommandQueue> blockList, List<CommandQueue.Item> itemList) {
        try {
            String tag = null;
            int opCount = 0;
            int childCount = 0;
            // A compound condition whose operands are still being read, and the child list its
            // body goes into once they are all in; both reset when a new block starts.
            CompoundExpression activeCompound = null;
            List<CommandQueue.Item> compoundChildren = null;
            List<CommandQueue.Item> currentList = itemList;

            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return;
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        // An ELSE entry has no condition; its body is every element up to the
                        // closing ELSE tag.
                        if (tag.equals(elseTag)) {
                            CommandQueue.FlaggedEntry elseEntry = new CommandQueue.FlaggedEntry(null, false);
                            currentList.add(elseEntry);
                            eventType = parser.next();
                            parseElements(parser, blockList, elseEntry.children);
                        } else if (tag.equals(idTag)) {
                            CommandQueue newQueue = new CommandQueue(++blockIndex);
                            blockList.add(newQueue);
                            currentList = newQueue.items;
                            activeCompound = null;
                            compoundChildren = null;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String closeTag = parser.getName();
                        if (closeTag.equals(ifTag)) {
                            return;
                        }
                        if (closeTag.equals(elseTag)) {
                            return;
                        }
                        if (closeTag.equals(whileTag)) {
                            return;
                        }
                        // Once the compound condition is complete, its body follows:
                        // before 4.4 after the last operator, from 4.4 after the last expression.
                        if (closeTag.equals(operatorTag)) {
                            // This pre-4.4 branch leaves activeCompound set; later expressions
                            // still go to currentList because childCount already equals size.
                            if (JalrarenHelper.adpVersion < 4.4f && activeCompound != null && childCount == activeCompound.size) {
                                eventType = parser.next();
                                parseElements(parser, blockList, compoundChildren);
                            }
                        } else if (closeTag.equals(expressionTag) && JalrarenHelper.adpVersion >= 4.4f && activeCompound != null && childCount == activeCompound.size) {
                            eventType = parser.next();
                            parseElements(parser, blockList, compoundChildren);
                            activeCompound = null;
                        }
                        // Clearing the tag stops whitespace text between elements from being read
                        // as a value of the tag just closed.
                        tag = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null) {
                            if (tag.equals(ifTag)) {
                                // The IF condition is text inside the IF element, and its body is
                                // the elements after that text inside the same element. A simple
                                // condition recurses at once, while a compound one waits until its
                                // operands have been read.
                                CommandQueue.FlaggedEntry ifEntry = new CommandQueue.FlaggedEntry(parseExpression(parser.getText()), true);
                                currentList.add(ifEntry);
                                if (ifEntry.exp instanceof CompoundExpression) {
                                    activeCompound = (CompoundExpression) ifEntry.exp;
                                    compoundChildren = ifEntry.children;
                                    childCount = 0;
                                    opCount = 0;
                                } else {
                                    eventType = parser.next();
                                    parseElements(parser, blockList, ifEntry.children);
                                }
                            } else if (tag.equals(commandTag)) {
                                currentList.add(new CommandQueue.NameItem(parser.getText()));
                            } else if (tag.equals(controlFlowTag)) {
                                currentList.add(new CommandQueue.LabelItem(parser.getText()));
                            } else if (tag.equals(whileTag)) {
                                CommandQueue.ListEntry whileEntry = new CommandQueue.ListEntry(parseExpression(parser.getText()));
                                currentList.add(whileEntry);
                                if (whileEntry.exp instanceof CompoundExpression) {
                                    activeCompound = (CompoundExpression) whileEntry.exp;
                                    compoundChildren = whileEntry.children;
                                    childCount = 0;
                                    opCount = 0;
                                } else {
                                    eventType = parser.next();
                                    parseElements(parser, blockList, whileEntry.children);
                                }
                            } else if (tag.equals(expressionTag)) {
                                CommandQueue.ParsedCommand parsedCmd = new CommandQueue.ParsedCommand(parser.getText());
                                // Expression text fills the active compound's operands in order;
                                // once childCount reaches size, later expressions are ordinary
                                // items. For a compound of size 2, the first two expressions
                                // become operands 0 and 1, and a third is added to currentList.
                                if (activeCompound == null || childCount == activeCompound.size) {
                                    currentList.add(parsedCmd);
                                } else {
                                    activeCompound.operands[childCount] = parsedCmd.exp;
                                    childCount++;
                                }
                                // Types 1 and 4 have nested expression elements, which
                                // parseChildren reads with parsedCmd.exp as the parent.
                                if (parsedCmd.type == 1) {
                                    eventType = parser.next();
                                    parseChildren(parser, blockList, parsedCmd.exp);
                                } else if (parsedCmd.type == 4) {
                                    eventType = parser.next();
                                    parseChildren(parser, blockList, parsedCmd.exp);
                                }
                            } else if (tag.equals(operatorTag)) {
                                // Operators are stored in arrival order and need an active
                                // compound condition.
                                activeCompound.operators[opCount] = (byte) Integer.parseInt(parser.getText());
                                opCount++;
                            } else if (tag.equals(seqAltTag)) {
                                // SEQ_ALT sets the count of the newest block, found through
                                // blockIndex.
                                blockList.get(blockIndex).count = Integer.parseInt(parser.getText());
                            }
                            tag = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Throwable thrown) {
            // Errors leave with their original type, so the catch in parse still matches parser
            // and IO exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills parent with the expressions nested inside it: a CompoundExpression gets operands and
     * operators in order, and a VariableNode gets one operand. A child that has children of its
     * own is filled by a recursive call before it is stored. For a compound, returns once size
     * operands are read: at the closing expression tag from 4.4, or at the closing operator tag
     * before 4.4. For a VariableNode, returns at the first closing expression tag.
     */
    public static void parseChildren(XmlPullParser parser, List<CommandQueue> blockList, Expression parent) throws IOException, XmlPullParserException {
        String tag = null;
        int opCount = 0;
        int childCount = 0;

        while (true) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                String closeTag = parser.getName();
                if (closeTag.equals(expressionTag)) {
                    if (parent instanceof CompoundExpression) {
                        if (JalrarenHelper.adpVersion >= 4.4f && ((CompoundExpression) parent).size == childCount) {
                            return;
                        }
                    } else if (parent instanceof VariableNode) {
                        return;
                    }
                } else if (closeTag.equals(operatorTag) && (parent instanceof CompoundExpression) && JalrarenHelper.adpVersion < 4.4f && ((CompoundExpression) parent).size == childCount) {
                    return;
                }
                tag = null;
            } else if (eventType == XmlPullParser.TEXT && tag != null) {
                if (tag.equals(expressionTag)) {
                    Expression childExpr = parseExpression(parser.getText());
                    if (childExpr instanceof CompoundExpression) {
                        eventType = parser.next();
                        parseChildren(parser, blockList, childExpr);
                    } else if (childExpr instanceof VariableNode) {
                        eventType = parser.next();
                        parseChildren(parser, blockList, childExpr);
                    }
                    if (parent instanceof CompoundExpression) {
                        ((CompoundExpression) parent).operands[childCount] = childExpr;
                        childCount++;
                    } else if (parent instanceof VariableNode) {
                        ((VariableNode) parent).operand = childExpr;
                    }
                } else if (tag.equals(operatorTag) && (parent instanceof CompoundExpression)) {
                    ((CompoundExpression) parent).operators[opCount] = (byte) Integer.parseInt(parser.getText());
                    opCount++;
                }
                tag = null;
            }
            eventType = parser.next();
        }
    }

    /**
     * Resets blockIndex, chooses the tag names and parses the whole document from the reader into
     * blockList. blockList should start empty so that block positions match blockIndex. Parser and
     * IO errors end parsing silently, leaving the blocks read so far, and the reader is closed in
     * every case.
     */
    public static void parse(List<CommandQueue> blockList, FileReader file, boolean useAlt) {
        blockIndex = -1;
        // Alternate files use short tag names.
        if (!useAlt) {
            idTag = "ID";
            whileTag = "WHILE";
            ifTag = "IF";
            elseTag = "ELSE";
            commandTag = "COMMAND";
            expressionTag = "EXPRESSION";
            operatorTag = "OPERATOR";
            controlFlowTag = "CONTROL_FLOW";
            seqAltTag = "SEQ_ALT";
        } else {
            idTag = "a";
            whileTag = "w1";
            ifTag = "u1";
            elseTag = "v1";
            commandTag = "t1";
            expressionTag = "r1";
            operatorTag = "s1";
            controlFlowTag = "x1";
            seqAltTag = "z1";
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(file);
            // The first event is read here because parseElements starts from eventType rather than
            // calling next itself.
            eventType = parser.next();
            parseElements(parser, blockList, null);
        } catch (XmlPullParserException | IOException ignored) {
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Rethrows checked parser exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast checks nothing and the original throwable is thrown
        // unchanged; the RuntimeException return type lets callers write throw at the call site.
        throw (T) thrown;
    }
}
