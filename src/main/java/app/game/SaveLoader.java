package app.game;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.utils.ColorPalette;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the "Hearts" file into GameSettings, then deletes it. An IOException leaves the file in place.
 */
public abstract class SaveLoader {
  
  static byte[] data;
  
  /**
   * Returns 0 when fewer than 4 bytes are available.
   */
  public static int readIntAt(int offset) {
    try {
      return new DataInputStream(new ByteArrayInputStream(data, offset, 4)).readInt();
    } catch (Exception e) {}
    return 0;
  }

  public static String readUtfAt(int offset) {
    try {
      // A 47-byte window holds a 2-byte length and up to 45 bytes. Failure yields "".
      return new DataInputStream(new ByteArrayInputStream(data, offset, 47)).readUTF();
    } catch (Exception e) {}
    return "";
  }

  public static void loadGame(MainActivity activity) throws IOException {
    data = null;
    FileInputStream fis = activity.openFileInput("Hearts");
    DataInputStream dis = new DataInputStream(fis);
    try {
      int numRecords = dis.readInt();
      for (int i = 0; i < numRecords; i++) {
        int size = dis.readInt();
        // Each record replaces data, so the fields below come from the last one.
        data = new byte[size];
        dis.read(data);
      }
    } finally {
      dis.close();
      fis.close();
    }
    // Below 23, GameRules.readFrom skips autoPlayNotMattering while this holds.
    GameSettings.version = 14;

    for (int i = 0; i < 3; i++) {
      // Names are at offsets 2, 49 and 96, ending at 143 where backgroundColor starts. Slot 0 is
      // untouched.
      GameSettings.playerNames[i + 1] = readUtfAt(i*47 + 2);
    }
    GameSettings.backgroundColor = readIntAt(143);
    if (GameSettings.backgroundColor == 0xff5000) {
      GameSettings.backgroundColor = ColorPalette.colors[0];
    }
    int cardTheme = data[147];
    // Values 1 and 2 swap; any other value keeps the current deckIndex.
    if (cardTheme == 1) {
      GameSettings.deckIndex = 2;
    } else if (cardTheme == 2) {
      GameSettings.deckIndex = 1;
    }
    for (int i = 0; i < 3; i++) {
      GameSettings.avatarNames[i + 1] = data[i + 149];
    }
    int timeSlot = data[153];
    GameSettings.timeLimit = timeSlot >= 100 ? -1 : timeSlot;
    // Byte 0 gives 50, 1 gives 0, 2 gives 100 and 3 gives 50.
    GameSettings.cardsSpeed = (4 - data[154]) % 3 * 100 / 2;
    GameRules currentRules = GameSettings.rules;
    currentRules.passMode = data[155];
    currentRules.jackOfDiamonds = (data[156] == 1);
    currentRules.queenBreaksHearts = (data[157] == 1);
    // Byte 0 gives 5, byte 1 gives 4.
    currentRules.scoreLimit = 5 - data[158];
    // The table state runs from byte 1000 to the end.
    activity.table.readSavedState(new DataInputStream(new ByteArrayInputStream(data, 1000, data.length - 1000)));
    GameStats.apply(activity);
    activity.deleteFile("Hearts");
  }
  
}
