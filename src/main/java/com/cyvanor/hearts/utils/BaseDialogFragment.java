/*
 * Base for the app's dialogs: it shows them without a title, applies the host activity's typeface
 * when they start, and calls onResume on the fragment tagged "GAME" when one detaches.
 */
package com.cyvanor.hearts.utils;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvanor.hearts.MainActivity;

public class BaseDialogFragment extends DialogFragment {
	
	@Override
	public void dismiss() {
		// Routing dismiss here lets a dialog close even after the host has saved its state,
		// without throwing IllegalStateException.
		dismissAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// let the game screen resume once the dialog is gone
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("GAME");
		if (fragment != null)
			fragment.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		((MainActivity)getActivity()).screenRouter.applyTypeface(getView());
	}

}
