/*
 * Checks that settings and an unfinished game survive the activity being destroyed and built
 * again, and that a file named "Hearts" is read into settings and a game on the first start and
 * then deleted. Each test builds one MainActivity, changes or writes state, and destroys it. It
 * then calls defaults() so the static GameSettings look like a fresh process, and builds a second
 * activity whose values must match. The game helpers come from HeartsTableTest, and the static
 * settings are reset before and after each test because they outlive any activity.
 */
package app.game;

import static app.game.HeartsTableTest.playUntil;
import static app.game.HeartsTableTest.startFromMenu;
import static com.cyvanor.hearts.Host.resetSettings;
import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvanor.hearts.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {

  /** A new process: fresh settings, with the fast table the game tests use. */
  @Before
  public void defaults() {
    // The reset comes first so it cannot overwrite the two speeds; 100 is the same fast setting
    // the table tests use.
    resetSettings();
    GameSettings.trickSpeed = 100;
    GameSettings.cardsSpeed = 100;
  }

  @After
  public void cleanUp() {
    resetSettings();
  }

  /**
   * Sorts a copy and leaves the caller's array untouched, so two hands compare by their cards and
   * not by their order.
   */
  static int[] sorted(int[] a) {
    int[] c = a.clone();
    Arrays.sort(c);
    return c;
  }

  /**
   * Copies row by row and keeps null rows null, so the snapshot does not change when the game
   * later changes its own arrays.
   */
  static int[][] copy(int[][] a) {
    int[][] c = new int[a.length][];
    for (int i = 0; i < a.length; ++i) {
      c[i] = a[i] == null ? null : a[i].clone();
    }
    return c;
  }

  @Test
  public void aGameInProgressAndChangedSettingsComeBackAfterARestart() throws Exception {
    // setup() takes the activity through create, start and resume before the menu is tapped.
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    HeartsTable game = startFromMenu(first.get());
    // play until two tricks are taken and the user is to play
    assertTrue(playUntil(game, () -> game.trickHistory != null && game.trickHistory.length >= 2 && game.state == 1 && game.turnSeat == 0));
    // Nothing here saves these values; the asserts after the restart require that the activity's
    // teardown stores them.
    GameSettings.rules.passMode = 2;
    GameSettings.rules.moonScoreFixed = false;
    GameSettings.rules.opponents = 3;
    GameSettings.playerNames[1] = "Ann";
    GameSettings.deckIndex = 2;
    GameSettings.timeLimit = 30;
    first.get().networkClient.loadAvatars = false;
    first.get().networkClient.connectionEnabled = false;
    int[][] hands, history;
    int[] trick, scores, points;
    int round, leader;
    // The snapshot is taken under the game's monitor, the same lock the move helpers hold, so all
    // fields come from one moment of play.
    synchronized (game) {
      hands = copy(game.hands);
      history = copy(game.trickHistory);
      trick = game.trick.clone();
      scores = game.gameScores.clone();
      points = game.roundPoints.clone();
      round = game.roundNumber;
      leader = game.leaderSeat;
    }
    // Destroying the first activity is the step that must write the game and the settings out.
    first.pause().stop().destroy();

    // The statics go back to defaults, so every value asserted next can only come from what the
    // first activity stored.
    defaults();
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = second.get();
    HeartsTable restored = activity.table;
    assertEquals(2, GameSettings.rules.passMode);
    assertFalse(GameSettings.rules.moonScoreFixed);
    assertEquals(3, GameSettings.rules.opponents);
    assertEquals("Ann", GameSettings.playerNames[1]);
    assertEquals(2, GameSettings.deckIndex);
    assertEquals(30, GameSettings.timeLimit);
    assertFalse(activity.networkClient.loadAvatars);
    assertFalse(activity.networkClient.connectionEnabled);
    // Restoring must not count as a new game: the counter stays at the 1 from the single menu
    // start.
    assertEquals(1, activity.singlePlayerStats.gamesStarted);
    assertEquals(1, restored.state);
    assertEquals(0, restored.turnSeat);
    assertEquals(leader, restored.leaderSeat);
    assertEquals(round, restored.roundNumber);
    assertTrue(Arrays.deepEquals(hands, restored.hands));
    assertTrue(Arrays.deepEquals(history, restored.trickHistory));
    assertArrayEquals(trick, restored.trick);
    assertArrayEquals(scores, restored.gameScores);
    assertArrayEquals(points, restored.roundPoints);

    // the menu's "continue" goes back to the table, where the round plays on to its score
    activity.showScreen(ads.Screen.GAME);
    // Waits up to 5000 ms for the table screen's fragment after the switch to the game screen.
    assertTrue(until(() -> restored.getGameFragment() != null, 5000));
    // The user's moves are made until state 7, where the round's points are read below.
    assertTrue(playUntil(restored, () -> restored.state == 7));
    // Each seat's game score must equal its saved score plus this round's points, which shows the
    // round went on from the restored scores.
    int sum = 0;
    for (int seat = 0; seat < 4; ++seat) {
      sum += restored.roundPoints[seat];
      assertEquals(scores[seat] + restored.roundPoints[seat], restored.gameScores[seat]);
    }
    // 26 points, or -26 for a shot moon now that it is not scored as fixed
    assertTrue(sum == 26 || sum == -26);
    second.pause().stop().destroy();
  }

  @Test
  public void theOldHeartsFileIsImportedOnce() throws Exception {
    // The old file is a 1000-byte settings block followed by a game block; each value placed here
    // comes back in an assert after the import.
    byte[] data = new byte[1000];
    String[] names = {"Ann", "Bob", "Cy"};
    // writeUTF puts a two-byte length before each name; the names start 47 bytes apart, at offsets
    // 2, 49 and 96.
    for (int i = 0; i < 3; ++i) {
      ByteArrayOutputStream name = new ByteArrayOutputStream();
      new DataOutputStream(name).writeUTF(names[i]);
      System.arraycopy(name.toByteArray(), 0, data, i * 47 + 2, name.size());
    }
    // The remaining settings bytes sit at fixed offsets after the names and are checked one by one
    // against GameSettings after the start.
    data[143] = 0x12;
    data[144] = 0x34;
    data[145] = 0x56;
    data[146] = 0x78;
    data[147] = 1;
    data[149] = 5;
    data[150] = 6;
    data[151] = 7;
    data[153] = 20;
    data[154] = 2;
    data[155] = 1;
    data[156] = 1;
    data[157] = 1;
    data[158] = 1;
    // the game: passing in round 1, scores 0, 10, 20, 30; seat s holds the cards s, s + 4, ...
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream game = new DataOutputStream(bytes);
    game.write(new byte[] {4, 0, 1, 0, 0, 1, 0, 0, 0, -1});
    game.writeShort(1);
    game.write(new byte[52]);
    // Seat 2, for example, gets 2, 6, 10, …, 50: every fourth card, so the four hands together
    // hold each of 0 to 51 once.
    for (int seat = 0; seat < 4; ++seat) {
      game.write(new byte[] {1, 1, 1, 1});
      for (int i = 0; i < 13; ++i) {
        game.writeByte(seat + 4 * i);
      }
      game.writeByte(-1);
      game.writeShort(10 * seat);
      game.write(new byte[] {0, -1, -1, -1});
    }
    game.writeByte(0);
    // Mode 0 writes a private file in the app's files directory. The header is an int 1 and the
    // byte count of both blocks: 1000 plus the game block.
    DataOutputStream file = new DataOutputStream(
        RuntimeEnvironment.getApplication().openFileOutput("Hearts", 0));
    file.writeInt(1);
    file.writeInt(data.length + bytes.size());
    file.write(data);
    file.write(bytes.toByteArray());
    file.close();

    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = first.get();
    // The import deletes the old file, which is what keeps a later start from reading it again.
    assertFalse(activity.getFileStreamPath("Hearts").exists());
    // Slot 0 stays null; the three stored names fill seats 1 to 3.
    assertArrayEquals(new String[] {null, "Ann", "Bob", "Cy"}, GameSettings.playerNames);
    assertEquals(0x12345678, GameSettings.backgroundColor);
    assertEquals(2, GameSettings.deckIndex);
    assertArrayEquals(new int[] {0, 5, 6, 7}, GameSettings.avatarNames);
    assertEquals(20, GameSettings.timeLimit);
    // cardsSpeed stays at the 100 that defaults() set before the start.
    assertEquals(100, GameSettings.cardsSpeed);
    assertEquals(1, GameSettings.rules.passMode);
    assertTrue(GameSettings.rules.jackOfDiamonds);
    assertTrue(GameSettings.rules.queenBreaksHearts);
    assertEquals(4, GameSettings.rules.scoreLimit);
    HeartsTable imported = activity.table;
    assertEquals(4, imported.state);
    assertEquals(1, imported.roundNumber);
    assertEquals(1, imported.passDirection);
    assertArrayEquals(new int[] {0, 10, 20, 30}, imported.gameScores);
    // The expected hands are rebuilt exactly as the file was written.
    int[][] hands = new int[4][13];
    for (int seat = 0; seat < 4; ++seat) {
      for (int i = 0; i < 13; ++i) {
        hands[seat][i] = seat + 4 * i;
      }
    }
    // The hand is compared sorted, so only which cards the user holds matters, not where the table
    // keeps them.
    assertArrayEquals(hands[0], sorted(imported.hands[0]));
    // the computer players have chosen their pass cards again
    for (int seat = 1; seat < 4; ++seat) {
      // Each computer seat keeps 10 cards and has 3 in passCards; joined and sorted they must give
      // its 13 written cards, e.g. seat 1: 1, 5, …, 49.
      assertEquals(10, imported.hands[seat].length);
      int[] all = Arrays.copyOf(imported.hands[seat], 13);
      System.arraycopy(imported.passCards[seat], 0, all, 10, 3);
      assertArrayEquals(hands[seat], sorted(all));
    }

    // the next start reads the settings file, not the old one again
    GameSettings.playerNames[1] = "Zed";
    first.pause().stop().destroy();
    defaults();
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    activity = second.get();
    assertEquals("Zed", GameSettings.playerNames[1]);
    assertEquals(2, GameSettings.deckIndex);
    assertArrayEquals(hands[0], sorted(activity.table.hands[0]));
    assertEquals(4, activity.table.state);
    assertArrayEquals(new int[] {0, 10, 20, 30}, activity.table.gameScores);
    second.pause().stop().destroy();
  }
}
