package app.fragment;

import androidx.fragment.app.Fragment;

/** Violation of the rule that a fragment object cannot be reused for another fragment is detected */
public final class FragmentReuseViolation extends FragmentException {

  public FragmentReuseViolation(Fragment fragment, String previousFragmentId) {
    // The message names the fragment and the ID it previously held, so the reuse can be traced
    // from the log.
    super(
      fragment,
      "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId
    );
  }
}
