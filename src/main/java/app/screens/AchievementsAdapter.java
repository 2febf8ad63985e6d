/*
 * Feeds the achievements list from the Achievements object of the activity's network client,
 * reading each row's name, description, percent, icon and lock state by index. Recycled rows have
 * all their contents rewritten each time.
 */
package app.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ads.MainScreenController;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import game.player.Achievements;

import java.text.NumberFormat;

public class AchievementsAdapter extends BaseAdapter {
    private final MainActivity activity;
    /**
     * Taken once in the constructor, so the count and every row read this same object.
     */
    private final Achievements achievements;

    public AchievementsAdapter(MainActivity activity) {
        this.activity = activity;
        achievements = activity.networkClient.achievements;
    }

    @Override
    public int getCount() {
        return achievements.count();
    }

    @Override
    public Integer getItem(int position) {
        // The position is the achievement index itself, so list order follows the order inside
        // Achievements.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        // Only a new row is inflated and given the typeface; a recycled row keeps both.
        if (item == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = layoutInflater.inflate(R.layout.achievement_item, parent, false);
            activity.screenRouter.applyTypeface(item);
        }
        int achievementIndex = getItem(position);
        ((TextView) item.findViewById(R.id.title)).setText(achievements.getName(achievementIndex));
        ((TextView) item.findViewById(R.id.text)).setText(achievements.getDescription(achievementIndex));
        // The percent formatter expects a fraction, so 50 is divided to 0.5 and shown as 50% with
        // no decimals. The bar maps a nonzero p to 5 + 90 * p / 100 in integer math: 1 gives 5, 50
        // gives 50 and 100 gives 95, while 0 stays empty.
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(0);
        ((TextView) item.findViewById(R.id.seekbar_value)).setText(format.format(achievements.getProgressPercent(achievementIndex) / 100.0));
        ((ProgressBar) item.findViewById(R.id.seekbar)).setProgress(achievements.getProgressPercent(achievementIndex) > 0 ? 5 + 90 * achievements.getProgressPercent(achievementIndex) / 100 : 0);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(achievements.getIcon(achievementIndex));
        // Unlocked rows show an opaque icon and the title with progress hidden; locked rows show a
        // 0.05 alpha icon, no title, and the progress block.
        MainScreenController.setViewAlpha(item.findViewById(R.id.icon), achievements.isUnlocked(achievementIndex) ? 1f : 0.05f);
        item.findViewById(R.id.title).setVisibility(achievements.isUnlocked(achievementIndex) ? View.VISIBLE : View.GONE);
        item.findViewById(R.id.progress).setVisibility(achievements.isUnlocked(achievementIndex) ? View.GONE : View.VISIBLE);
        return item;
    }
}
