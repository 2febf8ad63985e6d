/*
 * Form screen, prefilled with the current player's nickname, that sends a rename or a password
 * change through the network client. A rename first passes an empty-name check and the round limit
 * from Achievements, then closes the screen. A password change shows the connecting screen
 * instead. Back and taps on the background return to the game screen below.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import ads.Screen;

/**
 * Changes the online nickname or the password, opened by a tap on the name in the online menu.
 */
public class EditProfileFragment extends BaseFragment implements BackHandler, View.OnClickListener {

    private String getField(int id) {
        // Newlines become spaces before trimming, so a multi-line entry collapses to one line and
        // a whitespace-only entry becomes empty.
        return ((EditText) rootView.findViewById(id)).getText().toString().replace('\n', ' ').trim();
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundPlayer.play(R.raw.click);
        if (view == rootView) onBackPressed();

        if (view.getId() == R.id.button_change_name) {
            String nickname = getField(R.id.edit_nickname);
            // Checked after trimming, so a name made only of spaces is rejected here.
            if (nickname.length() < 1) {
                activity.screenRouter.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.NicknameTooShort), nickname));
                return;
            }
            // A nonzero nameRound blocks renaming until roundCount reaches it.
            if (activity.networkClient.achievements.nameRound > 0 && activity.networkClient.achievements.roundCount < activity.networkClient.achievements.nameRound) {
                // With nameRound 50 and roundCount 30 the change is blocked and the message is
                // filled with 50, then 30; with nameRound 0 it is never blocked.
                activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(getString(R.string.CantChangeName), activity.networkClient.achievements.nameRound, activity.networkClient.achievements.roundCount));
                return;
            }
            activity.networkClient.changeName(nickname);
            onBackPressed();
        }

        if (view.getId() == R.id.button_change_password) {
            // Both fields are read trimmed and are sent without any local check.
            activity.networkClient.changePassword(getField(R.id.edit_password), getField(R.id.new_password));
            activity.showScreen(Screen.CONNECTING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prepareView();
        rootView = inflater.inflate(R.layout.edit_profile, container, false);
        MainActivity activity = (MainActivity) getActivity();
        ((EditText) rootView.findViewById(R.id.edit_nickname)).setText(activity.networkClient.nameOf(activity.networkClient.myPlayerId()));
        rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
        // A tap on the background outside the inputs and buttons reaches onClick with the root
        // view.
        rootView.setOnClickListener(this);
        return rootView;
    }
}
