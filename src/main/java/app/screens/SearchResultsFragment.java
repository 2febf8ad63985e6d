/*
 * Lists the players from a search as avatar rows, each filled by the network client's avatar
 * binder from the row and the id. When a player's data changes, onSelected rebinds only the row
 * tagged with that id. Back or a tap on the background returns to the game screen below.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

import java.util.List;

/**
 * The players a search found, given as player ids. Each avatar opens that player's user menu.
 */
public class SearchResultsFragment extends BaseFragment implements BackHandler, View.OnClickListener, SelectionListener {
    /**
     * Raw list whose elements are used as Integer player ids; onCreateView casts each one.
     */
    private final List players;

    public SearchResultsFragment(List players) {
        this.players = players;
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
        // The root view is the only view given this listener, so every click here is a tap on the
        // background.
        onBackPressed();
    }

    @Override
    public void onSelected(int playerId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // The int is boxed to an Integer, and findViewWithTag compares tags with equals, so it
        // matches the Integer tag of that row. An id that is not in the results gives null and is
        // ignored.
        View player = rootView.findViewWithTag(playerId);
        if (player != null) activity.networkClient.avatars.bind(playerId, player);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prepareView();
        rootView = inflater.inflate(R.layout.search_results, container, false);
        MainActivity activity = (MainActivity) getActivity();
        LinearLayout layout = rootView.findViewById(R.id.players_container);
        // The binder tags each row with its id and opens the user menu on a tap.
        for (Object id : players) {
            View player = inflater.inflate(R.layout.avatar_with_name_small, layout, false);
            activity.networkClient.avatars.bind((Integer) id, player);
            layout.addView(player);
        }
        rootView.setOnClickListener(this);
        return rootView;
    }
}
