/*
 * Dialog built on the shared OK layout that reads an achievement's name, description and icon by
 * index from the network client's Achievements, showing the icon above the text. OK plays the
 * click sound and closes it.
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

import game.player.Achievements;

/**
 * Tells the player that one achievement was reached: its icon, name and description, with OK.
 */
public class AchievementScreen extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Index into the Achievements lookups, fixed at construction.
     */
    private final int index;

    public AchievementScreen(int index) {
        super();
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        // A click arriving after the dialog has detached does nothing, not even dismiss.
        if (activity == null) return;
        activity.soundPlayer.play(R.raw.click);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        Achievements achievements = ((MainActivity) getActivity()).networkClient.achievements;
        TextView text = view.findViewById(R.id.text);
        text.setText(achievements.getName(index) + "\n\n" + achievements.getDescription(index));
        // Zero for left, right and bottom means no drawable on those sides; the icon resource goes
        // on top.
        text.setCompoundDrawablesWithIntrinsicBounds(0, achievements.getIcon(index), 0, 0);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }
}
