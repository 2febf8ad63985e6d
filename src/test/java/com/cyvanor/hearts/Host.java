/*
 * Shared helpers for the Robolectric tests. until and run interleave short real sleeps, which let
 * the app's own threads progress, with steps of the paused main looper's clock, which run the work
 * those threads posted back to the UI thread; the caller's condition is polled between steps.
 * resetSettings writes fresh-install values into the static settings, so a test that follows one
 * which changed them starts as a new install would.
 */
package com.cyvanor.hearts;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.game.GameRules;
import app.game.GameSettings;
import app.game.GameStats;

import com.cyvanor.hearts.utils.ColorPalette;

import java.util.function.BooleanSupplier;

/** What the tests share: running the app's threads together, and the settings of a new process. */
public final class Host {
  private Host() {}

  /** Lets the frame-loop thread work while the main looper runs what it posts, until done holds or millis pass. */
  public static boolean until(BooleanSupplier done, long millis) throws InterruptedException {
    // Each round costs 10 ms of real time and 10 ms of looper time, so millis is rounded up to a
    // multiple of 10: 25 gives three rounds, and 0 gives no rounds and only the final check.
    for (long i = 0; i < millis; i += 10) {
      if (done.getAsBoolean()) {
        return true;
      }
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(10, MILLISECONDS);
    }
    // Checked once more, so a condition met during the last step still counts.
    return done.getAsBoolean();
  }

  /** Lets the frame-loop thread and the main looper run for millis. */
  public static void run(long millis) throws InterruptedException {
    until(() -> false, millis);
  }

  /** The settings of a fresh install (statics, which outlive a test and an activity here, not a process). */
  public static void resetSettings() {
    GameSettings.version = GameSettings.CURRENT_VERSION;
    GameSettings.lastVersion = 0;
    GameSettings.rules = new GameRules();
    GameSettings.deckIndex = 0;
    GameSettings.autoplayIndex = 0;
    GameSettings.backgroundColor = ColorPalette.colors[0];
    GameSettings.avatarNames = new int[] {0, 1, 2, 3};
    GameSettings.playerNames = new String[4];
    GameSettings.statusBarVisible = true;
    GameSettings.navBarVisible = false;
    GameSettings.cardsDescending = false;
    GameSettings.dimInvalid = true;
    GameSettings.vibration = true;
    GameSettings.tapToPlay = true;
    GameSettings.cardsSpeed = 50;
    GameSettings.trickSpeed = 50;
    GameSettings.soundVolume = 100;
    GameSettings.talkVolume = 100;
    GameSettings.timeLimit = -1;
    GameSettings.gamesPlayed = 0;
    GameSettings.dialogAlignment = -1;
    GameSettings.ratingLevel = -1;
    GameStats.mode = 0;
  }
}
