/*
 * End-to-end checks of the app's start. The first test drives the menu by touch and the back key
 * directly on the activity. The other two run Launcher with a temporary script and compare pixels
 * of the PNG files it saves.
 */
package com.cyvanor.hearts;

import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;

import ads.MainMenuFragment;

import com.cyvanor.hearts.utils.WhatsNewDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsOnTheMenuATapOpensSettingsAndBackReturnsThenFinishes() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    FragmentManager fragments = activity.getSupportFragmentManager();
    // The WhatsNewDialog appearing is taken to mean the start is done; the menu is then the
    // fragment in the container.
    assertTrue(until(() -> fragments.getFragments().stream().anyMatch(f -> f instanceof WhatsNewDialog), 15_000));
    MainMenuFragment menu = (MainMenuFragment) fragments.findFragmentById(R.id.container);

    // Item 4 is taken as the settings entry, and its centre is its corner plus half its size. The
    // events go straight to gameView rather than through window routing.
    int settings = 4, half = menu.getItemSize(settings) / 2;
    float x = menu.getItemX(settings) + half, y = menu.getItemY(settings) + half;
    long now = SystemClock.uptimeMillis();
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    assertTrue(until(() -> fragments.findFragmentByTag("Settings") != null, 15_000));

    activity.onBackPressed();
    assertTrue(until(() -> fragments.findFragmentById(R.id.container) instanceof MainMenuFragment, 15_000));
    // A second back from the menu finishes the activity; isFinishing is read before destroy.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
  }

  /** Runs the start with these input lines, as the README's command does with -Dinput. */
  private static void start(String... lines) throws Exception {
    // The path reaches Launcher through the input property. The property is cleared afterwards, so
    // later runs fall back to the single start shot.
    Path input = Files.createTempFile("start", ".txt");
    Files.write(input, Arrays.asList(lines));
    System.setProperty("input", input.toString());
    new Launcher().start();
    System.clearProperty("input");
  }

  private static Bitmap shot(String name) throws Exception {
    // Decodes the PNG that Launcher's shot wrote; a missing file makes readAllBytes throw.
    byte[] png = Files.readAllBytes(Paths.get("target", name + ".png"));
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theStartDrawsTheOnlineMenuAfterRegisteringWithNothingLeftOfTheConnectingScreen() throws Exception {
    start("click button_ok", "shot start-menu", "tap 208 160", "click button_register",
        "type edit_email ann@example.com", "type edit_password secret", "type edit_nickname Ann", "click button_register",
        "click button_yes", "wait 1000", "shot start-online");
    // The same pixel near the left edge before and after the online steps means nothing was left
    // drawn over the background.
    assertEquals("the background, not dimmed", shot("start-menu").getPixel(5, 460), shot("start-online").getPixel(5, 460));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aWaitReturnsWhileConnectingStaysUpWithTheConnectionOff() throws Exception {
    // The run must get through to the final shot, so every wait has to return while the Connecting
    // screen stays up.
    start("click button_ok", "tap 71 337", "click online_title", "click connection_spinner", "tap 227 408", "back",
        "wait 500", "tap 208 160", "click button_register", "type edit_email ann@example.com", "type edit_password secret",
        "type edit_nickname Ann", "click button_register", "click button_yes", "wait 500", "shot start-connecting");
    assertEquals("the dialog over Connecting", 0xFF282828, shot("start-connecting").getPixel(40, 240));
  }
}
