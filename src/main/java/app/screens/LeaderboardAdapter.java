/*
 * Supplies leaderboard rows, each entry a player id shown with avatar, position and rating.
 * reloadEntries snapshots the network client's leaderboard list and its starting rank while
 * holding that list's lock, so getView reads a stable copy while the original may change. Row
 * positions are relative to rankOffset, and getItemId turns them into absolute zero-based ranks.
 */
package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LeaderboardAdapter extends BaseAdapter {

    private final MainActivity activity;

    /**
     * Player ids (Integer) for the loaded slice of the leaderboard; rankOffset is the zero-based
     * rank of its first entry.
     */
    ArrayList entries;
    int rankOffset;

    int posColumnWidth = -1;
    int ratingColumnWidth = -1;    

    public LeaderboardAdapter(MainActivity activity) {
        this.activity = activity;
        entries = new ArrayList();
    }

    @Override
    public Integer getItem(int position) {
        return (Integer) entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rankOffset + position;
    }

    /**
     * Copies the list and its offset under one lock so they match, then clears leaderboardDirty to
     * mark the copy as current.
     */
    public void reloadEntries() {
        synchronized (activity.networkClient.leaderboard) {
            rankOffset = activity.networkClient.leaderboardOffset;
            entries = new ArrayList(activity.networkClient.leaderboard);
            notifyDataSetChanged();
            activity.networkClient.leaderboardDirty = false;
        }
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {        

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.leaderboard_item, parent, false);

            final TextView name = convertView.findViewById(R.id.name);
            name.setTypeface(activity.screenRouter.typeface);

            ((TextView) convertView.findViewById(R.id.pos)).setTypeface(activity.screenRouter.typeface);
            ((TextView) convertView.findViewById(R.id.rating)).setTypeface(activity.screenRouter.typeface);

            // measure the widest rating and position texts once
            if (ratingColumnWidth < 0) {
                ((TextView) convertView.findViewById(R.id.rating)).setText(new DecimalFormat("#0.00").format(99.99));
                convertView.findViewById(R.id.rating).measure(0,0);
                ratingColumnWidth = convertView.findViewById(R.id.rating).getMeasuredWidth();

                long lastPos;
                // Finds the smallest all-nines number not below myRank, giving the widest position
                // text: for myRank 1234 it tries 9, 99, 999 and stops at 9999. The lastPos > 0
                // test ends the loop if the value overflows.
                for (lastPos = 9L; lastPos < activity.networkClient.myRank && lastPos > 0L; lastPos = lastPos * 10L + 9L) {}
                ((TextView) convertView.findViewById(R.id.pos)).setText(String.format("%d", lastPos));
                convertView.findViewById(R.id.pos).measure(0,0);
                posColumnWidth = convertView.findViewById(R.id.pos).getMeasuredWidth();
            }

            ((TextView) convertView.findViewById(R.id.rating)).setMinWidth(ratingColumnWidth);
            ((TextView) convertView.findViewById(R.id.pos)).setMinWidth(posColumnWidth);
        }

        final int playerId = getItem(position);

        activity.networkClient.avatars.bind(playerId, convertView);

        final double rating = activity.networkClient.getRating(playerId);
        final String ratingStr;
        // A rating of exactly 100 shows as "100", others get two decimals, so 57.5 becomes
        // "57.50". The position is shown one-based: with rankOffset 40, row 2 shows 43.
        if (rating == 100.0)
            ratingStr = String.format("%.0f", rating);
        else
            ratingStr = new DecimalFormat("#0.00").format(rating);
        ((TextView) convertView.findViewById(R.id.rating)).setText(ratingStr);
        ((TextView) convertView.findViewById(R.id.pos)).setText(String.format("%d", getItemId(position) + 1L));

        return convertView;
    }
}
