/*
 * Drives the app's GameState network client end to end against an in-process LocalServer. start
 * builds MainActivity, points the remote-config serverURL at a host unique to the test, and opens
 * the server there. Each test then acts through the UI or the client, and uses Host.until to wait
 * for screens (fragments), client fields or server records to change. Other opens further SmartFox
 * connections as extra players and collects the events they receive so assertions can read them.
 * finish destroys the activity and resets the static settings, so the next test starts as a fresh
 * install.
 */
package game.player;

import static com.cyvanor.hearts.Host.resetSettings;
import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ads.Screen;
import app.game.GameRules;
import app.game.GameSettings;
import app.screens.ChatFragment;
import app.screens.ChatLanguageFragment;
import app.screens.ConnectionErrorDialog;
import app.screens.InvitationDialog;
import app.screens.LeaderboardFragment;
import app.screens.LoginScreen;
import app.screens.MessageDialog;
import app.screens.OkDialogFragment;
import app.screens.ProfileScreen;
import app.screens.RatedLobbyFragment;
import app.screens.RoomFragment;
import app.screens.RoomListFragment;
import app.screens.SearchResultsFragment;
import app.screens.TakeSeatDialogFragment;
import app.screens.TermsDialog;
import app.screens.UpdateVersionDialog;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.AvatarPickerFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sfs2x.client.LocalServer;
import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.entities.variables.SFSRoomVariable;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.ObjectMessageRequest;
import sfs2x.client.requests.PrivateMessageRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;
import sfs2x.client.requests.SetRoomVariablesRequest;
import sfs2x.client.requests.invitation.InviteUsersRequest;

