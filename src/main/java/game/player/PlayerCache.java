/*
 * Caches what the client knows about other players, keyed by player id, and decides how long each
 * entry lives. Entries are created on first use by entry(), and are filled either from a server
 * object or from a user's variables. Every update, watch or addPending ORs a reason flag into the
 * entry, and watch and addPending also ask GameState to request the full record. unwatch and
 * release clear flags. release deletes entries left with no flags, except for friends and the
 * local player, who survive every release.
 */
package game.player;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sfs2x.client.entities.User;

/**
 * The players the network client has seen, by player id: name, avatar, rating, online state and
 * ban info. Each entry carries flags telling why it is watched (4 a dialog shows the player, 8 a
 * room lists the player, 16 a room screen, 32 the leaderboard); release drops the entries no
 * flag holds any more.
 */
public class PlayerCache {

    static class Entry {
        String name;
        int avatar;
        /**
         * Stays -1 until an update runs; both update paths always overwrite it.
         */
        double rating = -1;
        // 0 offline, 1 online, 2 at a table
        int state;
        boolean photo;
        boolean chatOff;
        boolean banned;
        String banInfo;
        /**
         * A bit set of reasons: 4|8 = 12 means a dialog and a room list both hold the entry, and
         * release(4) leaves 8, so the entry stays.
         */
        int flags;
    }

    private final GameState client;
    private final Map<Integer, Entry> entries = new ConcurrentHashMap<>();

    PlayerCache(GameState client) {
        this.client = client;
    }

    Entry get(int id) {
        return entries.get(id);
    }

    private Entry entry(int id) {
        // Creates an empty Entry on first use, so callers of entry() never get null; get, unwatch
        // and getBanInfo read without creating one.
        return entries.computeIfAbsent(id, k -> new Entry());
    }

    public void update(int id, String name, int avatar, int rating, int flag) {
        Entry e = entry(id);
        e.name = name;
        e.avatar = avatar;
        e.rating = rating;
        e.flags |= flag;
    }

    /**
     * Takes the data the server sends for a player ("id", "n", "a", "r" or the exact "rd", "s",
     * "ph", "c", "b").
     */
    void update(ISFSObject data, int flag) {
        Entry e = entry(data.getInt("id"));
        e.name = data.getUtfString("n");
        e.avatar = data.getInt("a");
        // The exact "rd" wins when it is sent; otherwise the int "r" is widened, so r = 1500
        // becomes 1500.0.
        e.rating = data.containsKey("rd") ? data.getDouble("rd") : data.getInt("r");
        if (data.containsKey("s")) e.state = data.getInt("s");
        if (data.containsKey("ph")) e.photo = data.getBool("ph");
        if (data.containsKey("c")) e.chatOff = data.getBool("c");
        if (data.containsKey("b")) e.banned = data.getBool("b");
        e.flags |= flag;
    }

    /**
     * Takes a user's data from the user variables the server sets ("n", "a", "r", "c", "ph").
     */
    void update(User user, int flag) {
        Entry e = entry(GameState.userId(user));
        e.name = GameState.userName(user);
        if (user.containsVariable("a")) e.avatar = user.getVariable("a").getIntValue();
        e.rating = GameState.userRating(user);
        if (user.containsVariable("c")) e.chatOff = user.getVariable("c").getBoolValue();
        if (user.containsVariable("ph")) e.photo = user.getVariable("ph").getBoolValue();
        // Being seen through user variables means at least online; a state of 2 set earlier from a
        // server object is kept.
        if (e.state == 0) e.state = 1;
        e.flags |= flag;
    }

    /**
     * Keeps the inviter's data while an invitation shows, and asks the server for the rest.
     */
    public void addPending(User user, int flag) {
        update(user, flag);
        client.requestPlayer(GameState.userId(user));
    }

    /**
     * Watches a player while a screen shows them: the server is asked for fresh data.
     */
    public void watch(int id, int flag) {
        entry(id).flags |= flag;
        client.requestPlayer(id);
    }

    public void unwatch(int id, int flag) {
        Entry e = entries.get(id);
        if (e != null) {
            e.flags &= ~flag;
        }
    }

    public void release(int flag) {
        for (Map.Entry<Integer, Entry> e : entries.entrySet()) {
            e.getValue().flags &= ~flag;
            // The Integer key unboxes against the int from myPlayerId, so ids compare by value,
            // not by reference.
            if (e.getValue().flags == 0 && !client.isFriend(e.getKey()) && e.getKey() != client.myPlayerId()) {
                // ConcurrentHashMap's iterator allows this removal during the loop without a
                // ConcurrentModificationException.
                entries.remove(e.getKey());
            }
        }
    }

    /**
     * The ban info loadBanInfo fetched, or null when there is none.
     */
    public String getBanInfo(int id) {
        Entry e = entries.get(id);
        // An empty string counts as no ban info, just like null or a missing entry.
        return e == null || e.banInfo == null || e.banInfo.isEmpty() ? null : e.banInfo;
    }

    void setBanInfo(int id, String info) {
        entry(id).banInfo = info;
    }

    void setPhoto(int id, boolean photo) {
        entry(id).photo = photo;
    }
}
