package com.cyvanor.hearts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;

import ads.MainMenuFragment;

import com.cyvanor.hearts.utils.WhatsNewDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /** Lets the frame-loop thread work while the main looper runs what it posts, until the condition holds. */
  private static boolean until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }
    return condition.getAsBoolean();
  }

  @Test
  public void startsOnTheMenuATapOpensSettingsAndBackReturnsThenFinishes() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    FragmentManager fragments = activity.getSupportFragmentManager();
    assertTrue(until(() -> fragments.getFragments().stream().anyMatch(f -> f instanceof WhatsNewDialog)));
    MainMenuFragment menu = (MainMenuFragment) fragments.findFragmentById(R.id.container);

    int settings = 4, half = menu.getItemSize(settings) / 2;
    float x = menu.getItemX(settings) + half, y = menu.getItemY(settings) + half;
    long now = SystemClock.uptimeMillis();
    activity.dialogManager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dialogManager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    assertTrue(until(() -> fragments.findFragmentByTag("Settings") != null));

    activity.onBackPressed();
    assertTrue(until(() -> fragments.findFragmentById(R.id.container) instanceof MainMenuFragment));
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
  }
}
