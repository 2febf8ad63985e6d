/*
 * Shows the rated-game rules in a dialog that cannot be cancelled, with the text formatted and
 * scrollable; tapping OK plays a click, closes the dialog and moves on to the screen for starting
 * a rated game.
 */
package app.screens;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.Screen;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;
import com.cyvanor.hearts.utils.TextFormatter;

public class RatingRulesDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // getActivity() is null once the dialog is detached, so a late click does nothing.
        if (activity == null) {
            return;
        }
        if (view.getId() == R.id.button_ok) {
            activity.soundPlayer.play(R.raw.click);
            dismiss();
            activity.showScreen(Screen.START_RATED_GAME);
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so the OK button is the way to
        // leave it.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) view.findViewById(R.id.text)).setText(TextFormatter.format(getString(R.string.RatingRulesText)));
        (view.findViewById(R.id.button_ok)).setOnClickListener(this);
        return view;
    }
}
