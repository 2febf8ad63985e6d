/*
 * ArrayAdapter whose views, both the closed one and the dropdown ones, pass through the screen
 * router's applyTypeface before being returned.
 */
package com.cyvanor.hearts.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyvanor.hearts.MainActivity;

import java.util.List;

/**
 * A list of strings for spinners and lists, shown in the app's typeface. The item layout's root
 * is the TextView.
 */
public class TypefaceArrayAdapter extends ArrayAdapter<String> {

	public TypefaceArrayAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Also runs on recycled views, so the typeface is set again each time.
		return applyTypeface(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return applyTypeface(super.getDropDownView(position, convertView, parent));
	}

	private View applyTypeface(View view) {
		// Only a context that is the MainActivity gets the typeface; any other context leaves the
		// default one.
		if (getContext() instanceof MainActivity)
			((MainActivity) getContext()).screenRouter.applyTypeface(view);
		return view;
	}
}
