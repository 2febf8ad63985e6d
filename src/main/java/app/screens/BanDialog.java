/*
 * Confirmation dialog for banning one player. It shows the player's avatar and name and offers a
 * duration spinner and an all-games spinner. Yes sends the chosen hours and the all-games flag
 * through the network client. onCreateView builds the duration labels from durationHours and, for
 * superusers, adds a ten-year entry labelled as lifetime. onClick reads both spinners by position,
 * so it relies on the adapters that onCreateView sets up matching durationHours index for index.
 */
package app.screens;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseDialogFragment;
import com.cyvanor.hearts.utils.TypefaceArrayAdapter;

import java.util.Arrays;
import java.util.Calendar;

import ads.TableSeatFragment;

public class BanDialog extends BaseDialogFragment implements View.OnClickListener, SelectionListener, AdapterView.OnItemSelectedListener {
    private final int userId;
    /**
     * Ban lengths in hours, indexed by the duration spinner's position. Multiples of 24 are shown
     * as days, e.g. 72 becomes "3 Days".
     */
    private int[] durationHours = {1, 2, 4, 6, 8, 12, 24, 48, 72, 120, 168, 240};

    /**
     * Creates the ban confirmation dialog.
     *
     * @param userId the player to ban
     */
    public BanDialog(int userId) {
        super();
        this.userId = userId;
        this.setCancelable(true);
    }

    @Override
    public void onSelected(int id) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;

        // Selections of other players are ignored; only the player being banned is rebound into
        // this dialog's view.
        if (id == userId) {
            mainActivity.networkClient.avatars.bind(id, getView()); // show their avatar in this popup
        }
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        mainActivity.soundPlayer.play(R.raw.click);
        switch (v.getId()) {
            case R.id.button_yes:
                dismiss();
                Spinner duration = (Spinner) getView().findViewById(R.id.duration_spinner);
                Spinner all = (Spinner) getView().findViewById(R.id.ban_all_games_spinner);
                // ArrayAdapter item ids equal positions, so the selected id indexes durationHours
                // directly: the default position 6 gives 24 hours. The first all-games option is
                // sent as true.
                mainActivity.networkClient.banPlayer(userId, durationHours[(int) duration.getSelectedItemId()], all.getSelectedItemId() == 0);
                break;
            case R.id.button_no:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_ban, container, false);
        ((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        final MainActivity activity = (MainActivity) getActivity();
        activity.networkClient.avatars.bind(userId, view);

        ((TextView) view.findViewById(R.id.text)).setText(String.format(getString(R.string.ConfirmBan), activity.networkClient.nameOf(userId)));

        if (activity.networkClient.isSuperUser()) {
            final long now = System.currentTimeMillis();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            calendar.add(Calendar.YEAR, 10);
            // Superusers get one extra entry: the hours from now to the same moment ten years
            // ahead, computed with Calendar so that leap days count. The last index then holds
            // this entry, and both the lifetime label and onItemSelected rely on that.
            durationHours = TableSeatFragment.appendInt(durationHours, (int) ((calendar.getTimeInMillis() - now) / DateUtils.HOUR_IN_MILLIS));
        }
        String[] labels = new String[durationHours.length];
        for (int i = 0; i < durationHours.length; i++) {
            // Values that are not whole days stay in hours (12 becomes "12 Hours"); the singular
            // day label is used only for exactly 24.
            if ((durationHours[i] % 24) != 0) {
                labels[i] = durationHours[i] + " " + getString(R.string.Hours);
            } else {
                labels[i] = (durationHours[i] / 24) + " " + getString((durationHours[i] == 24) ? R.string.Day : R.string.Days);
            }
        }
        if (activity.networkClient.isSuperUser()) {
            // Overwrites the day count that the loop produced for the ten-year entry.
            labels[durationHours.length - 1] = getString(R.string.Lifetime);
        }
        final Spinner duration = (Spinner) view.findViewById(R.id.duration_spinner);
        final ArrayAdapter<String> text_adapter = new TypefaceArrayAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(labels));
        duration.setAdapter(text_adapter);
        // Position 6 is 24 in the base list, so one day is preselected.
        duration.setSelection(6);
        text_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duration.setOnItemSelectedListener(this);

        final Spinner all = (Spinner) view.findViewById(R.id.ban_all_games_spinner);
        final ArrayAdapter<String> text_all = new TypefaceArrayAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.on_off)));
        all.setAdapter(text_all);
        // The first option is preselected, and onClick turns it into true for the all-games flag.
        all.setSelection(0);
        text_all.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        view.setOnClickListener(null); // no listener on the root view
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.duration_spinner) {
            if (position == durationHours.length - 1) { // the longest duration resets the all-games choice to the first option
                final Spinner all = (Spinner) getView().findViewById(R.id.ban_all_games_spinner);
                all.setSelection(0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
