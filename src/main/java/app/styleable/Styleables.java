package app.styleable;

import com.jalraren.mobileapp.R;

public final class Styleables {
    // read by index: 0 the button tint, 1 centring without text, 2 the theme colours
    public static final int[] CHECKBOX = {R.attr.buttonTint, R.attr.centerIfNoTextEnabled, R.attr.useMaterialThemeColors};
}
