package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import ads.MainMenuFragment;
import ads.Screen;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.common.StatsFragment;
import com.cyvanor.hearts.common.StatsView;
import com.cyvanor.hearts.utils.ColorPalette;
import com.cyvanor.hearts.utils.ColorPickerFragment;
import com.cyvanor.hearts.utils.StatsClearDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /** Lets the frame-loop thread work while the main looper runs what it posts, until done. */
  private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }
    assertTrue(what, done.getAsBoolean());
  }

  /** The settings a new process starts with (statics outlive an activity here, not a process). */
  private static void freshProcess() {
    GameSettings.lastVersion = 0;
    GameSettings.backgroundColor = ColorPalette.colors[0];
    GameSettings.playerNames = new String[4];
    GameSettings.rules.setDefaults();
    GameSettings.gamesPlayed = 0;
    GameStats.mode = 0;
  }

  private void start() throws InterruptedException {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    waitFor("menu", () -> top() instanceof MainMenuFragment);
  }

  private Fragment top() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  private <T> T find(Class<T> kind) {
    return activity.getSupportFragmentManager().getFragments().stream().filter(kind::isInstance).map(kind::cast)
            .findFirst().orElse(null);
  }

  private int background() {
    return ((GradientDrawable) activity.findViewById(R.id.container).getBackground()).getColors()[0];
  }

  @Before
  public void setUp() throws InterruptedException {
    freshProcess();
    start();
  }

  @After
  public void tearDown() {
    if (!activity.isDestroyed())
      controller.pause().stop().destroy();
    freshProcess();
  }

  @Test
  public void changedSettingsAreSavedReadBackAfterARestartAndUsedByTheTable() throws Exception {
    activity.showScreen(Screen.SETTINGS);
    waitFor("settings", () -> top() instanceof SettingsFragment);
    SettingsFragment settings = (SettingsFragment) top();

    GridView colors = settings.getView().findViewById(R.id.colors_grid);
    colors.performItemClick(null, ColorPalette.colors.length, 0);
    waitFor("colour picker", () -> top() instanceof ColorPickerFragment);
    ColorPickerFragment picker = (ColorPickerFragment) top();
    ((SeekBar) picker.getView().findViewById(R.id.seekbar_red)).setProgress(0x12);
    ((SeekBar) picker.getView().findViewById(R.id.seekbar_green)).setProgress(0x34);
    ((SeekBar) picker.getView().findViewById(R.id.seekbar_blue)).setProgress(0x56);
    picker.getView().findViewById(R.id.button_ok).performClick();
    waitFor("back on the settings", () -> top() == settings);
    assertEquals(0x123456, GameSettings.backgroundColor);
    assertEquals(0xFF123456, background());

    ((EditText) settings.getView().findViewById(R.id.editName1)).setText(" Ann ");
    settings.getView().findViewById(R.id.rules_title).performClick();
    RulesSettingsFragment rules = (RulesSettingsFragment) settings.getChildFragmentManager().findFragmentById(R.id.rules_group);
    ((Spinner) rules.getView().findViewById(R.id.passing_spinner)).setSelection(2);
    waitFor("no passing chosen", () -> GameSettings.rules.passMode == 2);

    activity.onBackPressed();
    waitFor("menu", () -> top() instanceof MainMenuFragment);
    controller.pause().stop().destroy();

    freshProcess();
    start();
    assertEquals(0x123456, GameSettings.backgroundColor);
    assertEquals("Ann", activity.appSettings.getName(1));
    assertEquals(2, GameSettings.rules.passMode);

    activity.showScreen(Screen.NEW_GAME);
    waitFor("table", () -> top() instanceof GameTableScreen);
    GameTableScreen table = (GameTableScreen) top();
    assertEquals("Ann", table.getSeatName(1, false));
    assertEquals("no passing in the first round", 0, table.game.computePassDirection());
    activity.showScreen(Screen.SETTINGS);
    waitFor("settings", () -> top() instanceof SettingsFragment);
    assertEquals(0xFF123456, background());
  }

  @Test
  public void statsShowTheRecordOfTheChosenKindAndClearEmptiesIt() throws Exception {
    String[] labels = activity.getResources().getStringArray(R.array.stats_rows);
    activity.showScreen(Screen.NEW_GAME);
    waitFor("table", () -> top() instanceof GameTableScreen);
    activity.musicPlayer.gameScores = new int[] {30, 100, 40, 50};
    activity.musicPlayer.nextRound();
    activity.showScreen(Screen.REMOVE_DIALOGS);

    activity.showScreen(Screen.STATS);
    waitFor("stats", () -> top() instanceof StatsFragment);
    StatsFragment stats = (StatsFragment) top();
    StatsView view = stats.getView().findViewById(R.id.stats_content);
    assertArrayEquals(new String[] {labels[2], "1"}, view.rows[2]);
    assertArrayEquals(new String[] {labels[3], "1", "0", "0", "0"}, view.rows[4]);
    assertTrue(Arrays.stream(view.rows).anyMatch(r -> r[0].equals(labels[7])));

    stats.getView().findViewById(R.id.clear_stats).performClick();
    waitFor("asked", () -> find(StatsClearDialog.class) != null && find(StatsClearDialog.class).getView() != null);
    find(StatsClearDialog.class).getView().findViewById(R.id.button_no).performClick();
    waitFor("kept", () -> find(StatsClearDialog.class) == null);
    assertEquals(1, activity.singlePlayerStats.gamesFinished);

    stats.getView().findViewById(R.id.clear_stats).performClick();
    waitFor("asked again", () -> find(StatsClearDialog.class) != null && find(StatsClearDialog.class).getView() != null);
    find(StatsClearDialog.class).getView().findViewById(R.id.button_yes).performClick();
    waitFor("cleared", () -> find(StatsClearDialog.class) == null);
    assertArrayEquals(new String[] {labels[1], "0"}, view.rows[1]);
    assertArrayEquals(new String[] {labels[2], "0"}, view.rows[2]);
    assertTrue("no averages without a finished game", Arrays.stream(view.rows).noneMatch(r -> r[0].equals(labels[7])));

    activity.friendlyStats.gamesStarted = 3;
    ((Spinner) stats.getView().findViewById(R.id.stats_mode_spinner)).setSelection(1);
    waitFor("friendly record", () -> view.rows[1][1].equals("3"));
    assertEquals("online only the own seat", 2, view.rows[3].length);

    activity.onBackPressed();
    waitFor("menu", () -> top() instanceof MainMenuFragment);
  }
}
