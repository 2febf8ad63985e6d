/*
 * Feedback dialog that cannot be cancelled, with rate, support and close buttons. Rate and support
 * open their screens and leave the dialog up. Only close dismisses it, logs whether rate was
 * tapped along with the game count, and optionally opens a new game.
 */
package com.cyvanor.hearts.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import ads.Screen;

import app.game.GameSettings;

public class FeedbackDialog extends BaseDialogFragment implements View.OnClickListener {
	private boolean rated = false;
	/**
	 * Read once when the dialog is built, so the logged count is the value at that moment even if
	 * the setting changes later.
	 */
	private final int gamesPlayed = GameSettings.gamesPlayed;
	private final boolean startNewGame;

	public FeedbackDialog(boolean isNewGame) {
		this.startNewGame = isNewGame;
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		switch (v.getId()) {
			case R.id.button_rate:
				activity.showScreen(Screen.RATE);
				// Stays set for the dialog's lifetime, so tapping rate and then close logs "rated"
				// whatever happened on the rating screen.
				rated = true;
				break;
			case R.id.button_support:
				activity.showScreen(Screen.SEND_EMAIL);
				break;
			case R.id.button_close:
				this.dismiss();
				activity.logEvent("feedback_screen", "result", rated? "rated" : "declined", "games", gamesPlayed);
				if (startNewGame)
					activity.showScreen(Screen.NEW_GAME);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Back presses and outside taps cannot close the dialog, so every exit goes through the
		// close button and its log event.
		setCancelable(false);
		View v = inflater.inflate(R.layout.dialog_feedback, container, false);

		((ImageView)(v.findViewById(R.id.button_rate).findViewById(R.id.icon))).setImageBitmap(((MainActivity)getActivity()).images.getBitmap("key_like"));
		((ImageView)(v.findViewById(R.id.button_support).findViewById(R.id.icon))).setImageBitmap(((MainActivity)getActivity()).images.getBitmap("key_support"));
		v.findViewById(R.id.button_rate).setOnClickListener(this);
		v.findViewById(R.id.button_support).setOnClickListener(this);
		v.findViewById(R.id.button_close).setOnClickListener(this);

		return v;
	}
}
