/*
 * Builds the form for creating a game room, with its controls preset from the values saved in
 * networkClient.player. On OK it checks the minimum rating against the player's own rating, stores
 * the choices back on the player object and sends them with the rules object to createTable. A
 * rules object built from the default settings is handed to a child fragment placed in a
 * collapsible group, and that same object is later sent with the table request. Tapping the
 * background acts like Back.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.game.GameRules;
import app.game.GameSettings;
import app.game.RulesSettingsFragment;
import ads.Screen;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import java.security.SecureRandom;

/**
 * Room creation screen. Its widgets are filled from networkClient.player on open, and on OK
 * the choices are written back there and sent to createTable.
 */
public class RoomCreatorFragment extends BaseFragment implements BackHandler, View.OnClickListener, SeekBar.OnSeekBarChangeListener, RatingBar.OnRatingBarChangeListener {
    /**
     * Created once per fragment and shared by reference with the child RulesSettingsFragment and
     * the createTable call.
     */
    private final GameRules rulesSettings = new GameRules(GameSettings.defaults);
    /**
     * Each row is {header view id, content view id}; onCreateView hides every content view and
     * makes its header clickable.
     */
    public int collapsibleGroups[][] = {
            {R.id.rules_title, R.id.rules_group},
    };

    /**
     * The id is a container layout holding a seekbar and a seekbar_value label. The listener is
     * attached only after setProgress, and the label is written directly, so the initial value
     * does not pass through onProgressChanged.
     */
    private void setSeekValue(int id, int value) {
        ((SeekBar) rootView.findViewById(id).findViewById(R.id.seekbar)).setProgress(value);
        ((SeekBar) rootView.findViewById(id).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(id).findViewById(R.id.seekbar_value)).setText(String.format("%d", value));
    }

