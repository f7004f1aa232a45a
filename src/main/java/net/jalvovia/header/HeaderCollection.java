/*
 * Keeps headers in a list presized for 16 entries; clone is Object's shallow copy, so a clone
 * shares the same list, and toString prints that list.
 */
package net.jalvovia.header;

import httpcore.HeaderEntry;

import java.io.Serializable;
import java.util.ArrayList;

public final class HeaderCollection implements Cloneable, Serializable {
    public final HeaderEntry[] headerArray = new HeaderEntry[0];
    public final ArrayList headerList = new ArrayList(16);

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public final String toString() {
        return this.headerList.toString();
    }
}
