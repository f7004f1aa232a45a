package picker;

/**
 * Told when the colour already selected in a preset picker is tapped again.
 */
public interface ColorCallback {
    void onSelected();
}
