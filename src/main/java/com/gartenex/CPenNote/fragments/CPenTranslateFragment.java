/*
 * Supplies the translate page's layout to the pager. The fragment itself holds no fields or logic.
 */
package com.gartenex.CPenNote.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.gartenex.CPenNote.R;

/**
 * The Translate page: the text to translate, which scans fill.
 */
public class CPenTranslateFragment extends SherlockFragment {

	/**
	 * The page is always the translate page, so the position is not kept.
	 */
	public static CPenTranslateFragment newInstance(int position) {
		return new CPenTranslateFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False because the fragment manager adds the returned view to the container itself.
		// Attaching it here as well would give the view a parent twice.
		return inflater.inflate(R.layout.translate_page, container, false);
	}
}
