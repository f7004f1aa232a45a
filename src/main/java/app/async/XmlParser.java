package app.async;

/**
 * Small non-validating XML reader for UPnP descriptions, SOAP bodies and GENA events. Text keeps
 * its entities: the readers of a value unescape it (a Result or LastChange holds XML escaped once).
 */
public final class XmlParser {

    /**
     * Returns the first top-level element, its siblings linked through nextSibling, or null when
     * the text holds no element.
     */
    public static XmlNode parse(char[] buf, int len) {
        XmlNode top = new XmlNode(1, "");
        XmlNode current = top;
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < len) {
            char c = buf[i];
            if (c != '<') {
                int end = indexOf(buf, len, i, "<");
                text.append(buf, i, end - i);
                i = end;
                continue;
            }
            if (startsWith(buf, len, i, "<![CDATA[")) {
                int end = indexOf(buf, len, i + 9, "]]>");
                text.append(buf, i + 9, end - i - 9);
                i = end + 3;
            } else if (startsWith(buf, len, i, "<!--")) {
                i = indexOf(buf, len, i + 4, "-->") + 3;
            } else if (startsWith(buf, len, i, "<?") || startsWith(buf, len, i, "<!")) {
                i = indexOf(buf, len, i + 2, ">") + 1;
            } else if (startsWith(buf, len, i, "</")) {
                int end = indexOf(buf, len, i + 2, ">");
                String name = localName(new String(buf, i + 2, end - i - 2).trim());
                addText(current, text, true);
                if (current != top && current.name.equals(name)) {
                    current.closed = true;
                    if (current.firstChild == null) {
                        XmlNode blank = new XmlNode(0, "");
                        blank.text = "";
                        current.add(blank);
                    }
                    current = current.parent;
                }
                i = end + 1;
            } else {
                int end = indexOf(buf, len, i + 1, ">");
                boolean empty = end > i && buf[end - 1] == '/';
                String tag = new String(buf, i + 1, end - i - (empty ? 2 : 1)).trim();
                int space = 0;
                while (space < tag.length() && !Character.isWhitespace(tag.charAt(space))) {
                    space++;
                }
                addText(current, text, false);
                XmlNode node = new XmlNode(1, localName(tag.substring(0, space)));
                current.add(node);
                if (empty) {
                    node.closed = true;
                    XmlNode blank = new XmlNode(0, "");
                    blank.text = "";
                    node.add(blank);
                } else {
                    current = node;
                }
                i = end + 1;
            }
        }
        addText(current, text, false);
        XmlNode first = top.firstChild;
        while (first != null && first.type == 0) {
            first = first.nextSibling;
        }
        for (XmlNode n = first; n != null; n = n.nextSibling) {
            n.parent = null;
        }
        return first;
    }

    /**
     * 0 when every element of the document was closed, 1 when one was not, -1 for no document.
     */
    public static int validate(XmlNode node) {
        if (node == null) {
            return -1;
        }
        for (XmlNode n = node; n != null; n = n.nextSibling) {
            if (n.type == 1 && (!n.closed || validate(n.firstChild) > 0)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Puts the text content of an element into out[0].
     */
    public static void extractText(XmlNode node, String[] out) {
        StringBuilder sb = new StringBuilder();
        for (XmlNode n = node.firstChild; n != null; n = n.nextSibling) {
            if (n.type == 0) {
                sb.append(n.text);
            }
        }
        out[0] = sb.toString();
    }

    /**
     * Whitespace between elements is layout and dropped; it is kept only as the whole content of
     * an element, which is known at its end tag.
     */
    static void addText(XmlNode parent, StringBuilder text, boolean atEnd) {
        if (text.length() > 0) {
            if (text.toString().trim().length() > 0 || (atEnd && parent.firstChild == null)) {
                XmlNode node = new XmlNode(0, "");
                node.text = text.toString();
                node.closed = true;
                parent.add(node);
            }
            text.setLength(0);
        }
    }

    static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    static boolean startsWith(char[] buf, int len, int at, String s) {
        if (at + s.length() > len) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (buf[at + k] != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    static int indexOf(char[] buf, int len, int from, String s) {
        for (int k = from; k < len; k++) {
            if (startsWith(buf, len, k, s)) {
                return k;
            }
        }
        return len;
    }
}
