/*
 * Dialog on the shared OK layout whose text scrolls inside its view and takes its message from the
 * screen router when one is set. OK dismisses it after the click sound.
 */
package com.cyvanor.hearts.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.GameSettings;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

/**
 * Shows the what's-new notes (the welcome text on the first run) with a single OK button.
 */
public class WhatsNewDialog extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		// Only the OK button has this listener; the switch ignores any other id.
		switch (v.getId()) {
			case R.id.button_ok:
				dismiss();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_ok, container, false);
		TextView txt = v.findViewById(R.id.text);
		// Lets notes longer than the text box scroll by dragging inside it.
		txt.setMovementMethod(new ScrollingMovementMethod());
		// Negative values keep the layout's default text alignment.
		if (GameSettings.dialogAlignment >= 0)
			txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// With no message set, the layout's own text stays.
		if (((MainActivity)getActivity()).screenRouter.getWhatsNewText() != null)
			txt.setText(((MainActivity)getActivity()).screenRouter.getWhatsNewText());
		v.findViewById(R.id.button_ok).setOnClickListener(this);
		return v;
	}
}
