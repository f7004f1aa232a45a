/*
 * Visitor that tests each item against a filter, stores a match in slot 0 of the caller's array
 * and sets the visitor's result to -1.
 */
package app.layout;

public final class FindFirstTask extends Container.ContainerVisitor {
    public final LayoutItem.LayoutItemFilter key;
    public final LayoutItem[] result;
    public FindFirstTask(LayoutItem.LayoutItemFilter key, LayoutItem[] result) {
        super();
        this.key = key;
        this.result = result;
    }
    @Override
    public void run() {
        if (key.matches(this.item)) {
            result[0] = this.item;
            super.result = -1;
        }
    }

}
