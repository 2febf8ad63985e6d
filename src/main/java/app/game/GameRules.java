/*
 * Holds the options of one rule set and converts it to and from two formats. The compact byte
 * array stores each boolean inverted (0 means true) and leaves out opponents. The stream form uses
 * ints and booleans, omits sortHand, and reads back fields that depend on GameSettings.version.
 * compareTo orders rule sets by closeness to GameSettings.rules, and showDifferences lists
 * differing fields in a TextView.
 */
package app.game;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.TextFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameRules {
  public int passMode;
  public int scoreLimit;
  public boolean queenBreaksHearts;
  public boolean jackOfDiamonds;
  public boolean moonScoreFixed;
  public boolean autoPlayNotMattering;
  public boolean takeTheRest;
  public boolean sortHand;
  // strength of the computer players, 3 to 5
  public int opponents;

  public GameRules() {
    setDefaults();
  }
  
  public GameRules(GameRules other) {
    passMode = other.passMode;
    scoreLimit = other.scoreLimit;
    queenBreaksHearts = other.queenBreaksHearts;
    jackOfDiamonds = other.jackOfDiamonds;
    moonScoreFixed = other.moonScoreFixed;
    autoPlayNotMattering = other.autoPlayNotMattering;
    takeTheRest = other.takeTheRest;
    sortHand = other.sortHand;
    opponents = other.opponents;
  }
  
  /**
   * Returns -1 when a is nearer to c than b is, or equally near and smaller; otherwise 1, never 0.
   * With c = 1, a = 2 and b = 0 tie at distance 1, and since 2 is not below 0 the result is 1.
   */
  public int compareDistance(int a, int b, int c) {
    if (Math.abs(a - c) < Math.abs(b - c)) {
      return -1;
    } else if (Math.abs(a - c) == Math.abs(b - c) && a < b) {
      return -1;
    } else {
      return 1;
    }
  }

  /**
   * Rule sets closer to GameSettings.rules sort first. passMode is compared first, then jackOfDiamonds
   * matching the current setting. Other fields are ignored.
   */
  public int compareTo(GameRules r) {
    if (passMode != r.passMode) {
      return compareDistance(passMode, r.passMode, GameSettings.rules.passMode);
    } else if (jackOfDiamonds != r.jackOfDiamonds) {
      // The rule set whose jackOfDiamonds differs from the current setting sorts after the other.
      if (jackOfDiamonds != GameSettings.rules.jackOfDiamonds) {
        return 1;
      } else {
        return -1;
      }
    } else {
      return 0;
    }
  }

  /**
   * Reads the eight-byte form written by toBytes and leaves opponents unchanged. If the data ends
   * early, the fields read so far are set and the rest keep their values.
   */
  public void load(byte[] data) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try {
      passMode = in.readByte();
      scoreLimit = in.readByte();
      // Byte 0 means true, matching toBytes.
      queenBreaksHearts = in.readByte() == 0;
      jackOfDiamonds = in.readByte() == 0;
      moonScoreFixed = in.readByte() == 0;
      autoPlayNotMattering = in.readByte() == 0;
      takeTheRest = in.readByte() == 0;
      sortHand = in.readByte() == 0;
    } catch (IOException e) {
      // Ignore.
    }
  }
  
  public byte[] toBytes() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    try {
      out.writeByte(passMode);
      out.writeByte(scoreLimit);
      out.writeByte(queenBreaksHearts ? 0 : 1);
      out.writeByte(jackOfDiamonds ? 0 : 1);
      out.writeByte(moonScoreFixed ? 0 : 1);
      out.writeByte(autoPlayNotMattering ? 0 : 1);
      out.writeByte(takeTheRest ? 0 : 1);
      out.writeByte(sortHand ? 0 : 1);
    } catch (IOException e) {
      // Ignore.
    }
    return buffer.toByteArray();
  }

  public boolean isEnabled() {
    return true;
  }
  
  /**
   * The stream must be read with GameSettings.version matching how it was written; opponents is
   * read only from version 50 on.
   */
  public void readFrom(DataInputStream in) throws IOException {
    passMode = in.readInt();
    scoreLimit = in.readInt();
    queenBreaksHearts = in.readBoolean();
    jackOfDiamonds = in.readBoolean();
    moonScoreFixed = in.readBoolean();
    // Streams without autoPlayNotMattering keep the current value. writeTo always writes it, so its
    // output needs GameSettings.version 23 or more to read back aligned.
    if (GameSettings.version >= 23) {
      autoPlayNotMattering = in.readBoolean();
    }
    takeTheRest = in.readBoolean();
    if (GameSettings.version >= 50) opponents = in.readInt();
  }

  public boolean isCustom() {
    return false;
  }

  public void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(passMode);
    out.writeInt(scoreLimit);
    out.writeBoolean(queenBreaksHearts);
    out.writeBoolean(jackOfDiamonds);
    out.writeBoolean(moonScoreFixed);
    out.writeBoolean(autoPlayNotMattering);
    out.writeBoolean(takeTheRest);
    out.writeInt(opponents);
  }

  /**
   * scoreLimit, autoPlayNotMattering and takeTheRest are left as they are; setDefaults sets them.
   */
  public void resetRules() {
    passMode = 0;
    queenBreaksHearts = false;
    jackOfDiamonds = false;
    moonScoreFixed = true;
    sortHand = true;
  }

  /**
   * Full defaults: resetRules plus the fields it leaves alone, with five opponents.
   */
  public void setDefaults() {
    resetRules();
    scoreLimit = 5;
    autoPlayNotMattering = true;
    takeTheRest = true;
    opponents = 5;
  }
  
  /**
   * Lists this object's values of passMode, jackOfDiamonds, queenBreaksHearts and moonScoreFixed
   * where they differ from otherRules, each as a name and an entry of a string array. passMode
   * indexes pass_modes directly, so it must lie within that array. Other fields are not compared.
   */
  public void showDifferences(View view, Resources resources, GameRules otherRules) {
    int changedCount = 0;
    String changes = "";
    if (passMode != otherRules.passMode) {
      changedCount++;
      changes += "\n" + resources.getString(R.string.Passing) + ": " + (resources.getStringArray(R.array.pass_modes)[passMode]);
    }
    if (jackOfDiamonds != otherRules.jackOfDiamonds) {
      changedCount++;
      changes += "\n" + resources.getString(R.string.JackOfDiamonds) + ": " + (resources.getStringArray(R.array.jack_modes)[jackOfDiamonds ? 1 : 0]);
    }
    if (queenBreaksHearts != otherRules.queenBreaksHearts) {
      changedCount++;
      changes += "\n" + resources.getString(R.string.QueenBreaksHearts) + ": " + (resources.getStringArray(R.array.on_off)[queenBreaksHearts ? 0 : 1]);
    }
    if (moonScoreFixed != otherRules.moonScoreFixed) {
      changedCount++;
      changes += "\n" + resources.getString(R.string.ShootTheMoonScore) + ": " + (resources.getStringArray(R.array.moon_scores)[moonScoreFixed ? 0 : 1]);
    }
    // With no difference, the text instead says that the rules coincide.
    if (changedCount > 0) {
      changes = resources.getString(R.string.RulesAreDifferent) + changes;
    } else {
      changes = resources.getString(R.string.RulesCoincide);
    }

    ((TextView) view.findViewById(R.id.rules)).setText(TextFormatter.format(changes));
  }
}
