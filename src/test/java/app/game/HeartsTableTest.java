/*
 * Tests the Hearts table; the static helpers here are also used by GameSettingsTest. startFromMenu
 * and playUntil drive a real MainActivity, making the user's moves through the table's own
 * onTimeout while holding the game's lock. table() and play() build a table with chosen hands and
 * step it by direct calls, so single rules can be checked without dealing. Cards come from
 * HeartsTable.cardOf(rank, suit), and the static GameSettings are reset before and after every
 * test.
 */
package app.game;

import static com.cyvanor.hearts.Host.resetSettings;
import static com.cyvanor.hearts.Host.run;
import static com.cyvanor.hearts.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ads.MainMenuFragment;
import ads.Screen;
import ads.TableSeatFragment;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeartsTableTest {
  /**
   * Built with cardOf(rank, suit) in the numbering given in legalPlays: the 2 of clubs, the queen
   * of spades and the jack of diamonds.
   */
  static final int C2 = HeartsTable.cardOf(0, 2), QS = HeartsTable.cardOf(10, 0), JD = HeartsTable.cardOf(9, 3);

  /** Starts a new game as the menu's first item does and waits for the table. */
  static HeartsTable startFromMenu(MainActivity activity) throws InterruptedException {
    until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment, 3000);
    MainMenuFragment menu = (MainMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    // Taps the centre of menu item 0: its x and y plus half the item's size.
    int half = menu.getItemSize(0) / 2;
    tap(activity, menu.getItemX(0) + half, menu.getItemY(0) + half);
    assertTrue(until(() -> activity.getSupportFragmentManager().findFragmentByTag("GAME") != null, 5000));
    return activity.table;
  }

  /** A finger down and up on the canvas screen. */
  static void tap(MainActivity activity, float x, float y) {
    // Both events share one down time; the up event is stamped 50 ms later, so the pair forms a
    // single short tap.
    long now = SystemClock.uptimeMillis();
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** Makes the move the table waits the user for (pass, accept, card, next round, claim) as its own timeout does. */
  static boolean moveForUser(HeartsTable game) {
    // The check and onTimeout run under one lock, so the state cannot move on between them. It
    // returns false while a computer seat is to play (state 1 with turnSeat not 0) or in any other
    // state.
    synchronized (game) {
      int s = game.state;
      if (s == 4 || s == 5 || s == 7 || s == 10 || s == 1 && game.turnSeat == 0) {
        game.onTimeout();
        return true;
      }
      return false;
    }
  }

  /** Makes the user's moves until done holds. */
  static boolean playUntil(HeartsTable game, java.util.function.BooleanSupplier done) throws InterruptedException {
    // The done check and the move share one lock, so done is judged on a state that no move
    // changes in between; until keeps trying for up to 60,000 ms.
    return until(() -> {
      synchronized (game) {
        if (done.getAsBoolean()) {
          return true;
        }
        moveForUser(game);
        return false;
      }
    }, 60_000);
  }

  static int sum(int[] a) {
    int s = 0;
    for (int v : a) {
      s += v;
    }
    return s;
  }

  @Before
  public void fastTable() {
    // The same reset and fast speeds that GameSettingsTest uses.
    resetSettings();
    GameSettings.trickSpeed = 100;
    GameSettings.cardsSpeed = 100;
  }

  /**
   * Set only by start(); it stays null in a test that never starts an activity, which defaults()
   * checks before teardown.
   */
  private ActivityController<MainActivity> controller;

  private MainActivity start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  @After
  public void defaults() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    resetSettings();
  }

  /** A table of the activity with the given hands; seat leader is to play, no trick taken yet. */
  static HeartsTable table(MainActivity activity, int leader, int[]... hands) {
    // Builds a table without dealing by setting every field that play reads. Each seat is marked
    // as holding all four suits, no card is played, the trick is -1 for each seat, no seat has
    // taken the queen or jack, and state is 1.
    HeartsTable game = new HeartsTable(activity);
    game.rules = new GameRules();
    game.stats = activity.singlePlayerStats;
    game.initPassOrder();
    game.hands = hands;
    game.gameScores = new int[4];
    game.roundPoints = new int[4];
    game.hasSuit = new boolean[][] {{true, true, true, true}, {true, true, true, true}, {true, true, true, true}, {true, true, true, true}};
    game.cardPlayed = new boolean[52];
    game.trick = new int[] {-1, -1, -1, -1};
    game.turnSeat = game.leaderSeat = leader;
    game.queenSeat = game.jackSeat = -1;
    game.state = 1;
    return game;
  }

  static int[] cards(int... rankSuit) {
    // Reads the arguments in pairs: cards(10, 0, 1, 1) gives the queen of spades and the 3 of
    // hearts.
    int[] c = new int[rankSuit.length / 2];
    for (int i = 0; i < c.length; ++i) {
      c[i] = HeartsTable.cardOf(rankSuit[2 * i], rankSuit[2 * i + 1]);
    }
    return c;
  }

  /** The cards of the seat to play that canPlayCard allows. */
  static int[] legal(HeartsTable game) {
    // Filters the indices of the seat to play through canPlayCard and maps them to cards, so the
    // result keeps the hand's order.
    return java.util.stream.IntStream.range(0, game.hands[game.turnSeat].length)
        .filter(game::canPlayCard).map(i -> game.hands[game.turnSeat][i]).toArray();
  }

  /** Plays the card for the seat to play and advances the trick as tick does in state 2. */
  static void play(HeartsTable game, int card) {
    // The card must be in the seat's hand; nothing bounds the search.
    int[] hand = game.hands[game.turnSeat];
    int i = 0;
    while (hand[i] != card) {
      ++i;
    }
    // After playCardAt, playTurn moves play on. After a fourth card the table is in state 3, as
    // the trick test shows.
    game.playCardAt(i, true);
    game.playTurn();
  }

  @Test
  public void aNewGameFromTheMenuPlaysToGameOverWithRoundScoresAndStats() throws Exception {
    MainActivity activity = start();
    HeartsTable game = startFromMenu(activity);
    assertEquals(1, activity.singlePlayerStats.gamesStarted);
    int[] totals = new int[4];
    int rounds = 0;
    // Caps the game at 240 s of wall time; the asserts after the loop fail if it did not end.
    long end = System.currentTimeMillis() + 240_000;
    while (game.state != 11 && System.currentTimeMillis() < end) {
      synchronized (game) {
        // moveForUser runs in the same locked block and leaves state 7 at once, so each round's
        // points are added to totals once.
        if (game.state == 7) {
          ++rounds;
          int[] points = game.roundPoints;
          int zero = 0;
          for (int seat = 0; seat < 4; ++seat) {
            totals[seat] += points[seat];
            zero += points[seat] == 0 ? 1 : 0;
          }
          // 26 points a round, or a shot moon: 0 for the shooter, 26 for each other seat
          assertTrue(java.util.Arrays.toString(points), sum(points) == 26 || sum(points) == 78 && zero == 1);
          assertArrayEquals(totals, game.gameScores);
        }
        moveForUser(game);
      }
      // Pauses between polls and releases the game's lock, so the table's own thread can play the
      // computer seats.
      run(20);
    }
    assertEquals(11, game.state);
    assertTrue(game.isGameOver());
    assertTrue(until(() -> activity.getSupportFragmentManager().getFragments().stream()
        .anyMatch(f -> f instanceof GameOverDialog), 3000));
    GameStats stats = activity.singlePlayerStats;
    assertEquals(1, stats.gamesFinished);
    assertEquals(rounds, stats.roundsPlayed);
    assertArrayEquals(totals, stats.totalScores);
    for (int seat = 0; seat < 4; ++seat) {
      // A seat takes exactly one place in one game, so its row of placeCounts sums to 1.
      assertEquals(1, sum(stats.placeCounts[seat]));
    }
  }

  @Test
  public void theTrickViewersLeftArrowShowsTheEarlierTrick() throws Exception {
    MainActivity activity = start();
    HeartsTable game = startFromMenu(activity);
    // the user's turn after three tricks: the table waits
    assertTrue(playUntil(game, () -> game.trickHistory != null && game.trickHistory.length >= 3 && game.state == 1 && game.turnSeat == 0));
    GameTableScreen table = (GameTableScreen) activity.getSupportFragmentManager().findFragmentByTag("GAME");
    int last = game.trickHistory.length - 1;
    // The viewer starts at the latest trick, so one step back must land on last - 1.
    table.viewedTrickIndex = last;
    // The label's position methods are reached by reflection; setAccessible lets the test call
    // them from here.
    java.lang.reflect.Method labelX = GameTableScreen.class.getDeclaredMethod("trickLabelX", boolean.class);
    java.lang.reflect.Method labelY = GameTableScreen.class.getDeclaredMethod("trickLabelY");
    labelX.setAccessible(true);
    labelY.setAccessible(true);
    // Half a round button's width is added to both coordinates to aim inside the button rather
    // than at its edge.
    int r = table.roundButtonWidth() / 2;
    // "<", the button left of the trick label
    tap(activity, (int) labelX.invoke(table, true) + r, (int) labelY.invoke(table) + r);
    assertTrue(until(() -> table.viewedTrickIndex != last, 3000));
    assertEquals(last - 1, table.viewedTrickIndex);
  }

  @Test
  public void continueAtARoundSummaryShowsTheBannerOverTheTable() throws Exception {
    MainActivity activity = start();
    HeartsTable game = startFromMenu(activity);
    assertTrue(playUntil(game, () -> game.state == 7));
    // Going to the menu and back after a round summary is the path where the banner's place is
    // checked.
    activity.showScreen(Screen.MENU);
    assertTrue(until(() -> activity.gameLoop.currentScreen instanceof MainMenuFragment, 5000));
    activity.showScreen(Screen.GAME);
    // Waits until the banner view exists and is attached to a parent.
    assertTrue(until(() -> activity.screenRouter.adView != null && activity.screenRouter.adView.getParent() != null, 5000));
    ViewGroup container = activity.findViewById(R.id.container);
    // A child with a higher index in a ViewGroup is drawn later, so it lies over the game view.
    assertTrue("the banner over the table", container.indexOfChild(activity.screenRouter.adView) > container.indexOfChild(activity.gameView));
  }

  @Test
  public void legalPlays() {
    // The activity only supplies the table's context and stats here; table() builds the game
    // itself.
    MainActivity activity = start();
    // ranks: 0 = 2 ... 12 = A; suits: 0 spades, 1 hearts, 2 clubs, 3 diamonds
    int[] noClubs = cards(10, 0, 1, 1, 11, 3);
    // Seat 2 leads. Seat 3's noClubs is the queen of spades, the 3 of hearts and the king of
    // diamonds.
    HeartsTable game = table(activity, 2, cards(5, 2), cards(7, 2), cards(0, 2, 3, 2, 12, 0), noClubs);
    // firstTrick makes the opening rules apply: the 2 of clubs must lead, and the next line
    // expects it as the only choice.
    game.firstTrick = true;
    // the 2 of clubs leads the first trick
    assertArrayEquals(new int[] {C2}, legal(game));
    // After seat 2's card seat 3 is to play, so the next checks swap seat 3's hand.
    play(game, C2);
    // then follow suit
    game.hands[3] = cards(7, 2, 11, 3, 1, 1);
    assertArrayEquals(cards(7, 2), legal(game));
    // without the suit, no points on the first trick ...
    game.hands[3] = noClubs;
    assertArrayEquals(cards(11, 3), legal(game));
    // ... unless only points are left
    game.hands[3] = cards(10, 0, 1, 1);
    assertArrayEquals(cards(10, 0, 1, 1), legal(game));

    // hearts are not led before they are broken, unless only hearts are left
    game = table(activity, 0, cards(1, 1, 2, 0), cards(3, 0), cards(4, 0), cards(5, 0));
    // Seat 0 holds the 3 of hearts and the 4 of spades; only the spade may lead.
    assertArrayEquals(cards(2, 0), legal(game));
    game.hands[0] = cards(1, 1, 5, 1);
    assertArrayEquals(cards(1, 1, 5, 1), legal(game));
    game.hands[0] = cards(1, 1, 2, 0);
    // Setting heartsBroken directly lets hearts lead.
    game.heartsBroken = true;
    assertArrayEquals(cards(1, 1, 2, 0), legal(game));

    // with that rule the queen breaks hearts
    game = table(activity, 1, cards(0, 1), cards(3, 3), cards(10, 0), cards(5, 3));
    // The flag is set on the table, not in rules. Seat 1 leads the 5 of diamonds, and seat 2,
    // without diamonds, throws the queen.
    game.queenBreaksHearts = true;
    play(game, HeartsTable.cardOf(3, 3));
    assertFalse(game.heartsBroken);
    play(game, QS);
    assertTrue(game.heartsBroken);
    // Throwing off-suit marks seat 2 as out of diamonds.
    assertFalse(game.hasSuit[2][3]);
  }

  @Test
  public void passDirectionByRoundAndTheExchange() {
    MainActivity activity = start();
    // startNewGame deals and sets round 1 without going through the menu.
    HeartsTable game = new HeartsTable(activity);
    game.startNewGame();
    // left, right, across, hold, left
    int[] directions = {1, 3, 2, 0, 1};
    for (int round = 1; round <= 5; ++round) {
      assertEquals(round, game.roundNumber);
      assertEquals(directions[round - 1], game.passDirection);
      // no passing: the holder of the 2 of clubs leads at once
      assertEquals(game.passDirection == 0, game.state != 4);
      // With no pass, the leader must be the seat whose dealt hand starts with the 2 of clubs.
      assertTrue(game.passDirection != 0 || game.dealtHands[game.leaderSeat][0] == C2);
      if (round < 5) {
        game.nextRound();
      }
    }
    // round 5 passes left: the user's three cards and the players' choices move one seat on
    int[][] dealt = new int[4][];
    for (int seat = 0; seat < 4; ++seat) {
      dealt[seat] = game.hands[seat].clone();
    }
    // onTimeout makes the user's pass; each tick(10) then moves the table one step, so the states
    // in between can be checked.
    game.onTimeout();
    assertEquals(15, game.state);
    game.tick(10);
    assertEquals(8, game.state);
    // By state 8 every seat has set aside three cards: 10 left in hand and three in passCards.
    int[][] passed = new int[4][];
    for (int seat = 0; seat < 4; ++seat) {
      passed[seat] = game.passCards[seat].clone();
      assertEquals(10, game.hands[seat].length);
    }
    game.tick(10);
    assertEquals(5, game.state);
    // Passing left sends seat s's cards to passCards[s + 1], wrapping from seat 3 to 0.
    for (int seat = 0; seat < 4; ++seat) {
      assertArrayEquals(passed[seat], game.passCards[(seat + 1) % 4]);
    }
    // The holder of the 2 of clubs may lead at once, so state 1 or 2 both follow acceptance.
    game.onTimeout();
    assertTrue(game.state == 1 || game.state == 2);
    // Expected hand: dealt minus passed plus what seat (s + 3) % 4, the seat before, passed. A
    // card already in the trick still counts as held.
    for (int seat = 0; seat < 4; ++seat) {
      java.util.Set<Integer> expected = new java.util.HashSet<>();
      for (int card : dealt[seat]) {
        expected.add(card);
      }
      for (int card : passed[seat]) {
        expected.remove(card);
      }
      for (int card : passed[(seat + 3) % 4]) {
        expected.add(card);
      }
      java.util.Set<Integer> held = new java.util.HashSet<>();
      for (int card : game.hands[seat]) {
        held.add(card);
      }
      if (game.trick[seat] >= 0) {
        held.add(game.trick[seat]);
      }
      assertEquals(expected, held);
    }
    assertTrue(game.trick[game.leaderSeat] == C2 || game.hands[game.leaderSeat][0] == C2);

    // other pass modes: always left, or never
    GameSettings.rules.passMode = 1;
    // startNewGame reads GameSettings.rules, so changing the static before the call is enough.
    game.startNewGame();
    game.nextRound();
    assertEquals(1, game.passDirection);
    GameSettings.rules.passMode = 2;
    game.startNewGame();
    // passMode 2 gives direction 0 even in round 1, and play starts at once.
    assertEquals(0, game.passDirection);
    assertTrue(game.state == 1 || game.state == 2);
  }

  @Test
  public void theHighestCardOfTheLedSuitWinsTheTrickAndUndoTakesItBack() {
    MainActivity activity = start();
    // Seat 1 leads the 5 of clubs. Seat 2 throws the queen, seat 3 the 7 of hearts, and seat 0
    // follows with the 9 of clubs.
    int lead = HeartsTable.cardOf(3, 2), nine = HeartsTable.cardOf(7, 2), heart = HeartsTable.cardOf(5, 1);
    int[] left = cards(7, 2, 3, 3);
    HeartsTable game = table(activity, 1, left, cards(3, 2, 0, 3), cards(10, 0, 1, 3), cards(5, 1, 2, 3));
    game.heartsBroken = true;
    play(game, lead);
    play(game, QS);
    play(game, heart);
    play(game, nine);
    // State 3 after the fourth card: the full trick waits for completeTrick, and turnSeat already
    // names the winner.
    assertEquals(3, game.state);
    // the queen ranks higher but is off-suit: the nine of clubs wins
    assertEquals(0, game.turnSeat);
    game.completeTrick();
    // The row holds the four cards by seat, then 0 and 1, which here are the winning and the
    // leading seat. The points are 13 for the queen plus 1 for the heart, so 14.
    assertArrayEquals(new int[] {nine, lead, QS, heart, 0, 1}, game.trickHistory[0]);
    assertArrayEquals(new int[] {14, 0, 0, 0}, game.roundPoints);
    assertEquals(0, game.queenSeat);
    assertEquals(0, game.leaderSeat);
    // the winner leads; a lone card plays itself
    assertEquals(2, game.state);
    // Seat 0's only card, the 5 of diamonds, was played without a call.
    assertEquals(HeartsTable.cardOf(3, 3), game.trick[0]);

    // undo takes back the own card, then reopens the last trick before the own card
    assertTrue(game.canUndo());
    // The first undo returns seat 0's automatic lead to its hand and empties the trick.
    game.undo();
    assertEquals(1, game.state);
    assertArrayEquals(new int[] {-1, -1, -1, -1}, game.trick);
    assertEquals(1, game.hands[0].length);
    // The second undo reopens trick 0 with seat 0 to play and restores points, the queen taker and
    // the history. Seat 2 stays marked as out of clubs, and seat 0 is still shown with clubs.
    game.undo();
    assertEquals(1, game.state);
    assertEquals(0, game.turnSeat);
    assertEquals(1, game.leaderSeat);
    assertArrayEquals(new int[] {-1, lead, QS, heart}, game.trick);
    assertArrayEquals(left, game.hands[0]);
    assertEquals(0, game.trickHistory.length);
    assertArrayEquals(new int[4], game.roundPoints);
    assertEquals(-1, game.queenSeat);
    assertFalse(game.hasSuit[2][2]);
    assertTrue(game.hasSuit[0][2]);
  }

  /** Seat claimer takes the points still in the hands, as a claim in state 10 does. */
  static HeartsTable claim(MainActivity activity, GameRules rules, int claimer, int[] roundPoints, int[]... hands) {
    // The table's jackOfDiamondsRule is set on its own because table() does not take it from
    // rules. State 10 with onTimeout has the claimer take the rest and must end in state 7.
    HeartsTable game = table(activity, claimer, hands);
    game.rules = rules;
    game.jackOfDiamondsRule = rules.jackOfDiamonds;
    game.roundPoints = roundPoints;
    game.state = 10;
    game.onTimeout();
    assertEquals(7, game.state);
    return game;
  }

  @Test
  public void scoringQueenHeartsMoonAndJackOfDiamonds() {
    MainActivity activity = start();
    GameStats stats = activity.singlePlayerStats;
    GameRules rules = new GameRules();
    // the queen 13, hearts 1 each: 10 points taken before, the claimer takes the queen and 3 hearts
    HeartsTable game = claim(activity, rules, 2, new int[] {0, 5, 3, 2},
        cards(12, 1, 2, 2), cards(11, 1, 3, 2), cards(10, 0, 10, 1), cards(4, 2, 5, 2));
    // Seat 2: 3 before, plus 13 for the queen and 3 for the ace, king and queen of hearts, makes
    // 19.
    assertArrayEquals(new int[] {0, 5, 19, 2}, game.gameScores);
    assertEquals(1, stats.queensTaken[2]);
    // stats is the activity's singlePlayerStats, shared by every claim below, so its counts add
    // up.
    assertEquals(1, stats.roundsPlayed);

    // the jack of diamonds takes 10 off when the rule is on
    rules.jackOfDiamonds = true;
    // The jack sits in seat 1's hand and seat 2 claims it: 19 − 10 = 9.
    game = claim(activity, rules, 2, new int[] {0, 5, 3, 2},
        cards(12, 1, 2, 2), cards(11, 1, 9, 3), cards(10, 0, 10, 1), cards(4, 2, 5, 2));
    assertArrayEquals(new int[] {0, 5, 9, 2}, game.gameScores);
    assertEquals(1, stats.jacksTaken[2]);
    rules.jackOfDiamonds = false;

    // shooting the moon: the others get 26 each, or the shooter -26
    int[][] rest = {cards(12, 1, 2, 2), cards(11, 1, 3, 2), cards(10, 0, 10, 1), cards(4, 2, 5, 2)};
    // Seat 0 had 10 and takes the 16 left (queen 13, three hearts), 26 in all, which is a shot
    // moon. clone() copies only the outer array, so the hand rows are shared with rest.
    game = claim(activity, rules, 0, new int[] {10, 0, 0, 0}, rest.clone());
    assertArrayEquals(new int[] {0, 26, 26, 26}, game.gameScores);
    assertEquals(1, stats.moonShots[0]);
    // The three claims so far count three rounds.
    assertEquals(3, stats.roundsPlayed);
    // undo of a scored round takes back its scores and statistics
    game.undo();
    assertArrayEquals(new int[4], game.gameScores);
    assertEquals(0, stats.moonShots[0]);
    assertEquals(2, stats.roundsPlayed);
    // With the fixed moon score off, the shooter gets −26 and the others 0.
    rules.moonScoreFixed = false;
    game = claim(activity, rules, 0, new int[] {10, 0, 0, 0}, rest.clone());
    assertArrayEquals(new int[] {-26, 0, 0, 0}, game.gameScores);
  }

  @Test
  public void aSeatNameEndingInSpacesIsCutWhereItsPrefixFits() throws Exception {
    MainActivity activity = start();
    // Waits up to 15 s for the game loop to show a screen whose text measuring can be used.
    assertTrue(until(() -> activity.gameLoop.currentScreen != null, 15_000));
    TableSeatFragment screen = activity.gameLoop.currentScreen;
    // The width fits "Bob." with 2 px to spare, so the trimmed name plus "." fits but nothing
    // longer.
    int font = 20, width = screen.measureTextWidth("Bob.", font) + 2;
    String[] cut = new String[1];
    // ellipsize runs on a daemon thread joined for at most 10 s, so a call that never returns
    // leaves cut[0] null and fails the assert instead of hanging the run.
    Thread drawing = new Thread(() -> cut[0] = screen.ellipsize("Bob          ", width, font));
    drawing.setDaemon(true);
    drawing.start();
    drawing.join(10_000);
    assertEquals("Bob.", cut[0]);
  }
}
