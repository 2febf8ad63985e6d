/*
 * Builds the end-of-game dialog from the yes/no layout, filling its scrollable text with the
 * table's places, and routes both buttons to one handler that plays the click sound, opens the
 * chosen screen and dismisses the dialog.
 */
package app.game;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;

import ads.Screen;

/**
 * Shown at the end of a game: the own place, then play again or back to the menu.
 */
public class GameOverDialog extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		// The fragment may already be detached, in which case getActivity returns null and the
		// click is dropped.
		if (activity == null)
			return;
		activity.soundPlayer.play(R.raw.click);
		// Yes starts a new game; any other button, here No, returns to the menu.
		activity.showScreen(v.getId() == R.id.button_yes ? Screen.NEW_GAME : Screen.MENU);
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not cancelable, so the finished table is left only through Yes or No.
		setCancelable(false);
		View v = inflater.inflate(R.layout.dialog_yes_no, container, false);

		TextView textView = v.findViewById(R.id.text);
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setText(((MainActivity) getActivity()).table.buildPlacesText());
		v.findViewById(R.id.button_yes).setOnClickListener(this);
		v.findViewById(R.id.button_no).setOnClickListener(this);

		return v;
	}
}
