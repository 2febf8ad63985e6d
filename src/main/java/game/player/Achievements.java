/*
 * Tracks local achievement progress and queues notices for the player to see one at a time. Three
 * parallel arrays describe each achievement: a threshold, an icon, and whether progress is
 * measured by network rating or by local game count. reset must run before recordScore or
 * isUnlocked, because reset allocates the unlocked flags. recordScore queues newly unlocked
 * indices, and advanceRound queues negative codes for name, avatar and chat notices.
 * showNextNotice shows one dialog per call for the smallest pending code, so negative codes appear
 * before any achievement.
 */
package game.player;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import app.screens.AchievementScreen;
import app.screens.OkDialogFragment;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A local copy of player achievements
 */
public class Achievements {
    private final MainActivity activity;
    private final int[] thresholds = {10, 100, 1000, 50, 70, 90, 100};
    private final int[] icons = {R.drawable.not_a_novice, R.drawable.frequent_player, R.drawable.addict,
            R.drawable.better_than_average, R.drawable.expert, R.drawable.elite, R.drawable.champion};
    private final boolean[] ratingBased = {false, false, false, true, true, true, true};
    private boolean[] unlocked;
    public int bestScore;
    private int gameCount = 5;
    public int roundCount = 0;
    public int nameRound = 0;
    public int ratedChatRound = 0;
    public int publicChatRound = 0;
    public int avatarRound = 0;
    /**
     * Kept in ascending order, so the codes -5, -4, -3 and -2 come out before indices 0 to 6.
     * Adding a code that is already present does nothing, so a notice is queued at most once until
     * it is shown.
     */
    private final ConcurrentSkipListSet pending;

    private int progressValue(int index) {
        return ratingBased[index] ? (int) activity.networkClient.getRating(activity.networkClient.myPlayerId()) : gameCount;
    }

    public Achievements(MainActivity activity) {
        this.activity = activity;
        pending = new ConcurrentSkipListSet();
    }

    /**
     * A round marker fires only on the round that equals it. roundCount is at least 1 after the
     * increment, so a marker left at 0 never fires. When both chat markers fall on the same round,
     * only the public chat notice is queued.
     */
    public void advanceRound() {
        if (++roundCount > 0) {
            if (roundCount == nameRound) {
                pending.add(-2);
            }
            if (roundCount == avatarRound) {
                pending.add(-5);
            }
            if (roundCount == publicChatRound && activity.networkClient.isLoggedIn()) {
                pending.add(-4);
            } else if (roundCount == ratedChatRound && activity.networkClient.isLoggedIn()) {
                pending.add(-3);
            }
        }
    }

    public int count() {
        return thresholds.length;
    }

    public int getIcon(int index) {
        return icons[index];
    }

    public int getProgressPercent(int index) {
        // Integer division with no cap: 37 games against a threshold of 100 gives 37, and 250
        // games gives 250.
        return progressValue(index) * 100 / thresholds[index];
    }

    public String getDescription(int index) {
        var s = ratingBased[index];
        var v = thresholds[index];
        if (!s && v == 1000 && gameCount >= 1000) {
            // Replacing %1$d with %,d adds grouping separators. Once the 1000-game achievement is
            // reached, the text shows the real total, so 1234 games reads as 1,234 in an English
            // locale.
            return String.format(activity.getString(R.string.AchievementTotalGames).replace("%1$d", "%,d"), gameCount);
        } else {
            return String.format(activity.getString((s ? R.string.AchievementRating : R.string.AchievementGames)).replace("%1$d", "%,d"), thresholds[index]);
        }
    }

    public String getName(int index) {
        return activity.getResources().getStringArray(R.array.Achievements)[index];
    }

    public boolean isUnlocked(int index) {
        return unlocked[index];
    }

    /**
     * gameCount goes up before the check, so the game being recorded counts toward game-based
     * thresholds. Rating-based thresholds are compared here against score, not against the network
     * rating used for progress.
     */
    public void recordScore(int score) {
        gameCount++;

        for (int i = 0; i < unlocked.length; i++) {
            if (!unlocked[i] && (ratingBased[i] ? score : gameCount) >= thresholds[i]) {
                unlocked[i] = true;
                pending.add(i);
            }
        }

        // The notice is queued only for the first score that crosses the threshold. bestScore is
        // raised at the end of this method, so later scores no longer count as crossing.
        if (nameRound == 0 && !activity.networkClient.isLoggedIn() && bestScore < activity.networkClient.nameThreshold && score >= activity.networkClient.nameThreshold) {
            pending.add(-2);
        }
        if (avatarRound == 0 && !activity.networkClient.isLoggedIn() && bestScore < activity.networkClient.avatarThreshold && score >= activity.networkClient.avatarThreshold) {
            pending.add(-5);
        }

        bestScore = Math.max(bestScore, score);
    }

    /**
     * Rebuilds the unlocked flags straight from the given values without queuing any notices. It
     * also drops queued notices and resets every round marker to 0, which disables them.
     */
    public void reset(int newScore, int newGameCount) {
        gameCount = newGameCount;
        bestScore = newScore;
        unlocked = new boolean[count()];
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = (ratingBased[i] ? newScore : newGameCount) >= thresholds[i];
        }

        pending.clear();
        roundCount = 0;
        nameRound = 0;
        ratedChatRound = 0;
        publicChatRound = 0;
        avatarRound = 0;
    }

    public void showNextNotice() {
        if (pending.isEmpty()) {
            return;
        }

        var pendingIndex = (int) pending.first();
        OkDialogFragment fragment = null;
        pending.remove(pendingIndex);

        if (pendingIndex == -2) {
            fragment = new OkDialogFragment(activity.getString(R.string.CanChangeName));
        }
        if (pendingIndex == -5) {
            fragment = new OkDialogFragment(activity.getString(R.string.CanChangeAvatar));
        }
        if (pendingIndex == -3) {
            fragment = new OkDialogFragment(activity.getString(R.string.CanChatInRated));
        }
        if (pendingIndex == -4) {
            fragment = new OkDialogFragment(activity.getString(R.string.CanChatInPublic));
        }

        if (fragment != null) {
            activity.screenRouter.showDialog(fragment);
        } else {
            activity.screenRouter.showDialog(new AchievementScreen(pendingIndex));
        }
    }
}
