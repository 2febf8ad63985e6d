/*
 * Counts one kind of game per seat (per-seat arrays of 4, placeCounts indexed [seat][place]) and
 * turns the counts into table rows for display. init builds three instances, one per kind, and the
 * static mode picks which one getCurrent returns. readFrom and writeTo mirror each other field for
 * field and run inside GameSettings' load and save, so a change to one needs the same change to
 * the other. The arrays hold four seats even where only the own seat is shown.
 */
package app.game;

import android.content.res.Resources;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The record of one kind of game (single-player, friendly or rated), per seat where it can be.
 * HeartsTable counts into it; it is saved with the settings.
 */
public class GameStats {
  /** The record StatsFragment shows: 0 single-player, 1 friendly, 2 rated. */
  public static int mode;

  public int gamesStarted;
  public int gamesFinished;
  public int roundsPlayed;
  public int roundsWithUndo;
  public int[] moonShots;
  public int[] queensTaken;
  public int[] jacksTaken;
  public int[] roundPointsTotal;
  public int[] totalScores;
  public int[] bestScores;
  public int[] worstScores;
  public int[][] placeCounts;

  private final MainActivity activity;
  /** Single-player seats have fixed names; online only the own seat is shown. */
  private final boolean singlePlayer;

  private GameStats(MainActivity activity, boolean singlePlayer) {
    this.activity = activity;
    this.singlePlayer = singlePlayer;
    // Starts empty, so a record without saved data has zeroed arrays; readFrom relies on
    // placeCounts already having its four rows.
    clear(null);
  }

  public static void init(MainActivity a) {
    a.singlePlayerStats = new GameStats(a, true);
    a.friendlyStats = new GameStats(a, false);
    a.ratedStats = new GameStats(a, false);
  }

  public static GameStats getCurrent(MainActivity a) {
    // Any mode other than 0 or 1 falls to the rated record.
    return mode == 0 ? a.singlePlayerStats : mode == 1 ? a.friendlyStats : a.ratedStats;
  }

  /**
   * The game imported from the old file plays by the single-player rules and counts into the
   * single-player record, as a restored game does.
   */
  public static void apply(MainActivity a) {
    a.table.rules = GameSettings.rules;
    a.table.stats = a.singlePlayerStats;
  }

  /** Games finished, of every kind. */
  public static int getGameCount(MainActivity a) {
    return a.singlePlayerStats.gamesFinished + a.friendlyStats.gamesFinished + a.ratedStats.gamesFinished;
  }

  /** Rounds played in rated games. */
  public static int countRounds(MainActivity a) {
    return a.ratedStats.roundsPlayed;
  }

  /**
   * Empties the record in place (the table keeps counting into this object). A game in progress
   * stays counted as started.
   */
  public void clear(HeartsTable game) {
    // Clearing during a game gives gamesStarted 1 and gamesFinished 0, so the running game's start
    // stays counted.
    gamesStarted = game != null && game.isInGame() ? 1 : 0;
    gamesFinished = 0;
    roundsPlayed = 0;
    roundsWithUndo = 0;
    // New arrays rather than zeroed ones: each per-seat array holds 4 seats and placeCounts 4
    // places per seat.
    moonShots = new int[4];
    queensTaken = new int[4];
    jacksTaken = new int[4];
    roundPointsTotal = new int[4];
    totalScores = new int[4];
    bestScores = new int[4];
    worstScores = new int[4];
    placeCounts = new int[4][4];
  }

  public void readFrom(DataInputStream in) throws IOException {
    gamesStarted = in.readInt();
    gamesFinished = in.readInt();
    roundsPlayed = in.readInt();
    roundsWithUndo = in.readInt();
    // A stored length of -1 reads back as null, as writeIntArray wrote it.
    moonShots = GameSettings.readIntArray(in);
    queensTaken = GameSettings.readIntArray(in);
    jacksTaken = GameSettings.readIntArray(in);
    roundPointsTotal = GameSettings.readIntArray(in);
    totalScores = GameSettings.readIntArray(in);
    bestScores = GameSettings.readIntArray(in);
    worstScores = GameSettings.readIntArray(in);
    for (int seat = 0; seat < 4; seat++) {
      // Only the rows are read; the outer array from the constructor's clear stays, sized for 4
      // seats.
      placeCounts[seat] = GameSettings.readIntArray(in);
    }
  }

