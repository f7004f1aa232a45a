/*
 * Handles parsed XML elements for one GraceReciva preset request. Each root element's attributes
 * are posted in a PresetViewRunnable, and a ViewUpdateRunnable is posted once the captured index
 * equals presetCount.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

public final class GraceElementHandler implements XmlElementHandler {
    public final int startIndex;
    public final GraceReciva grace;
    public final int count;

    @Override
    public final void onElement(String name, int depth, Attributes attributes, Object unusedText,
                                Object dictionary) {
        GraceReciva parent = this.grace;
        int localCount = this.startIndex;
        int localIndex = this.count;

        // Root elements are dropped once requestCounter no longer equals the value captured in
        // startIndex.
        if (depth == 0 && localCount == parent.requestCounter) {
            parent.postNow(new PresetViewRunnable(parent, attributes, localCount, localIndex));
        }

        // This check is not limited to depth 0, so every element posts again while the index
        // equals presetCount.
        if (localIndex == parent.presetCount) {
            parent.postNow(new ViewUpdateRunnable(parent, localCount, 1));
        }
    }

    public GraceElementHandler(GraceReciva nullCaller, int nullCount, int nullIndex) {
        this.grace = nullCaller;
        this.startIndex = nullCount;
        this.count = nullIndex;
    }
}
