/*
 * Pause menu shown during a game: it lets the player resume, quit the current table, or change the
 * sound and talk volumes. Slider moves are written straight into the static GameSettings fields.
 * rootView is set in onCreateView and read by bindVolumeSlider, so sliders can only be bound after
 * inflation. Each volume row is a container holding a seekbar and a value label. onProgressChanged
 * finds the row by going two parents up from the seekbar, so the layout nesting must stay as it
 * is.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;

import ads.Screen;
import ads.SoundPlayer;
import app.game.GameSettings;
import app.game.HeartsTable;

public class PauseDialog extends BaseDialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private View rootView;

    /**
     * Sets the slider's starting position and numeric label inside the row with the given id, and
     * routes its changes to onProgressChanged.
     */
    private void bindVolumeSlider(final int id, final int value)
    {
        ((SeekBar)rootView.findViewById(id).findViewById(R.id.seekbar)).setProgress(value);
        ((SeekBar)rootView.findViewById(id).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView)rootView.findViewById(id).findViewById(R.id.seekbar_value)).setText(String.format("%d", value));
    }

    @Override
    public void onClick(View v)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        if (v.getId() == R.id.button_quit)
        {
            activity.soundPlayer.play(R.raw.click);
            final HeartsTable table = activity.table;
            // walkAway runs first, so the checks below read the table as it stands after the
            // player has walked away.
            table.walkAway();

            // A finished game skips the round logic and goes straight back to the online menu.
            if (table.isGameOver())
            {
                activity.networkClient.finishGame();
                activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                dismiss();
            }
            else
            {
                final boolean inProgress = table.isInProgress();

                // With no round in progress, the round number and countdown are zeroed before
                // deciding what comes next.
                if (!inProgress)
                {
                    table.roundNumber = 0;
                    table.countdown = 0;
                }

                // In Java, && binds tighter than ||, so this means state 14 in any case, or state
                // 13 only while a round is in progress. Either one ends the game; any other state
                // starts the next round.
                if (table.state == 14 || table.state == 13 && inProgress)
                {
                    activity.networkClient.finishGame();
                    activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                }
                else
                {
                    table.nextRound();
                }

                dismiss();
            }
        }

        if (v.getId() == R.id.button_resume)
        {
            activity.soundPlayer.play(R.raw.click);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_pause, container, false);

        rootView.findViewById(R.id.button_resume).setOnClickListener(this);
        rootView.findViewById(R.id.button_quit).setOnClickListener(this);

        bindVolumeSlider(R.id.sound_volume, GameSettings.soundVolume);
        bindVolumeSlider(R.id.talk_volume, GameSettings.talkVolume);

        final MainActivity activity = (MainActivity) getActivity();
        // With chatsMode 2 the talk row is removed from the layout, leaving only the sound slider.
        if (activity != null && activity.networkClient.chatsMode == 2)
        {
            rootView.findViewById(R.id.talk_volume).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Programmatic changes, such as setProgress in bindVolumeSlider, are ignored, so only user
        // drags change the settings.
        if (!fromUser) return;

        // Captured before the switch updates talkVolume, so the test below compares the old value
        // with the new one.
        final boolean prevTalkEnabled = GameSettings.talkVolume > 0;

        // A row with any other id changes neither setting, but its label is still refreshed below.
        final ViewGroup volumeRow = (ViewGroup)seekBar.getParent().getParent();
        switch (volumeRow.getId())
        {
            case R.id.sound_volume:
                GameSettings.soundVolume = progress;

                // Any exception from the volume conversion or the MobileAds call is swallowed, so
                // the setting and label still update.
                try {MobileAds.setAppVolume(SoundPlayer.toAppVolume(progress));} catch (final Exception ex) {}
                break;
            case R.id.talk_volume:
                GameSettings.talkVolume = progress;
                break;
        }

        ((TextView)((ViewGroup)seekBar.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));

        // Only crossing zero counts: 0 to 5 or 3 to 0 triggers applySoundChange, 3 to 7 does not,
        // and only while voice is enabled.
        final boolean talkEnabled = GameSettings.talkVolume > 0;
        if (prevTalkEnabled != talkEnabled)
        {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) return;

            if (activity.table.voiceEnabled()) activity.networkClient.applySoundChange();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
