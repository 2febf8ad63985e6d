/*
 * Holds every setting in static fields that the rest of the app reads directly, and persists them
 * with the rules, friend accounts, three statistics records and the table's game state in one
 * private file. The constructor tries the old-save import and reads this file when that throws;
 * save writes the whole state again. load and save must handle the same fields in the same order,
 * nested writers included, since the stream carries no field tags. The int array helpers store a
 * length before the values, -1 standing for null.
 */
package app.game;

import android.content.Context;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.ColorPalette;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's settings, kept in its own file "settings" together with the rules, the saved
 * accounts, the statistics and the game in progress. The constructor loads the file, save()
 * writes it back.
 */
public class GameSettings {
  private static final String FILE_NAME = "settings";
  /** The version this app writes; version and lastVersion hold the one a file was written by. */
  public static final int CURRENT_VERSION = 50;

  /** Version of the data being read; readers of older layouts check it. */
  public static int version = CURRENT_VERSION;
  /** Version that last saved the settings (0 on the first run), for the what's-new notes. */
  public static int lastVersion;

  /**
   * The rules the single-player table plays by, as GameStats.apply assigns them; read and written
   * with the settings.
   */
  public static GameRules rules = new GameRules();
  public static final GameRules defaults = new GameRules();

  public static int deckIndex;
  /** 0 plays a lone card, 1 a lone legal card, anything else never plays automatically. */
  public static int autoplayIndex;
  /** Background colour, 0xRRGGBB. */
  public static int backgroundColor = ColorPalette.colors[0];
  /**
   * One entry per seat, default 0 to 3; a saved array read back by readIntArray may be null.
   */
  public static int[] avatarNames = {0, 1, 2, 3};
  /** Names typed for the seats; null or empty keeps the default name. */
  public static String[] playerNames = new String[4];
  public static boolean statusBarVisible = true;
  public static boolean navBarVisible;
  public static boolean cardsDescending;
  public static boolean dimInvalid = true;
  public static boolean vibration = true;
  public static boolean tapToPlay = true;
  public static int cardsSpeed = 50;
  public static int trickSpeed = 50;
  /**
   * Range 0..100; SoundPlayer.toAppVolume maps 100 to a player volume of 1.0, and 0 mutes all
   * sounds.
   */
  public static int soundVolume = 100;
  public static int talkVolume = 100;
  /** Seconds per turn, -1 for no limit. */
  public static int timeLimit = -1;
  /** Finished games counted for the rating request, -1 once it has been asked. */
  public static int gamesPlayed;
  /** 0 or more left-aligns the text of the what's-new dialog. */
  public static int dialogAlignment = -1;
  /** Ad content rating, -1 untagged. */
  public static int ratingLevel = -1;

  private final MainActivity activity;

  public GameSettings(MainActivity activity) {
    this.activity = activity;
    try {
      // An old "Hearts" file is imported once and then deleted.
      SaveLoader.loadGame(activity);
    } catch (IOException e) {
      // The own file is read only when the import throws an IOException.
      load();
    }
    // Reset after loading, so anything read later counts as current data; lastVersion keeps the
    // version the file was written by.
    version = CURRENT_VERSION;
  }

