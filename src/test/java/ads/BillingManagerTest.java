/*
 * Robolectric tests that drive MainActivity through screens and purchase callbacks, and check when
 * ads, dialogs and sounds are active. Each test builds the activity with start. It then calls
 * showScreen, or calls the session manager's onPurchasesUpdated directly with a fabricated
 * Purchase and BillingResult. Finally it reads the router's banner, the shown dialogs and the menu
 * layout. Dialogs are counted through ShadowDialog before and after a step, so only the dialogs
 * that step adds are compared.
 */
package ads;

import static com.cyvanor.hearts.Host.run;
import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import app.game.GameSettings;
import app.game.GameTableScreen;
import app.screens.ProfileScreen;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Ads and billing: the no-ads purchase, the banner, the interstitial, consent; and the sounds. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
  private static MainActivity start(ActivityController<MainActivity> controller) throws InterruptedException {
    // setup runs create, start and resume; run(300) follows before the tests read
    // gameLoop.currentScreen.
    MainActivity activity = controller.setup().get();
    run(300);
    return activity;
  }

  /** A fresh (not yet acknowledged) purchase of no-ads in Play's JSON form; state 4 is pending. */
  private static List<Purchase> noAds(int state) throws Exception {
    // The token and signature are fixed dummies; acknowledged is false, so the handler sees a
    // purchase it has not yet confirmed.
    return Collections.singletonList(new Purchase("{\"productId\":\"hearts.no_ads\",\"purchaseState\":" + state
        + ",\"purchaseToken\":\"t\",\"acknowledged\":false}", "sig"));
  }

  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  private static int dialogsShown() {
    return ShadowDialog.getShownDialogs().size();
  }

  @Test
  public void adsStayOnUntilNoAdsIsOwnedAndTheBannerShowsOnlyOnTheTableBetweenHands() throws Exception {
    MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
    MainMenuFragment menu = (MainMenuFragment) activity.gameLoop.currentScreen;
    // Menu item indexes: 7 must map to Screen.BUY (checked next), and 8 is the button whose
    // position shows whether BUY still takes up space.
    int buy = 7, otherGame = 8;
    assertEquals(Screen.BUY, menu.menuScreens[buy]);
    // Unpaid: ads on, the menu offers BUY; tapping it buys nothing (billing answers unavailable here).
    activity.showScreen(Screen.BUY);
    run(100);
    assertTrue(activity.sessionManager.areAdsEnabled());
    assertTrue(menu.isItemVisible(buy));
    // Recorded now, while BUY is visible, to compare at the end after BUY disappears.
    int otherGameX = menu.getItemX(otherGame);
    // The remote-config defaults the ads and the rating prompt read.
    assertEquals(0, activity.getRemoteConfig().getLong("adTimeout"));
    assertEquals(3, activity.getRemoteConfig().getLong("gamesToAskRating"));
    assertEquals("gameserver.example", activity.getRemoteConfig().getString("serverURL"));

    // No banner on the menu.
    activity.showScreenWithCode(Screen.DISPLAY_AD, 1);
    run(100);
    // Code 1 asks for a banner, but none is created while the menu shows.
    assertNull(activity.screenRouter.adView);

    // A new game: the table shows, but while the hand is in progress no banner.
    GameSettings.gamesPlayed = 0;
    activity.showScreen(Screen.NEW_GAME);
    assertTrue(until(() -> activity.gameLoop.currentScreen instanceof GameTableScreen, 3000));
    GameTableScreen table = (GameTableScreen) activity.gameLoop.currentScreen;
    run(200);
    assertTrue(activity.table.isInProgress());
    assertNull(activity.screenRouter.adView);

    // Between hands (state 7: the hand is scored, a tap goes on) the table asks again: a loaded banner shows.
    activity.table.state = 7;
    table.requestAdDisplay();
    assertTrue(until(() -> activity.screenRouter.adView != null && activity.screenRouter.adView.getChildCount() > 0, 3000));
    BannerAdView banner = activity.screenRouter.adView;
    assertSame(activity.findViewById(R.id.container), banner.getParent());

    // A cancelled purchase, or a pending one, changes nothing.
    activity.sessionManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), noAds(0));
    activity.sessionManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), noAds(4));
    assertTrue(activity.sessionManager.areAdsEnabled());
    assertSame(banner, activity.screenRouter.adView);

    // Owned: ads off, the banner leaves the screen and does not come back, no interstitial.
    activity.sessionManager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), noAds(0));
    run(100);
    assertFalse(activity.sessionManager.areAdsEnabled());
    assertNull(activity.screenRouter.adView);
    assertNull(banner.getParent());
    table.requestAdDisplay();
    // Taken after the banner has gone, so any dialog that the interstitial requests add would show
    // up as a difference.
    int dialogs = dialogsShown();
    activity.showScreen(Screen.LOAD_INTERSTITIAL);
    activity.showScreen(Screen.SHOW_INTERSTITIAL);
    run(300);
    assertNull(activity.screenRouter.adView);
    assertEquals(dialogs, dialogsShown());

    // The menu is drawn without BUY: the next small button takes its place.
    activity.showScreen(Screen.MENU);
    assertTrue(until(() -> activity.gameLoop.currentScreen instanceof MainMenuFragment, 3000));
    menu = (MainMenuFragment) activity.gameLoop.currentScreen;
    assertFalse(menu.isItemVisible(buy));
    assertTrue(menu.isItemVisible(otherGame));
    // BUY is gone, so item 8 shifts into its slot and its x no longer matches the value saved
    // earlier.
    assertTrue(menu.getItemX(otherGame) != otherGameX);
  }

  @Test
  public void consentCompletesThePrivacyFormOpensFromSettingsAndAnInterstitialShowsOnceAfterAGame() throws Exception {
    MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
    // Consent must already allow ad requests, or the interstitial steps below could not load.
    assertTrue(activity.consentManager.consentInformation.canRequestAds());

    // Settings offers the privacy options; the button opens the form, which closes again.
    activity.showScreen(Screen.SETTINGS);
    run(300);
    View button = activity.findViewById(R.id.button_ads_settings);
    assertEquals(View.VISIBLE, button.getVisibility());
    // Counted just before the click, so exactly one new dialog means the form opened.
    int dialogs = dialogsShown();
    button.performClick();
    run(100);
    assertEquals(dialogs + 1, dialogsShown());
    Dialog form = ShadowDialog.getLatestDialog();
    assertTrue(form.isShowing());
    form.dismiss();
    // After the form closes, back leaves settings so the next step starts from a known screen.
    activity.onBackPressed();
    run(300);

    // After an online game the loaded interstitial shows over the profile screen; back closes it.
    GameSettings.gamesPlayed = 0;
    activity.showScreen(Screen.LOAD_INTERSTITIAL);
    run(100);
    // Taken after the interstitial loads, so the only dialog expected next is the ad itself.
    int shown = dialogsShown();
    activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
    assertTrue(until(() -> dialogsShown() > shown, 3000));
    Dialog ad = ShadowDialog.getLatestDialog();
    assertTrue(ad.isShowing());
    assertTrue(activity.gameLoop.currentScreen instanceof ProfileScreen);
    // Back closes only the ad dialog; the activity keeps running and the profile screen stays.
    ad.onBackPressed();
    run(100);
    assertFalse(ad.isShowing());
    assertFalse(activity.isFinishing());
    assertTrue(activity.gameLoop.currentScreen instanceof ProfileScreen);
    // Each loaded ad shows once.
    activity.showScreen(Screen.SHOW_INTERSTITIAL);
    run(300);
    assertEquals(shown + 1, dialogsShown());
  }

  @Test
  public void soundsPlayAtTheVolumeSettingPauseWithTheAppAndAreReleased() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Every data source gets a 60000 ms duration, so each shadow player can be prepared and
    // started.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Collects each player's shadow in creation order; index 0 and 1 below rely on that order.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = start(controller);

    GameSettings.soundVolume = 40;
    // Drops any players created during start-up, so index 0 is the click.
    players.clear();
    activity.soundPlayer.play(R.raw.click);
    assertEquals(1, players.size());
    ShadowMediaPlayer click = players.get(0);
    // A setting of 40 becomes 40 / 100 = 0.4 as the player's volume.
    assertEquals(0.4f, click.getLeftVolume(), 0.001f);
    assertEquals(ShadowMediaPlayer.State.STARTED, click.getState());

    controller.pause();
    assertEquals(ShadowMediaPlayer.State.PAUSED, click.getState());
    activity.soundPlayer.play(R.raw.turn); // nothing plays while the app is in the background
    controller.resume();
    assertEquals(ShadowMediaPlayer.State.STARTED, click.getState());

    GameSettings.soundVolume = 0;
    activity.soundPlayer.play(R.raw.turn); // nothing plays at volume 0
    // Still one player: neither play of the turn sound, in the background or at volume 0, created
    // one.
    assertEquals(1, players.size());

    activity.soundPlayer.stop(R.raw.click);
    // Stopping releases the player, which moves it to END rather than STOPPED.
    assertEquals(ShadowMediaPlayer.State.END, click.getState());
    GameSettings.soundVolume = 100;
    activity.soundPlayer.play(R.raw.slide);
    controller.pause().stop().destroy();
    // Index 1 is the slide player; destroying the activity releases it.
    assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
  }
}
