/*
 * Shows the game rules from a string resource in the help layout, and answers the back key by
 * returning to the main menu screen.
 */
package app.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.cyvanor.hearts.utils.TextFormatter;

import ads.Screen;

/**
 * The rules of the game, as plain text.
 */
public class HelpFragment extends BaseFragment implements BackHandler {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches and drops any view from an earlier creation, so the freshly inflated one is the
        // only rootView.
        prepareView();
        rootView = inflater.inflate(R.layout.help, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setText(TextFormatter.format(getString(R.string.HelpText)));
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.showScreen(Screen.MENU);
        // Always true: the key is consumed even when the fragment is detached and no screen change
        // happens.
        return true;
    }
}
