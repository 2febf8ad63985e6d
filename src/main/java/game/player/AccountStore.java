/*
 * Keeps the saved login accounts that GameState reuses by name and index, and saves them through
 * the app settings after every change. The list is kept most recent first. The class also talks to
 * the Android Credential Manager. refreshFriends fetches a stored password and either logs the
 * network client in with it or falls back to the recovery screen. setCredentials records the
 * signed-in name and token, which syncFriend needs before it offers that name to the system
 * password store. readFriends and writeFriends carry the list in the settings stream as a count
 * followed by each entry.
 */
package game.player;

import com.cyvanor.hearts.MainActivity;

import app.game.GameSettings;
import app.screens.LoginScreen;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

/**
 * Locally stored list of the player's friends, most recently added first.
 */
public class AccountStore {

    private final MainActivity activity;
    /**
     * Changes are made under synchronized(friends); readFriends, getFriend and count access it
     * without the lock.
     */
    public final ArrayList friends;
    /**
     * Every Credential Manager request goes through this client; refreshFriends and syncFriend
     * check it for null before sending anything.
     */
    private CredentialManager client;
    /**
     * The password credential last returned by the system sign-in; clearSelection drops it again.
     */
    private PasswordCredential session;
    /**
     * The name last given to setCredentials; syncFriend only acts on an entry with this name.
     */
    private String userName;
    /**
     * Passed to the system password store as the password. refreshFriends and clearSelection set
     * it to null, and while it is null syncFriend returns at once.
     */
    private String userToken;

    public AccountStore(MainActivity activity) {
        this.activity = activity;
        this.friends = new ArrayList();
        this.client = CredentialManager.create(activity);
    }

    /**
     * Keeps each name once, with the given entry first, so the list runs from most to least
     * recently used; e.g. with [a, b, c], adding a changed b gives [b', a, c].
     */
    public void addFriend(PlayerInfo friend) {
        // Entries missing a name, id or password are dropped silently.
        if (friend.name == null || friend.userId == null || friend.password == null) {
            return;
        }
        // Runs outside the lock; it only sends a request for the user's own entry.
        syncFriend(friend);
        synchronized (friends) {
            int i;
            for (i = 0; i < friends.size(); i++) {
                // Entries are matched by name, not by userId.
                if (((PlayerInfo) friends.get(i)).name.equals(friend.name)) {
                    break;
                }
            }
            // When no entry has this name, i equals the size here, and the new entry is simply put
            // in front.
            if (i < friends.size()) {
                var current = (PlayerInfo) friends.get(i);
                // Already first and unchanged: nothing to do and no refresh. Otherwise the entry
                // moves to the front with the new data.
                if (current.matches(friend) && i == 0) {
                    return;
                }
                friends.remove(i);
            }
            friends.add(0, friend);
        }
        // Runs after the lock is released, whether an entry moved or a new one was added; only the
        // early returns skip the save.
        activity.appSettings.save();
    }

    /**
     * The answer comes on the main thread through the callback below. It ends either in a network
     * login or in the recovery screen followed by onRefresh; a successful login does not call
     * onRefresh.
     */
    public void refreshFriends() {
        // Without a client the recovery screen is shown straight away.
        if (this.client == null) {
            LoginScreen.showRecoveryScreen(activity);
            onRefresh();
            return;
        }

        // An exception thrown while sending the request is swallowed, so in that case neither the
        // login nor the recovery screen follows.
        try {
            client.getCredentialAsync(
                    activity,
                    new GetCredentialRequest.Builder()
                            .addCredentialOption(new GetPasswordOption())
                            .build(),
                    null,
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback() {
                        // The callback is raw-typed, so both results arrive as Object and are cast
                        // to the concrete Credential Manager types before handling.
                        @Override
                        public void onResult(Object response) {
                            handleResult((GetCredentialResponse) response);
                        }

                        public void handleResult(GetCredentialResponse response) {
                            var result = response.getCredential();
                            if (result instanceof PasswordCredential) {
                                AccountStore.this.session = (PasswordCredential) result;
                                if (AccountStore.this.session.getId() != null) {
                                    // The first value is lowercased and trimmed before login; the
                                    // token is cleared, so syncFriend does nothing until
                                    // setCredentials supplies a new one.
                                    AccountStore.this.activity.networkClient.login(AccountStore.this.session.getId().toLowerCase().trim(), AccountStore.this.session.getPassword());
                                    userToken = null;
                                    return;
                                }
                            }
                            // Any other result, or one without a first value, ends on the recovery
                            // screen.
                            LoginScreen.showRecoveryScreen(activity);
                            onRefresh();
                        }

                        @Override
                        public void onError(Object error) {
                            handleError((GetCredentialException) error);
                        }

                        public void handleError(GetCredentialException error) {
                            LoginScreen.showRecoveryScreen(activity);
                            onRefresh();
                        }

                    }
            );
        } catch (Exception e) {
            //ignore
        }
    }

