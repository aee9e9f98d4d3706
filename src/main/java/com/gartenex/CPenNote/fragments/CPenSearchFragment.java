/*
 * Inflates the search page and joins its text box to its web view. An editor action builds a URL
 * from the search_url string plus the encoded query and loads it. The fragment keeps no state
 * beyond its views.
 */
package com.gartenex.CPenNote.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.gartenex.CPenNote.R;

/**
 * The Search page: submitting the search box shows a web search for its text in the web view.
 */
public class CPenSearchFragment extends SherlockFragment {

	/**
	 * The page is always the search page, so the position is not kept.
	 */
	public static CPenSearchFragment newInstance(int position) {
		return new CPenSearchFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_page, container, false);
		// Declared final so the listener below can reach the web view.
		final WebView webView = (WebView) view.findViewById(R.id.webviewSearch);
		// Links open inside the web view, so that Back on this page can walk its history.
		webView.setWebViewClient(new WebViewClient());
		TextView txtSearch = (TextView) view.findViewById(R.id.txtSearch);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Uri.encode turns spaces into %20, so "pen notes" loads the base URL followed by
				// pen%20notes. Any editor action starts a load, not only search, and returning
				// true marks the action as handled.
				webView.loadUrl(getString(R.string.search_url) + Uri.encode(v.getText().toString()));
				return true;
			}
		});
		return view;
	}
}
