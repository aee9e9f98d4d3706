/*
 * A plain page that shows a centered label built from the position kept in its arguments. It needs
 * no layout file.
 */
package com.gartenex.CPenNote.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A page that only shows its position; the pager uses it for positions it has no page for.
 */
public class SuperAwesomeCardFragment extends SherlockFragment {

	private static final String ARG_POSITION = "position";

	public static SuperAwesomeCardFragment newInstance(int position) {
		SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		// The position lives in the arguments bundle rather than a field, so it survives the
		// system recreating the fragment.
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView v = new TextView(getActivity());
		v.setGravity(Gravity.CENTER);
		// Shown one-based: position 0 reads CARD 1.
		v.setText("CARD " + (getArguments().getInt(ARG_POSITION) + 1));
		return v;
	}
}
