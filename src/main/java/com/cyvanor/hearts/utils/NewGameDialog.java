/*
 * Yes/no dialog asking whether to start a new game: yes opens the new-game screen and then closes
 * the dialog, and no only closes it.
 */
package com.cyvanor.hearts.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import ads.Screen;

public class NewGameDialog extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		// A click after detach finds no activity and is dropped without sound or navigation.
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		switch (v.getId()) {
			case R.id.button_yes:
				// The screen switch is requested before dismiss, whereas the support dialog
				// dismisses first.
				activity.showScreen(Screen.NEW_GAME);
				// falls through to dismiss
			case R.id.button_no:
				dismiss();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_yes_no, container, false);

		TextView textView = v.findViewById(R.id.text);
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setText(getText(R.string.AskStartNewGame));
		v.findViewById(R.id.button_yes).setOnClickListener(this);
		v.findViewById(R.id.button_no).setOnClickListener(this);
		
		return v;
	}
}
