/*
 * Displays a scrolling leaderboard whose rows arrive in slices from the network client.
 * updateLeaderboard reloads the adapter, restores the scroll position by rank so the view doesn't
 * jump when rankOffset changes, and widens the list when its columns would not fit. refreshIfShown
 * lets outside code trigger that update when the fragment is attached under the tag "LEADERBOARD".
 * onScroll requests more entries as the user nears either end, and onScrollStateChanged records
 * the position whenever scrolling stops.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;

public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SelectionListener, BackHandler, AbsListView.OnScrollListener {

    private View rootView;

    private LeaderboardAdapter adapter;

    /**
     * Absolute rank of the first visible row, -1 until a position has been saved; scrollOffset is
     * that row's top in pixels.
     */
    private int firstVisibleRank = -1;
    private int scrollOffset;
    private int scrollState = 0;

    /**
     * Stores a rank rather than a list position, because the row holding a given rank moves when a
     * reload changes rankOffset.
     */
    private void saveScrollPosition() {
        final ListView players = (ListView) rootView.findViewById(R.id.players);
        firstVisibleRank = (int) players.getItemIdAtPosition(players.getFirstVisiblePosition());
        final View child = players.getChildAt(0);
        scrollOffset = child != null ? child.getTop() : 0;
    }

    public static void refreshIfShown(MainActivity mainActivity) {
        final LeaderboardFragment frag = (LeaderboardFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("LEADERBOARD");
        if (frag == null)
            return;
        frag.updateLeaderboard();
    }

    private void updateLeaderboard() {
        final ListView players = (ListView) rootView.findViewById(R.id.players);
        final MainActivity mainActivity = (MainActivity) getActivity();

        // The title only shows myRank while the list is still empty; it is grouped with commas, so
        // 12345 shows as 12,345, and a negative rank leaves blanks.
        if (mainActivity != null && adapter.getCount() <= 0)
            ((TextView) rootView.findViewById(R.id.title)).setText(String.format(getString(R.string.LeaderboardTitle),
                            mainActivity.networkClient.myRank >= 0 ? String.format("%,d", mainActivity.networkClient.myRank) : "      "));

        // While the list is at rest the position saved at idle is kept and restored; during a
        // scroll, or before anything was saved, the current spot is captured instead.
        if ((firstVisibleRank < 0 || scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && adapter.getCount() > 0) {
            saveScrollPosition();
        }
        adapter.reloadEntries();
        // Turns the saved rank back into a row of the new slice: rank 120 with a new rankOffset of
        // 80 selects row 40.
        if (firstVisibleRank >= 0)
            players.setSelectionFromTop(firstVisibleRank - adapter.rankOffset, scrollOffset - players.getPaddingTop());

        // widen the list to full width when the columns and avatar would not fit
        if ( ((View) players.getParent()).getLayoutParams().width > 0
                && adapter.getCount() > 0) {
            // Column widths are only known after a row has been built, so one throwaway row is
            // built here to measure them.
            if (adapter.ratingColumnWidth < 0)
                adapter.getView(0, null, players);
            // Needs room for three rating widths, one position width and the avatar; a fixed width
            // smaller than that is replaced by MATCH_PARENT.
            if (((View) players.getParent()).getLayoutParams().width <
                    adapter.ratingColumnWidth * 3 + adapter.posColumnWidth + getResources().getDimension(R.dimen.leaderboard_avatar_size))
                ((View) players.getParent()).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    @Override
    public void onSelected(int playerId) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;
        final View avatar = rootView.findViewWithTag(playerId);
        if (avatar != null)
            mainActivity.networkClient.avatars.bind(playerId, avatar);
        refreshView();
    }

    @Override
    public boolean onBackPressed() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.screenRouter.resumeGameScreen(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;
        if (v == rootView) {
            mainActivity.soundPlayer.play(R.raw.click);
            onBackPressed();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.leaderboard, container, false);
        final MainActivity mainActivity = (MainActivity) getActivity();
        adapter = new LeaderboardAdapter(mainActivity);
        ((ListView) rootView.findViewById(R.id.players)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.players)).setOnScrollListener(this);
        ((TextView) rootView.findViewById(R.id.title)).setText(String.format(getString(R.string.LeaderboardTitle), "      "));
        rootView.setOnClickListener(this);
        updateLeaderboard();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.networkClient.playerCache.release(32);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Preload margin is a fifth of the loaded rows, clamped to 5..60: 100 rows give 20, 10
        // rows give 5, 500 give 60.
        final int preloadRange = Math.max(5, Math.min(totalItemCount / 5, 60));
        // near the top: request earlier entries
        if (firstVisibleItem < preloadRange && totalItemCount > 0 && adapter.rankOffset > 0) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                synchronized (mainActivity.networkClient.leaderboard) {
                    // Asks for a block starting up to 40 ranks earlier, clamped at 0, so
                    // rankOffset 30 requests from 0. The request holds the leaderboard list's
                    // lock, the same one reloadEntries takes while copying.
                    mainActivity.networkClient.requestEntries(Math.max(0, adapter.rankOffset - 40));
                }
            }
        }
        // near the bottom: request the following entries
        if (firstVisibleItem + visibleItemCount > totalItemCount - preloadRange - 1 && totalItemCount > 0) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                synchronized (mainActivity.networkClient.leaderboard) {
                    // Asks for entries right after the last loaded rank: rankOffset 40 with 100
                    // entries requests from 140.
                    mainActivity.networkClient.requestEntries(adapter.rankOffset + adapter.entries.size());
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Saving at idle gives updateLeaderboard a fixed position to restore while the list is not
        // moving.
        this.scrollState = scrollState;
        if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            saveScrollPosition();
    }
}
