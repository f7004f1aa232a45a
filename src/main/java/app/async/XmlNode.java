package app.async;

/**
 * Element (type 1) or text (type 0) of a parsed document. name is the element's local name,
 * without its namespace prefix; an element without content holds one empty text node.
 */
public final class XmlNode {
    public int type;
    public String name;
    public String text;
    public boolean closed;
    public XmlNode parent;
    public XmlNode firstChild;
    public XmlNode lastChild;
    public XmlNode nextSibling;

    public XmlNode(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public final void add(XmlNode child) {
        child.parent = this;
        if (lastChild == null) {
            firstChild = child;
        } else {
            lastChild.nextSibling = child;
        }
        lastChild = child;
    }
}
