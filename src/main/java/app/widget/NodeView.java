package app.widget;

import android.content.Context;

import app.flex.FlexLayout;

/**
 * Wraps a view and the views laid over it (a button and its overlay, a slider and its label) in
 * one flex layout with its own Yoga node.
 */
public class NodeView extends FlexLayout {
    public NodeView(Context context) {
        super(context, null, 0);
    }
}
