/*
 * Confirmation dialog for wiping the current statistics. On yes it clears them and, if the stats
 * view is present, reloads its rows and redraws it.
 */
package com.cyvanor.hearts.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.GameStats;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.common.StatsView;

public class StatsClearDialog extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		switch (v.getId()) {
			case R.id.button_yes:
				dismiss();
				// The table is passed only in mode 0; other modes pass null.
				GameStats.getCurrent(activity).clear(GameStats.mode == 0? activity.activeTable : null);
				// The view is found only while the stats screen is part of the activity's layout.
				// When it is absent, the null check skips the refresh.
				StatsView sv = getActivity().findViewById(R.id.stats_content);
				if (sv != null) {
					sv.rows = GameStats.getCurrent(activity).getRows();
					// Both calls are needed: invalidate repaints the view and requestLayout
					// re-measures it, because the new row list can change its size.
					sv.invalidate();
					sv.requestLayout();
				}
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
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setText(getText(R.string.AskClearStats));
		v.findViewById(R.id.button_yes).setOnClickListener(this);
		v.findViewById(R.id.button_no).setOnClickListener(this);
		
		return v;
	}
}
