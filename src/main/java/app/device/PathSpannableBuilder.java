package app.device;

import android.text.SpannableStringBuilder;

public final class PathSpannableBuilder extends SpannableStringBuilder {
    public static final int NONE = 0;

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        // Non-empty replacement text replaces the whole content.
        if (tbend > tbstart) {
            super.replace(0, this.length(), "", 0, 0);
            return super.replace(0, 0, tb, tbstart, tbend);
        }

        // Deleting text resets the content to a single slash.
        if (end > start) {
            super.replace(0, this.length(), "", 0, 0);
            return super.replace(0, 0, "/", 0, 1);
        }

        return super.replace(start, end, tb, tbstart, tbend);
    }

    public PathSpannableBuilder(){
        super("/");
    }
}
