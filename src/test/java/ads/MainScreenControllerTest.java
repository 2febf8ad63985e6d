/*
 * Robolectric tests that start MainActivity fresh for each test and drive it as a player would.
 * Inputs are real touch events on the game view, back presses and showScreen calls. Results are
 * checked through the fragment in the container and by counting fragments by class, including
 * dialog fragments. Every wait goes through Host.until with a 15-second limit, because screen
 * changes take effect later rather than inside the call that starts them. setUp resets settings
 * before each start and tearDown resets them again, so no test sees another test's choices.
 */
package ads;

import static com.cyvanor.hearts.Host.resetSettings;
import static com.cyvanor.hearts.Host.run;
import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.game.GameOverDialog;
import app.game.GameTableScreen;
import app.game.HeartsTable;
import app.game.HelpFragment;
import app.screens.AdminMessageDialog;
import app.screens.AvatarCropFragment;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.common.StatsFragment;
import com.cyvanor.hearts.utils.ContactSupportDialog;
import com.cyvanor.hearts.utils.NewGameDialog;
import com.cyvanor.hearts.utils.StatsClearDialog;
import com.cyvanor.hearts.utils.WhatsNewDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenControllerTest {
  /**
   * Kept so tearDown can drive the same activity through pause, stop and destroy.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  private void start() throws InterruptedException {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The main menu must be the top fragment before any test begins.
    assertTrue("menu", until(() -> top() instanceof MainMenuFragment, 15_000));
  }

  private Fragment top() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  /**
   * Counts every fragment the manager holds that is an instance of kind, so dialogs count as well
   * as screens.
   */
  private long count(Class<?> kind) {
    return activity.getSupportFragmentManager().getFragments().stream().filter(kind::isInstance).count();
  }

  /** A finger down and up on a menu item, as the player taps it. */
  private void tap(int item) throws InterruptedException {
    // Waits until the game loop draws the menu that is on top; touches sent earlier would reach
    // the previous screen.
    assertTrue("menu takes touches", until(() -> activity.gameLoop.currentScreen == top(), 15_000));
    MainMenuFragment menu = (MainMenuFragment) top();
    // Aims at the middle of the item: with x = 100 and size 80, the tap lands at 140.
    int half = menu.getItemSize(item) / 2;
    float x = menu.getItemX(item) + half, y = menu.getItemY(item) + half;
    long now = SystemClock.uptimeMillis();
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // The same point 50 ms after the down, so the menu sees a tap, not a drag.
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  private void back(Class<?> to) throws InterruptedException {
    activity.onBackPressed();
    // back then waits until the expected screen is on top, and fails with its name otherwise.
    assertTrue("back to " + to.getSimpleName(), until(() -> to.isInstance(top()), 15_000));
  }

  @Before
  public void setUp() throws InterruptedException {
    // Settings are reset before start, so each test begins as a first run, which the What's New
    // tests rely on.
    resetSettings();
    start();
  }

  @After
  public void tearDown() {
    // whatsNewShowsOnTheFirstStartOnly destroys the activity itself, so a second destroy is
    // skipped.
    if (!activity.isDestroyed())
      controller.pause().stop().destroy();
    resetSettings();
  }

  @Test
  public void menuItemsOpenTheirScreensAndBackReturnsToTheMenu() throws Exception {
    MainMenuFragment menu = (MainMenuFragment) top();
    View filter = activity.findViewById(R.id.filter_clicks);
    // Item 1 continues a game, and with no game it is hidden.
    assertFalse("continue without a game", menu.isItemVisible(1));

    tap(3);
    assertTrue("statistics", until(() -> top() instanceof StatsFragment, 15_000));
    // While a view-based screen shows, filter_clicks covers the canvas, so taps stop there; it
    // goes again after back.
    assertEquals("taps on a view screen are not passed to the canvas", View.VISIBLE, filter.getVisibility());
    back(MainMenuFragment.class);
    assertEquals(View.GONE, filter.getVisibility());

    tap(5);
    assertTrue("help over the menu", until(() -> top() instanceof HelpFragment, 15_000));
    back(MainMenuFragment.class);

    tap(0);
    // Looked up by the tag "GAME" rather than by the top fragment.
    assertTrue("table", until(() -> activity.getSupportFragmentManager().findFragmentByTag("GAME") instanceof GameTableScreen, 15_000));
    HeartsTable game = ((GameTableScreen) top()).game;
    assertEquals(13, game.hands[0].length);
    // The first card of seat 0 is copied so the test can tell the same deal from a new one after
    // continuing.
    int[] hand = game.hands[0].clone();
    back(MainMenuFragment.class);

    menu = (MainMenuFragment) top();
    assertTrue("continue with a game in progress", menu.isItemVisible(1));
    tap(1);
    assertTrue("table again", until(() -> top() instanceof GameTableScreen, 15_000));
    assertEquals("the same game goes on", hand[0], ((GameTableScreen) top()).game.hands[0][0]);
    back(MainMenuFragment.class);
    tap(0);
    // Starting a new game over one still in progress opens NewGameDialog first, and the menu stays
    // on top.
    assertTrue("new game asks first while one is in progress", until(() -> count(NewGameDialog.class) == 1, 15_000));
    assertTrue(top() instanceof MainMenuFragment);
  }

  @Test
  public void dialogQueueSkipsTheNewestClassAgainAndDismissEmptiesIt() throws Exception {
    // The first start queues What's New, so the queue is not empty when the tests below begin.
    assertTrue("welcome", until(() -> count(WhatsNewDialog.class) == 1, 15_000));
    activity.showScreen(Screen.DIALOG_CLEAR_STATS);
    assertTrue("first", until(() -> count(StatsClearDialog.class) == 1, 15_000));
    assertTrue("shown", until(() -> activity.getSupportFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof StatsClearDialog && f.isVisible()), 15_000));
    // A StatsClearDialog is newest, so this second request is dropped; support is a different
    // class and is queued.
    activity.showScreen(Screen.DIALOG_CLEAR_STATS);
    activity.showScreen(Screen.DIALOG_SUPPORT);
    assertTrue("support", until(() -> count(ContactSupportDialog.class) == 1, 15_000));
    assertTrue("shown", until(() -> activity.getSupportFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof ContactSupportDialog && f.isVisible()), 15_000));
    assertEquals("same class as the newest is skipped", 1, count(StatsClearDialog.class));
    // With support now newest, another StatsClearDialog is accepted, which makes two.
    activity.showScreen(Screen.DIALOG_CLEAR_STATS);
    assertTrue("another class is newest now", until(() -> count(StatsClearDialog.class) == 2, 15_000));

    // REMOVE_DIALOGS dismisses every dialog fragment, including What's New, and leaves the menu
    // showing.
    activity.showScreen(Screen.REMOVE_DIALOGS);
    assertTrue("all dismissed", until(() -> count(DialogFragment.class) == 0, 15_000));
    assertTrue(top() instanceof MainMenuFragment);
  }

  @Test
  public void whatsNewShowsOnTheFirstStartOnly() throws Exception {
    assertTrue("welcome on the first start", until(() -> count(WhatsNewDialog.class) == 1, 15_000));
    // Back at the menu finishes the activity, which then goes through stop and destroy like a real
    // exit.
    controller.pause();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    controller.stop().destroy();

    // The check below expects the record that the notes were shown to survive this reset.
    resetSettings();
    start();
    run(300);
    assertEquals("no notes after a restart", 0, count(WhatsNewDialog.class));
  }

  @Test
  public void gameOverOffersAnotherGameOrTheMenu() throws Exception {
    activity.showScreen(Screen.NEW_GAME);
    assertTrue("table", until(() -> top() instanceof GameTableScreen, 15_000));
    HeartsTable game = activity.table;
    // Seat 1 reaches 100, so nextRound ends the game. Sorted low to high (20, 40, 70, 100), seat 0
    // places second, so the text starts with Places[1].
    game.gameScores = new int[] {40, 100, 20, 70};
    game.nextRound();
    assertTrue("game over", until(() -> count(GameOverDialog.class) == 1, 15_000));
    assertFalse(game.isInGame());
    GameOverDialog over = (GameOverDialog) activity.getSupportFragmentManager().getFragments().stream()
            .filter(f -> f instanceof GameOverDialog).findFirst().get();
    assertTrue(((TextView) over.getView().findViewById(R.id.text)).getText().toString()
            .startsWith(activity.getResources().getStringArray(R.array.Places)[1]));
    assertEquals(1, activity.singlePlayerStats.gamesFinished);
    // Back does not dismiss the game-over dialog; only its buttons do.
    over.requireDialog().onBackPressed();
    run(300);
    assertEquals("back leaves it up", 1, count(GameOverDialog.class));

    // Yes deals a new game: 13 cards again, and the scores start at 0.
    over.getView().findViewById(R.id.button_yes).performClick();
    assertTrue("a new game is dealt", until(() -> game.isInGame() && count(GameOverDialog.class) == 0, 15_000));
    assertEquals(13, game.hands[0].length);
    assertEquals(0, game.gameScores[1]);

    // Seat 0 at 100 ends the game once more; this time No goes to the menu, where continue is
    // hidden because no game is left.
    game.gameScores = new int[] {100, 0, 0, 0};
    game.nextRound();
    assertTrue("game over again", until(() -> count(GameOverDialog.class) == 1, 15_000));
    activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GameOverDialog)
            .findFirst().get().getView().findViewById(R.id.button_no).performClick();
    assertTrue("menu", until(() -> top() instanceof MainMenuFragment && count(GameOverDialog.class) == 0, 15_000));
    assertFalse(((MainMenuFragment) top()).isItemVisible(1));
  }

  @Test
  public void trimMemoryDropsOnlyWhatItsLevelAllows() {
    Bitmap avatar = activity.images.getBitmap("avatar0");
    // RUNNING_MODERATE leaves bitmaps in use in place, so the same object comes back.
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
    assertSame("a bitmap in use stays", avatar, activity.images.getBitmap("avatar0"));
    // MODERATE forces the release, so the next getBitmap reloads the image as a new object.
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
    assertNotSame("a forced release drops it", avatar, activity.images.getBitmap("avatar0"));
  }

  @Test
  public void theKeyboardsDoneKeyInTheAdminMessageSendsNothing() throws Exception {
    // The dialog opens with code 5 passed along with the screen.
    activity.showScreenWithCode(Screen.DIALOG_ADMIN_MESSAGE, 5);
    assertTrue("dialog", until(() -> count(AdminMessageDialog.class) == 1, 15_000));
    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
            .filter(f -> f instanceof AdminMessageDialog).findFirst().get();
    ((EditText) dialog.getView().findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    run(300);
    assertEquals("still open", 1, count(AdminMessageDialog.class));
  }

  /** An event of the given action with a pointer at each x, y pair. */
  private static MotionEvent touch(int action, float... xy) {
    // One pointer per x, y pair, with ids 0, 1, … in order; an odd last value is ignored.
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now; meta state, buttons, device, edges, source and flags
    // are 0, and x and y precision are 1.
    return MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theFingerLeftAfterAPinchDragsTheCroppedPhoto() throws Exception {
    File photo = new File(activity.getCacheDir(), "photo.png");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // A blank 1200 by 900 PNG in the cache directory stands in for the photo the player picked.
      Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // This result with request code 1020 and the file's URI opens the crop screen, as the next
    // assertion checks.
    activity.screenRouter.onActivityResult(1020, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    assertTrue("crop screen", until(() -> activity.gameLoop.currentScreen instanceof AvatarCropFragment, 15_000));
    AvatarCropFragment crop = (AvatarCropFragment) activity.gameLoop.currentScreen;
    // sized turns true once the crop screen has loaded and measured the photo; offsetX is read
    // only after that.
    assertTrue("photo loaded", until(() -> ReflectionHelpers.<Boolean>getField(crop, "sized"), 15_000));
    int offsetX = ReflectionHelpers.getField(crop, "offsetX");

    activity.gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
    // A second finger goes down at 200, 150, with pointer index 1 packed into the action.
    activity.gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 150));
    // POINTER_UP with index 0 lifts the first finger, at 100, 100, and leaves the one at 200, 150.
    activity.gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 150));
    activity.gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 190, 150));
    // The remaining finger moves from x 200 to 190, so offsetX drops by 10. Measuring from the
    // lifted finger at 100 would give 90 the other way instead.
    assertEquals(offsetX - 10, (int) ReflectionHelpers.getField(crop, "offsetX"));
  }
}
