/*
 * Runs the app from a script and asserts nothing; its output is the PNG files and the printed
 * fragment tags. start configures Robolectric before building MainActivity and gives it a second
 * to settle. It then executes the script lines one by one, running the threads for 300 ms after
 * each action. view, back and shot all start from roots(), which lists the activity's window plus
 * the window of each showing DialogFragment, so ids, the back key and screenshots reach dialogs as
 * well. controller is rebuilt on restart, so each helper reads the current activity from it and
 * keeps none of its own.
 */
package com.cyvanor.hearts;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the app: MainActivity in Robolectric with native graphics, the main looper and the app's frame-loop
 * thread running, and the windows drawn each frame as on a device (a view animation runs in the drawing, so a view
 * removed while it animates is let go when its animation ends). Frames come as the clock reaches each vsync, as a
 * display paces them, so an endless animation (the Connecting screen's spinner) still lets each wait return. A tap
 * goes to the window on top at that point, as on a device (a dialog, a spinner's list). Not a test: the normal test
 * run leaves it out (see README for the command).
 * -Dinput=FILE replays one action a line: tap X Y | click ID | type ID TEXT | back | restart | wait MS | shot NAME.
 * -Dqualifiers=... sets screen size and orientation (Robolectric qualifiers, e.g. w800dp-h480dp-land).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  /**
   * Replaced by the restart command, so it is read afresh each time it is needed.
   */
  private ActivityController<MainActivity> controller;

  @Test
  public void start() throws Exception {
    String qualifiers = System.getProperty("qualifiers", "");
    // Set before the activity is built, so the activity starts in that configuration.
    if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
    ShadowView.setUseRealDrawTraversals(true);
    ShadowChoreographer.setPaused(true);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    Host.run(1000);
    List<String> lines = new ArrayList<>();
    String input = System.getProperty("input", "");
    // Without -Dinput, the script is the single line that saves start.png.
    if (!input.isEmpty()) lines = Files.readAllLines(Paths.get(input));
    else lines.add("shot start");
    for (String line : lines) {
      // The line is split into at most three words, so type keeps the spaces in its text: "type
      // edit_nickname A B" sets "A B". A blank line splits to one empty word and falls through to
      // default.
      String[] word = line.trim().split("\\s+", 3);
      switch (word[0]) {
        case "tap": tap(Float.parseFloat(word[1]), Float.parseFloat(word[2])); break;
        case "click": view(word[1]).performClick(); break;
        case "type": ((TextView) view(word[1])).setText(word.length > 2 ? word[2] : ""); break;
        case "back": back(); break;
        case "restart":
          // The old activity goes through pause, stop and destroy before a new one is built;
          // statics such as the settings carry over to it.
          controller.pause().stop().destroy();
          controller = Robolectric.buildActivity(MainActivity.class).setup();
          break;
        // wait, shot and unknown words skip the 300 ms run below, so a shot shows the state that
        // the previous action and its run left behind.
        case "wait": Host.run(Long.parseLong(word[1])); continue;
        case "shot": shot(word[1]); continue;
        default: continue;
      }
      Host.run(300);
    }
  }

  /**
   * Resolves the id name through the app's resources and returns the first match, searching the
   * windows bottom first. A view in the activity therefore shadows one with the same id in a
   * dialog, and a name that matches nothing throws.
   */
  private View view(String idName) {
    MainActivity activity = controller.get();
    int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    for (View root : roots()) {
      View view = root.findViewById(id);
      if (view != null) return view;
    }
    throw new IllegalArgumentException("no view " + idName);
  }

  /** The activity's window and the windows of the dialogs showing, bottom first. */
  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    roots.add(controller.get().getWindow().getDecorView());
    for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
      Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
      if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
    }
    return roots;
  }

  /** The back key goes to the top window: a dialog showing, else the activity. */
  private void back() {
    // The last showing dialog in fragment-manager order is taken as the top window.
    Dialog top = null;
    for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
      Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
      if (dialog != null && dialog.isShowing()) top = dialog;
    }
    if (top != null) top.onBackPressed();
    else controller.get().onBackPressed();
  }

  private void tap(float x, float y) {
    long now = SystemClock.uptimeMillis();
    ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // The up event's time is 50 ms after the down, so the pair reads as a short tap.
    ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  private void shot(String name) throws Exception {
    View decor = controller.get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Each window bitmap is at least 1 by 1, since createBitmap rejects a zero width or height.
    for (View root : roots()) {
      // each window on its own bitmap: the canvas screens restore the canvas to its first save
      Bitmap window = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(window));
      // Each window is centred over the activity's: a 600 by 400 window over an 800 by 480
      // activity lands at (100, 40).
      canvas.drawBitmap(window, (decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f, null);
    }
    new File("target").mkdirs();
    // Written relative to the working directory, which is where StartTest reads it back.
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    StringBuilder tags = new StringBuilder();
    for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
      // Fragments without a tag are printed by their class name.
      tags.append(' ').append(fragment.getTag() != null ? fragment.getTag() : fragment.getClass().getSimpleName());
    }
    System.out.println("shot " + name + ":" + tags);
  }
}
