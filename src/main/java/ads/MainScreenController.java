/*
 * Turns named UI actions into fragment, dialog, toast, ad and intent work on the main thread.
 * postAction either runs an action at once (on the main looper) or posts it to a main-looper
 * Handler, and handleAction switches on the Screen value to reach the helpers below. Full screen
 * swaps go through beginScreenTransaction and attachFragment, which pause the game view, pick
 * animations and clear the container, while addFragment stacks an overlay on top. Dialogs pass
 * through a synchronized list that drops a repeat of the newest visible dialog's class and is
 * pruned again after each frame. Banner views are cached per AdSize, and releaseAds tears down the
 * ads, the share image and every queued message.
 */
package ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.common.StatsFragment;
import com.cyvanor.hearts.common.StatsView;
import com.cyvanor.hearts.utils.AvatarPickerFragment;
import com.cyvanor.hearts.utils.BaseFragment;
import com.cyvanor.hearts.utils.ColorPickerFragment;
import com.cyvanor.hearts.utils.ContactSupportDialog;
import com.cyvanor.hearts.utils.FeedbackDialog;
import com.cyvanor.hearts.utils.NewGameDialog;
import com.cyvanor.hearts.utils.StatsClearDialog;
import com.cyvanor.hearts.utils.TextFormatter;
import com.cyvanor.hearts.utils.ToastContextWrapper;
import com.cyvanor.hearts.utils.WhatsNewDialog;

import app.game.BitmapCache;
import app.game.CardSizeTable;
import app.game.GameOverDialog;
import app.game.GameSettings;
import app.game.GameTableScreen;
import app.game.HelpFragment;
import app.game.SettingsFragment;

import app.screens.AchievementsFragment;
import app.screens.AdminMessageDialog;
import app.screens.AvatarCropFragment;
import app.screens.BanDialog;
import app.screens.ChatFragment;
import app.screens.ChatTemplatesFragment;
import app.screens.ConfirmDialog;
import app.screens.ConnectingFragment;
import app.screens.ConnectionErrorDialog;
import app.screens.DeleteAccountDialog;
import app.screens.EditProfileFragment;
import app.screens.FindFriendsFragment;
import app.screens.FriendsFragment;
import app.screens.InvitationDialog;
import app.screens.LeaderboardFragment;
import app.screens.LoginScreen;
import app.screens.OkDialogFragment;
import app.screens.PauseDialog;
import app.screens.PlayersLeftDialog;
import app.screens.ProfileScreen;
import app.screens.RatedLobbyFragment;
import app.screens.RatedRoomDialog;
import app.screens.RatedRoomListFragment;
import app.screens.RatingRulesDialog;
import app.screens.RoomFragment;
import app.screens.RoomListFragment;
import app.screens.RoomListListener;
import app.screens.SearchResultsFragment;
import app.screens.SelectionListener;
import app.screens.SitOutDialogFragment;
import app.screens.TakeSeatDialogFragment;
import app.screens.UpdateVersionDialog;
import app.screens.UserMenuFragment;
import app.screens.UserPhotoFragment;
import app.screens.MessageDialog;

import game.player.PlayerInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.invitation.Invitation;

/**
 * Registered as a global layout listener, it posts UPDATE_POPUP after each layout pass so the
 * player popup is re-centred on the table whenever the layout moves.
 */
