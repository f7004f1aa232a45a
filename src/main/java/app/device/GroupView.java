/*
 * Constraint-layout Group subclass adding nothing beyond a context-only constructor.
 */
package app.device;

import android.content.Context;

import androidx.constraintlayout.widget.Group;

public class GroupView extends Group {
    public GroupView(Context context) {
        super(context);
    }
}
