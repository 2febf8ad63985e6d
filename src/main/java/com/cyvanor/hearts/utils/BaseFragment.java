/*
 * Holds the single rootView that subclasses inflate and read, with helpers that drop an old view,
 * fill spinners through the typeface adapter and redraw. Subclasses call prepareView before
 * inflating and then assign rootView themselves.
 */
package com.cyvanor.hearts.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

/**
 * Base of the view-based screens shown in the activity's container (the click filter covers the
 * canvas screen below them).
 */
public class BaseFragment extends Fragment {
	/**
	 * Null until a subclass assigns it; populateSpinner reads it, so call that helper only after
	 * inflation.
	 */
	protected View rootView;

	/**
	 * Called before a new view is inflated: the old view leaves its parent and is dropped.
	 */
	protected void prepareView() {
		// The old view is detached from whatever container still holds it, so it no longer shows
		// once the new view is built.
		if (rootView != null && rootView.getParent() != null)
			((ViewGroup) rootView.getParent()).removeView(rootView);
		rootView = null;
	}

	/**
	 * Fills the spinner with the items; a screen that listens for selections gets them.
	 */
	protected void populateSpinner(int spinnerId, String[] items) {
		Spinner spinner = rootView.findViewById(spinnerId);
		ArrayAdapter<String> adapter = new TypefaceArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(items));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The listener is wired only when the subclass implements OnItemSelectedListener;
		// otherwise selections go unobserved.
		if (this instanceof AdapterView.OnItemSelectedListener)
			spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
	}

	/**
	 * Redraws the screen after a player's data (an avatar) has changed.
	 */
	protected void refreshView() {
		if (rootView != null)
			rootView.invalidate();
	}
}
