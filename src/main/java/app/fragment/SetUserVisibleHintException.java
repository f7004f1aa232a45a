/*
 * Violation for a user-visible-hint change, with a message naming the requested value and the
 * fragment.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public final class SetUserVisibleHintException extends FragmentException {
    public SetUserVisibleHintException(Fragment fragment, boolean visible) {
        super(fragment, "Attempting to set user visible hint to " + visible + " for fragment " + fragment);
    }
}
