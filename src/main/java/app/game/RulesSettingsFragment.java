/*
 * Fragment that edits a GameRules object through four drop-down menus. updateSpinners turns the
 * rule fields into spinner positions, and onItemSelected writes chosen positions back into those
 * fields. The view is inflated once and reused on later onCreateView calls. The reset button
 * restores the rules and then refreshes the spinners.
 */
package app.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BaseFragment;

public class RulesSettingsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    public GameRules rules;

    public RulesSettingsFragment(GameRules rules)
    {
        this.rules = rules;
    }

    /**
     * Compares references, not field values, so a separate object with identical settings does not
     * count as the shared rules.
     */
    private boolean isDefaultRules() {
        return rules == GameSettings.rules;
    }

    @Override
    public void onClick(View v)
    {
        MainActivity activity = (MainActivity) getActivity();
        // A click can arrive once the fragment is detached, when getActivity returns null;
        // returning then skips both the sound and the reset.
        if (activity == null)
            return;
        activity.soundPlayer.play(R.raw.click);
        if (v.getId() == R.id.button_default_rules)
        {
            rules.resetRules();
            // resetRules changes only the fields, so the spinners are set again to match.
            updateSpinners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view may have only one parent, so a reused rootView is removed from its old container
        // before being returned.
        if (rootView != null) {
            // to avoid re-inflating and creating a second sub-view
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.rules_settings, container, false);

        // populate drop-down menus
        populateSpinner(R.id.passing_spinner, getResources().getStringArray(R.array.pass_modes));
        populateSpinner(R.id.jack_bonus_spinner, getResources().getStringArray(R.array.jack_modes));
        populateSpinner(R.id.queen_breaks_spinner, getResources().getStringArray(R.array.on_off));
        populateSpinner(R.id.moon_score_spinner, getResources().getStringArray(R.array.moon_scores));

        rootView.findViewById(R.id.button_default_rules).setOnClickListener(this);

        // Runs after populating, so each spinner shows the current rule rather than its first
        // entry.
        updateSpinners();
        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id)
    {
        if (parent.getId() == R.id.passing_spinner)
            rules.passMode = pos;
        // Position 1 means true here, but position 0 means true for queen breaks and moon score;
        // updateSpinners applies the same mappings in reverse.
        if (parent.getId() == R.id.jack_bonus_spinner)
            rules.jackOfDiamonds = pos == 1;
        if (parent.getId() == R.id.queen_breaks_spinner)
            rules.queenBreaksHearts = pos == 0;
        if (parent.getId() == R.id.moon_score_spinner)
            rules.moonScoreFixed = pos == 0;
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }

    /**
     * Needs rootView already inflated by onCreateView.
     */
    public void updateSpinners()
    {
        ((Spinner)rootView.findViewById(R.id.passing_spinner)).setSelection(rules.passMode);
        ((Spinner)rootView.findViewById(R.id.jack_bonus_spinner)).setSelection(rules.jackOfDiamonds ? 1 : 0);
        ((Spinner)rootView.findViewById(R.id.queen_breaks_spinner)).setSelection(rules.queenBreaksHearts ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.moon_score_spinner)).setSelection(rules.moonScoreFixed ? 0 : 1);

        // only show the rules notice when editing the shared rules from GameSettings
        rootView.findViewById(R.id.rules_notice).setVisibility(isDefaultRules() ? View.VISIBLE : View.GONE);
    }
}
