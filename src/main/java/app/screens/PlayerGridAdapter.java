/*
 * Grid adapter listing the users of the network client's current room, ordered by rating from
 * highest down, then by name, then by id. getView shows an avatar at full opacity only if its
 * rating group equals the viewer's own group, or is higher and the user is a friend, or is lower
 * but not below scoreThreshold. A rating group is the rating rounded down to a multiple of
 * groupSize. Every other avatar is dimmed to 0.6. The lobby moves scoreThreshold through
 * setThreshold and reloads the list through refresh.
 */
package app.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ads.MainScreenController;
import game.player.GameState;
import sfs2x.client.entities.User;

/**
 * Adapter for the player avatars in the rated lobby.
 */
public class PlayerGridAdapter extends BaseAdapter {
    private final MainActivity activity;
    List<User> players;
    private final int groupSize;

    /**
     * Lowest rating group still shown at full opacity; stays 0 until setThreshold is called.
     */
    private int scoreThreshold;

    /**
     * Initialises instance.
     *
     * @param mainActivity Not null.
     * @param groupSize    Width of one rating group
     */
    public PlayerGridAdapter(final MainActivity mainActivity, final int groupSize) {
        this.groupSize = groupSize;
        this.activity = mainActivity;
        // Loads the list immediately, so currentRoom must already be set when the adapter is
        // built.
        refresh();
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public User getItem(int i) {
        return players.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.avatar_with_name_small, parent, false);

            ((TextView) view.findViewById(R.id.name)).setTypeface(activity.screenRouter.typeface);
        }

        final User user = getItem(i);
        if (user != null) {
            activity.networkClient.avatars.bind(GameState.userId(user), view);

            final int userRating = (int) GameState.userRating(user);
            final int tableRating = (int) activity.networkClient.getRating(activity.networkClient.myPlayerId());
            // Rounds down to the group start. With groupSize 10, a rating of 1537 falls in group
            // 1530 and 1512 in group 1510, so those two differ.
            final int userGroup = userRating - (userRating % groupSize);
            final int tableGroup = tableRating - (tableRating % groupSize);
            boolean favorite = (userGroup == tableGroup) || ((userGroup > tableGroup && activity.networkClient.isFriend(GameState.userId(user))));
            // A lower group counts once the threshold has come down to it: a threshold of 1520
            // includes group 1520 but not group 1510.
            favorite |= userGroup < tableGroup && userGroup >= scoreThreshold;
            MainScreenController.setViewAlpha(view, favorite ? 1.0F : 0.6F);
        }
        return view;
    }

    public void setThreshold(final int scoreThreshold) {
        this.scoreThreshold = scoreThreshold;
        notifyDataSetChanged();
    }

    public void refresh() {
        final List<User> playerList = activity.networkClient.currentRoom.getUserList();
        Collections.sort(playerList, new Comparator() {

            @Override
            public int compare(Object lhso, Object rhso) {
                final User lhs = (User) lhso;
                final User rhs = (User) rhso;

                // The result is positive when rhs rates higher, so higher ratings sort first. For
                // example, lhs 1500 against rhs 1600 gives 1, which places lhs after rhs.
                final int ratingEq = (int) Math.signum(GameState.userRating((User) rhs) - GameState.userRating((User) lhs));

                if (ratingEq != 0) return ratingEq;
                int sort = GameState.userName(lhs).compareTo(GameState.userName(rhs));
                if (sort != 0) return sort;
                // Final tie-break by id gives a fixed order when rating and name are equal.
                return lhs.getId() - rhs.getId();
            }
        });

        players = playerList;
        notifyDataSetChanged();
    }
}
