package app.layout2;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The ConstraintLayout that applet views and their nested track layouts are built on.
 */
public class BaseConstraintView extends ConstraintLayout {
    public BaseConstraintView(Context context) {
        super(context);
    }
}
