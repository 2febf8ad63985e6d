/*
 * Editor for GameSettings.backgroundColor that keeps a working copy in color. It splits the copy
 * into one slider per channel on creation and rebuilds it from all three sliders on every change.
 * Only OK writes the copy back and asks the screen router to update the background; OK, Cancel and
 * back all return to the screen below.
 */
package com.cyvanor.hearts.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.game.GameSettings;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

/**
 * Any background colour, beyond the ColorPalette ones: red, green and blue sliders with a
 * preview. OK makes it the background colour setting.
 */
public class ColorPickerFragment extends BaseFragment implements BackHandler, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Ordered red, green, blue; both the shift in onCreateView and the packing in
	 * onProgressChanged depend on this order.
	 */
	private static final int[] SLIDER_IDS = {R.id.seekbar_red, R.id.seekbar_green, R.id.seekbar_blue};

	/**
	 * Copied when the fragment is constructed, so this instance does not see later changes to the
	 * setting.
	 */
	private int color = GameSettings.backgroundColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prepareView();
		rootView = inflater.inflate(R.layout.color_picker, container, false);
		for (int i = 0; i < SLIDER_IDS.length; i++) {
			SeekBar slider = rootView.findViewById(SLIDER_IDS[i]);
			slider.setMax(255);
			// i = 0 takes bits 16 to 23, i = 1 bits 8 to 15 and i = 2 bits 0 to 7; for example,
			// 0x123456 gives 18, 52, 86.
			slider.setProgress((color >> (16 - 8 * i)) & 0xFF);
			slider.setOnSeekBarChangeListener(this);
		}
		rootView.findViewById(R.id.color_preview).setBackgroundColor(0xFF000000 | color);
		rootView.findViewById(R.id.button_ok).setOnClickListener(this);
		rootView.findViewById(R.id.button_cancel).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Rebuilt from all sliders rather than only the moved one, so the result does not depend
		// on which bar changed; 18, 52, 86 pack back into 0x123456.
		color = 0;
		for (int id : SLIDER_IDS)
			color = (color << 8) | ((SeekBar) rootView.findViewById(id)).getProgress();
		// Alpha is forced so the preview is opaque, like the background it previews.
		rootView.findViewById(R.id.color_preview).setBackgroundColor(0xFF000000 | color);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		if (view.getId() == R.id.button_ok) {
			GameSettings.backgroundColor = color;
			activity.screenRouter.updateBackground();
		}
		activity.screenRouter.resumeGameScreen(this);
	}

	@Override
	public boolean onBackPressed() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.screenRouter.resumeGameScreen(this);
		return true;
	}
}
