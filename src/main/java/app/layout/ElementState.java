/*
 * Holds one element's display settings (id, label, gravity, zoom, alpha, key) together with
 * runtime loading state: an anchor view, a pending task, an async load task and a loaded flag. The
 * constructor starts the loading state empty and unloaded.
 */
package app.layout;

import android.os.AsyncTask;
import android.view.View;

public final class ElementState implements LayoutItem.IdProvider {
    public int alpha;
    public View anchorView;
    public int gravity;
    public int id;
    public String key;
    public String label;
    public AsyncTask<Object, ?, Object[]> loadTask;
    public boolean loaded;
    public Runnable pendingTask;
    public int zoom;

    public ElementState() {
        this.gravity = 0;
        this.zoom = 0;
        this.alpha = 0;
        this.anchorView = null;
        this.pendingTask = null;
        this.loadTask = null;
        this.loaded = false;
    }

    @Override
    public int getID() {
        return this.id;
    }

    /**
     * Copies only the settings fields. anchorView, pendingTask, loadTask and loaded go back to the
     * constructor defaults, so a copy starts unloaded with no task attached.
     */
    @Override
    public Object clone() {
        ElementState elementState = new ElementState();
        elementState.id = this.id;
        elementState.label = this.label;
        elementState.gravity = this.gravity;
        elementState.zoom = this.zoom;
        elementState.alpha = this.alpha;
        elementState.key = this.key;
        return elementState;
    }
}
