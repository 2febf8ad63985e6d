/*
 * Sets up and runs the Hearts game's Android activity. onCreate builds the game loop, view, screen
 * router, sound, billing, table, network client and settings, most of them given this activity,
 * and keeps them in public fields that other code, such as the stats screen, reaches through it.
 * Screens are never swapped directly: every showScreen variant posts a request to the screen
 * router. Lifecycle callbacks fan out: pause and resume reach ads, sound and settings, memory
 * trims reach the card image cache, and destroy releases the network client, ads, billing and
 * sound.
 */
package com.cyvanor.hearts;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.game.CardImageCache;
import app.game.GameRules;
import app.game.GameSettings;
import app.game.GameStats;
import app.game.HeartsTable;
import app.game.SettingsFragment;

import ads.BillingManager;
import ads.ConsentManager;
import ads.GameLoop;
import ads.GameView;
import ads.MainScreenController;
import ads.AssetLoader;
import ads.Screen;
import ads.SoundPlayer;

import startup.AppInitializer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.EmulatorDetector;

import game.player.GameState;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity implements ComponentCallbacks2 {
  /**
   * Holds the earliest wall-clock time at which getRemoteConfig may fetch again, not the time of
   * the last fetch; it starts at zero, so the first call always fetches.
   */
  private long lastConfigFetchTime;
  public boolean initialized = false;
  /**
   * Set false in onResume and true in onPause, and read through isPaused.
   */
  public boolean paused = false;
  /**
   * Set true just before the activity finishes from a final back press, and again in onDestroy.
   */
  public boolean exiting = false;
  public boolean onlineMenuActive = false;
  public GameState networkClient;
  public HeartsTable table;
  /**
   * Points at the same HeartsTable as table when onCreate runs.
   */
  public HeartsTable activeTable;
  public MainScreenController screenRouter;
  public GameLoop gameLoop;
  public CardImageCache images;
  public AssetLoader assetLoader;
  public SoundPlayer soundPlayer;
  public GameView gameView;
  public BillingManager sessionManager;
  public ConsentManager consentManager;
  public GameSettings appSettings;
  /** The rules in force, and the player's own ones kept while an online table's rules apply. */
  public GameRules options, savedOptions;
  public FirebaseAnalytics analytics;
  public GameStats singlePlayerStats;
  public GameStats friendlyStats;
  public GameStats ratedStats;
  private FirebaseRemoteConfig remoteConfig;

  /**
   * Vibrates for 150 ms, and only while the static GameSettings.vibration flag is on; a missing
   * vibrator service is skipped silently.
   */
  public void vibrateDevice() {
    if (GameSettings.vibration) {
      Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) {
        // VibrationEffect only exists from API 26, so older devices fall back to the plain
        // duration call.
        if (Build.VERSION.SDK_INT >= 26)
          vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE), (new AudioAttributes.Builder())
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .setUsage(AudioAttributes.USAGE_ALARM).build());
        else
          vibrator.vibrate(150);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    screenRouter.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The click sound plays even when nothing else happens. A visible fragment in the container
    // that implements BackHandler gets the first chance, then the fragment back stack is popped,
    // and only with an empty stack is the activity finished.
    soundPlayer.play(R.raw.click);
    FragmentManager fragmentManager = this.getSupportFragmentManager();
    Fragment frag = fragmentManager.findFragmentById(R.id.container);
    boolean handled = frag != null && frag.isVisible() && frag instanceof BackHandler && ((BackHandler) frag).onBackPressed();
    if (!handled)
      if (fragmentManager.getBackStackEntryCount() > 0)
        fragmentManager.popBackStack();
      else {
        // Settings are saved before finishing so the last changes survive the exit.
        appSettings.save();
        exiting = true;
        finish();
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      // Loads and initialises the AsyncTask class here on the main thread; any failure, including
      // its absence, is swallowed.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
    }
    // Passing null instead of the saved state keeps the framework from restoring old fragments, so
    // a recreated activity always starts fresh on the menu.
    super.onCreate(null);
    // The window feature has to be requested before setContentView further down.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    gameLoop = new GameLoop(this);
    screenRouter = new MainScreenController(this);
    gameView = new GameView(this);
    assetLoader = new AssetLoader(this);
    images = new CardImageCache(this);
    soundPlayer = new SoundPlayer(this);
    sessionManager = new BillingManager(this);
    GameStats.init(this);
    activeTable = table = new HeartsTable(this);
    networkClient = new GameState(this);
    AppInitializer.initialize(this);
    remoteConfig = FirebaseRemoteConfig.getInstance();
    // These defaults answer remote config reads until a fetched set has been activated.
    Map<String, Object> defaults = new HashMap<>();
    defaults.put("adTimeout", 0);
    defaults.put("adBannerIDs", "ADMOB_BANNER_AD_UNIT_ID");
    defaults.put("adInterstitialIDs", "ADMOB_INTERSTITIAL_AD_UNIT_ID");
    defaults.put("adBannerAccelerated", true);
    defaults.put("adBannerReuse", true);
    defaults.put("gamesToAskRating", 3);
    defaults.put("serverSSL", true);
    defaults.put("serverURL", "gameserver.example");
    remoteConfig.setDefaultsAsync(defaults);
    consentManager = new ConsentManager(this);
    analytics = FirebaseAnalytics.getInstance(this);
    appSettings = new GameSettings(this);
    // The mask limits the change to the fullscreen flag: it is set when the status bar is hidden
    // and cleared when it is visible.
    getWindow().setFlags((GameSettings.statusBarVisible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN), WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity);
    // The screen router follows every layout pass of the container; onDestroy removes it again.
    findViewById(R.id.container).getViewTreeObserver().addOnGlobalLayoutListener(screenRouter);
    // Only posts the request, so the menu appears once the router runs it, not during onCreate.
    showScreen(Screen.MENU);
    // The loop also starts with the first surface; it runs from here so input, sound and network
    // are served even where no surface is ever created.
    gameLoop.start();
    // Remote config and the consent request are only needed while ads are enabled.
    if (sessionManager.areAdsEnabled()) {
      getRemoteConfig();
      consentManager.requestConsentInfo();
    }
    EmulatorDetector.primeDetection(this);
    EmojiCompat.init(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    View view = findViewById(R.id.container);
    // The container lookup can return null during teardown, so removal is guarded.
    if (view != null)
      view.getViewTreeObserver().removeOnGlobalLayoutListener(screenRouter);
    networkClient.close();
    screenRouter.releaseAds();
    sessionManager.destroy();
    soundPlayer.release();
    appSettings.save();
    exiting = true;
    gameView = null;
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    FragmentManager fm = getSupportFragmentManager();
    // A fragment under the "Settings" tag is cast to SettingsFragment so it can redo its layout
    // for the new window size.
    Fragment frag = fm.findFragmentByTag("Settings");
    if (frag != null)
      ((SettingsFragment) frag).refreshLayout();
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
    screenRouter.onPauseAd();
    soundPlayer.pause();
    // Saving on every pause keeps settings even if the process is later killed without onDestroy.
    appSettings.save();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only a denied RECORD_AUDIO request whose rationale may no longer be shown, meaning the user
    // asked not to be asked again, leads to the explanation screen; the break shows it at most
    // once per result.
    for (int i = 0, n = permissions.length; i < n; ++i)
      if ((permissions[i].equals(Manifest.permission.RECORD_AUDIO)) && grantResults[i] ==
              PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
        showScreen(Screen.SHOW_NEED_PERMISSION);
        break;
      }
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
    screenRouter.onResumeAd();
    soundPlayer.resume();
    sessionManager.refreshPurchases();
    // A table that was marked suspended is let go again on resume.
    if (table != null)
      table.suspended = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // The first argument to releaseMemory is always true and the other two are turned on as
    // pressure rises, so TRIM_MEMORY_COMPLETE passes all three. Levels without a case, such as
    // UI_HIDDEN or BACKGROUND, release nothing.
    switch (level) {
      case TRIM_MEMORY_RUNNING_MODERATE:
        images.releaseMemory(true, false, false);
        break;
      case TRIM_MEMORY_RUNNING_LOW:
      case TRIM_MEMORY_RUNNING_CRITICAL:
        images.releaseMemory(true, true, false);
        break;
      case TRIM_MEMORY_MODERATE:
        images.releaseMemory(true, false, true);
        break;
      case TRIM_MEMORY_COMPLETE:
        images.releaseMemory(true, true, true);
    }
  }

  /**
   * A call at time 0 fetches and sets the next due time to four hours later; a call one hour in
   * only activates. Since fetch runs in the background, activate applies the last completed fetch
   * rather than the one just started.
   */
  public FirebaseRemoteConfig getRemoteConfig() {
    // fetch again at most every four hours
    if (System.currentTimeMillis() > lastConfigFetchTime) {
      remoteConfig.fetch();
      lastConfigFetchTime = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 4;
    }
    remoteConfig.activate();
    return remoteConfig;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Arguments are read as key/value pairs, so their count must be even. A pair whose key is not a
   * String, or whose value is not a String, Integer or Double, is dropped; with no arguments the
   * event is logged with a null bundle.
   */
  public void logEvent(String name, Object... param) {
    Bundle data = null;
    if (param.length > 0) {
      data = new Bundle();
      for (int i = 0; i < param.length; i += 2)
        if (param[i] instanceof String && (param[i + 1] instanceof String || param[i + 1] instanceof Integer || param[i + 1] instanceof Double)) {
          if (param[i + 1] instanceof String)
            data.putString((String) param[i], (String) param[i + 1]);
          else if (param[i + 1] instanceof Integer)
            data.putInt((String) param[i], (int) param[i + 1]);
          else if (param[i + 1] instanceof Double)
            data.putDouble((String) param[i], (double) param[i + 1]);
        }
    }
    analytics.logEvent(name, data);
  }

  public void showScreen(Screen screen) {
    // Code 0 is what a screen gets when no code is given.
    screenRouter.postAction(screen, 0);
  }

  public void showScreenWithCode(Screen screen, int code) {
    screenRouter.postAction(screen, code);
  }

  public void showScreenWithMessage(Screen screen, String message) {
    screenRouter.postAction(screen, message);
  }
}
