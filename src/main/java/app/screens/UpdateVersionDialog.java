/*
 * Yes/no dialog whose text depends on the required flag. Both buttons close it with the click
 * sound, and only Yes goes on to the rate screen.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;

import ads.Screen;

/**
 * Offers the store page of this app: required when the server no longer accepts this version,
 * otherwise a newer version is only available.
 */
public class UpdateVersionDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Chooses only the message; both cases offer the same two buttons and the same actions, so No
     * on a required update just closes the dialog.
     */
    private final boolean required;

    public UpdateVersionDialog(Boolean required) {
        super();
        this.required = required;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundPlayer.play(R.raw.click);
        // Dismissed before the screen change, so the dialog is gone whichever button was pressed.
        dismiss();
        // RATE opens this app's store page, where the update is.
        if (v.getId() == R.id.button_yes)
            activity.showScreen(Screen.RATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_yes_no, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(required ? R.string.UpdateRequired : R.string.UpdateAvailable);
        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        return view;
    }
}