    public void removeFriend(PlayerInfo friend) {
        synchronized (friends) {
            // PlayerInfo does not override equals, so only this exact object is removed.
            friends.remove(friend);
        }
        // The save runs even when the object was not in the list. The login screen's account list
        // is then refreshed only if that fragment is attached under the tag "LOGIN SCREEN".
        activity.appSettings.save();
        var loginScreen = (LoginScreen) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");

        if (loginScreen != null) {
            loginScreen.refreshAccounts();
        }
    }

    /**
     * Matches the name field against the value passed in; GameState passes the e-mail from a
     * successful recover or deleteAccount reply.
     */
    public void removeFriendById(String name) {
        synchronized (friends) {
            // Walking backwards keeps indexes valid while removing; every entry with this name is
            // removed.
            for (var i = friends.size() - 1; i >= 0; i--) {
                if (((PlayerInfo) friends.get(i)).name.equals(name)) {
                    friends.remove(i);
                }
            }
        }
        activity.appSettings.save();
        var loginScreen = (LoginScreen) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");

        if (loginScreen != null) {
            loginScreen.refreshAccounts();
        }
    }

    public void onUserChanged(String user) {
    }

    /**
     * Forgets the friend chosen in the system sign-in, so that a new registration or a deletion
     * is not saved under it.
     */
    public void clearSelection() {
        session = null;
        // Clearing the token also stops syncFriend until setCredentials supplies a token again.
        userToken = null;
    }

    public PlayerInfo getFriend(int i) {
        // Throws for an index outside the list.
        return (PlayerInfo) friends.get(i);
    }

    /**
     * Reads a count and then that many PlayerInfo records, the layout writeFriends produces.
     */
    public void readFriends(DataInputStream stream) throws Exception {
        // Streams before version 23 have no friends section. Entries are appended to the list as
        // it stands.
        if (GameSettings.version < 23) {
            return;
        }
        // A count of 0 or below adds nothing, as the loop does not run.
        var count = stream.readInt();
        for (var i = 0; i < count; i++) {
            friends.add(new PlayerInfo(stream));
        }
    }

    /**
     * E.g. setCredentials("a", "t") then setCredentials("a", null) keeps "t", while a later
     * setCredentials("b", null) clears it.
     */
    public void setCredentials(String name, String token) {
        // A new token always replaces the old one; a null token keeps the old one only for the
        // same user. name must be non-null when token is null.
        if (token != null) {
            userToken = token;
        } else if (!name.equals(userName)) {
            userToken = null;
        }
        userName = name;
    }

    /**
     * The lock covers the whole write, so the count always matches the number of entries that
     * follow it.
     */
    public void writeFriends(DataOutputStream stream) throws IOException {
        synchronized (friends) {
            stream.writeInt(friends.size());
            for (var i : (ArrayList<PlayerInfo>) friends) {
                i.writeTo(stream);
            }
        }
    }

    /**
     * Offers the entry's name to the system password store. Both callbacks ignore the outcome, and
     * an exception while sending is dropped.
     */
    public void syncFriend(PlayerInfo friend) {
        try {
            if (client == null || userToken == null) {
                return;
            }
            // Only the signed-in user's own entry is synced.
            if (!friend.name.equals(userName)) {
                return;
            }
            // The stored token goes in as the password, not friend.password; GameState passes the
            // account password as that token.
            var profileRequest = new CreatePasswordRequest(friend.name, userToken);
            client.createCredentialAsync(
                    activity,
                    profileRequest,
                    null,
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback() {
                        @Override
                        public void onResult(Object result) {
                            handleResult((CreateCredentialResponse) result);
                        }

                        public void handleResult(CreateCredentialResponse result) {
                        }

                        @Override
                        public void onError(Object error) {
                            handleError((CreateCredentialException) error);
                        }

                        public void handleError(CreateCredentialException error) {
                        }
                    }
            );
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Empty here; refreshFriends calls it on every path that ends on the recovery screen.
     */
    public void onRefresh() {
    }

    public int count() {
        return friends.size();
    }
}
