/*
 * Yes/no dialog asking whether to contact support: yes closes it and opens the send-email screen,
 * and no only closes it.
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

public class ContactSupportDialog extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		// A click that arrives after the dialog has left its activity is dropped before any sound
		// plays.
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		switch (v.getId()) {
			case R.id.button_yes:
				dismiss();
				activity.showScreen(Screen.SEND_EMAIL);
				break;
			case R.id.button_no:
				dismiss();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_yes_no, container, false);

		TextView textView = v.findViewById(R.id.text);
		// Scrolling movement lets a question longer than the text view scroll. The same yes/no
		// layout serves the other confirmation dialogs, so only this text differs.
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setText(getText(R.string.AskContactSupport));
		v.findViewById(R.id.button_yes).setOnClickListener(this);
		v.findViewById(R.id.button_no).setOnClickListener(this);
		
		return v;
	}
}
