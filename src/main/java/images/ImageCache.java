package images;

/** Images of a button's looks, kept with each copy of the button. */
public final class ImageCache {
    public static final class Entry {
    }
}