  public void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(gamesStarted);
    out.writeInt(gamesFinished);
    out.writeInt(roundsPlayed);
    out.writeInt(roundsWithUndo);
    GameSettings.writeIntArray(out, moonShots);
    GameSettings.writeIntArray(out, queensTaken);
    GameSettings.writeIntArray(out, jacksTaken);
    GameSettings.writeIntArray(out, roundPointsTotal);
    GameSettings.writeIntArray(out, totalScores);
    GameSettings.writeIntArray(out, bestScores);
    GameSettings.writeIntArray(out, worstScores);
    for (int seat = 0; seat < 4; seat++) {
      GameSettings.writeIntArray(out, placeCounts[seat]);
    }
  }

  /**
   * The rows of StatsView: a title row (one cell), a header row (empty label, seat names) and
   * rows of a label and one value per seat shown.
   */
  public String[][] getRows() {
    Resources res = activity.getResources();
    // stats_rows needs at least 17 labels; indexes 0 to 16 are used below.
    String[] labels = res.getStringArray(R.array.stats_rows);
    // seats is 4 for single-player and 1 otherwise, so online the header and value loops cover
    // seat 0 only.
    int seats = singlePlayer ? 4 : 1;
    ArrayList<String[]> rows = new ArrayList<>();
    String[] header = new String[seats + 1];
    header[0] = "";
    for (int seat = 0; seat < seats; seat++) {
      header[seat + 1] = activity.appSettings.getName(seat);
    }

    rows.add(new String[] {labels[0]});
    rows.add(new String[] {labels[1], String.valueOf(gamesStarted)});
    rows.add(new String[] {labels[2], String.valueOf(gamesFinished)});
    rows.add(header);
    for (int place = 0; place < 4; place++) {
      String[] row = new String[seats + 1];
      row[0] = labels[3 + place];
      for (int seat = 0; seat < seats; seat++) {
        row[seat + 1] = String.valueOf(placeCounts[seat][place]);
      }
      rows.add(row);
    }
    // These rows need a finished game, which also keeps seatRow from dividing by a zero
    // gamesFinished.
    if (gamesFinished > 0) {
      // totalScores divided by games finished gives each seat's average score.
      rows.add(seatRow(labels[7], seats, totalScores, gamesFinished));
      rows.add(seatRow(labels[8], seats, bestScores, 1));
      rows.add(seatRow(labels[9], seats, worstScores, 1));
    }

    rows.add(new String[] {labels[10]});
    rows.add(new String[] {labels[11], String.valueOf(roundsPlayed)});
    if (singlePlayer) {
      rows.add(new String[] {labels[12], String.valueOf(roundsWithUndo)});
    }
    // The header row is repeated above the round-level seat rows.
    rows.add(header);
    rows.add(seatRow(labels[13], seats, moonShots, 1));
    rows.add(seatRow(labels[14], seats, queensTaken, 1));
    rows.add(seatRow(labels[15], seats, jacksTaken, 1));
    // Same guard as above, giving the average points per round over roundsPlayed.
    if (roundsPlayed > 0) {
      rows.add(seatRow(labels[16], seats, roundPointsTotal, roundsPlayed));
    }
    return rows.toArray(new String[0][]);
  }

  /** A label and each seat's value divided by count, with one decimal when it has one. */
  private static String[] seatRow(String label, int seats, int[] values, int count) {
    String[] row = Arrays.copyOf(new String[] {label}, seats + 1);
    for (int seat = 0; seat < seats; seat++) {
      // Example: 7 over 2 gives "3.5" and 8 over 2 gives "4"; String.format uses the default
      // locale, so the decimal mark may be a comma.
      row[seat + 1] = values[seat] % count == 0 ? String.valueOf(values[seat] / count)
              : String.format("%.1f", (float) values[seat] / count);
    }
    return row;
  }
}
