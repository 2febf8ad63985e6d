package game.player;

import app.game.GameSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Contains info about a user
 */
public class PlayerInfo {

    /**
     * Also the default threshold of newly created players.
     */
    public static int currentVersion = 5;

    public String name;
    public String userId;
    public String avatar = "";
    public String title = "";
    public String badge = "";
    public int score;
    public int streak = 0;
    public int threshold = currentVersion;
    public boolean visible = true;
    public boolean chatEnabled = true;
    public boolean notifications = true;

    public int extraScore;
    public SortedSet friendIds;
    SortedSet blockedIds;
    String country;

    PlayerInfo(String name, String userId, String country) {
        this.name = name;
        this.userId = userId;
        this.country = country;
        this.friendIds = newSet();
        this.blockedIds = newSet();
    }

    private SortedSet readIntSet(DataInputStream s) throws Exception {
        var values = GameSettings.readIntArray(s);
        var set = newSet();
        for (var v : values) {
            set.add(v);
        }
        return set;
    }

    private SortedSet newSet() {
        // Sorted and safe to iterate while other threads change it; it rejects null elements.
        return new ConcurrentSkipListSet<Integer>();
    }

    private void writeIntSet(Set values, DataOutputStream s) throws IOException {
        // Taking an array first keeps the written count and the written ids in agreement if the
        // set changes meanwhile.
        var items = values.toArray();
        s.writeInt(items.length);
        for (var v : items) {
            s.writeInt((Integer) v);
        }
    }

    /**
     * badge and extraScore are left out of the comparison; a null country or name throws.
     */
    public boolean matches(PlayerInfo newer) {
        return userId.equals(newer.userId)
                && name.equals(newer.name)
                && country.equals(newer.country)
                && avatar.equals(newer.avatar)
                && title.equals(newer.title)
                && score == newer.score
                && friendIds.equals(newer.friendIds)
                && blockedIds.equals(newer.blockedIds)
                && visible == newer.visible
                && streak == newer.streak
                && chatEnabled == newer.chatEnabled
                && notifications == newer.notifications
                && threshold == newer.threshold;
    }


    void readFrom(DataInputStream s) throws Exception {
        // Names are lowercased on read but written back unchanged.
        name = s.readUTF().toLowerCase();
        userId = s.readUTF();
        country = s.readUTF();
        avatar = s.readUTF();
        // Streams from versions 23 through 35 carry an extra string here that is read and dropped.
        if (GameSettings.version >= 23 && GameSettings.version < 36) {
            s.readUTF();
        }
        if (GameSettings.version >= 29) {
            visible = s.readBoolean();
        }
        if (GameSettings.version >= 23) {
            title = s.readUTF();
        } else {
            // Before version 23 an int sits where the title is now.
            s.readInt();
        }
        score = s.readInt();
        if (GameSettings.version >= 30) {
            badge = s.readUTF();
            extraScore = s.readInt();
        }

        if (GameSettings.version >= 50) {
            threshold = s.readInt();
            streak = s.readInt();
            chatEnabled = s.readBoolean();
            notifications = s.readBoolean();
        }

        friendIds = readIntSet(s);
        blockedIds = readIntSet(s);
    }


    /**
     * Always writes the newest layout with every field, so reading it back needs
     * GameSettings.version at least 50 and not in 23 to 35.
     */
    void writeTo(DataOutputStream s) throws IOException {
        s.writeUTF(name);
        s.writeUTF(userId);
        s.writeUTF(country);
        s.writeUTF(avatar);
        s.writeBoolean(visible);
        s.writeUTF(title);
        s.writeInt(score);
        s.writeUTF(badge);
        s.writeInt(extraScore);
        s.writeInt(threshold);
        s.writeInt(streak);
        s.writeBoolean(chatEnabled);
        s.writeBoolean(notifications);

        writeIntSet(friendIds, s);
        writeIntSet(blockedIds, s);
    }

    public PlayerInfo(DataInputStream s) throws Exception {
        // Sets exist even if readFrom throws before reaching them.
        friendIds = newSet();
        blockedIds = newSet();
        readFrom(s);
    }

}