    /**
     * Returns true in both branches, so the Back press is always consumed here.
     */
    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return true;
        }
        activity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.soundPlayer.play(R.raw.click);
        // The root view is itself a click target, so a tap outside the controls goes back to the
        // game screen.
        if (view == rootView) {
            onBackPressed();
        }

        // Toggle the collapsible option groups: {header id, content id}
        boolean state;
        for (int[] group : collapsibleGroups) {
            if (view.getId() == group[0]) {
                // State is true when the content is currently hidden, so this click opens it; a
                // second click closes it again.
                state = (getActivity().findViewById(group[1]).getVisibility() == View.GONE);
                view.setBackgroundResource(state ? R.drawable.options_group_open : R.drawable.options_group_closed);
                ((ImageView)view.findViewById(R.id.imageGroup)).setImageResource(state ? R.drawable.options_minus : R.drawable.options_plus);
                activity.findViewById(group[1]).setVisibility(state ? View.VISIBLE : View.GONE);
            }
        }

        // Read on every click, but only the OK branch uses it; surrounding spaces are stripped.
        String roomName = ((TextView) rootView.findViewById(R.id.edit_roomname)).getText().toString().trim();
        if (view.getId() == R.id.button_generate) {
            // 8 random characters from '0' upwards
            SecureRandom random = new SecureRandom();
            String password = "";
            for (int counter = 0; counter < 8; ++counter) {
                // Each character is one of the 75 consecutive character codes starting at '0'.
                password += (char) (random.nextInt(75) + '0');
            }
            ((TextView) rootView.findViewById(R.id.edit_password)).setText(password);
        }

        if (view.getId() == R.id.button_ok) {
            // Stored before the rating check, so a rejected room name is still kept for the next
            // time the screen opens.
            activity.networkClient.player.tableName = roomName;
            // The seek bar's progress is used directly as the rating threshold.
            int minRating = ((SeekBar)rootView.findViewById(R.id.min_rating).findViewById(R.id.seekbar)).getProgress();
            // The minimum rating may not exceed the player's own rating
            if (minRating > activity.networkClient.getRating(activity.networkClient.myPlayerId())) {
                // Returning here sends nothing, and every player field except tableName keeps its
                // old value.
                activity.screenRouter.postAction(Screen.DIALOG_SHOW_TEXT, String.format(getString(R.string.Error40), roomName));
                return;
            }
            // Kept in minRating so the seek bar starts from it next time.
            activity.networkClient.player.minRating = minRating;
            // Position 0 of the on_off spinners means "on", which matches how onCreateView maps
            // true to selection 0.
            activity.networkClient.player.turnTimer = ((Spinner) rootView.findViewById(R.id.timer_spinner)).getSelectedItemPosition() == 0;
            activity.networkClient.player.observersAllowed = ((Spinner) rootView.findViewById(R.id.observers_spinner)).getSelectedItemPosition() == 0;
            rulesSettings.scoreLimit = activity.networkClient.player.botsLevel;
            rulesSettings.sortHand = ((Spinner) rootView.findViewById(R.id.timer_spinner)).getSelectedItemPosition() == 0;
            activity.networkClient.createTable((roomName == null) ? "" : roomName, ((TextView) rootView.findViewById(R.id.edit_password)).getText().toString(), minRating, ((Spinner) rootView.findViewById(R.id.observers_spinner)).getSelectedItemPosition() == 0, rulesSettings);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prepareView();
        rootView = inflater.inflate(R.layout.room_creator, container, false);
        for (int[] group : collapsibleGroups) {
            rootView.findViewById(group[0]).setOnClickListener(this);
            rootView.findViewById(group[1]).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);
        rootView.findViewById(R.id.button_generate).setOnClickListener(this);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((TextView) rootView.findViewById(R.id.edit_roomname)).setText(activity.networkClient.player.tableName);
            // The room-name row and its label are hidden when the player is not logged in, or is
            // logged in but has played fewer rounds than publicChatRound.
            if (activity.networkClient.isLoggedIn()) {
                if (activity.networkClient.achievements.roundCount < activity.networkClient.achievements.publicChatRound) {
                    ((View) rootView.findViewById(R.id.edit_roomname).getParent()).setVisibility(View.GONE);
                    rootView.findViewById(R.id.roomname).setVisibility(View.GONE);
                }
            } else {
                ((View) rootView.findViewById(R.id.edit_roomname).getParent()).setVisibility(View.GONE);
                rootView.findViewById(R.id.roomname).setVisibility(View.GONE);
            }
        }
        rootView.findViewById(R.id.edit_roomname).requestFocus();
        setSeekValue(R.id.min_rating, activity.networkClient.player.minRating);

        ((RatingBar)rootView.findViewById(R.id.bots_level)).setOnRatingBarChangeListener(this);
        ((RatingBar)rootView.findViewById(R.id.bots_level)).setRating(activity.networkClient.player.botsLevel);

        // Both spinners share the on_off array, so index 0 is "on" in each.
        populateSpinner(R.id.timer_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.observers_spinner, getResources().getStringArray(R.array.on_off));
        ((Spinner) rootView.findViewById(R.id.timer_spinner)).setSelection((activity.networkClient.player.turnTimer ? 0 : 1));
        ((Spinner) rootView.findViewById(R.id.observers_spinner)).setSelection((activity.networkClient.player.observersAllowed ? 0 : 1));

        // Makes taps on the background reach onClick, where they act as Back.
        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after inflation, so the rules_group container exists. It starts hidden until its
        // header is tapped.
        getChildFragmentManager().beginTransaction().replace(R.id.rules_group, new RulesSettingsFragment(rulesSettings)).commit();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label; changes made in code are skipped.
        if (!fromUser) {
            return;
        }
        // The label is found through the seek bar's parent, so this works for any seek bar layout
        // that has a seekbar_value sibling.
        View parentLayout = (View) seekBar.getParent();
        ((TextView) parentLayout.findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Bot level is never below 3
        if (rating < 3) {
            // Changing the rating here fires this listener again with fromUser false and a rating
            // of 3, which stops the loop. For example, dragging to 1.5 snaps the bar back to 3 and
            // stores max(3, 1) = 3.
            ratingBar.setRating(3);
        }
        if (fromUser) {
            // The (int) cast drops any half star, so 4.5 is saved as 4.
            activity.networkClient.player.botsLevel = Math.max(3, (int)rating);
        }
    }
}
