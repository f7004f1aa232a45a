/*
 * Contract for an object that reports whether it is visible and flips that state.
 */
package app.compat.insets;

public interface VisibilityToggle {
    boolean isVisible();

    void toggle();
}