  private void load() {
    try {
      DataInputStream in = new DataInputStream(activity.openFileInput(FILE_NAME));
      try {
        // Set before the nested readers below run, so they see the file's version.
        version = lastVersion = in.readInt();
        deckIndex = in.readInt();
        autoplayIndex = in.readInt();
        backgroundColor = in.readInt();
        avatarNames = readIntArray(in);
        // Reads exactly playerNames.length strings, as the loop in save writes them.
        for (int i = 0; i < playerNames.length; i++) {
          playerNames[i] = in.readUTF();
        }
        statusBarVisible = in.readBoolean();
        navBarVisible = in.readBoolean();
        cardsDescending = in.readBoolean();
        dimInvalid = in.readBoolean();
        vibration = in.readBoolean();
        tapToPlay = in.readBoolean();
        cardsSpeed = in.readInt();
        trickSpeed = in.readInt();
        soundVolume = in.readInt();
        talkVolume = in.readInt();
        timeLimit = in.readInt();
        gamesPlayed = in.readInt();
        dialogAlignment = in.readInt();
        ratingLevel = in.readInt();
        // These two flags belong to the network client but are stored in the settings file.
        activity.networkClient.loadAvatars = in.readBoolean();
        activity.networkClient.connectionEnabled = in.readBoolean();
        rules.readFrom(in);
        activity.networkClient.accountStore.readFriends(in);
        activity.singlePlayerStats.readFrom(in);
        activity.friendlyStats.readFrom(in);
        activity.ratedStats.readFrom(in);
        // Last, because a finished game writes more than it reads back.
        activity.table.readGameState(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      // No file yet, or a damaged one: what was read so far stays, the rest keeps its defaults.
    }
  }

  public void save() {
    // Everything is serialized into memory first; the file is opened, and so truncated, only after
    // the whole stream has been built without error.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(CURRENT_VERSION);
      out.writeInt(deckIndex);
      out.writeInt(autoplayIndex);
      out.writeInt(backgroundColor);
      writeIntArray(out, avatarNames);
      for (String name : playerNames) {
        // null is stored as an empty string and read back as one; getName treats both the same.
        out.writeUTF(name == null ? "" : name);
      }
      out.writeBoolean(statusBarVisible);
      out.writeBoolean(navBarVisible);
      out.writeBoolean(cardsDescending);
      out.writeBoolean(dimInvalid);
      out.writeBoolean(vibration);
      out.writeBoolean(tapToPlay);
      out.writeInt(cardsSpeed);
      out.writeInt(trickSpeed);
      out.writeInt(soundVolume);
      out.writeInt(talkVolume);
      out.writeInt(timeLimit);
      out.writeInt(gamesPlayed);
      out.writeInt(dialogAlignment);
      out.writeInt(ratingLevel);
      out.writeBoolean(activity.networkClient.loadAvatars);
      out.writeBoolean(activity.networkClient.connectionEnabled);
      rules.writeTo(out);
      activity.networkClient.accountStore.writeFriends(out);
      activity.singlePlayerStats.writeTo(out);
      activity.friendlyStats.writeTo(out);
      activity.ratedStats.writeTo(out);
      activity.table.writeGameState(out);
      // Only the file write is locked: saves come from the game and network threads too.
      synchronized (this) {
        // MODE_PRIVATE replaces any existing file rather than appending.
        FileOutputStream file = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
        bytes.writeTo(file);
        file.close();
      }
    } catch (IOException e) {
      // The previous file stays.
    }
  }

  /**
   * The name of seat i: the one typed in the settings, or else the default one.
   */
  public String getName(int i) {
    // A typed name wins; null or an empty string falls back to entry i of player_names, so i must
    // be a seat 0..3 in both arrays.
    if (playerNames[i] != null && playerNames[i].length() > 0) {
      return playerNames[i];
    }
    return activity.getResources().getStringArray(R.array.player_names)[i];
  }

  public static int[] readIntArray(DataInputStream in) throws IOException {
    int length = in.readInt();
    // Every negative length, not only the -1 that writeIntArray uses for null, returns null.
    if (length < 0) {
      return null;
    }
    int[] a = new int[length];
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readInt();
    }
    return a;
  }

  /**
   * Reads what writeIntArray wrote, null included; a length no array can have is an error.
   */
  public static int[] readIntArrayChecked(DataInputStream in) throws Exception {
    int length = in.readInt();
    if (length == -1) {
      return null;
    }
    // The bound limits what a damaged length can allocate: 5000 throws, while 1024 values still
    // read.
    if (length < 0 || length > 1024) {
      throw new IOException("bad array length " + length);
    }
    int[] a = new int[length];
    for (int i = 0; i < length; i++) {
      a[i] = in.readInt();
    }
    return a;
  }

  /**
   * Writes the length and the values; null is written as length -1.
   */
  public static void writeIntArray(DataOutputStream out, int[] a) throws IOException {
    if (a == null) {
      // The -1 marker is what readIntArray and readIntArrayChecked turn back into null.
      out.writeInt(-1);
      return;
    }
    out.writeInt(a.length);
    for (int v : a) {
      out.writeInt(v);
    }
  }
}
