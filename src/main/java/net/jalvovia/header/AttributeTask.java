package net.jalvovia.header;

/** The position of a parser within a buffer (HttpCore ParserCursor). */
public final class AttributeTask {
    public final int upperBound;
    public int pos;

    public AttributeTask(int upperBound) {
        this.upperBound = upperBound;
    }

    public void setPosition(int pos) {
        this.pos = pos;
    }

    public boolean atEnd() {
        return this.pos >= this.upperBound;
    }
}
