/*
 * Wraps a single layout resource in a fragment and passes the inflated view to the host activity,
 * which must implement LayoutFragmentListener. The layout id travels in the fragment's arguments,
 * so the fragment can be recreated from its arguments alone.
 */
package com.jalraren.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment
{
	public LayoutFragmentListener listener;

	/**
	 * Stores the layout id in the arguments Bundle, where onCreateView reads it back under the
	 * same key.
	 */
	public static LayoutFragment newInstance(final int layout) {
		final LayoutFragment fragment = new LayoutFragment();

		final Bundle args = new Bundle();
		args.putInt("BUNDLE_KEY_FRAGMENT", layout);
		fragment.setArguments(args);

		return fragment;
	}

	public interface LayoutFragmentListener {
		void onFragmentInteraction(View view);
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public final void onAttach(final Context context)
	{
		super.onAttach(context);

		// A host that does not implement the listener fails at attach time rather than later in
		// onCreateView, which calls the listener with no null check.
		if (context instanceof LayoutFragmentListener) {
			listener = (LayoutFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate( getArguments().getInt("BUNDLE_KEY_FRAGMENT"), container, false);
		// The host receives the view before it is returned, so it can wire up widgets before the
		// view is attached.
		listener.onFragmentInteraction(view);
		return view;
	}
}