/** The online client as the app joins it: MainActivity's networkClient against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private GameState client;
  /**
   * Made unique to each start through System.nanoTime, so no two tests share a server.
   */
  private String host;
  /**
   * Read for accounts and their mail, and written for roles and for the settings that the login
   * answer carries.
   */
  private LocalServer server;

  /** Another player: a second SmartFox client of the same server, registered and logged in. */
  private final class Other {
    final SmartFox sfs = new SmartFox();
    /**
     * A list that received() can iterate while more events are still being added.
     */
    final List<BaseEvent> events = new CopyOnWriteArrayList<>();
    final int id;

    Other(String email, String nickname) {
      // The listeners are added before connecting, so no message that arrives early is lost.
      for (String type : new String[]{SFSEvent.PUBLIC_MESSAGE, SFSEvent.PRIVATE_MESSAGE, SFSEvent.OBJECT_MESSAGE,
          SFSEvent.INVITATION_REPLY})
        sfs.addEventListener(type, events::add);
      sfs.connect(host, 9933);
      // Registration goes through the server's extension with the fixed password pw, and the login
      // then uses that password in the Hearts zone; id is read from the player's own user right
      // after.
      sfs.send(new ExtensionRequest("register", params("e", email, "n", nickname, "p", "pw"), null));
      sfs.send(new LoginRequest(email, "pw", "Hearts", null));
      id = GameState.userId(sfs.getMySelf());
    }

    /** The "message" (or, for table messages, the bytes) of the events of this type. */
    List<Object> received(String type) {
      List<Object> list = new ArrayList<>();
      for (BaseEvent e : events)
        if (e.getType().equals(type)) {
          // Invitation replies carry their answer under reply; all other event types carry it
          // under message.
          Object m = e.getArguments().get(type.equals(SFSEvent.INVITATION_REPLY) ? "reply" : "message");
          // An ISFSObject is reduced to the first byte of its d array, so a table message {12,
          // ...} is listed as (byte) 12; text stays a String.
          list.add(m instanceof ISFSObject ? ((ISFSObject) m).getByteArray("d")[0] : m);
        }
      return list;
    }
  }

  private static ISFSObject params(String... pairs) {
    ISFSObject o = new SFSObject();
    // Arguments are key, value pairs: ("e", x, "n", y) gives {e: x, n: y}. An odd count throws at
    // the last key.
    for (int i = 0; i < pairs.length; i += 2) o.putUtfString(pairs[i], pairs[i + 1]);
    return o;
  }

  /** Starts the app and points its serverURL setting at a server of this test alone. */
  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    client = activity.networkClient;
    host = "server" + System.nanoTime() + ".example";
    FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
    Map<String, Object> defaults = new HashMap<>();
    // These keys keep their current values in the new defaults; only serverURL is changed.
    for (String key : new String[]{"adTimeout", "adBannerIDs", "adInterstitialIDs", "adBannerAccelerated", "adBannerReuse",
        "gamesToAskRating", "serverSSL"})
      defaults.put(key, config.getString(key));
    defaults.put("serverURL", host);
    config.setDefaultsAsync(defaults);
    // Opened at the same host the app was just pointed at.
    server = LocalServer.at(host);
  }

  @After
  public void finish() {
    // Skipped when the test has already destroyed the activity it last built.
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    // a start that read a settings file leaves its settings behind for the other tests' first starts
    resetSettings();
  }

  private <T> T find(Class<T> type) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments())
      if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) return type.cast(f);
    return null;
  }

  private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
    // Fails the test unless the fragment and its view both exist within 30 seconds.
    assertTrue(until(() -> find(type) != null && find(type).getView() != null, 30_000));
    return find(type);
  }

  private String toast() {
    Toast toast = ShadowToast.getLatestToast();
    // Empty when no toast has been shown; otherwise the text view inside the toast's own view is
    // read.
    return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
  }

  private void type(View root, int id, String text) {
    ((EditText) root.findViewById(id)).setText(text);
  }

  private boolean onlineMenuShown() {
    return client.isLoggedIn() && find(ProfileScreen.class) != null && find(LoginScreen.class) == null
        && activity.getSupportFragmentManager().findFragmentByTag("CONNECTING") == null;
  }

  /** Registers and logs in as TermsDialog does once the terms are accepted. */
  private void logInAsAnn() throws InterruptedException {
    // The arguments are email, nickname and password, in that order.
    client.acceptTerms("ann@example.com", "Ann", "secret");
    assertTrue(until(this::onlineMenuShown, 30_000));
  }

  @Test
  public void registersLogsOutLogsInFromTheSavedAccountRecoversAndDeletes() throws Exception {
    start();
    activity.showScreen(Screen.ONLINE);
    View login = shown(LoginScreen.class).getView();
    login.findViewById(R.id.button_register).performClick();
    // Typed with a leading space and capitals; the saved account name asserted below is trimmed
    // and in lower case.
    type(login, R.id.edit_email, " Ann@Example.com");
    type(login, R.id.edit_nickname, "Ann");
    type(login, R.id.edit_password, "secret");
    login.findViewById(R.id.button_register).performClick();
    shown(TermsDialog.class).getView().findViewById(R.id.button_yes).performClick();
    assertTrue(until(this::onlineMenuShown, 30_000));
    int ann = client.myPlayerId();
    assertEquals("Ann", client.nameOf(ann));
    assertEquals(1, client.accountStore.count());
    assertEquals("ann@example.com", client.accountStore.getFriend(0).name);

    activity.showScreen(Screen.SIGN_OUT);
    assertFalse(client.isLoggedIn());
    assertFalse(client.smartFox.isConnected());

    // The saved account is the first row of the list; its login button logs in with it.
    activity.showScreen(Screen.ONLINE);
    ListView accounts = shown(LoginScreen.class).getView().findViewById(R.id.accounts_list);
    // Two rows with one account saved; the second row's login button is the one used for deletion
    // below.
    assertTrue(until(() -> accounts.getChildCount() == 2, 30_000));
    accounts.getChildAt(0).findViewById(R.id.button_login_with_account).performClick();
    assertTrue(until(this::onlineMenuShown, 30_000));
    assertEquals(ann, client.myPlayerId());

    // A wrong password: the server's error in a dialog over the login screen; the saved password stays.
    client.login("ann@example.com", "wrong");
    assertTrue(until(() -> find(OkDialogFragment.class) != null, 30_000));
    assertFalse(client.isLoggedIn());
    assertFalse(client.isLoginPending());
    assertEquals("secret", client.accountStore.getFriend(0).password);

    // Password recovery mails the password (the login screen's list changes on the UI thread);
    // logging in with it saves the account again.
    List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
    ((ListView) find(LoginScreen.class).getView().findViewById(R.id.accounts_list)).getAdapter().registerDataSetObserver(
        new DataSetObserver() {
          @Override
          public void onChanged() {
            // Records, for each change, whether it ran on the main looper; the assert below
            // expects exactly one change, and on that looper.
            onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
          }
        });
    client.recoverPassword("ann@example.com");
    assertTrue(until(() -> toast().startsWith("A mail with your password"), 30_000));
    assertEquals(List.of(true), onUiThread);
    // The first mail on the account is the recovery mail.
    assertEquals("Your password: secret", server.account("ann@example.com").mail().get(0));
    client.login("ann@example.com", "secret");
    assertTrue(until(this::onlineMenuShown, 30_000));
    assertEquals(1, client.accountStore.count());

    // Deletion from the login form: the first press mails a code, the second with the code deletes.
    activity.showScreen(Screen.SIGN_OUT);
    activity.showScreen(Screen.ONLINE);
    LoginScreen form = shown(LoginScreen.class);
    ListView rows = form.getView().findViewById(R.id.accounts_list);
    assertTrue(until(() -> rows.getChildCount() == 2, 30_000));
    rows.getChildAt(1).findViewById(R.id.button_login_with_account).performClick();
    // Pressed once before the email is typed and once after it; by the second press the server
    // holds a second mail that carries the code.
    form.getView().findViewById(R.id.button_delete_from_server).performClick();
    type(form.getView(), R.id.edit_email, "ann@example.com");
    form.getView().findViewById(R.id.button_delete_from_server).performClick();
    assertTrue(until(() -> server.account("ann@example.com").mail().size() == 2, 30_000));
    String mail = server.account("ann@example.com").mail().get(1);
    // The code is the mail's last space-separated word.
    type(form.getView(), R.id.edit_code, mail.substring(mail.lastIndexOf(' ') + 1));
    form.getView().findViewById(R.id.button_delete_from_server).performClick();
    // Both sides must forget the account: the server's record and the local store.
    assertTrue(until(() -> server.account("ann@example.com") == null && client.accountStore.count() == 0, 30_000));
  }

  @Test
  public void chatsBuddiesLeaderboardAndSearchReachTheOtherPlayer() throws Exception {
    start();
    logInAsAnn();
    int ann = client.myPlayerId();
    Other bob = new Other("bob@example.com", "Bob");

    // Public chat: a line from before Ann joined comes as history, later lines both ways.
    bob.sfs.send(new JoinRoomRequest("Chat", "", null, false));
    // Said before the app's player joins the room, so the single line counted next can only arrive
    // as history.
    bob.sfs.send(new PublicMessageRequest("early", null, bob.sfs.getRoomByName("Chat")));
    client.joinChatRoom("Chat");
    List<ChatMessage> chat = client.getRoomChat("Chat").messages;
    assertTrue(until(() -> chat.size() == 1, 30_000));
    bob.sfs.send(new PublicMessageRequest("hello", null, bob.sfs.getRoomByName("Chat")));
    assertTrue(until(() -> chat.size() == 2, 30_000));
    assertEquals("early", chat.get(0).text);
    assertEquals("hello", chat.get(1).text);
    assertEquals(bob.id, chat.get(1).senderId);
    client.sendRoomMessage("Chat", "hi Bob");
    assertTrue(bob.received(SFSEvent.PUBLIC_MESSAGE).contains("hi Bob"));

    // Private chat: an unread line from Bob, an answer that Bob gets.
    ISFSObject to = new SFSObject();
    to.putInt("to", ann);
    // The recipient is addressed by the "to" player id in the parameters. User names on the server
    // are player ids as strings, hence the lookup of "" + ann.
    bob.sfs.send(new PrivateMessageRequest("psst", bob.sfs.getUserManager().getUserByName("" + ann).getId(), to));
    // Private chats are kept in groups, keyed by the other player's id.
    assertTrue(until(() -> client.groups.containsKey(bob.id), 30_000));
    client.sendPrivateMessage(bob.id, "yes?");
    PrivateChat history = client.groups.get(bob.id);
    assertTrue(until(() -> history.messages.size() == 2, 30_000));
    assertEquals("psst", ((ChatMessage) history.messages.get(0)).text);
    // Only the received line counts as unread; the player's own answer does not.
    assertEquals(1, history.unreadCount);
    assertTrue(bob.received(SFSEvent.PRIVATE_MESSAGE).contains("yes?"));

    // Buddies and the black list.
    client.addFriend(bob.id);
    assertTrue(client.isFriend(bob.id));
    assertEquals(1, client.getOnlineState(bob.id));
    // Stop-listing drops the friendship and blocks messages, and removeFriend below lifts the
    // stop-list entry too.
    client.addToStopList(bob.id);
    assertTrue(client.isStopListed(bob.id));
    assertFalse(client.isFriend(bob.id));
    assertFalse(client.canMessage(bob.id));
    client.removeFriend(bob.id);
    assertFalse(client.isStopListed(bob.id));
    assertTrue(client.canMessage(bob.id));

    // The leaderboard and player search, answered from the server's accounts.
    activity.showScreen(Screen.LEADERBOARD);
    ListView players = shown(LeaderboardFragment.class).getView().findViewById(R.id.players);
    assertTrue(until(() -> players.getAdapter() != null && players.getAdapter().getCount() == 2, 30_000));
    // leaderboard holds player ids in rank order, and the app's player ranks first.
    assertEquals(List.of(ann, bob.id), client.leaderboard);
    assertEquals(1, client.myRank);
    // A match opens the search results, while a search with no match ends in an OK dialog instead.
    client.searchByName("bo");
    shown(SearchResultsFragment.class);
    assertEquals("Bob", client.nameOf(bob.id));
    client.searchByName("nobody");
    assertTrue(until(() -> find(OkDialogFragment.class) != null, 30_000));
  }

  /** Bob creates his friendly table for four with the default rules, not started, open to that many watchers. */
  private static void createTable(Other bob, int watchers) {
    RoomSettings settings = new RoomSettings("Bob's table");
    settings.setGroupId("Friendly_Games");
    // setGame marks it as a game room; "s" starts false and is set true later to start the game.
    settings.setGame(true);
    // Max users are the four seats, and max spectators are the watchers.
    settings.setMaxUsers(4);
    settings.setMaxSpectators(watchers);
    ISFSObject rules = new SFSObject();
    rules.putByteArray("u", new GameRules().toBytes());
    settings.setVariables(List.of(new SFSRoomVariable("u", rules), new SFSRoomVariable("r", 0), new SFSRoomVariable("s", false)));
    // The true flag joins bob to his new room.
    bob.sfs.send(new CreateRoomRequest(settings, true, null));
  }

  @Test
  public void aFriendlyRoomIsSeenJoinedAndItsTableCarriesMessagesBothWays() throws Exception {
    start();
    logInAsAnn();
    Other bob = new Other("bob@example.com", "Bob");
    activity.showScreen(Screen.FRIENDLY_GAMES);
    ListView rooms = shown(RoomListFragment.class).getView().findViewById(R.id.room_list);

    createTable(bob, 0);
    // The room list updates on its own once bob creates the table.
    assertTrue(until(() -> rooms.getAdapter().getCount() == 1, 30_000));

    // Ann opens it from the list and joins; then leaves, and Bob's invitation brings her back.
    rooms.performItemClick(null, 0, 0);
    shown(RoomFragment.class).getView().findViewById(R.id.button_join).performClick();
    assertTrue(until(() -> client.currentRoom != null && client.isSeated, 30_000));
    assertEquals("Bob's table", client.currentRoom.getName());
    // Back from a seated room leaves it; the wait checks the room, its screen and the online menu
    // together.
    activity.onBackPressed();
    assertTrue(until(() -> client.currentRoom == null && find(RoomFragment.class) == null && onlineMenuShown(), 30_000));
    Room table = bob.sfs.getRoomByName("Bob's table");
    ISFSObject invitation = new SFSObject();
    // The invitation carries the room id under i.
    invitation.putInt("i", table.getId());
    invitation.putUtfString("p", "");
    List<Object> invited = new ArrayList<>();
    // Invitees are named by player id as a string, which is the user name on the server.
    invited.add(String.valueOf(client.myPlayerId()));
    // 30 is the number of seconds given to answer.
    bob.sfs.send(new InviteUsersRequest(invited, 30, invitation));
    // Accepting opens the room screen for the invited room, which still needs its join button.
    shown(InvitationDialog.class).getView().findViewById(R.id.button_yes).performClick();
    RoomFragment invitedTo = shown(RoomFragment.class);
    assertEquals(table.getId(), invitedTo.room.getId());
    invitedTo.getView().findViewById(R.id.button_join).performClick();
    assertTrue(until(() -> client.currentRoom != null && client.isSeated, 30_000));

    // Bob starts the game: Ann's table opens with Bob three seats on (Bob seat 1, Ann seat 2).
    List<RoomVariable> start = new ArrayList<>();
    start.add(new SFSRoomVariable("s", true));
    bob.sfs.send(new SetRoomVariablesRequest(start, table));
    assertTrue(until(() -> client.atTable && activity.getSupportFragmentManager().findFragmentByTag("GAME") != null, 30_000));
    // seatPlayers counts from the player's own seat.
    assertEquals(bob.id, client.seatPlayers[3]);

    // Bob's table messages reach Ann's table: a chat line in his bubble, and a player leaving.
    bob.sfs.send(new PublicMessageRequest("gl hf", null, table));
    // Row 3 of chatMessages is bob's seat, the same index as in seatPlayers.
    assertTrue(until(() -> activity.table.chatMessages != null && "gl hf".equals(activity.table.chatMessages[3][2]), 30_000));
    ISFSObject left = new SFSObject();
    left.putByteArray("d", new byte[]{2, 1});
    bob.sfs.send(new ObjectMessageRequest(left, table, null));
    assertTrue(until(() -> activity.table.leftPlayer == 1, 30_000));
    // And Ann's reach Bob.
    activity.table.sendReadyForNextRound();
    assertTrue(bob.received(SFSEvent.OBJECT_MESSAGE).contains((byte) 12));

    // At the table an invitation is refused without asking.
    bob.sfs.send(new InviteUsersRequest(invited, 30, invitation));
    assertTrue(until(() -> bob.received(SFSEvent.INVITATION_REPLY).size() == 1, 30_000));
    assertNull(find(InvitationDialog.class));

    // Leaving the table as the table screen does; the friendly rooms open again for the next game.
    client.leaveTable();
    // After leaving, this screen returns to the online menu before the friendly rooms are opened
    // again.
    activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
    assertTrue(until(this::onlineMenuShown, 30_000));
    activity.showScreen(Screen.FRIENDLY_GAMES);
    shown(RoomListFragment.class);
  }

  @Test
  public void anUnreachableServerAndALostConnectionAreShown() throws Exception {
    start();
    client.connectionEnabled = false;
    client.login("ann@example.com", "secret");
    shown(ConnectionErrorDialog.class);
    assertFalse(client.isLoginPending());

    client.connectionEnabled = true;
    // The error dialog is removed before the retry, so later waits for dialogs do not find it.
    activity.showScreen(Screen.REMOVE_DIALOGS);
    logInAsAnn();
    int ann = client.myPlayerId();
    Other moderator = new Other("mod@example.com", "Mod");
    // The moderator role is granted before the kick request, which names the kicked player by id.
    server.setRoles("mod@example.com", true, false);
    ISFSObject kick = new SFSObject();
    kick.putInt("id", ann);
    moderator.sfs.send(new ExtensionRequest("kick", kick, null));
    // A kick logs the player out and marks the client disconnected, and a message dialog shows it.
    shown(MessageDialog.class);
    assertFalse(client.isLoggedIn());
    assertTrue(client.disconnected);

    // onDestroy closes the client: it leaves the server; the saved account is there at the next start.
    client.login("ann@example.com", "secret");
    assertTrue(until(this::onlineMenuShown, 30_000));
    controller.pause().stop().destroy();
    // The moderator's user list is the server-side evidence that the client left.
    assertNull(moderator.sfs.getUserManager().getUserByName("" + ann));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The rebuilt activity has a new networkClient, which reads the saved account back.
    assertEquals(1, activity.networkClient.accountStore.count());
    assertEquals("secret", activity.networkClient.accountStore.getFriend(0).password);
  }

  // ---- limits and versions the login answer carries; the own avatar choice

  @Test
  public void aPublicChatLimitAboveThePlayersGamesRefusesTheCommonChat() throws Exception {
    start();
    // Set before logging in, since the login answer carries these settings; with 0 games played,
    // the chat screen gives way to the dialog.
    server.settings.put("pr", 3);
    logInAsAnn();
    activity.showScreen(Screen.CHAT);
    TextView text = shown(OkDialogFragment.class).getView().findViewById(R.id.text);
    assertEquals("You can chat in public after 3 games. Games played: 0.", text.getText().toString());
  }

  /** The text of the update dialog showing, or "". */
  private String updateOffer() {
    UpdateVersionDialog dialog = find(UpdateVersionDialog.class);
    return dialog == null || dialog.getView() == null ? "" : ((TextView) dialog.getView().findViewById(R.id.text)).getText().toString();
  }

  @Test
  public void aNewerVersionIsOfferedAndARequiredOneKeepsThePlayerOffline() throws Exception {
    start();
    server.settings.put("nv", GameSettings.CURRENT_VERSION + 1);
    logInAsAnn();
    assertTrue(until(() -> updateOffer().equals(activity.getString(R.string.UpdateAvailable)), 30_000));
    find(UpdateVersionDialog.class).getView().findViewById(R.id.button_no).performClick();
    activity.showScreen(Screen.SIGN_OUT);
    // Declining the optional update kept the session, so this login is made with the required
    // version also above the app's version.
    server.settings.put("rv", GameSettings.CURRENT_VERSION + 1);
    client.login("ann@example.com", "secret");
    assertTrue(until(() -> updateOffer().equals(activity.getString(R.string.UpdateRequired)), 30_000));
    // A required update leaves the login unfinished.
    assertFalse(client.isLoggedIn());
  }

  @Test
  public void aBundledAvatarChosenOnlineShowsHereAndReachesAnotherPlayer() throws Exception {
    start();
    logInAsAnn();
    int ann = client.myPlayerId();
    Other bob = new Other("bob@example.com", "Bob");
    activity.showScreenWithCode(Screen.CHOOSE_AVATARS, 0);
    // the first cell is the photo: the sixth avatar is avatar5
    ((GridView) shown(AvatarPickerFragment.class).getView().findViewById(R.id.avatars_grid)).performItemClick(null, 6, 6);
    assertTrue(until(() -> client.getAvatarKey(ann).equals("avatar5"), 30_000));
    // bob's copy of the user's variable "a" holds the avatar index, which shows the choice reached
    // the server.
    assertEquals(5, (int) bob.sfs.getUserManager().getUserByName("" + ann).getVariable("a").getIntValue());
  }

  // ---- The rated lobby as it fills, the seats of a started table, a chat room's earlier lines

  @Test
  public void theRatedLobbyOffersPlayOnceItFillsAfterYou() throws Exception {
    start();
    logInAsAnn();
    // A rated room for up to 100 users, made directly on the server; the app joins it by id with
    // no password.
    RoomSettings classic = new RoomSettings("Classic");
    classic.setGroupId("Rated_Games");
    classic.setMaxUsers(100);
    ISFSObject steps = new SFSObject();
    steps.putByteArray("t", new byte[]{3, 3, 3, 3, 3});
    classic.setVariables(List.of(new SFSRoomVariable("t", steps)));
    client.joinRoom(server.createRoom(classic).id, "");
    Button next = shown(RatedLobbyFragment.class).getView().findViewById(R.id.button_next);
    // The next button stays hidden while the app's player is alone, and becomes Play once three
    // more players join.
    assertEquals(View.INVISIBLE, next.getVisibility());
    for (String name : new String[]{"Bob", "Cid", "Dan"})
      new Other(name + "@example.com", name).sfs.send(new JoinRoomRequest("Classic", "", null, false));
    assertTrue(until(() -> next.getVisibility() == View.VISIBLE, 30_000));
    assertEquals(activity.getString(R.string.Play), next.getText().toString());
  }

  /** Bob hosts a table open to watchers, Cid takes seat 2, Ann watches it from the room screen, Bob starts. */
  private Other[] watchBobStartHisTable() throws InterruptedException {
    Other bob = new Other("bob@example.com", "Bob");
    Other cid = new Other("cid@example.com", "Cid");
    createTable(bob, 10);
    // cid joins before the table is listed and watched, so that seat is filled when the game
    // starts.
    cid.sfs.send(new JoinRoomRequest("Bob's table", "", null, false));
    activity.showScreen(Screen.FRIENDLY_GAMES);
    ListView rooms = shown(RoomListFragment.class).getView().findViewById(R.id.room_list);
    assertTrue(until(() -> rooms.getAdapter().getCount() == 1, 30_000));
    rooms.performItemClick(null, 0, 0);
    // Observe joins the room as a watcher, not as a player.
    shown(RoomFragment.class).getView().findViewById(R.id.button_observe).performClick();
    assertTrue(until(() -> client.currentRoom != null, 30_000));
    bob.sfs.send(new SetRoomVariablesRequest(List.of(new SFSRoomVariable("s", true)), bob.sfs.getRoomByName("Bob's table")));
    // The room lobby must be gone as well as the game shown, so the screen change is complete.
    assertTrue(until(() -> activity.getSupportFragmentManager().findFragmentByTag("GAME") != null
        && activity.getSupportFragmentManager().findFragmentByTag("ROOM_LOBBY") == null, 30_000));
    return new Other[]{bob, cid};
  }

  @Test
  public void aWatcherWhoSitsDownSeesEachPlayerOnce() throws Exception {
    start();
    logInAsAnn();
    Other[] players = watchBobStartHisTable();
    int ann = client.myPlayerId();
    activity.showScreenWithCode(Screen.DIALOG_TAKE_SEAT, 2);
    shown(TakeSeatDialogFragment.class).getView().findViewById(R.id.button_yes).performClick();
    // After sitting, index 0 is the player's own seat and every other player appears once, with -1
    // for the empty seat.
    assertTrue(until(() -> client.seatPlayers[0] == ann, 30_000));
    assertArrayEquals(new int[]{ann, -1, players[0].id, players[1].id}, client.seatPlayers);
  }

  @Test
  public void openingTheCommonChatShowsTheLinesSaidBefore() throws Exception {
    start();
    Other bob = new Other("bob@example.com", "Bob");
    bob.sfs.send(new JoinRoomRequest("Chat", "", null, false));
    // Both lines are said before the app's player logs in, so they can only arrive as earlier
    // lines.
    bob.sfs.send(new PublicMessageRequest("one", null, bob.sfs.getRoomByName("Chat")));
    bob.sfs.send(new PublicMessageRequest("two", null, bob.sfs.getRoomByName("Chat")));
    logInAsAnn();
    activity.showScreen(Screen.CHAT);
    ListView lines = shown(ChatFragment.class).getView().findViewById(R.id.chat_messages);
    assertTrue(until(() -> lines.getAdapter().getCount() == 2, 30_000));

    // the language list over it lets go of the window's layout listener as it closes
    ChatLanguageFragment languages = shown(ChatLanguageFragment.class);
    // The language list is up over the chat without any click, and back closes it.
    activity.onBackPressed();
    assertTrue(until(() -> languages.isDetached() || !languages.isAdded(), 30_000));
    // The decor view's layout-listener list is read through private fields, since it has no public
    // getter; the fragment must no longer be in it.
    Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
    assertFalse(ReflectionHelpers.<List<?>>getField(listeners, "mData").contains(languages));
  }
}
