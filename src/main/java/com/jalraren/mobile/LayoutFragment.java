package com.jalraren.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.n_2;

public class LayoutFragment extends n_2
{
	public LayoutFragmentListener listener;

	public static LayoutFragment newInstance(final int layout) {
		final LayoutFragment fragment = new LayoutFragment();

		final Bundle args = new Bundle();
		args.putInt("BUNDLE_KEY_FRAGMENT", layout);
		fragment.S(args);

		return fragment;
	}

	public interface LayoutFragmentListener {
		void onFragmentInteraction(View view);
	}

	@Override
	public final void B()
	{
		Q = true;
		listener = null;
	}

	@Override
	public final void x(final Context context)
	{
		super.x(context);

		if (context instanceof LayoutFragmentListener) {
			listener = (LayoutFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public final View z(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate( t.getInt("BUNDLE_KEY_FRAGMENT"), container, false);
		listener.onFragmentInteraction(view);
		return view;
	}
}
