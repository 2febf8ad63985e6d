/*
 * Holds one player's profile and settings and converts them to and from a binary stream. writeTo
 * always writes the full, newest field layout. readFrom reads the same fields in the same order
 * but skips or omits some depending on GameSettings.version, so the two methods must change
 * together. Fields missing from an older stream keep their initializer values; for example,
 * botsLevel stays at defaultBotsLevel when the version is below 50.
 */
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
     * The bots level newly created players start with.
     */
    public static int defaultBotsLevel = 5;

    public String name;
    public String userId;
    public String tableName = "";
    public String title = "";
    public String chatRoom = "";
    public int score;
    public int minRating = 0;
    /**
     * Copies the static default when the object is created, so later changes to defaultBotsLevel
     * affect only objects created afterwards.
     */
    public int botsLevel = defaultBotsLevel;
    public boolean visible = true;
    public boolean turnTimer = true;
    public boolean observersAllowed = true;

    public int chatRoomCount;
    public SortedSet mutedIds;
    SortedSet blockedIds;
    String password;

    PlayerInfo(String name, String userId, String password) {
        this.name = name;
        this.userId = userId;
        this.password = password;
        this.mutedIds = newSet();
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
        return new ConcurrentSkipListSet<Integer>();
    }

    /**
     * Writes the element count, then each value as an int in the set's iteration order. Every
     * element must be an Integer, or the cast throws.
     */
    private void writeIntSet(Set values, DataOutputStream s) throws IOException {
        var items = values.toArray();
        s.writeInt(items.length);
        for (var v : items) {
            s.writeInt((Integer) v);
        }
    }

    /**
     * chatRoom and chatRoomCount are left out of the comparison; a null password or name throws.
     */
    public boolean matches(PlayerInfo newer) {
        return userId.equals(newer.userId)
                && name.equals(newer.name)
                && password.equals(newer.password)
                && tableName.equals(newer.tableName)
                && title.equals(newer.title)
                && score == newer.score
                && mutedIds.equals(newer.mutedIds)
                && blockedIds.equals(newer.blockedIds)
                && visible == newer.visible
                && minRating == newer.minRating
                && turnTimer == newer.turnTimer
                && observersAllowed == newer.observersAllowed
                && botsLevel == newer.botsLevel;
    }


    void readFrom(DataInputStream s) throws Exception {
        // Names are lowercased when read but written back exactly as stored.
        name = s.readUTF().toLowerCase();
        userId = s.readUTF();
        password = s.readUTF();
        tableName = s.readUTF();
        // Streams from version 23 to 35 carry an extra string that is read and discarded. Streams
        // below version 23 hold an int where title would be, and title keeps its empty default.
        if (GameSettings.version >= 23 && GameSettings.version < 36) {
            s.readUTF();
        }
        if (GameSettings.version >= 29) {
            visible = s.readBoolean();
        }
        if (GameSettings.version >= 23) {
            title = s.readUTF();
        } else {
            s.readInt();
        }
        score = s.readInt();
        // Streams below version 30 leave chatRoom empty and chatRoomCount at 0.
        if (GameSettings.version >= 30) {
            chatRoom = s.readUTF();
            chatRoomCount = s.readInt();
        }

        if (GameSettings.version >= 50) {
            botsLevel = s.readInt();
            minRating = s.readInt();
            turnTimer = s.readBoolean();
            observersAllowed = s.readBoolean();
        }

        // Both sets replace the ones created by the constructor.
        mutedIds = readIntSet(s);
        blockedIds = readIntSet(s);
    }


    void writeTo(DataOutputStream s) throws IOException {
        s.writeUTF(name);
        s.writeUTF(userId);
        s.writeUTF(password);
        s.writeUTF(tableName);
        s.writeBoolean(visible);
        s.writeUTF(title);
        s.writeInt(score);
        s.writeUTF(chatRoom);
        s.writeInt(chatRoomCount);
        s.writeInt(botsLevel);
        s.writeInt(minRating);
        s.writeBoolean(turnTimer);
        s.writeBoolean(observersAllowed);

        writeIntSet(mutedIds, s);
        writeIntSet(blockedIds, s);
    }

    public PlayerInfo(DataInputStream s) throws Exception {
        mutedIds = newSet();
        blockedIds = newSet();
        readFrom(s);
    }

}
