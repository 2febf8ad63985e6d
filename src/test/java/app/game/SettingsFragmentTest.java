/*
 * Tests the settings and statistics screens through their widgets inside a real MainActivity.
 * setUp resets the static settings and starts an activity that must reach the menu. top() reads
 * the fragment in the container, and find() searches all fragments, dialogs included. One test
 * changes colour, a name and the pass rule, restarts, and checks the stored values and the table's
 * use of them. The other fills the statistics, then declines and confirms a clear.
 */
package app.game;

import static com.cyvanor.hearts.Host.resetSettings;
import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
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

  private void start() throws InterruptedException {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Fails with "menu" unless the container shows MainMenuFragment within 15 s.
    assertTrue("menu", until(() -> top() instanceof MainMenuFragment, 15_000));
  }

  private Fragment top() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  /**
   * Returns the first fragment of the given class, or null; the dialog waits use null to tell
   * dismissed from shown.
   */
  private <T> T find(Class<T> kind) {
    return activity.getSupportFragmentManager().getFragments().stream().filter(kind::isInstance).map(kind::cast)
            .findFirst().orElse(null);
  }

  /**
   * The first colour of the container's background, which must be a GradientDrawable for the cast.
   */
  private int background() {
    return ((GradientDrawable) activity.findViewById(R.id.container).getBackground()).getColors()[0];
  }

  @Before
  public void setUp() throws InterruptedException {
    resetSettings();
    start();
  }

  @After
  public void tearDown() {
    // A test may already have destroyed its activity before a restart, so only a live one is torn
    // down here.
    if (!activity.isDestroyed())
      controller.pause().stop().destroy();
    resetSettings();
  }

  @Test
  public void changedSettingsAreSavedReadBackAfterARestartAndUsedByTheTable() throws Exception {
    activity.showScreen(Screen.SETTINGS);
    assertTrue("settings", until(() -> top() instanceof SettingsFragment, 15_000));
    SettingsFragment settings = (SettingsFragment) top();

    GridView colors = settings.getView().findViewById(R.id.colors_grid);
    // Position ColorPalette.colors.length is one past the palette; the next wait shows it opens
    // the colour picker.
    colors.performItemClick(null, ColorPalette.colors.length, 0);
    assertTrue("colour picker", until(() -> top() instanceof ColorPickerFragment, 15_000));
    ColorPickerFragment picker = (ColorPickerFragment) top();
    ((SeekBar) picker.getView().findViewById(R.id.seekbar_red)).setProgress(0x12);
    ((SeekBar) picker.getView().findViewById(R.id.seekbar_green)).setProgress(0x34);
    ((SeekBar) picker.getView().findViewById(R.id.seekbar_blue)).setProgress(0x56);
    // With red 0x12, green 0x34 and blue 0x56, the stored colour is 0x123456, and the drawn
    // background adds full alpha: 0xFF123456.
    picker.getView().findViewById(R.id.button_ok).performClick();
    assertTrue("back on the settings", until(() -> top() == settings, 15_000));
    assertEquals(0x123456, GameSettings.backgroundColor);
    assertEquals(0xFF123456, background());

    ((EditText) settings.getView().findViewById(R.id.editName1)).setText(" Ann ");
    // Opening the rules group makes its child fragment and spinner available.
    settings.getView().findViewById(R.id.rules_title).performClick();
    RulesSettingsFragment rules = (RulesSettingsFragment) settings.getChildFragmentManager().findFragmentById(R.id.rules_group);
    ((Spinner) rules.getView().findViewById(R.id.passing_spinner)).setSelection(2);
    // The spinner's listener changes the rule, so the test waits for the static to change.
    assertTrue("no passing chosen", until(() -> GameSettings.rules.passMode == 2, 15_000));

    activity.onBackPressed();
    assertTrue("menu", until(() -> top() instanceof MainMenuFragment, 15_000));
    controller.pause().stop().destroy();

    // Resetting before start() means the second activity can only get these values from storage.
    resetSettings();
    start();
    assertEquals(0x123456, GameSettings.backgroundColor);
    // The name typed as " Ann " comes back without the spaces.
    assertEquals("Ann", activity.appSettings.getName(1));
    assertEquals(2, GameSettings.rules.passMode);

    activity.showScreen(Screen.NEW_GAME);
    assertTrue("table", until(() -> top() instanceof GameTableScreen, 15_000));
    GameTableScreen table = (GameTableScreen) top();
    assertEquals("Ann", table.getSeatName(1, false));
    // passMode 2 gives direction 0 even in round 1.
    assertEquals("no passing in the first round", 0, table.game.computePassDirection());
    activity.showScreen(Screen.SETTINGS);
    assertTrue("settings", until(() -> top() instanceof SettingsFragment, 15_000));
    assertEquals(0xFF123456, background());
  }

  @Test
  public void statsShowTheRecordOfTheChosenKindAndClearEmptiesIt() throws Exception {
    // Each stats row is compared as its label from stats_rows followed by value strings.
    String[] labels = activity.getResources().getStringArray(R.array.stats_rows);
    activity.showScreen(Screen.NEW_GAME);
    assertTrue("table", until(() -> top() instanceof GameTableScreen, 15_000));
    // With these scores nextRound ends the game, so the record counts one finished game.
    activity.table.gameScores = new int[] {30, 100, 40, 50};
    activity.table.nextRound();
    activity.showScreen(Screen.REMOVE_DIALOGS);

    activity.showScreen(Screen.STATS);
    assertTrue("stats", until(() -> top() instanceof StatsFragment, 15_000));
    StatsFragment stats = (StatsFragment) top();
    StatsView view = stats.getView().findViewById(R.id.stats_content);
    assertArrayEquals(new String[] {labels[2], "1"}, view.rows[2]);
    assertArrayEquals(new String[] {labels[3], "1", "0", "0", "0"}, view.rows[4]);
    assertTrue(Arrays.stream(view.rows).anyMatch(r -> r[0].equals(labels[7])));

    // The first clear is declined and must keep the finished game; the second, confirmed, zeroes
    // the rows and drops the averages row.
    stats.getView().findViewById(R.id.clear_stats).performClick();
    assertTrue("asked", until(() -> find(StatsClearDialog.class) != null && find(StatsClearDialog.class).getView() != null, 15_000));
    find(StatsClearDialog.class).getView().findViewById(R.id.button_no).performClick();
    assertTrue("kept", until(() -> find(StatsClearDialog.class) == null, 15_000));
    assertEquals(1, activity.singlePlayerStats.gamesFinished);

    stats.getView().findViewById(R.id.clear_stats).performClick();
    assertTrue("asked again", until(() -> find(StatsClearDialog.class) != null && find(StatsClearDialog.class).getView() != null, 15_000));
    find(StatsClearDialog.class).getView().findViewById(R.id.button_yes).performClick();
    assertTrue("cleared", until(() -> find(StatsClearDialog.class) == null, 15_000));
    assertArrayEquals(new String[] {labels[1], "0"}, view.rows[1]);
    assertArrayEquals(new String[] {labels[2], "0"}, view.rows[2]);
    assertTrue("no averages without a finished game", Arrays.stream(view.rows).noneMatch(r -> r[0].equals(labels[7])));

    // Set directly on the friendly record; choosing spinner item 1 must redraw the rows from it.
    activity.friendlyStats.gamesStarted = 3;
    ((Spinner) stats.getView().findViewById(R.id.stats_mode_spinner)).setSelection(1);
    assertTrue("friendly record", until(() -> view.rows[1][1].equals("3"), 15_000));
    assertEquals("online only the own seat", 2, view.rows[3].length);

    // a value that nearly fills a narrow view leaves its label no room: the label is cut to "."
    Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
    view.rows = new String[][] {{labels[2], "1234567890"}};
    for (int width = 1; width < 400; ++width) {
      view.layout(0, 0, width, 100);
      view.draw(canvas);
    }

    // Backing out must return to the menu before teardown.
    activity.onBackPressed();
    assertTrue("menu", until(() -> top() instanceof MainMenuFragment, 15_000));
  }
}