public class MainScreenController implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Placement type of the banner last built by showAd. hideAd and the initial value set it to
     * -1, so the next showAd never matches the current view and always picks the banner again.
     */
    int adType = -1;
    public MainActivity activity;
    public Typeface typeface;
    /**
     * The banner currently attached to the container, or null. getAdBottom and adRight report 0
     * while it is null, and onPauseAd and onResumeAd skip it.
     */
    public BannerAdView adView;
    public ActionHandler handler;
    /**
     * Banners keyed by AdSize, so moving between sizes reuses an already loaded view instead of
     * requesting a new ad. showAd empties it once it holds six entries, and releaseAds sets it
     * back to null.
     */
    public HashMap adViewCache;
    /**
     * The three seekbar sizes are measured once, on the first seekbar value label that
     * applyTypeface sees, and reused for every later label. Zero means not yet measured.
     */
    private int seekbarTextSize = 0;
    private int seekbarMinWidth = 0;
    private int seekbarMinWidthProgress = 0;

    /**
     * Below API 28 the first toast built is reused and only its text changes. From API 28
     * showToast builds a new one on every call.
     */
    private Toast toast;
    private InterstitialAdManager interstitialAds;
    private PopupWindow permissionPopup;
    /**
     * Dialogs that have been enqueued and are not yet known to be closed. Every read and write of
     * it is synchronized on the list itself, in enqueueDialog, dismissDialogs and update.
     */
    private final ArrayList dialogs;
    /**
     * True from the moment a zero-id ROOM_CHANGES is accepted by postAction until
     * notifyRoomChanges(0) runs. While it is set, further zero-id room changes are dropped.
     */
    private volatile boolean roomChangePending;
    /**
     * Changes whenever an action is handled or a shown dialog has closed; the frame loop redraws
     * the canvas screen on every change.
     */
    private volatile int stateId;

    /**
     * Runs the actions that postAction queues on the main looper. message.what holds the Screen
     * ordinal and message.obj holds the action's parameter.
     */
    private class ActionHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The ordinal is turned back into a Screen through values(). The messages built here
            // by postAction and showNeedPermission always take their what from Screen.ordinal().
            Screen screen = Screen.values()[message.what];
            dispatchAction(MainScreenController.this, screen, message.obj);
        }

        private ActionHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * The typeface comes from the bundled font asset, with the default bold face as a fallback
     * when loading throws. The handler is bound to the main looper, so actions posted from any
     * thread run on the UI thread.
     */
    public MainScreenController(MainActivity mainActivity) {
        activity = mainActivity;
        interstitialAds = new InterstitialAdManager(activity);
        try {
            typeface = Typeface.createFromAsset(activity.getAssets(), "font.ttf");
        } catch (Exception ex) {
            typeface = Typeface.DEFAULT_BOLD;
        }
        handler = new ActionHandler(Looper.getMainLooper());
        dialogs = new ArrayList();
    }

    /**
     * Runs after an online game. It shows the profile screen and the next achievement notice, then
     * counts the game unless gamesPlayed is -1, which freezes the counter once feedback has been
     * asked. Example: gamesPlayed 2 becomes 3, and with a win and a live network
     * FeedbackDialog(false) opens and the counter becomes -1. Any other outcome queues the
     * interstitial instead.
     */
    private void showAfterGameAd() {
        pushScreen(new ProfileScreen());

        activity.networkClient.achievements.showNextNotice();

        if (GameSettings.gamesPlayed >= 0)
            GameSettings.gamesPlayed++;

        if (GameSettings.gamesPlayed >= 3 && activity.table.isWinner() && isNetworkAvailable()) {
            showDialog(new FeedbackDialog(false));
            GameSettings.gamesPlayed = -1;
        } else {
            // postAction never runs SHOW_INTERSTITIAL inline, so the ad appears on a later turn of
            // the main loop, after the profile screen's transaction has been committed.
            postAction(Screen.SHOW_INTERSTITIAL, 0);
        }
    }

    /**
     * index selects an entry in CardSizeTable.packageNames. An app that is not installed gets its
     * store page. An installed app is launched, and any exception falls back to the store page;
     * that includes the case where getLaunchIntentForPackage returns null for an app without a
     * launcher entry, since addNoHistoryFlags then throws.
     */
    private void openOtherGame(int index) {
        String packageName = CardSizeTable.packageNames[index];
        if (!isPackageInstalled(packageName)) {
            openMarketPage(packageName);
        } else {
            try {
                Intent otherIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                addNoHistoryFlags(otherIntent);
                activity.startActivity(otherIntent);
            } catch (Exception ex) {
                openMarketPage(packageName);
            }
        }
    }

    private String getMarketPrefix() {
        return "market://details?id=";
    }

    /**
     * Opens the store details page through the market scheme. When no app handles the intent, the
     * ActivityNotFoundException is swallowed and nothing is shown.
     */
    private void openMarketPage(String packageName) {
        try {
            Intent playStoreIntent = new Intent("android.intent.action.VIEW");
            playStoreIntent.setData(Uri.parse(getMarketPrefix() + packageName));
            addNoHistoryFlags(playStoreIntent);
            activity.startActivity(playStoreIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Nothing runs once the activity is exiting. stateId is bumped before the switch, so an action
     * counts as handled even if it then fails. An Integer obj becomes intParam and anything else
     * gives 0. Any Throwable from a case is swallowed, so that one action is dropped and later
     * actions still run.
     */
    private void handleAction(Screen screen, Object obj) {
        if (activity.exiting) {
            return;
        }
        stateId++;
        int intParam = 0;
        if (obj != null && (obj instanceof Integer)) {
            intParam = (Integer)obj;
        }
        try {
            switch (screen) {
                case ONLINE_MENU_AFTER_GAME:
                    showAfterGameAd();
                    break;
                case START_RATED_GAME:
                    activity.networkClient.startRatedGame();
                    break;
                case RATED_ROOMS_CHOICE:
                    removeFragmentByTag("CONNECTING");
                    openFragment(new RatedRoomListFragment());
                    break;
                // While seated at a table, no room list opens. The player jumps back to the game
                // screen only when a game is in progress, and otherwise nothing happens.
                case FRIENDLY_GAMES:
                    if (activity.networkClient.atTable) {
                        if (activity.table.isInProgress())
                            handleAction(Screen.GAME, null);
                        break;
                    }
                    activity.networkClient.startFriendlyGame();
                    openFragment(new RoomListFragment());
                    break;
                case RATED_LOBBY:
                    // The rated lobby opens only when the current room belongs to the
                    // "Rated_Games" group.
                    if (activity.networkClient.currentRoom.getGroupId().equals("Rated_Games"))
                        pushScreen(new RatedLobbyFragment());
                    break;
                case CHAT:
                    // After the canChat(2) gate, a player whose roundCount is below
                    // publicChatRound may not chat outside a game room and gets a text dialog with
                    // both numbers filled in instead. Example: publicChatRound 10 and roundCount 4
                    // in a lobby shows the message, while in a game room the chat opens anyway.
                    if (activity.networkClient.canChat(2)) {
                        if (activity.networkClient.achievements.roundCount < activity.networkClient.achievements.publicChatRound &&
                        (activity.networkClient.currentRoom == null || !activity.networkClient.currentRoom.isGame())) {
                            activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInPublic), activity.networkClient.achievements.publicChatRound, activity.networkClient.achievements.roundCount));
                            break;
                        }
                        openChat(intParam);
                    }
                    break;
                case LEADERBOARD:
                    // Entries are requested before the fragment is added, and the fragment is
                    // tagged so that it can be found by tag.
                    activity.networkClient.requestEntries(-1);
                    addFragment(new LeaderboardFragment(), "LEADERBOARD");
                    break;
                // obj must be a List. An empty list shows a "nobody found" OK dialog rather than
                // an empty results screen. The connecting overlay is removed in both cases.
                case SEARCH_RESULT:
                    removeFragmentByTag("CONNECTING");
                    List list = (List) obj;
                    if (list.size() == 0)
                        showDialog(new OkDialogFragment(activity.getString(R.string.NobodyFound)));
                    else
                        openFragment(new SearchResultsFragment(list));
                    break;
                case USER_PHOTO:
                    // The photo screen takes either raw image bytes or, when obj is not a byte
                    // array, a player id from intParam.
                    if (obj instanceof byte[])
                        openFragment(new UserPhotoFragment((byte[])obj));
                    else
                        openFragment(new UserPhotoFragment(intParam));
                    break;
                case REMOVE_DIALOGS:
                    dismissDialogs();
                    break;
                // The tag check keeps at most one connecting overlay in the top-level manager.
                case CONNECTING:
                    if (activity.getSupportFragmentManager().findFragmentByTag("CONNECTING") == null)
                        addFragment(new ConnectingFragment(), "CONNECTING");
                    break;
                case REMOVE_CONNECTING:
                    removeFragmentByTag("CONNECTING");
                    break;
                // Confirmation is asked only while a game is under way. Otherwise NEW_GAME runs at
                // once in the same call.
                case DIALOG_ASK_NEW_GAME:
                    if (activity.activeTable.isInGame()) {
                        showDialog(new NewGameDialog());
                        break;
                    }
                    handleAction(Screen.NEW_GAME, intParam);
                    break;
                case DIALOG_SUPPORT:
                    showDialog(new ContactSupportDialog());
                    break;
                case DIALOG_CLEAR_STATS:
                    showDialog(new StatsClearDialog());
                    break;
                case DIALOG_GAME_OVER:
                    // Clearing the queue first means the game-over dialog replaces any open dialog
                    // and cannot be skipped as a repeat of the same class.
                    dismissDialogs();
                    showDialog(new GameOverDialog());
                    break;
                case DIALOG_LEAVE_GAME:
                    showDialog(new PauseDialog());
                    break;
                case DIALOG_TAKE_SEAT:
                    showDialog(new TakeSeatDialogFragment(intParam));
                    break;
                case DIALOG_OTHERS_HAS_LEFT:
                    dismissDialogs();
                    showDialog(new PlayersLeftDialog());
                    break;
                case DIALOG_COULD_NOT_CONNECT:
                    dismissDialogs();
                    showDialog(new ConnectionErrorDialog());
                    break;
                case DIALOG_RATING_EXPLANATION:
                    dismissDialogs();
                    showDialog(new RatingRulesDialog());
                    break;
                case DIALOG_RATED_RULES:
                    dismissDialogs();
                    removeFragmentByTag("CONNECTING");
                    showDialog(new RatedRoomDialog((Room) obj));
                    break;
                case DIALOG_SIT_OUT:
                    showDialog(new SitOutDialogFragment());
                    break;
                case DIALOG_DELETE_ACCOUNT:
                    showDialog(new DeleteAccountDialog((PlayerInfo)obj));
                    break;
                // When the player is not logged in and no login screen exists, the login screen is
                // added under the error dialog, so closing the dialog leaves the player at login.
                case DIALOG_ERROR:
                    removeFragmentByTag("CONNECTING");
                    if (!activity.networkClient.isLoggedIn() && activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN") == null)
                        addFragment(new LoginScreen(), "LOGIN SCREEN");
                    showDialog(new OkDialogFragment((String)obj));
                    break;
                case DIALOG_SHOW_TEXT:
                    removeFragmentByTag("CONNECTING");
                    showDialog(new OkDialogFragment((String)obj));
                    break;
                case DIALOG_KICK_PLAYER:
                    showDialog(new ConfirmDialog(intParam, 1));
                    break;
                case DIALOG_BLOCK_PHOTO:
                    showDialog(new ConfirmDialog(intParam, 0));
                    break;
                case DIALOG_ADMIN_DELETE_PLAYER:
                    showDialog(new ConfirmDialog(intParam, 2));
                    break;
                case DIALOG_BAN_PLAYER:
                    showDialog(new BanDialog(intParam));
                    break;
                case DIALOG_ADMIN_MESSAGE:
                    showDialog(new AdminMessageDialog(intParam));
                    break;
                case DIALOG_DISCONNECTED_FROM_SERVER:
                    dismissDialogs();
                    showDialog(new MessageDialog(intParam));
                    break;
                case DIALOG_UPDATE_VERSION:
                    dismissDialogs();
                    // obj must be a Boolean here, and ONLINE_MENU passes FALSE.
                    showDialog(new UpdateVersionDialog((Boolean)obj));
                    break;
                case MENU:
                    showMenu();
                    break;
                // The tag "GAME" is what removePopup, showPopup, startNewGame, updatePopupLayout
                // and resumeGameScreen use to find the table.
                case GAME:
                    dismissDialogs();
                    replaceScreen(new GameTableScreen(), "GAME");
                    break;
                case ONLINE_MENU:
                    pushScreen(new ProfileScreen());
                    // A Boolean TRUE parameter also raises the update-version dialog, passing
                    // FALSE to it.
                    if (obj != null && (obj instanceof Boolean) && (Boolean)obj)
                        handleAction(Screen.DIALOG_UPDATE_VERSION, Boolean.FALSE);
                    break;
                case ONLINE:
                    // When logged in, ONLINE_MENU is routed through postAction, which runs it
                    // inline on the main thread. While a login is pending nothing is added, so a
                    // second login screen is not stacked.
                    if (activity.networkClient.isLoggedIn())
                        postAction(Screen.ONLINE_MENU, null);
                    else if (!activity.networkClient.isLoginPending())
                        addFragment(new LoginScreen(), "LOGIN SCREEN");
                    break;
                case STATS:
                    pushScreen(new StatsFragment());
                    break;
                case SHOW_TOAST:
                    // An Integer parameter is a string resource id and goes through TextFormatter.
                    // Anything else is cast to String.
                    if (obj instanceof Integer)
                        showToastResource(intParam);
                    else
                        showToast((String) obj);
                    break;
                case DISPLAY_AD:
                    showAd(intParam);
                    break;
                case HIDE_AD:
                    hideAd();
                    break;
                case SHOW_INTERSTITIAL:
                    showInterstitial();
                    break;
                case LOAD_INTERSTITIAL:
                    loadInterstitial();
                    break;
                case CHAT_TEMPLATES:
                    openFragment(new ChatTemplatesFragment());
                    break;
                case FRIENDS:
                    openFragment(new FriendsFragment(true));
                    break;
                case PICK_COLOR:
                    openFragment(new ColorPickerFragment());
                    break;
                case BLACK_LIST:
                    openFragment(new FriendsFragment(false));
                    break;
                case FIND_FRIENDS:
                    openFragment(new FindFriendsFragment());
                    break;
                case CHOOSE_AVATARS:
                    openFragment(new AvatarPickerFragment(intParam));
                    break;
                case UPDATE_POPUP:
                    updatePopupLayout();
                    break;
                case PLAYER_CHANGES:
                    notifyPlayerChanges(intParam);
                    break;
                case ROOM_CHANGES:
                    notifyRoomChanges(intParam);
                    break;
                case UPDATE_LEADERBOARD:
                    LeaderboardFragment.refreshIfShown(activity);
                    break;
                case UPDATE_CHAT:
                    if (obj instanceof String)
                        ChatFragment.notifyRoomMessage(activity, (String)obj);
                    else
                        ChatFragment.notifyPrivateUpdate(activity, intParam);
                    break;
                case HIDE_NEED_PERMISSION:
                    hideNeedPermission();
                    break;
                case SHOW_NEED_PERMISSION:
                    showNeedPermission();
                    break;
                case ACHIEVEMENTS:
                    openFragment(new AchievementsFragment());
                    break;
                case INVITATION:
                    showDialog(new InvitationDialog((Invitation) obj));
                    break;
                case SET_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case REMOVE_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case REMOVE_POPUP:
                    removePopup();
                    break;
                case SET_POPUP:
                    showPopup(intParam);
                    break;
                // The game view stops drawing for itself, its drawing cache is turned off, one
                // frame is drawn directly, and the current canvas screen is flagged for a full
                // redraw.
                case SWITCH_TO_PAINT_FROM_RUNNER:
                    activity.gameView.setWillNotDraw(true);
                    activity.gameView.setDrawingCacheEnabled(false);
                    activity.gameView.drawFrame();
                    TableSeatFragment currentScreen = activity.gameLoop.currentScreen;
                    if (currentScreen != null)
                        currentScreen.redrawNeeded = true;
                    break;
                case SHOW_ROOM:
                    // When the lobby already shown is for the current room, it is only told to
                    // refresh. Otherwise a new lobby replaces the whole screen.
                    RoomFragment existingFragment = (RoomFragment) activity.getSupportFragmentManager().findFragmentByTag("ROOM_LOBBY");
                    if (existingFragment != null && existingFragment.room.getId() == activity.networkClient.currentRoom.getId())
                        existingFragment.onRoomListChanged(activity.networkClient.currentRoom.getId());
                    else
                        replaceScreen(new RoomFragment(activity.networkClient.currentRoom), "ROOM_LOBBY");
                    break;
                case ROOM_DETAILS:
                    // Chat is closed first. obj is either a Room or an Invitation, and the lobby
                    // overlay is added only when its constructor resolved a room.
                    removeFragmentByTag("CHAT");
                    RoomFragment newFragment;
                    if (obj instanceof Room) {
                        newFragment = new RoomFragment((Room) obj);
                    }
                    else {
                        newFragment = new RoomFragment((Invitation) obj, activity, true);
                    }
                    if (newFragment.room != null)
                        addFragment(newFragment, "ROOM_LOBBY");
                    break;
                case BUY:
                    activity.sessionManager.buyNoAds();
                    break;
                case SEND_EMAIL:
                    // Any nonzero intParam becomes true.
                    sendEmail(intParam != 0);
                    break;
                case SHARE:
                    shareImage((Bitmap)obj);
                    break;
                case RATE:
                    rateApp();
                    break;
                case NEW_GAME:
                    startNewGame();
                    break;
                case HELP:
                    openFragment(new HelpFragment());
                    break;
                case SETTINGS:
                    replaceScreen(new SettingsFragment(), "Settings");
                    break;
                case OTHER_GAME:
                    openOtherGame(intParam);
                    break;
                case USER_MENU:
                    openFragment(new UserMenuFragment(intParam));
                    break;
                case EDIT_NAME_AND_PASSWORD:
                    openFragment(new EditProfileFragment());
                    break;
                case SIGN_OUT:
                    activity.networkClient.signOut();
                    // Returns to the menu synchronously, in the same call.
                    handleAction(Screen.MENU, null);
                    break;
                default:
                    break;
            }
        } catch (Throwable ignored) {
            return;
        }
    }

    private void rateApp() {
        openMarketPage(activity.getPackageName());
    }

    /**
     * Empties the queue from the front. Visible dialogs are dismissed with state loss allowed, so
     * this also works after the activity saved its state, and entries that are not visible are
     * simply dropped.
     */
    private void dismissDialogs() {
        synchronized (dialogs) {
            while(dialogs.size() > 0) {
                if (((DialogFragment)dialogs.get(0)).isVisible()) {
                    ((DialogFragment)dialogs.get(0)).dismissAllowingStateLoss();
                }
                dialogs.remove(0);
            }
        }
    }

    /**
     * A popup is removed in its own transaction when one exists. The game screen's pending reset
     * is cleared whenever the table fragment exists, whether or not a popup was found.
     */
    private void removePopup() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment pop = fm.findFragmentByTag("POPUP");
        Fragment game = fm.findFragmentByTag("GAME");
        if (pop != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(pop);
            ft.commitAllowingStateLoss();
        }
        if (game != null)
           ((GameTableScreen) game).resetPendingReset();
    }

    /**
     * An existing chat is reused, looked up in the top-level manager and one level of child
     * managers. A positive id opens a private chat with that player. Otherwise the room chat
     * opens, named after the current room, or after the player's own name when the player is in no
     * room.
     */
    private void openChat(int playerId) {
        ChatFragment chatFragment = (ChatFragment) findFragmentByTag("CHAT");
        if (chatFragment != null) {
            if (playerId > 0)
                chatFragment.showChat(null, playerId);
            else
                chatFragment.showChat(activity.networkClient.currentRoom != null ?
                activity.networkClient.currentRoom.getName() : activity.networkClient.player.name, 0);
        } else
            addFragment(new ChatFragment(playerId), "CHAT");
    }

    /**
     * Entries that are no longer visible are pruned first. The new dialog is then skipped when the
     * newest remaining entry has the same class, which stops two copies of one dialog from
     * stacking. Example: with a PauseDialog showing, a second PauseDialog is dropped, but a
     * ConfirmDialog showing followed by a PauseDialog adds it. If the commit throws, the entry
     * stays queued until a later enqueue prunes it as not visible.
     */
    private void enqueueDialog(DialogFragment dialogFragment, FragmentTransaction fragmentTransaction) {
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
        synchronized (dialogs) {
            int i = 0;
            while(i < dialogs.size()) {
                if (!((DialogFragment)dialogs.get(i)).isVisible())
                    dialogs.remove(i);
                else
                    i++;
            }
            if (dialogs.size() > 0 && dialogs.get(dialogs.size() - 1).getClass().equals(dialogFragment.getClass()))
                return;
            dialogs.add(dialogFragment);
        }
        try {
            FragmentTransaction ft;
            // showMenu passes its own transaction, so the menu and the what's-new dialog appear in
            // one commit.
            if (fragmentTransaction == null)
                ft = activity.getSupportFragmentManager().beginTransaction();
            else
                ft = fragmentTransaction;
            // Added with no container and no tag, so the dialog shows in its own window and never
            // counts as a container screen in resumeGameScreen.
            ft.add(dialogFragment,null);
            ft.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Screens that are BaseFragments raise the click filter, and any other screen lowers it. The
     * transaction pauses the game view and chooses animations, attachFragment removes everything
     * in the container, and the commit tolerates a saved state.
     */
    private void replaceScreen(Fragment fragment, String tag) {
        if (fragment instanceof BaseFragment)
            showFilterClicks();
        else
            hideFilterClicks();
        FragmentTransaction beginScreenTransaction = beginScreenTransaction(activity.getSupportFragmentManager(), fragment, true);
        attachFragment(beginScreenTransaction, R.id.container, fragment, tag);
        beginScreenTransaction.commitAllowingStateLoss();
    }

    /**
     * The menu clears the click filter and removes any popup in the same transaction that swaps in
     * the menu.
     */
    private void showMenu() {
        hideFilterClicks();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment menuFragment = new MainMenuFragment();
        FragmentTransaction beginScreenTransaction = beginScreenTransaction(fragmentManager, menuFragment, true);
        Fragment popUpFragment = fragmentManager.findFragmentByTag("POPUP");
        if (popUpFragment != null) {
            beginScreenTransaction.remove(popUpFragment);
        }
        showFragmentInContainer(beginScreenTransaction, R.id.container, menuFragment);
        // The what's-new dialog rides in the menu's transaction only when findFragmentById returns nothing for
        // the container and the text is non-empty. Otherwise the menu is committed alone.
        if (fragmentManager.findFragmentById(R.id.container) != null || getWhatsNewText() == null || getWhatsNewText().isEmpty())
            beginScreenTransaction.commitAllowingStateLoss();
        else
            enqueueDialog(new WhatsNewDialog(), beginScreenTransaction);
    }

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 over the single cache file and shares it as a
     * content URI. The authority is the package name plus ".fileprovider", so it has to match a
     * FileProvider declared for the package. The text is the hand message on the game table and
     * the stats message elsewhere, followed by a fixed web link. Any failure is swallowed, and
     * then nothing is shared.
     */
    private void shareImage(Bitmap bitmap) {
        try {
            File shareImageFile = getShareImageFile();
            if (shareImageFile.exists())
                shareImageFile.delete();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(shareImageFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);
            try {
                // A failure while flushing or closing is ignored, and the share goes ahead with
                // whatever reached the file.
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (Exception ignored) {
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shareImageFile);
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.TITLE", activity.getString(R.string.app_name));
            shareIntent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name));
            shareIntent.putExtra("android.intent.extra.TEXT", ((activity.gameLoop.currentScreen == null || !(activity.gameLoop.currentScreen instanceof GameTableScreen)) ? activity.getString(R.string.ShareStats) : activity.getString(R.string.ShareHand)) + "  \nhttp://cardstudio.example/" + "Hearts".toLowerCase() + ".html");
            shareIntent.putExtra("android.intent.extra.STREAM", uri);
            shareIntent.setType("image/jpeg");
            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, null));
        } catch (Exception ignored) {
        }
    }

    /**
     * One fixed path in the cache directory, so each share overwrites the last image and
     * releaseAds can delete it.
     */
    private File getShareImageFile() {
        return new File(activity.getCacheDir(), "image.jpg");
    }

    /**
     * A banner is shown only when ads are enabled, the current screen is the game table and no
     * hand is in progress. The width limit is the full screen width, or 75% of it for type 4;
     * example: a screen width of 1080 with type 4 gives maxWidthPx 810. In portrait an adaptive
     * size for the display's dp width joins the three fixed sizes, and the list is sorted by pixel
     * width and then height.
     */
    private void showAd(int adType) {
        if (activity.sessionManager.areAdsEnabled() && activity.gameLoop.currentScreen != null && (activity.gameLoop.currentScreen instanceof GameTableScreen) && !activity.table.isInProgress()) {
            FrameLayout container;
            BannerAdView newAd;
            double widthFraction = 1.0;
            if (adType == 4)
                widthFraction = 0.75;
            int maxWidthPx = (int)(TableSeatFragment.screenWidth * widthFraction);
            AdSize[] sizes = new AdSize[] {
                    AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD
            };
            if (TableSeatFragment.screenWidth < TableSeatFragment.screenHeight) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int dipWidth = (int)(displayMetrics.widthPixels / displayMetrics.density);
                try {
                    sizes = new AdSize[] {
                            AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD, AdSizeFactory.forWidth(activity, dipWidth)
                    };
                    try {
                        Arrays.sort(sizes, (adSize1, adSize2) -> compareAdSizes(adSize1, adSize2));
                    } catch (Exception ignored2) {
                    }
                } catch (Exception ignored) {
                }
            }
            // Walks down from the widest candidate to the first one that fits, and falls back to
            // index 0 when none fits. Example: at density 2 the fixed sizes are 640, 936 and 1456
            // px wide, so a 1080 px limit picks FULL_BANNER and an 600 px limit falls back to
            // BANNER.
            int sizeIndex = sizes.length - 1;
            while (sizeIndex > 0 && sizes[sizeIndex].getWidthInPixels(activity) > maxWidthPx) {
                sizeIndex--;
            }
            AdSize matchedAdSize = sizes[sizeIndex];
            // When the same type and size are already attached, the current banner is kept and no
            // new ad is requested.
            if (adView != null && this.adType == adType && adView.getAdSize().equals(matchedAdSize)) {
                return;
            }
            this.adType = adType;
            container = (FrameLayout) activity.findViewById(R.id.container);
            // The old banner is only detached and stays in the cache for reuse.
            if (adView != null) {
                container.removeView(adView);
            }
            if (adViewCache == null)
                adViewCache = new HashMap<>();
            newAd = (BannerAdView) adViewCache.get(matchedAdSize);
            // A cached view whose ad is hidden is destroyed and rebuilt rather than reused.
            if (newAd != null && newAd.isAdHidden()) {
                try {
                    newAd.destroyAds();
                } catch (Exception ignored) {
                }
                adViewCache.remove(matchedAdSize);
                newAd = null;
            }
            if (newAd == null) {
                newAd = new BannerAdView(activity);
                newAd.setAdSize(matchedAdSize);
                // When a new view arrives while six are cached, every cached view is destroyed and
                // the map is cleared, so the cache never holds more than six banners.
                if (adViewCache.size() > 5) {
                    BannerAdView bannerAdView;
                    Iterator it = adViewCache.values().iterator();
                    while (it.hasNext()) {
                        bannerAdView = (BannerAdView) it.next();
                        if (bannerAdView != null) {
                            try {
                                bannerAdView.destroyAds();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    adViewCache.clear();
                }
                adViewCache.put(matchedAdSize, newAd);
                newAd.refreshAds();
            }
            adView = newAd;
            // Type 1 is centred, every other type sits left. The banner is always pinned to the top.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(matchedAdSize.getWidthInPixels(activity), matchedAdSize.getHeightInPixels(activity), (((adType == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) & Gravity.HORIZONTAL_GRAVITY_MASK)) | Gravity.TOP);
            // The banner is inserted at child index 1, so it draws above the container's first
            // child and beneath any views added after it.
            container.addView(adView, 1, layoutParams);
            adView.resumeAds();
            TableSeatFragment screen = activity.gameLoop.currentScreen;
            if (screen != null) {
                screen.redrawNeeded = true;
            }
        }
    }

    private void showInterstitial() {
        if (activity.sessionManager.areAdsEnabled())
            interstitialAds.showAd();
    }

    /**
     * The popup view is inflated, styled and wired once, then reused. Any pending hide message is
     * removed before a new one is sent 3000 ms later, so calling this again restarts the timer
     * instead of stacking hides.
     */
    private void showNeedPermission() {
        if (permissionPopup == null) {
            View popupView = activity.getLayoutInflater().inflate(R.layout.need_permission, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            applyTypeface(popupView);
            TextView settingsLink = popupView.findViewById(R.id.settings_link);
            settingsLink.setPaintFlags(settingsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            permissionPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupView.findViewById(R.id.settings_link).setOnClickListener(this::openAppSettings);
        }
        // The popup sits above the table: its bottom offset is the screen height minus the table
        // height plus a scaled margin. Example: 1920 - 1500 gives 420 px plus the margin. On
        // screens other than the game table, the table height counts as 0.
        permissionPopup.showAtLocation(activity.gameView, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, TableSeatFragment.screenHeight - (activity.gameLoop.currentScreen instanceof GameTableScreen ? ((GameTableScreen) activity.gameLoop.currentScreen).tableHeight() : 0) + TableSeatFragment.scaledSize(2, 320));
        handler.removeMessages(Screen.HIDE_NEED_PERMISSION.ordinal());
        handler.sendMessageDelayed(handler.obtainMessage(Screen.HIDE_NEED_PERMISSION.ordinal()), 3000);
    }

    /**
     * Static bridge that ActionHandler uses to reach the private handleAction.
     */
    static void dispatchAction(MainScreenController controller, Screen screen, Object obj) {
        controller.handleAction(screen, obj);
    }

    private void showToastResource(int resourceId) {
        showToast(TextFormatter.format(activity.getString(resourceId)));
    }

    /**
     * On API 30 and later, a paused activity gets a plain system toast, because custom-view toasts
     * are not shown from the background there.
     */
    private void showToast(String message) {
        if (!(Build.VERSION.SDK_INT >= 30 && activity.isPaused())) {
            if (toast == null || Build.VERSION.SDK_INT >= 28) {
                View toastView = activity.getLayoutInflater().inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
                applyTypeface(toastView);
                toast = new Toast(activity.getApplicationContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
            }
            ((TextView) toast.getView().findViewById(R.id.text)).setText(message);
            // With the chat open, the toast goes just below the edit text when it fits above the
            // visible frame's bottom. Otherwise it is anchored from the screen bottom so its lower
            // edge meets the top of the field. Example: a field at top 600 and 100 tall gives
            // loc[1] 700; a 150-tall toast fits under a bottom of 1000, but with a bottom of 800
            // it sits above 600 instead.
            Fragment chatFragment = findFragmentByTag("CHAT");
            if (chatFragment != null && chatFragment.getView() != null) {
                Rect outRect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                toast.getView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int toastHeight = toast.getView().getMeasuredHeight();
                int[] loc = new int[2];
                chatFragment.getView().findViewById(R.id.edit_text).getLocationInWindow(loc);
                loc[1] = loc[1] + chatFragment.getView().findViewById(R.id.edit_text).getHeight();
                if (toastHeight + loc[1] < outRect.bottom) {
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, loc[1]);
                } else {
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, activity.getResources().getDisplayMetrics().heightPixels - (loc[1] - chatFragment.getView().findViewById(R.id.edit_text).getHeight()));
                }
            }
            else
            if (activity.gameLoop.currentScreen != null && (activity.gameLoop.currentScreen instanceof GameTableScreen))
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, TableSeatFragment.screenHeight - ((GameTableScreen) activity.gameLoop.currentScreen).tableHeight() + TableSeatFragment.scaledSize(2, 320));
            else
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, TableSeatFragment.scaledSize(2, 320));
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // From API 25 the toast view's mContext field is swapped by reflection for a
                // ToastContextWrapper around the application context. Any failure leaves the view
                // unchanged.
                if (Build.VERSION.SDK_INT >= 25) {
                    try {
                        Field fieldContexts = View.class.getDeclaredField("mContext");
                        fieldContexts.setAccessible(true);
                        fieldContexts.set(toast.getView(), new ToastContextWrapper(activity.getApplicationContext()));
                    } catch (Throwable ignored) {
                    }
                }
                toast.show();
            }
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs the game table, and does nothing when the table gives no page fragment for the player.
     * The old popup is replaced, and an open chat is removed and added again after the popup, so
     * the chat stays drawn on top in the container.
     */
    private void showPopup(int playerId) {
        Fragment gameFragment = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (gameFragment != null) {
            Fragment fragment = ((GameTableScreen) gameFragment).pageFragment(playerId);
            if (fragment == null)
                return;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment oldPopup = fragmentManager.findFragmentByTag("POPUP");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (oldPopup != null) {
                fragmentTransaction.remove(oldPopup);
            }
            Fragment chatFragment = findFragmentByTag("CHAT");
            if (chatFragment != null) {
                fragmentTransaction.remove(chatFragment);
            }
            fragmentTransaction.add(R.id.container, fragment, "POPUP");
            if (chatFragment != null) {
                fragmentTransaction.add(R.id.container, chatFragment, "CHAT");
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * The threshold comes from the remote config key "gamesToAskRating". A win with a live network
     * at or past it opens feedback, freezes the counter at -1 and starts no game. Otherwise the
     * counter grows unless frozen, the table is prepared, and a game screen is created only when
     * none exists. Example: a threshold of 5, gamesPlayed 5 and a win gives feedback, while a loss
     * counts the game as 6 and deals.
     */
    private void startNewGame() {
        if (GameSettings.gamesPlayed >= activity.getRemoteConfig().getLong("gamesToAskRating") && activity.activeTable.isWinner() && isNetworkAvailable()) {
            showDialog(new FeedbackDialog(true));
            GameSettings.gamesPlayed = -1;
            return;
        }
        if (GameSettings.gamesPlayed >= 0)
            GameSettings.gamesPlayed++;
        activity.activeTable.prepareGame();
        if (activity.getSupportFragmentManager().findFragmentByTag("GAME") == null)
            replaceScreen(new GameTableScreen(), "GAME");
    }

    /**
     * Starts the target in its own task, clears activities above it, and includes packages in the
     * stopped state when resolving.
     */
    private void addNoHistoryFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    /**
     * An unmeasured popup is measured without limits, and layout stops if either size is still
     * zero. Margins change and layout is requested only when the centred position differs. Because
     * onGlobalLayout posts this after every layout pass, an unchanged position ends the cycle
     * instead of looping.
     */
    private void updatePopupLayout() {
        Fragment popupFragment = activity.getSupportFragmentManager().findFragmentByTag("POPUP");
        Fragment gameFragment = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (popupFragment != null && gameFragment != null && popupFragment.getView() != null) {
            View popupView = popupFragment.getView();
            if (popupView.getMeasuredWidth() == 0 || popupView.getMeasuredHeight() == 0)
                popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (popupView.getMeasuredWidth() == 0 || popupView.getMeasuredHeight() == 0)
                return;
            int[] centeredPosition = ((GameTableScreen) gameFragment).centeredPosition(popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) popupView.getLayoutParams();
            if (centeredPosition[0] != layoutParams.leftMargin || centeredPosition[1] != layoutParams.topMargin) {
                layoutParams.setMargins(centeredPosition[0], centeredPosition[1], 0, 0);
                popupView.requestLayout();
            }
        }
    }

    /**
     * The filter view becomes visible and clickable so touches land on it, and a menu canvas
     * screen is told to filter clicks as well.
     */
    private void showFilterClicks() {
        View filterView = activity.findViewById(R.id.filter_clicks);
        if (filterView != null) {
            filterView.setVisibility(View.VISIBLE);
            filterView.setClickable(true);
        }
        if (activity.gameLoop.currentScreen != null && (activity.gameLoop.currentScreen instanceof MainMenuFragment)) {
            ((MainMenuFragment) activity.gameLoop.currentScreen).filterClicks = true;
        }
    }

    /**
     * The footer carries the app name, version, device model and build fingerprint. If the package
     * info cannot be read, the text stays empty and no TEXT extra is sent. A mailto SENDTO chooser
     * is tried first, and when no activity is found a plain-text SEND with the address in EMAIL is
     * used instead. Any other failure is swallowed.
     */
    private void sendEmail(boolean appendDeviceInfo) {
        try {
            String text = "";
            try {
                text = "\n\n\n\n----------------\nSent from " + activity.getString(R.string.app_name) + " v." + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")";
            } catch (Exception ignored) {
            }
            Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "help@cardstudio.example", null));
            if (text.length() > 0)
                emailIntent.putExtra("android.intent.extra.TEXT", text);
            addNoHistoryFlags(emailIntent);
            try {
                activity.startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
                return;
            } catch (ActivityNotFoundException e) {
                Intent emailIntent2 = new Intent("android.intent.action.SEND");
                emailIntent2.setType("text/plain");
                emailIntent2.putExtra("android.intent.extra.EMAIL", new String[]{"help@cardstudio.example"});
                if (text.length() > 0) {
                    emailIntent2.putExtra("android.intent.extra.TEXT", text);
                }
                addNoHistoryFlags(emailIntent2);
                activity.startActivity(Intent.createChooser(emailIntent2, null));
                return;
            }
        } catch (Exception e2) {
        }
    }

    private void hideAd() {
        // Resetting adType makes the next showAd rebuild. The view itself stays in the cache.
        adType = -1;
        if (adView == null)
            return;
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        adView = null;
    }

    private void hideNeedPermission() {
        permissionPopup.dismiss();
    }

    /**
     * getPackageInfo throws when the package is unknown to the package manager, which is read as
     * not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Answers false when there is no connectivity service, no active network, or any throwable
     * along the way.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = null;
            if (cm != null)
                activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
                return activeNetworkInfo.isAvailable();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Orders by pixel width and then by pixel height, for the sort in showAd.
     */
    private int compareAdSizes(AdSize adSize1, AdSize adSize2) {
        int widthResult = adSize1.getWidthInPixels(activity) - adSize2.getWidthInPixels(activity);
        if (widthResult != 0)
            return widthResult;
        return adSize1.getHeightInPixels(activity) - adSize2.getHeightInPixels(activity);
    }

    /**
     * Opens the system app details settings for the package named in the URI, then dismisses the
     * permission popup.
     */
    private void openAppSettings(View view) {
        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.cyvanor.hearts")));
        permissionPopup.dismiss();
    }

    private void loadInterstitial() {
        if (activity.sessionManager.areAdsEnabled())
            interstitialAds.loadAds();
    }

    /**
     * Every top-level fragment and its direct child fragments that implement SelectionListener get
     * onSelected. Deeper descendants are not visited.
     */
    public void notifyPlayerChanges(int playerId) {
        List fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Iterator it = fragments.iterator();
            while (it.hasNext()) {
                Fragment fragment = (Fragment) it.next();
                if (fragment != null && (fragment instanceof SelectionListener))
                    ((SelectionListener) fragment).onSelected(playerId);
                if (fragment != null) {
                    List children = fragment.getChildFragmentManager().getFragments();
                    if (children != null) {
                        Iterator childIt = children.iterator();
                        while (childIt.hasNext()) {
                            Fragment child = (Fragment) childIt.next();
                            if (child != null && (child instanceof SelectionListener))
                                ((SelectionListener) child).onSelected(playerId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only top-level fragments are notified, unlike notifyPlayerChanges.
     */
    public void notifyRoomChanges(int roomId) {
        // A zero-id notification ends the coalescing window started in postAction, before the
        // listeners read the rooms, so a change posted while they run is handled again.
        if (roomId == 0)
            roomChangePending = false;
        List fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Iterator fit = fragments.iterator();
            while (fit.hasNext()) {
                Fragment fragment = (Fragment) fit.next();
                if (fragment != null && (fragment instanceof RoomListListener))
                    ((RoomListListener) fragment).onRoomListChanged(roomId);
            }
        }
    }

    /**
     * The removal commits asynchronously, so the removed fragment can still appear in the list and
     * is skipped explicitly. Among the container fragments, any BaseFragment counts as an overlay
     * and any fragment that is neither the table nor the popup counts as a screen. The table is
     * resumed only when it is the sole screen left. Example: table, popup and a chat being removed
     * resumes the table, while table and settings do not.
     */
    public void resumeGameScreen(Fragment excepted) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(excepted);
        transaction.commitAllowingStateLoss();
        List fragments = activity.getSupportFragmentManager().getFragments();
        boolean inGame = false;
        boolean noScreens = true;
        boolean overlays = false;
        if (fragments != null) {
            Iterator it = fragments.iterator();
            while (it.hasNext()) {
                Fragment fragment = (Fragment) it.next();
                if (fragment != null && fragment != excepted && fragment.getId() == R.id.container) {
                    overlays |= fragment instanceof BaseFragment;
                    if (fragment instanceof GameTableScreen)
                        inGame = true;
                    else {
                        if (fragment.getTag() == null || fragment.getTag().compareTo("POPUP") != 0)
                            noScreens = false;
                    }
                }
            }
        }
        // The canvas screen takes touches again once no view screen is left above it.
        if (!overlays)
            hideFilterClicks();
        if (inGame && noScreens) {
            Fragment gameFragment = activity.getSupportFragmentManager().findFragmentByTag("GAME");
            if (gameFragment != null)
                gameFragment.onResume();
        }
    }

    /**
     * Looks only in the top-level manager, unlike findFragmentByTag below, and then clears that
     * fragment through resumeGameScreen.
     */
    public void removeFragmentByTag(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            resumeGameScreen(fragment);
        }
    }

    public void showFragmentInContainer(FragmentTransaction transaction, int id, Fragment fragment) {
        attachFragment(transaction, id, fragment, null);
    }

    /**
     * The game screen gets its fullscreen mode, and every other screen brings back the system UI.
     * Every existing fragment with this container id is removed before the new one is added.
     */
    public void attachFragment(FragmentTransaction transaction, int id, Fragment fragment, String tag) {
        if (fragment instanceof GameTableScreen)
            ((GameTableScreen)fragment).applyFullscreen(activity);
        else {
            if (activity.gameView != null)
                activity.gameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Every fragment already in the target container is removed in the same transaction that
        // adds the new one, so the swap lands in one commit.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Iterator it = fragments.iterator();
            while (it.hasNext()) {
                Fragment other = (Fragment) it.next();
                if (other != null && other.getId() == id)
                    transaction.remove(other);
            }
        }
        transaction.add(id, fragment, tag);
    }

    /**
     * The container's background is rebuilt as a gradient from the current background color
     * setting.
     */
    public void updateBackground() {
        setViewBackground(activity.findViewById(R.id.container), BitmapCache.createGradient(GameSettings.backgroundColor));
    }

    /**
     * Walks the view tree, giving each TextView and StatsView the shared typeface and recursing
     * into each ViewGroup. A seekbar value label also gets a fitted text size and a minimum width.
     */
    public void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView)view).setTypeface(typeface);
            if (view.getId() == R.id.seekbar_value) {
                TextView valueView = (TextView)view;
                // A label that already has a minimum width keeps it, so styling the same view
                // again changes only its typeface.
                if (valueView.getMinWidth() > 0)
                    return;
                // The text size starts at 14 and drops by one while "100" is taller than 80% of
                // the progress drawable's intrinsic height, stopping at 3. Example: a 40 px
                // drawable allows 32 px, so a size whose digits measure 35 px steps down.
                if (seekbarTextSize <= 0) {
                    int possibleHeight = TableSeatFragment.loadDrawable(activity, R.drawable.progressbar_window_auto_mirrored).getIntrinsicHeight() * 8 / 10;
                    String str = String.format("%d", 100);
                    Rect boundsRect = new Rect();
                    seekbarTextSize = 14;
                    boolean foundSize = false;
                    while (seekbarTextSize > 3 && !foundSize) {
                        valueView.setTextSize(seekbarTextSize);
                        valueView.getPaint().getTextBounds(str, 0, str.length(), boundsRect);
                        if (boundsRect.height() > possibleHeight) {
                            seekbarTextSize--;
                        } else
                            foundSize = true;
                    }
                    // The label is measured with "100" and then with a two-digit percentage in the
                    // device locale's format. It is then given back its old text.
                    String oldText = (String)valueView.getText();
                    valueView.setText(str);
                    view.measure(-1, -1);
                    seekbarMinWidth = view.getMeasuredWidth();
                    NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    percentFormat.setMaximumFractionDigits(0);
                    valueView.setText(percentFormat.format(0.99));
                    view.measure(-1, -1);
                    seekbarMinWidthProgress = view.getMeasuredWidth();
                    valueView.setText(oldText);
                }
                valueView.setTextSize(seekbarTextSize);
                // A label inside the progress container gets the percentage width, and any other
                // label gets the plain number width.
                valueView.setMinWidth((((View) view.getParent()).getId() == R.id.progress) ? seekbarMinWidthProgress : seekbarMinWidth);
            }
        }
        else
        if (view instanceof StatsView)
            ((StatsView)view).setTypeface(typeface);
        else
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int childCount = group.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                applyTypeface(child);
            }
        }
    }

    public int getStateId() {
        return stateId;
    }

    /**
     * Runs after each frame: dialogs that were shown and have closed leave the queue.
     */
    public void update() {
        // Walks backwards so removals do not shift entries not yet visited. A dialog whose Dialog
        // object does not exist yet stays queued, and each removal bumps stateId.
        synchronized (dialogs) {
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                DialogFragment dialog = (DialogFragment) dialogs.get(i);
                if (dialog.isRemoving() || (dialog.getDialog() != null && !dialog.getDialog().isShowing())) {
                    dialogs.remove(i);
                    stateId++;
                }
            }
        }
    }

    public void showDialog(DialogFragment dialogFragment) {
        enqueueDialog(dialogFragment, null);
    }

    public void pushScreen(Fragment fragment) {
        replaceScreen(fragment, null);
    }

    public void openFragment(Fragment fragment) {
        addFragment(fragment, null);
    }

    /**
     * Overlays the fragment without removing anything from the container and brings back the
     * system UI. The two-argument setCustomAnimations call replaces the four set by
     * beginScreenTransaction and leaves no pop animations.
     */
    public void addFragment(Fragment fragment, String tag) {
        if (activity.gameView != null)
            activity.gameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (fragment instanceof BaseFragment)
            showFilterClicks();
        else
            hideFilterClicks();
        FragmentTransaction beginScreenTransaction = beginScreenTransaction(activity.getSupportFragmentManager(), fragment, false);
        beginScreenTransaction.setCustomAnimations(R.anim.fast_open, R.anim.close);
        beginScreenTransaction.add(R.id.container, fragment, tag);
        beginScreenTransaction.commitAllowingStateLoss();
    }

    public void postAction(Screen action, Object obj) {
        // The zero-id room change is coalesced: the first one is accepted and later ones are
        // dropped until notifyRoomChanges(0) clears the flag. Called on the main thread, the
        // change runs inline and the flag clears at once.
        if (action == Screen.ROOM_CHANGES && obj.equals(0)) {
            if (roomChangePending == true)
                return;
            roomChangePending = true;
        }
        // On the main thread, actions run inline except DISPLAY_AD, UPDATE_POPUP and
        // SHOW_INTERSTITIAL, which always wait for a later loop turn. Calls from any other thread
        // are always posted.
        if (Looper.getMainLooper() == Looper.myLooper() && action != Screen.DISPLAY_AD && action != Screen.UPDATE_POPUP && action != Screen.SHOW_INTERSTITIAL) {
            handleAction(action, obj);
            return;
        }
        Message msg = handler.obtainMessage(action.ordinal());
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * A canvas screen counts as shown when any top-level fragment is a TableSeatFragment. Full
     * replacements pause the game view and animate with the slower open animation only when
     * neither the shown screens nor the new one is a canvas screen. Overlays always animate with
     * fast_open.
     */
    public FragmentTransaction beginScreenTransaction(FragmentManager fragmentManager, Fragment fragment, boolean replaceAll) {
        boolean canvasScreenShown = false;
        List fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Iterator it = fragments.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (it.next() instanceof TableSeatFragment) {
                        canvasScreenShown = true;
                        break;
                    }
                }
                else
                    break;
            }
        }
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        if (replaceAll)
            activity.gameView.pause();
        if (!replaceAll || !canvasScreenShown && !(fragment instanceof TableSeatFragment)) {
            int openAnimId;
            if (replaceAll) {
                openAnimId = R.anim.open;
            } else {
                openAnimId = R.anim.fast_open;
            }
            beginTransaction.setCustomAnimations(openAnimId, R.anim.close, openAnimId, R.anim.close);
        }
        return beginTransaction;
    }

    /**
     * A first run with lastVersion 0 or below gets the welcome text. whatsNewEntries holds pairs
     * of a version number and a string resource, and entries newer than lastVersion are formatted
     * with "1.%d" and joined by a separator. Example: lastVersion 40 with pairs 38, 41 and 42
     * keeps the notes for 1.41 and 1.42 under the heading. With no notes the result is null.
     */
    public String getWhatsNewText() {
        String whatsNew;
        int idx;
        if (GameSettings.lastVersion <= 0)
            return TextFormatter.format(activity.getString(R.string.WelcomeText));
        String notes = "";
        for (idx = 0; idx < CardSizeTable.whatsNewEntries.length; idx += 2) {
            if (CardSizeTable.whatsNewEntries[idx] > GameSettings.lastVersion) {
                String versionText = TextFormatter.format(String.format(activity.getString(CardSizeTable.whatsNewEntries[idx + 1]), String.format("1.%d", CardSizeTable.whatsNewEntries[idx])));
                if (versionText != null && versionText.length() > 0) {
                    if (notes.length() > 0)
                        notes = notes + "\n\n----------------\n\n";
                    notes = notes + versionText;
                }
            }
        }
        if (notes.length() > 0)
            whatsNew = activity.getString(R.string.WhatsNew) + "\n\n" + notes;
        else
            whatsNew = null;
        return whatsNew;
    }

    /**
     * Destroys each cached banner and drops the cache and the current banner, detaches the
     * interstitial manager, deletes the share image, and removes every queued handler message so
     * no pending action runs afterwards.
     */
    public void releaseAds() {
        if (adViewCache != null) {
            Iterator it = adViewCache.values().iterator();
            while (it.hasNext()) {
                BannerAdView ad = (BannerAdView)it.next();
                if (ad != null)
                    try {
                        ad.destroyAds();
                    } catch (Exception ignored) {
                    }
            }
            adViewCache = null;
            adView = null;
        }
        if (interstitialAds != null) {
            interstitialAds.detach();
            interstitialAds = null;
        }
        try {
            File shareImage = getShareImageFile();
            if (shareImage.exists())
                shareImage.delete();
        }
        catch (Exception ignored) {
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hides the filter view so touches reach the views beneath, and clears the menu canvas
     * screen's click filtering.
     */
    public void hideFilterClicks() {
        View filterView = activity.findViewById(R.id.filter_clicks);
        if (filterView != null) {
            filterView.setVisibility(View.GONE);
            filterView.setClickable(false);
        }
        if (activity.gameLoop.currentScreen != null && (activity.gameLoop.currentScreen instanceof MainMenuFragment))
            ((MainMenuFragment) activity.gameLoop.currentScreen).filterClicks = false;
    }

    /**
     * Searches the top-level manager first and then one level of child managers, returning the
     * first match.
     */
    public Fragment findFragmentByTag(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
            return fragment;
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            Iterator it = fragments.iterator();
            while (it.hasNext()) {
                fragment = (Fragment)it.next();
                if (fragment != null) {
                    Fragment found = fragment.getChildFragmentManager().findFragmentByTag(tag);
                    if (found != null)
                        return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives 0 when no banner is attached.
     */
    public int getAdBottom() {
        return adView != null ? adView.getBottom() : 0;
    }

    public int adRight() {
        return adView != null ? adView.getRight() : 0;
    }

    @Override
    public void onGlobalLayout() {
        // Always posted and never run inline, so the popup is re-centred after the current layout
        // pass has finished.
        postAction(Screen.UPDATE_POPUP, 0);
    }

    /**
     * The photo pick request: a successful result opens the crop screen for the returned image. Otherwise,
     * when disconnected, it goes back through the menu to the online screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AvatarPickerFragment.REQUEST_PICK_PHOTO) {
            // The fragment currently in the container is handed to the crop screen together with
            // the picked image's URI.
            if (resultCode == Activity.RESULT_OK)
                pushScreen(new AvatarCropFragment(activity.getSupportFragmentManager().findFragmentById(R.id.container), data.getData()));
            else
                if (!activity.networkClient.smartFox.isConnected()) {
                    activity.showScreen(Screen.MENU);
                    activity.showScreen(Screen.ONLINE);
                }
        }
    }

    /**
     * Only the attached banner is paused, and the cached views are left as they are.
     */
    public void onPauseAd() {
        if (adView != null)
            adView.pauseAds();
    }

    /**
     * Resumes only the attached banner. A banner removed by hideAd is not resumed here.
     */
    public void onResumeAd() {
        if (adView != null)
            adView.resumeAds();
    }
}
