package style;

/** A button look's text style, kept with each copy of the button. */
public final class StyleRef {
}
