/*
 * Runs a four-seat Hearts table: dealing, passing three cards, playing tricks under follow-suit
 * and hearts-broken rules, scoring rounds with moon shots and an optional 10-point card, and
 * updating player statistics. Play moves through the numeric `state` field: tick drives timed
 * steps (computer moves, playTurn, completeTrick, finishPassing, pass commits), while readMessage
 * applies server messages online and requestResync asks for a full state when a message does not
 * fit. Seat 0 is the local player. The rules check canPlayCard, the computer player
 * (chooseCardToPlay, choosePassCards and their scoring helpers) and undo all share hands, trick,
 * passCards, trickHistory and cardPlayed. writeGameState and readGameState must keep the same
 * field order, and readSavedState reads its own byte layout.
 */
package app.game;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.ColorPalette;
import game.player.GameSession;
import session.NetMessage;
import ads.GameComponent;
import ads.Screen;
import ads.TableSeatFragment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HeartsTable extends GameSession {

	/**
	 * Card each seat has put into the current trick, indexed by seat, with -1 for a seat that has
	 * not played yet; trick[leaderSeat] fixes the lead suit.
	 */
	public int[] trick;
	/**
	 * Points each seat has taken this round; scoreRound rewrites them for a moon shot and the card
	 * 48 bonus before adding them to gameScores.
	 */
	public int[] roundPoints;
	/**
	 * Running totals; any seat at 100 or more ends the game in isGameOver, and the lowest total
	 * wins in isWinner and recordGameStats.
	 */
	public int[] gameScores;
	// display order of the suits when sorting a hand
	public int[] suitOrder;
	/**
	 * Seat to act; after a full trick playTurn reuses it to hold the trick winner, and
	 * choosePassCards sets it to the seat whose cards it picks.
	 */
	public int turnSeat;
	/**
	 * Seat that opened the current trick; playTurn treats a return of the turn to this seat as a
	 * finished trick.
	 */
	public int leaderSeat;
	public int roundNumber;
	/**
	 * 0 means no pass this round; otherwise rotatePassCards sends seat s's cards to seat (s +
	 * passDirection) % 4, so seat 0 receives from seat 4 - passDirection.
	 */
	public int passDirection;
	/**
	 * Seats that took card 10 and card 48, or -1 while nobody has; scoreRound indexes statistics
	 * arrays with them.
	 */
	public int queenSeat;
	public int jackSeat;
	/**
	 * hasSuit[seat][suit] turns false once the seat failed to follow that suit;
	 * computeAvailableSuits copies it and narrows it further.
	 */
	public boolean[][] hasSuit;
	/**
	 * One flag per card 0..51, set for every card in trickHistory and in the current trick.
	 */
	public boolean[] cardPlayed;
	public boolean queenBreaksHearts;
	public boolean jackOfDiamondsRule;
	public boolean heartsBroken;
	/**
	 * True until completeTrick ends the first trick; canPlayCard then requires the opener to play
	 * cardOf(0, 2) and bars point cards while the hand holds a zero-point card.
	 */
	public boolean firstTrick;
	/**
	 * Set by undo and cleared by startRound; scoreRound counts rounds where it is set.
	 */
	protected boolean undoUsed;
	/**
	 * Keeps tick from replaying the slide sound on repeated ticks after the state 3 countdown runs
	 * out.
	 */
	private boolean timerWarned;
	/**
	 * Cards per seat, kept sorted by sortHands; canPlayCard, playCardAt and the scoring helpers
	 * take an index into hands[turnSeat], not a card number.
	 */
	public int[][] hands;
	/**
	 * Copy of the sorted offline deal, made in startRound; undo restores it to go back to passing.
	 */
	protected int[][] dealtHands;
	/**
	 * Three slots per seat, -1 for a slot not yet filled; numbers from 53 up mark cards this
	 * client cannot see.
	 */
	public int[][] passCards;
	// each entry: cards of seats 0..3, winner seat, leader seat
	public int[][] trickHistory;
	/**
	 * turnBonus and timeBank are whole seconds; updateTimer grants min(15, turnBonus + timeBank)
	 * and consumeTimeBank later returns the unused part.
	 */
	public int turnBonus = 5;
	public int timeBank = 30;
	public int savedTimeBank = 0;
	/**
	 * When true, recordGameStats skips submitResults for a finished online game.
	 */
	public boolean reported = false;

	public HeartsTable(MainActivity mainActivity){
		super(mainActivity);
	}

	/**
	 * Handles command 13 while seat 0 is picking passes (state 4): the locally chosen cards go
	 * back into the hand first, so the server's list replaces the local choice even where it
	 * differs. Each listed card is then removed from the hand; a card the hand lacks means the
	 * hand is out of step, and the method asks for a resync. On success the pass is waiting in
	 * state 15.
	 */
	private boolean readPassedCards(DataInputStream stream) throws IOException {
		if (state == 4 && !isSpectator()){
			clearPendingMove();
			for (int i = 0; i < passCards[turnSeat].length; ++i){
				if (passCards[0][i] >= 0){
					hands[0] = GameComponent.appendInt(hands[0], passCards[0][i]);
				}
			}

			int[] newPassCards = GameComponent.readIntArray(stream);

			for (int c = 0; c < newPassCards.length; ++c){
				int i = 0;
				for (; i < hands[0].length; ++i){
					if (hands[0][i] == newPassCards[c]){
						break;
					}
				}
				if (i >= hands[0].length){
					return requestResync();
				}

				hands[0] = GameComponent.removeIntAt(hands[0], i);
			}
			passCards[0] = newPassCards;
			state = 15;
			return true;
		}
		return requestResync();
	}

	/**
	 * Handles command 11 in state 15: it reads the first leader and, for a seated player, the
	 * three cards seat 4 - passDirection passes to seat 0. Every other seat, or every seat for a
	 * spectator, gets numbers counting up from 53. Example with passDirection 1: seat 3's cards
	 * come from the stream, seat 1 gets 53..55 and seat 2 gets 56..58. State 8 then lets
	 * finishPassing animate the exchange.
	 */
	private boolean readDealStart(DataInputStream stream) throws IOException {
		if (state != 15){
			return requestResync();
		}
		int leader = stream.readByte();
		if (!isSeat(leader)){
			return requestResync();
		}
		leaderSeat = leader;
		if (!isSpectator()) {
			passCards[4 - passDirection] = GameComponent.readIntArray(stream);
		}
		// placeholder card numbers for passed cards that are not visible
		int card = 52;
		for (int seat = 0; seat < playerCount; ++seat){
			if (!(seat == 0 || seat == 4 - passDirection) || isSpectator()){
				passCards[seat] = new int[3];
				for (int index = 0; index < passCards[seat].length; ++index){
					passCards[seat][index] = ++card;
				}
			}
		}

		state = 8;
		activity.soundPlayer.play(R.raw.slide);
		return true;
	}

	// card index = suit * 13 + rank
	public static int suitOf(int card){
		return card / 13;
	}

	public static int rankOf(int card){
		return card % 13;
	}

	/**
	 * Undo back to passing needs a round that had a pass and an offline deal copy; online rounds
	 * never fill dealtHands in startRound.
	 */
	private boolean hasDealtHands() {
		return passDirection != 0 && dealtHands != null && dealtHands[0] != null;
	}

	private boolean isSeat(int seat) {
		return seat >= 0 && seat < playerCount;
	}

	/**
	 * Checks a six-entry record from the server: the four card slots must be below 52 (negative
	 * empties pass), and entries 4 (winner) and 5 (leader) must be seats.
	 */
	private boolean isTrickRecord(int[] record) {
		for (int seat = 0; seat < 4; ++seat){
			if (record[seat] >= 52){
				return false;
			}
		}
		return isSeat(record[4]) && isSeat(record[5]);
	}

	public static int cardOf(int rank, int suit){
		return suit * 13 + rank;
	}

	/**
	 * Masks cards that have been played into the cardPlayed array.
	 */
	private void resetCardState() {
		// Passing false rebuilds only cardPlayed and leaves points, suit flags and the broken flag
		// as they are.
		recomputeCardState(false);
	}

	/**
	 * Always rebuilds cardPlayed from trickHistory and the current trick. With rebuildFromHistory
	 * true it also recomputes roundPoints, hasSuit, heartsBroken, queenSeat, jackSeat and
	 * firstTrick by replaying every completed trick; undo needs this after it moves cards out of
	 * the history.
	 */
	private void recomputeCardState(boolean rebuildFromHistory) {
		cardPlayed = new boolean[52];
		for (int card = 0; card < 52; ++card){
			cardPlayed[card] = false;
		}

		//mark cards from trickHistory as played
		if (trickHistory != null){
			for (int trick = 0; trick < trickHistory.length; ++trick){
				for (int seat = 0; seat < playerCount; ++seat){
					int card = trickHistory[trick][seat];
					if (card >= 0){
						cardPlayed[card] = true;
					}
				}
			}
		}
		//mark cards from current trick as played
		for (int seat = 0; seat < playerCount; ++seat){
			if (trick[seat] >= 0){
				cardPlayed[trick[seat]] = true;
			}
		}

		if (rebuildFromHistory){
			for (int seat = 0; seat < playerCount; ++seat){
				roundPoints[seat] = 0;
				for (int suit = 0; suit < 4; ++suit){
					hasSuit[seat][suit] = true;
				}
			}

			heartsBroken = false;
			queenSeat = -1;
			jackSeat = -1;

			if (trickHistory != null){
				for (int trick = 0; trick < trickHistory.length; ++trick){
					// Entry 5 of a record is the leader seat, so record[record[5]] is the led
					// card. Example record {5, 14, 20, 30, 2, 0}: seat 0 led 5 (suit 0), seat 1
					// played 14 (suit 1), so hasSuit[1][0] turns false and the suit-1 card breaks
					// hearts.
					int trickSuit = suitOf(trickHistory[trick][trickHistory[trick][5]]);
					for (int seat = 0; seat < 4; ++seat){
						if (suitOf(trickHistory[trick][seat]) != trickSuit){
							hasSuit[seat][trickSuit] = false;
						}
						if (suitOf(trickHistory[trick][seat]) == 1 || queenBreaksHearts && trickHistory[trick][seat] == cardOf(10, 0)){
							heartsBroken = true;
						}

						int card = trickHistory[trick][seat];
						if (card == cardOf(10, 0)){
							queenSeat = trickHistory[trick][4];
						}
						if (jackOfDiamondsRule && card == cardOf(9, 3)){
							jackSeat = trickHistory[trick][4];
						}
						// All four cards of a trick score for the winner in entry 4, so suit-1
						// cards add 1 each and card 10 adds 13.
						roundPoints[trickHistory[trick][4]] += pointValue(card);
					}
				}
			}

			// Only seats that have already played in the unfinished trick count toward voids and
			// the broken flag.
			for (int seat = 0; seat < playerCount; ++seat){
				if (trick[seat] >= 0){
					if (suitOf(trick[seat]) != suitOf(trick[leaderSeat])) {
						hasSuit[seat][suitOf(trick[leaderSeat])] = false;
					}
					if (suitOf(trick[seat]) == 1 || queenBreaksHearts && trick[seat] == 10) {
						heartsBroken = true;
					}
				}
			}
			firstTrick = (trickHistory == null || trickHistory.length == 0);
		}
	}

	/**
	 * States 0 and 11 count as outside a game; nextRound sets 11 when it shows the game-over
	 * dialog.
	 */
	public boolean isInGame() {
		return state != 0 && state != 11;
	}

	@Override
	public boolean needsTurnTimer() {
		if (!isRealTime()){
			return false;
		}
		if (turnSeat == 0 && (state == 1 || state == 4 || state == 5)){
			return true;
		}
		return state == 7 || state == 10;
	}

	/**
	 * The parameter is an index into hands[turnSeat]. In state 4 any card may be passed. Otherwise
	 * the checks run in order: the first-trick opener must play cardOf(0, 2); point cards are
	 * barred on the first trick while the hand holds a zero-point card; suit 1 may not be led
	 * before it is broken unless the hand holds nothing else; followers must follow the lead suit
	 * when they can.
	 */
	public boolean canPlayCard(int card){
		if (hands[turnSeat][card] < 0){
			return false;
		}
		if (state == 4){
			return true;
		}
		if (firstTrick && turnSeat == leaderSeat && hands[turnSeat][card] != cardOf(0, 2)){
			return false;
		}
		// Stops at the first zero-point card; i below the hand length means such a card exists.
		// Example on the first trick with hand {14, 27}: 27 scores 0, so the suit-1 card 14 is
		// refused.
		int i = 0;
		for (; i < hands[turnSeat].length; ++i){
			if (pointValue(hands[turnSeat][i]) <= 0){
				break;
			}
		}
		if (firstTrick && pointValue(hands[turnSeat][card]) > 0 && i < hands[turnSeat].length){
			return false;
		}

		// Stops at the first card outside suit 1; reaching the end means the leader holds only
		// suit-1 cards and may lead one even before hearts are broken.
		for (i = 0; i < hands[turnSeat].length; ++i){
			if (suitOf(hands[turnSeat][i]) != 1){
				break;
			}
		}
		if (turnSeat == leaderSeat && suitOf(hands[turnSeat][card]) == 1 && !heartsBroken && i < hands[turnSeat].length){
			return false;
		}

		if (turnSeat == leaderSeat) {
			return true;
		}

		//player in trick should only be forced to follow suit
		int suit = suitOf(trick[leaderSeat]);
		if (suitOf(hands[turnSeat][card]) == suit){
			return true;
		}
		//doesnt have cards of the same suit
		for (i = 0; i < hands[turnSeat].length; ++i){
			if (suitOf(hands[turnSeat][i]) == suit){
				break;
			}
		}
		return i >= hands[turnSeat].length;
	}

	/**
	 * Reads fields in the same order writeGameState writes them; undoUsed and dealtHands are read
	 * only when GameSettings.version is at least 26. A state of 0 ends the stream. roundNumber is
	 * clamped at 0 because readByte is signed.
	 */
	public synchronized void readGameState(DataInputStream s) throws Exception {
		state = s.readByte();
		if (state != 0){
			queenBreaksHearts = s.readBoolean();
			jackOfDiamondsRule = s.readBoolean();

			heartsBroken = s.readBoolean();
			firstTrick = s.readBoolean();

			if (GameSettings.version >= 26){
				undoUsed = s.readBoolean();
			}

			turnSeat = s.readByte();
			leaderSeat = s.readByte();
			roundNumber = Math.max(0, s.readByte());

			passDirection = s.readByte();

			queenSeat = s.readByte();
			jackSeat = s.readByte();

			gameScores = GameComponent.readIntArrayChecked(s);
			roundPoints = GameComponent.readIntArrayChecked(s);

			trick = GameComponent.readIntArrayChecked(s);

			hasSuit = new boolean[playerCount][];
			hands = new int[playerCount][];

			for (int seat = 0; seat < playerCount; ++seat) {
				hasSuit[seat] = new boolean[4];
				for (int suit = 0; suit < 4; ++suit){
					hasSuit[seat][suit] = s.readBoolean();
				}
				hands[seat] = GameComponent.readIntArrayChecked(s);
			}

			// A count of 0 becomes null, matching the null-means-no-tricks rule the rest of the
			// class checks.
			int count = s.readByte();

			if (count != 0){
				trickHistory = new int[count][];
				for (int trick = 0; trick < trickHistory.length; ++trick){
					trickHistory[trick] = GameComponent.readIntArrayChecked(s);
				}
			}
			else {
				trickHistory = null;
			}

			passCards = new int[playerCount][];
			for (int seat = 0; seat < playerCount; ++seat){
				passCards[seat] = GameComponent.readIntArrayChecked(s);
			}

			dealtHands = new int[playerCount][];
			if (GameSettings.version >= 26){
				for (int seat = 0; seat < playerCount; ++seat){
					dealtHands[seat] = GameComponent.readIntArrayChecked(s);
				}
			}

			// cardPlayed is not in the stream, so it is rebuilt from the history and trick just
			// read; the suit order is set so later sorts work.
			resetCardState();
			initPassOrder();

			rules = GameSettings.rules;
			stats = activity.singlePlayerStats;
		}
	}

	protected void initPassOrder() {
		// Rank used by compareForSort: suit 2 gets 0, suit 3 gets 1, suit 0 gets 2 and suit 1 gets
		// 3, so a sorted hand runs suit 2, 3, 0, then suit 1 last, each suit ascending.
		// startLeading and autoPlaySingleCard rely on cardOf(0, 2) landing at index 0.
		suitOrder = new int[]{2, 3, 0, 1};
	}

	/**
	 * Reads a byte-per-field layout: each hand is 13 slots with negative slots dropped, and trick
	 * history records are six bytes each. Any exception ends reading with no report, leaving the
	 * fields read so far in place.
	 */
	public void readSavedState(DataInputStream s){
		try{
			state = s.readByte();

			initPassOrder();
			rules = GameSettings.rules;
			stats = activity.singlePlayerStats;

			if (state != 0){
				heartsBroken = s.readByte() != 0;
				firstTrick = s.readByte() != 0;

				turnSeat = s.readByte();
				leaderSeat = s.readByte();

				passDirection = s.readByte();

				queenBreaksHearts = s.readByte() != 0;
				jackOfDiamondsRule = s.readByte() != 0;

				s.readByte();
				jackSeat = s.readByte();

				// roundNumber is a short here, while the network layouts send it as a single byte.
				roundNumber = s.readShort();

				cardPlayed = new boolean[52];
				for (int card = 0; card < 52; ++card){
					cardPlayed[card] = s.readByte() != 0;
				}

				hasSuit = new boolean[playerCount][];
				hands = new int[playerCount][];
				trick = new int[playerCount];
				gameScores = new int[playerCount];
				roundPoints = new int[playerCount];
				passCards = new int[playerCount][];

				for (int seat = 0; seat < playerCount; ++seat) {
					hasSuit[seat] = new boolean[4];
					for (int suit = 0; suit < 4; ++suit){
						hasSuit[seat][suit] = s.readByte() != 0;
					}
					hands[seat] = new int[0];
					for (int card = 0; card < 13; ++card){
						int i = s.readByte();
						if (i >= 0) {
							hands[seat] = GameComponent.appendInt(hands[seat], i);
						}
					}

					trick[seat] = s.readByte();
					gameScores[seat] = s.readShort();
					roundPoints[seat] = s.readByte();
					passCards[seat] = new int[3];
					for (int i2 = 0; i2 < 3; ++i2){
						passCards[seat][i2] = s.readByte();
					}
				}

				// A count of 0 yields an empty array, which is replaced by null so later null
				// checks treat it as no tricks.
				trickHistory = new int[s.readByte()][];
				for (int trick = 0; trick < trickHistory.length; ++trick){
					trickHistory[trick] = new int[6];
					for (int card = 0; card < 6; ++card){
						trickHistory[trick][card] = s.readByte();
					}
				}
				if (trickHistory.length == 0){
					trickHistory = null;
				}

				// queenSeat is not stored; once card 10 is played, the winner of the recorded
				// trick holding it is used, else the first seat with at least 13 round points.
				// Example roundPoints {2, 13, 0, 0} gives seat 1.
				queenSeat = -1;
				if (cardPlayed[cardOf(10, 0)]){
					if (trickHistory != null){
						for (int trick = 0; trick < trickHistory.length; ++trick){
							for (int card = 0; card < 4; ++card){
								if (trickHistory[trick][card] == cardOf(10, 0)){
									queenSeat = trickHistory[trick][4];
									break;
								}
							}
						}
					}
					if (queenSeat < 0){
						int seat = 0;
						while (seat < playerCount && roundPoints[seat] < 13){
							++seat;
						}
						queenSeat = seat;
					}
				}

				// While seat 1 still holds at least 13 cards during passing, seats 1 to 3 choose
				// their passes through choosePassCards, which moves turnSeat; it is reset to 0
				// afterwards so seat 0 keeps the pass turn.
				if ((state == 4 || state == 8) && hands[1].length >= 13){
					for (turnSeat = 1; turnSeat < playerCount; ++turnSeat){
						choosePassCards(turnSeat);
					}
					turnSeat = 0;
				}
				// A restored state 9 resumes as state 5.
				if (state == 9){
					state = 5;
				}
			}
		}
		catch (Exception ignored){
		}
	}

	@Override
	public boolean readMessage(DataInputStream stream) {
		try {
			int command = stream.readByte();
			switch (command) {
				case 0: return readStateUpdate(stream);
				case 1: return readPlayerJoined(stream);
				case 2: return readPlayerLeft(stream);
				case 4: return readChatMessage(stream);
				case 10: return readCardPlayed(stream);
				case 11: return readDealStart(stream);
				case 13: return readPassedCards(stream);
				default: return true;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Restarts the slide sound after the countdown runs out in state 3 or 8, or in state 5 only
	 * while cards are still moving.
	 */
	public void resumeSounds() {
		if (countdown <= 0) {
			if (state == 3 || state == 8 || state == 5 && hasMovingCards()) {
				activity.soundPlayer.play(R.raw.slide);
			}
		}
	}

	/**
	 * With passMode 0 the direction follows roundNumber % 4: 1 gives 1, 2 gives 3, 3 gives 2 and 0
	 * gives 0 (no pass). startRound raises roundNumber before calling this, so a game passes 1, 3,
	 * 2, none, and repeats. passMode 1 always passes with offset 1, and any other mode never
	 * passes.
	 */
	public int computePassDirection(){
		int mode = rules.passMode;
		if (mode == 0) {
			if (roundNumber % 4 <= 1){
				return roundNumber % 4;
			}
			if (roundNumber % 4 == 2){
				return 3;
			}
			return 2;
		}
		if (mode == 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Handles command 10: the seat, card and trick count must match state 1, the current turn, the
	 * local history length and the range 0..51, or a resync is requested. For seat 0 the card must
	 * be in the hand and legal. The card is put into the trick before playCardAt, which covers
	 * seats whose hands array is null. Passing false keeps playCardAt from sending the move back.
	 */
	protected boolean readCardPlayed(DataInputStream stream) throws IOException{
		int seat = stream.readByte();
		int card = stream.readByte();
		int trickCount = stream.readByte();
		if (state != 1 || seat != turnSeat || trickCount != (trickHistory == null ? 0 : trickHistory.length) || card < 0 || card >= 52){
			return requestResync();
		}

		int index = 0;
		if (!isSpectator() && seat == 0){
			for (; index < hands[turnSeat].length; ++index){
				if (hands[turnSeat][index] == card){
					break;
				}
			}
			if (index >= hands[turnSeat].length || !canPlayCard(index)){
				return requestResync();
			}
			clearPendingMove();
		}
		trick[turnSeat] = card;

		playCardAt(index, false);
		return true;
	}

	/**
	 * Applies a full table snapshot. In states 2 and 3 it returns false without reading anything.
	 * If the local state was 13, 7 or 10 and the new state is outside 13, 7, 10, 11 and 14, the
	 * local hand is closed first. In state 10 the remaining hand points are collected before a new
	 * game or round starts, so the snapshot then overwrites a fresh round.
	 */
	public synchronized boolean readStateUpdate(DataInputStream stream) throws IOException {
		if (state == 2 || state == 3){
			return false;
		}
		int newState = stream.readByte();

		if ((state == 13 || state == 7 || state == 10) && newState != 13 && newState != 7 && newState != 10 && newState != 11 && newState != 14) {
			// hand ended
			if (state == 10) {
				collectHandPoints();
			}
			if (isGameOver()){
				startNewGame();
			} else {
				startRound();
			}
		}

		int newTurnSeat = stream.readByte();
		int newLeaderSeat = stream.readByte();
		// The IOException reaches readMessage, which prints it and returns true.
		if (!isSeat(newTurnSeat) || !isSeat(newLeaderSeat)) {
			throw new IOException("Invalid seat");
		}
		turnSeat = newTurnSeat;
		leaderSeat = newLeaderSeat;
		roundNumber = stream.readByte();
		if (hands == null) {
			hands = new int[playerCount][];
		}

		// Per seat: score as a short, round points as a byte, the trick card (-1 allowed, 52 or
		// above rejected), pass cards and hand. hasSuit is reset to true and then narrowed from
		// the history below.
		for (int i = 0; i < playerCount; ++i) {
			gameScores[i] = stream.readShort();
			roundPoints[i] = stream.readByte();
			int trickCard = stream.readByte();
			if (trickCard >= 52) {
				throw new IOException("Invalid card");
			}
			trick[i] = trickCard;
			passCards[i] = GameComponent.readIntArray(stream);
			hands[i] = GameComponent.readIntArray(stream);
			for (int suit = 0; suit < 4; ++suit) {
				hasSuit[i][suit] = true;
			}
		}

		int n = stream.readByte();

		if (n > 0) {
			int[][] history = new int[n][];
			for (int trick = 0; trick < n; ++trick){
				history[trick] = new int[6];
				for (int card = 0; card < 6; ++card){
					history[trick][card] = stream.readByte();
				}
				if (!isTrickRecord(history[trick])) {
					throw new IOException("Invalid trick");
				}

				// A seat that played a card outside the led suit in any recorded trick is marked
				// void in that suit; negative empty slots are skipped.
				int suit = suitOf(history[trick][history[trick][5]]);
				for (int seat = 0; seat < 4; ++seat){
					int card = history[trick][seat];
					if (card >= 0 && suitOf(card) != suit) {
						hasSuit[seat][suit] = false;
					}
				}
			}
			trickHistory = history;
		}

		// A zero byte means the other players have left.
		othersLeft = stream.readByte() == 0;

		// Spectators keep their current time values; savedTimeBank is synced either way so
		// consumeTimeBank starts from the received bank.
		if (!isSpectator()){
			turnBonus = stream.readByte();
			timeBank = stream.readByte();
		}
		savedTimeBank = timeBank;

		// passDirection is derived from the received roundNumber and the local rules rather than
		// read from the stream.
		passDirection = computePassDirection();

		// During passing, any seat whose pass array is missing or not three long gets three slots.
		// Hidden seats get numbers counting up from 53 in seat order; seat 0, the seat passing to
		// seat 0, and every seat for a spectator get -1. Example with passDirection 2 and all
		// arrays missing: seat 2 passes to seat 0, so seat 1 gets 53..55 and seat 3 gets 56..58.
		if (newState == 5 || newState == 4 || newState == 15) {
			// placeholder card numbers for passed cards that are not visible
			int card = 53;
			for (int seat = 0; seat < playerCount; ++seat) {
				if (passCards[seat] == null || passCards[seat].length != 3) {
					passCards[seat] = new int[3];
					for (int pass = 0; pass < passCards[seat].length; ++pass) {
						if (seat != 0 && seat != 4 - passDirection && !isSpectator()) {
							passCards[seat][pass] = card++;
						} else {
							passCards[seat][pass] = -1;
						}
					}
				}
			}
		}

		resetCardState();

		// The broken flag and the taker seats are rebuilt from the completed tricks and the
		// current trick rather than taken from the server.
		heartsBroken = false;

		//get from tricks
		if (trickHistory != null){
			for (int trick = 0; trick < trickHistory.length; ++trick){
				for (int seat = 0; seat < playerCount; ++seat){
					if (suitOf(trickHistory[trick][seat]) == 1 || queenBreaksHearts && trickHistory[trick][seat] == cardOf(10, 0)){
						heartsBroken = true;
					}

					int card = trickHistory[trick][seat];
					if (card == cardOf(10, 0)){
						queenSeat = trickHistory[trick][4];
					}
					if (jackOfDiamondsRule && card == cardOf(9, 3)){
						jackSeat = trickHistory[trick][4];
					}
				}
			}
		}

		//or from current trick
		for (int seat = 0; seat < playerCount; ++seat){
			if (trick[seat] >= 0 && (suitOf(trick[seat]) == 1 || queenBreaksHearts && trick[seat] == cardOf(10, 0))){
				heartsBroken = true;
				break;
			}
		}
		firstTrick = (trickHistory == null || trickHistory.length == 0);

		// When others have left, the table moves to state 14 unless canUndo allows going back, in
		// which case the dialog is shown and the state is kept.
		if (othersLeft) {
			if (!canUndo()) {
				state = 14;
			}
			else {
				activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
			}
		}
		else if (newState != 14){
			// The new state is adopted unless the local state is 14, or both the local and the new
			// state are among 13, 7 and 11; a new state of 14 is never taken over here.
			if (state != 14 && (state != 13 && state != 7 && state != 11 || newState != 13 && newState != 7 && newState != 11)) {
				state = newState;
			}
		}

		// The pass state is corrected from seat 0's own slots: a filled last slot means waiting
		// (15), and a -1 last slot means still picking (4). Seat 0 then gets the turn while
		// picking, or in state 5 while pass cards are present.
		if (!isSpectator()){
			if (state == 4){
				if (passCards[0] == null || passCards[0].length == 0 || passCards[0][passCards[0].length - 1] >= 0){
					state = 15;
				}
			}
			if (state == 15){
				if (passCards[0] != null && passCards[0].length > 0 && passCards[0][passCards[0].length - 1] < 0){
					state = 4;
				}
			}

			if (state == 4){
				turnSeat = 0;
			}
			else if (state == 5){
				if (passCards[0] != null && passCards[0].length > 0){
					turnSeat = 0;
				}
			}
		}

		autoPlaySingleCard();
		updateTimer();

		if (state == 13 && !isSpectator()) {
			sendReadyForNextRound();
		}
		GameTableScreen screen = getGameFragment();
		if (screen != null) {
			screen.needsLayoutRebuild = true;
		}
		return true;
	}

	/**
	 * Writes the layout readGameState expects. undoUsed and dealtHands are always written, while
	 * the reader takes them only when GameSettings.version is at least 26.
	 */
	public synchronized void writeGameState(DataOutputStream dos) throws IOException {
		dos.writeByte(state);

		if (state != 0) {
			dos.writeBoolean(queenBreaksHearts);
			dos.writeBoolean(jackOfDiamondsRule);

			dos.writeBoolean(heartsBroken);
			dos.writeBoolean(firstTrick);

			dos.writeBoolean(undoUsed);

			dos.writeByte(turnSeat);
			dos.writeByte(leaderSeat);

			dos.writeByte(roundNumber);

			dos.writeByte(passDirection);

			dos.writeByte(queenSeat);
			dos.writeByte(jackSeat);

			GameComponent.writeIntArray(dos, gameScores);
			GameComponent.writeIntArray(dos, roundPoints);

			GameComponent.writeIntArray(dos, trick);

			for (int seat = 0; seat < playerCount; ++seat){
				for (int suit = 0; suit < 4; ++suit){
					dos.writeBoolean(hasSuit[seat][suit]);
				}
				GameComponent.writeIntArray(dos, hands[seat]);
			}
		}
		// a stream without a game ends after the state, as readGameState reads it
		if (state == 0) return;

		dos.writeByte(trickHistory == null ? 0 : trickHistory.length);
		if (trickHistory != null) {
			for (int trick = 0; trick < trickHistory.length; ++trick) {
				GameComponent.writeIntArray(dos, trickHistory[trick]);
			}
		}

		for (int seat = 0; seat < playerCount; ++seat) {
			GameComponent.writeIntArray(dos, passCards == null ? null : passCards[seat]);
		}

		for (int seat = 0; seat < playerCount; ++seat) {
			GameComponent.writeIntArray(dos, dealtHands == null ? null : dealtHands[seat]);
		}
	}

	/**
	 * Sends command 10 with the card and the number of completed tricks. The remaining time bank
	 * is appended only when consumeTimeBank reports that bank time was used on this turn.
	 */
	protected void sendCardPlayed(int card) {
		NetMessage message = new NetMessage();
		message.add(10);
		message.add(card);
		message.add(trickHistory == null ? 0 : trickHistory.length);
		if (consumeTimeBank()) message.add(timeBank);
		activity.networkClient.sendMessage(message);
	}

	/**
	 * Sends command 11 with the count and then seat 0's chosen pass cards; onTimeout calls it
	 * online after filling any empty slots.
	 */
	protected void sendPassedCards() {
		NetMessage message = new NetMessage();
		message.add(11);
		message.add(passCards[0].length);
		for (int i = 0; i < passCards[0].length; i++) {
			message.add(passCards[0][i]);
		}
		activity.networkClient.sendMessage(message);
	}

	/**
	 * Starts a round: raises roundNumber before computePassDirection uses it, resets all per-round
	 * state, and enters state 4 for passing or goes straight to startLeading. Only offline games
	 * deal here; online, hands are left with null entries for the server snapshot to fill.
	 */
	protected void startRound() {
		++roundNumber;

		hands = new int[playerCount][];

		if (!online) {
			int[] deck = new int[52];
			for (int i = 0; i < 52; ++i) {
				deck[i] = i;
			}

			// Walks i from 52 down to 1, swapping position i - 1 with position nextRandomInt(i).
			for (int i = 52; i > 0; --i) {
				int rand = nextRandomInt(i);
				int card = deck[i - 1];
				deck[i - 1] = deck[rand];
				deck[rand] = card;
			}

			// Deals round-robin: seat s gets deck positions s, s + 4, s + 8 and so on, 13 cards
			// each with four players.
			for (int seat = 0; seat < playerCount; ++seat) {
				hands[seat] = new int[52 / playerCount];
				for (int i = 0; i < 52 / playerCount; ++i) {
					hands[seat][i] = deck[playerCount * i + seat];
				}
			}
			sortHands();

			// The sorted deal is copied so undo can go back to passing after hands have changed.
			dealtHands = new int[playerCount][];
			for (int seat = 0; seat < playerCount; ++seat) {
				dealtHands[seat] = new int[hands[seat].length];
				System.arraycopy(hands[seat], 0, dealtHands[seat], 0, hands[seat].length);
			}
		}

		cardPlayed = new boolean[52];
		for (int card = 0; card < 52; ++card){
			cardPlayed[card] = false;
		}

		hasSuit = new boolean[playerCount][];
		for (int seat = 0; seat < playerCount; ++seat) {
			hasSuit[seat] = new boolean[4];
			for (int suit = 0; suit < 4; ++suit) {
				hasSuit[seat][suit] = true;
			}
		}

		heartsBroken = false;
		firstTrick = true;

		trick = new int[]{-1, -1, -1, -1};
		roundPoints = new int[playerCount];

		passCards = new int[playerCount][];
		for (int seat = 0; seat < playerCount; ++seat){
			passCards[seat] = new int[]{-1, -1, -1};
		}

		queenBreaksHearts = rules.queenBreaksHearts;
		jackOfDiamondsRule = rules.jackOfDiamonds;

		queenSeat = -1;
		jackSeat = -1;

		undoUsed = false;

		passDirection = computePassDirection();
		if (passDirection != 0) {
			state = 4;
			turnSeat = 0;
		}
		else {
			startLeading();
		}

		trickHistory = null;

		if (!online){
			activity.appSettings.save();
		}

		GameTableScreen fragment = getGameFragment();
		if (fragment != null) {
			fragment.viewedTrickIndex = -1;
		}

		updateTimer();
		requestLayoutRebuild();
	}

	/**
	 * Runs in state 2 once the card animation ends: marks the card played, passes the turn, and
	 * when the turn comes back to the leader, enters state 3 with a countdown and leaves the trick
	 * winner in turnSeat. trickSpeed 100 gives a countdown of 1, and 0 gives 3001.
	 */
	protected void playTurn() {
		if (!hasMovingCards()) {
			moveMade = true;
			if (trick[turnSeat] == cardOf(10, 0)){
				activity.soundPlayer.play(R.raw.queen);
			}
			cardPlayed[trick[turnSeat]] = true;

			turnSeat = (turnSeat + 1) % playerCount;
			state = 1;

			if (turnSeat == leaderSeat) {
				// trick complete: find the winner
				state = 3;
				countdown = (100 - GameSettings.trickSpeed) * 30 + 1;

				turnSeat = leaderSeat;
				// Only a higher card of the current best card's suit can take over, so off-suit
				// cards never win. Example: leader seat 2 plays 5, seat 3 plays 8, seat 0 plays 30
				// and seat 1 plays 11; the winner is seat 1 with rank 11.
				for (int i = 1; i < playerCount; ++i) {
					if (isHigherSameSuit(trick[(leaderSeat + i) % playerCount], trick[turnSeat])) {
						turnSeat = (leaderSeat + i) % playerCount;
					}
				}
			}
			else{
				autoPlaySingleCard();
			}
			updateTimer();
		}
	}

	/**
	 * Runs in state 8 once cards stop moving: after rotatePassCards each seat's slots hold the
	 * cards it receives. A seated player sees them in state 5 until resumeGame merges them, while
	 * spectators merge at once.
	 */
	public void finishPassing() {
		if (!hasMovingCards()) {
			activity.soundPlayer.stop(R.raw.slide);

			rotatePassCards();

			if (!isSpectator()) {
				state = 5;
				turnSeat = 0;
				updateTimer();
			} else {
				resumeGame();
			}
		}
	}

	/**
	 * Runs in state 3 with the winner in turnSeat: adds the trick's points to that seat, records
	 * the takers of cards 10 and 48, and appends the record {cards of seats 0..3, winner, leader}
	 * to the history. Play then continues with the winner leading, unless isRoundDecided lets
	 * scoreRound end the round.
	 */
	protected void completeTrick() {
		if (!hasMovingCards()) {
			activity.soundPlayer.stop(R.raw.slide);
			firstTrick = false;
			int trickPoints = 0;
			for (int seat = 0; seat < playerCount; ++seat) {
				trickPoints += pointValue(trick[seat]);
			}
			roundPoints[turnSeat] += trickPoints;

			for (int seat = 0; seat < playerCount; ++seat){
				if (trick[seat] == cardOf(10, 0)){
					queenSeat = turnSeat;
				}
				if (jackOfDiamondsRule && trick[seat] == cardOf(9, 3)){
					jackSeat = turnSeat;
				}
			}

			int[] trickPlayed = new int[6];

			for (int seat = 0; seat < playerCount; ++seat) {
				trickPlayed[seat] = trick[seat];
				trick[seat] = -1;
			}
			trickPlayed[4] = turnSeat;
			trickPlayed[5] = leaderSeat;
			trickHistory = GameComponent.appendIntArray(trickHistory, trickPlayed);

			if (!isRoundDecided()) {
				leaderSeat = turnSeat;
				state = 1;

				checkTakesTheRest();
				updateTimer();
				autoPlaySingleCard();
			} else {
				scoreRound();
				updateTimer();
			}
		}
	}

	/**
	 * Insertion sort per seat using compareForSort: each card is inserted before the first earlier
	 * card that does not sort ahead of it. Null hands are skipped.
	 */
	protected void sortHands() {
		for (int seat = 0; seat < playerCount; ++seat) {
			if (hands[seat] == null) continue;
			for (int i = 1; i < hands[seat].length; ++i) {
				int card = hands[seat][i];
				int slot = 0;
				for (; slot < i; ++slot) {
					if (!compareForSort(hands[seat][slot], card)) {
						break;
					}
				}

				System.arraycopy(hands[seat], slot, hands[seat], slot + 1, i - slot);
				hands[seat][slot] = card;
			}
		}
	}

	@Override
	public synchronized void startNewGame() {
		if (online){
			if (isFriendly()){
				stats = activity.friendlyStats;
			} else {
				stats = activity.ratedStats;
			}
			resumeState = null;
			resumeData = null;
		}
		else {
			stats = activity.singlePlayerStats;
			rules = GameSettings.rules;
		}
		timedOut = false;

		initPassOrder();

		roundNumber = 0;
		gameScores = new int[playerCount];
		if (!isSpectator()) {
			stats.gamesStarted++;
			statsRecorded = false;
		}
		startRound();

		if (getGameFragment() != null) {
			getGameFragment().initAnimState();
		}

		if (online) {
			sendGameStart();
		}

		activity.logEvent("level_start",
			"level",
			activity.singlePlayerStats.gamesStarted +
			activity.ratedStats.gamesStarted +
			activity.friendlyStats.gamesStarted,
			"type",
			online ? isFriendly() ? "friendly" : "rated" : "single-player"
		);
	}

	public void updateTimer() {
		// Values are set in seconds and multiplied by 1000 at the end. A timed-out player gets 0.
		// Timed turns (any state but 4) get min(15, turnBonus + timeBank), and the bank is charged
		// as if all 15 seconds were used. Example: bank 30 and bonus 5 give 15 seconds,
		// savedTimeBank 30 and timeBank 20. State 7 empties the bank.
		if (needsTurnTimer()) {
			if (timedOut) {
				turnTimeMillis = 0;
				savedTimeBank = timeBank;
			} else {
				turnTimeMillis = state == 4 ? 30 : 15;//seconds
				if (isTimedTurn()){
					turnTimeMillis = Math.min(15, turnBonus + timeBank);
					savedTimeBank = timeBank;
					timeBank = Math.max(0, savedTimeBank + turnBonus - 15);
					if (state == 7){
						timeBank = 0;
					}
				}
			}

			turnTimeMillis *= 1000;

			if (!timedOut && isMyTurn()) {
				boolean chatOpen = activity.getSupportFragmentManager().findFragmentByTag("CHAT") != null;
				GameTableScreen screen = getGameFragment();
				// The turn sound plays only when the app is paused, the chat is open, or the
				// player is browsing an earlier trick (viewedTrickIndex 0 or above).
				boolean notWatchingTable = screen == null || screen.viewedTrickIndex < 0 ? chatOpen : true;
				if (activity.isPaused() || notWatchingTable){
					activity.soundPlayer.play(R.raw.turn);
				}
			}
		}
	}

	public boolean isTimedTurn() {
		return needsTurnTimer() && state != 4;
	}

	/**
	 * A round ends when seat 0's hand is empty (not null) or 13 tricks are recorded. It may also
	 * end early when autoPlayNotMattering is off, all 26 points have been taken, and under the
	 * card 48 rule that card has been taken too.
	 */
	public boolean isRoundDecided() {
		int[] ownHand = hands[0];
		if (ownHand == null || ownHand.length != 0) {
			if (trickHistory == null || trickHistory.length != 13) {
				if (rules.autoPlayNotMattering) {
					return false;
				}
				if (roundPoints[0] + roundPoints[1] + roundPoints[2] + roundPoints[3] < 26 || jackOfDiamondsRule && jackSeat < 0) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void walkAway() {
		recordGameStats();
		state = 14;
		activity.showScreen(Screen.REMOVE_POPUP);
		TableSeatFragment gameScreen = getGameFragment();
		if (gameScreen != null) {
			gameScreen.redrawNeeded = true;
		}
	}

	/**
	 * Credits turnTimeMillis back to the bank, capped at savedTimeBank, and reports whether the
	 * bank ended below it. Example: savedTimeBank 30, timeBank 20 and turnTimeMillis 9000 give
	 * min(30, 29) = 29, so savedTimeBank becomes 29 and true is returned.
	 */
	public boolean consumeTimeBank() {
		timeBank = Math.max(0, Math.min(savedTimeBank, timeBank + turnTimeMillis / 1000));
		if (timeBank < savedTimeBank) {
			savedTimeBank = timeBank;
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean tick(int elapsedTime) {
		// When the state 3 countdown first runs out, the slide sound plays once and, with sound
		// on, countdown is set back to 1.
		if (countdown > 0) {
			countdown -= elapsedTime;

			if (countdown <= 0 && state == 3 && !timerWarned){
				timerWarned = true;
				if (GameSettings.soundVolume > 0){
					activity.soundPlayer.play(R.raw.slide);
					countdown = 1;
				}
			}
			else {
				timerWarned = false;
			}
		}
		else {
			timerWarned = false;
		}

		switch (state){
			case 1:
				// Offline computer seats move only once the countdown has run out; this is the
				// only path that returns true.
				if (turnSeat != 0 && !online && countdown <= 0) {
					playCardAt(chooseCardToPlay(), true);
					return true;
				}
				break;

			case 2:
				playTurn();
				break;

			case 3:
				completeTrick();
				break;

			case 5:
				if (!hasMovingCards()){
					activity.soundPlayer.stop(R.raw.slide);
				}
				break;

			case 8:
				finishPassing();
				break;

			case 15:
				// Looks for seats whose last pass slot is still empty. Offline computer seats fill
				// theirs once the countdown ends; otherwise turnSeat points at a waiting seat and
				// the commit is held back. When every seat is filled, the slide sound starts and
				// state 8 begins the exchange.
				boolean commitPass = true;
				for (int seat = 0; seat < playerCount; ++seat) {
					if (passCards[seat] != null && passCards[seat].length > 0 && passCards[seat][passCards[seat].length - 1] < 0) {
						if (seat != 0 && !online && countdown <= 0) {
							choosePassCards(seat);
						}
						else {
							if (state == 15) {
								turnSeat = seat;
							}
							commitPass = false;
						}
					}
				}
				if (commitPass && state == 15) {
					activity.soundPlayer.play(R.raw.slide);
					state = 8;
				}
				break;
		}

		return false;
	}

	/**
	 * Finds the first seat with at least 26 points as the moon shooter, updates statistics for a
	 * seated player, then adjusts roundPoints and adds them to gameScores. With moonScoreFixed
	 * every seat gets 26 minus its own points; otherwise the shooter gets -26. Example: seat 2
	 * takes all 26 and scores {26, 26, 0, 26} fixed or {0, 0, -26, 0} otherwise. The seat holding
	 * card 48 then loses 10 under that rule.
	 */
	public void scoreRound() {
		int moonPlayer = 0;
		for (; moonPlayer < playerCount && roundPoints[moonPlayer] < 26; ++moonPlayer);

		if (!isSpectator()) {
			// The message appears only for a computer shooter under moonScoreFixed while seats 1
			// to 3 have no moon shots recorded yet, since the count is raised only below.
			if (moonPlayer < playerCount && moonPlayer > 0 && rules.moonScoreFixed) {
				int[] moonShots = stats.moonShots;
				if (moonShots[1] == 0 && moonShots[2] == 0 && moonShots[3] == 0) {
					activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(getString(R.string.ShotTheMoon), getGameFragment().getSeatName(moonPlayer, online)));
				}
			}
			if (moonPlayer < playerCount) stats.moonShots[moonPlayer]++;
			stats.queensTaken[queenSeat]++;
			if (jackOfDiamondsRule) stats.jacksTaken[jackSeat]++;
			stats.roundsPlayed++;
			if (undoUsed) stats.roundsWithUndo++;
		}

		if (moonPlayer < playerCount) {
			if (rules.moonScoreFixed) {
				for (int seat = 0; seat < playerCount; ++seat){
					roundPoints[seat] = 26 - roundPoints[seat];
				}
			}
			else {
				roundPoints[moonPlayer] = -26;
			}
		}
		if (jackOfDiamondsRule) {
			roundPoints[jackSeat] -= 10;
			jackSeat = -1;
		}

		for (int seat = 0; seat < playerCount; ++seat) {
			gameScores[seat] += roundPoints[seat];
			if (!isSpectator()) stats.roundPointsTotal[seat] += roundPoints[seat];
		}

		state = 7;
		updateTimer();
	}

	/**
	 * After the game ends, a rated online game walks away; otherwise statistics are recorded and
	 * seat 0 sees the game-over dialog (state 11), or spectators wait in state 13. An online game
	 * with a missing player closes the session instead. Without a game end, offline games deal at
	 * once and online games wait in state 13 after signalling readiness.
	 */
	public synchronized void nextRound() {
		if (isGameOver()) {
			if (online && !isFriendly()){
				walkAway();
			} else {
				recordGameStats();
				if (online && !allPlayersPresent()){
					closeSession();
					activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
					return;
				}
				if (!isSpectator()) {
					state = 11;
					activity.showScreen(Screen.DIALOG_GAME_OVER);
				} else {
					state = 13;
				}
			}
		} else {
			if (!online) {
				startRound();
			} else {
				state = 13;
				if (!isSpectator()) {
					sendReadyForNextRound();
				}
			}
		}
	}

	/**
	 * Removes three cards from the seat's hand into its pass slots, leaving turnSeat set to that
	 * seat. The first pick takes the three lowest cardRisk values. Unless rules.opponents is 5 and
	 * every remaining card scores at least 90, those cards go back and three are chosen again by
	 * scoreCardValue. The three passes end sorted for display.
	 */
	public void choosePassCards(int seat){
		turnSeat = seat;

		// first pick the three least safe cards
		for (int card = 0; card < 3; ++card){
			int riskiestIndex = -1;
			int riskiest = -1;
			for (int i = hands[seat].length - 1; i >= 0; --i) {
				int risk = cardRisk(hands[seat][i]);
				if (riskiestIndex < 0 || risk < riskiest) {
					riskiestIndex = i;
					riskiest = risk;
				}
			}

			passCards[seat][card] = hands[seat][riskiestIndex];
			hands[seat] = GameComponent.removeIntAt(hands[seat], riskiestIndex);
		}

		int lowestRisk = 1000;
		for (int i = hands[seat].length - 1; i >= 0; --i) {
			lowestRisk = Math.min(cardRisk(hands[seat][i]), lowestRisk);
		}
		// unless going for the moon, choose again by card value
		if (rules.opponents != 5 || lowestRisk < 90) {
			hands[seat] = GameComponent.concatInts(hands[seat], passCards[seat]);
			sortHands();

			for (int card = 0; card < 3; ++card){
				int indexBestScore = -1;
				int lastSuit = -1;
				int bestMoveScore = -1;
				// Scanning down a sorted hand meets the highest card of each suit first; later
				// cards of the same suit are skipped, except card 10, which is always scored.
				for (int i = hands[seat].length - 1; i >= 0; --i) {
					if (indexBestScore >= 0 && hands[seat][i] != cardOf(10, 0) && suitOf(hands[seat][i]) == lastSuit){
						continue;
					}
					lastSuit = suitOf(hands[seat][i]);
					int moveScore;
					// Spade cards below card 10 score -1 so they are passed only when nothing else
					// scores higher.
					if (suitOf(hands[seat][i]) == 0 && hands[seat][i] < cardOf(10, 0)){
						moveScore = -1;
					} else {
						moveScore = scoreCardValue(i, null);
					}
					if (indexBestScore < 0 || moveScore > bestMoveScore) {
						indexBestScore = i;
						bestMoveScore = moveScore;
					}
				}
				passCards[seat][card] = hands[seat][indexBestScore];
				hands[seat] = GameComponent.removeIntAt(hands[seat], indexBestScore);
			}
		}

		// Insertion sort of the three slots with compareForSort, so the passed cards appear in
		// hand order.
		for (int card = 1; card < 3; ++card){
			int destinationIndex = 0;
			for (; destinationIndex < card; ++destinationIndex){
				if (!compareForSort(passCards[seat][destinationIndex], passCards[seat][card])){
					break;
				}
			}
			if (destinationIndex < card) {
				int tempCard = passCards[seat][card];
				for (int i = card; i > destinationIndex; --i){
					passCards[seat][i] = passCards[seat][i - 1];
				}
				passCards[seat][destinationIndex] = tempCard;
			}
		}
	}

	/**
	 * Adds each seat's pass slots, which after rotatePassCards hold received cards, to its hand.
	 * Offline the seat that received cardOf(0, 2) becomes leader before startLeading searches the
	 * sorted hands. Any unused bank time is credited back before the first lead.
	 */
	public synchronized void resumeGame(){
		for (int seat = 0; seat < playerCount; ++seat) {
			if (hands[seat] != null && hands[seat].length >= 0) {
				hands[seat] = GameComponent.concatInts(hands[seat], passCards[seat]);
			}

			if (!online) {
				for (int card = 0; card < passCards[seat].length; ++card) {
					if (passCards[seat][card] == cardOf(0, 2)) {
						leaderSeat = seat;
						break;
					}
				}
			}
		}
		sortHands();

		consumeTimeBank();
		startLeading();
		updateTimer();
	}

	/**
	 * Scores a card while another player is shooting the moon; lower is better.
	 */
	public int scoreCandidate(int index, boolean[][] availableSuitsPerSeat, int shooter){
		// Counts own cards of the suit, how many rank above the candidate, and the highest of them
		// (met first when scanning down the sorted hand). It then counts unplayed cards of the
		// suit and those above that highest own card. While the shooter may still hold the suit
		// and enough lower cards remain, the result lands near 100. Otherwise point cards score
		// 10, card 48 scores 5 under its rule, and other cards score -scoreCardValue, so high
		// discard values come out lowest.
		int card = hands[turnSeat][index];
		int suit = suitOf(card);
		int numberOfSuitCardsInHand = 0;
		int highestSuitCard = -1;
		int higherCardsThanCandidate = 0;

		for (int i = hands[turnSeat].length - 1; i >= 0; --i) {
			if (suitOf(hands[turnSeat][i]) == suit) {
				++numberOfSuitCardsInHand;
				int handCard = hands[turnSeat][i];
				if (handCard > card) {
					++higherCardsThanCandidate;
				}
				if (highestSuitCard < 0) {
					highestSuitCard = handCard;
				}
			}
		}

		int cardsRemaining = 0;
		int betterCardsThanCandidate = 0;
		for (int i = suit * 13; i < (suit + 1) * 13; ++i){
			if (!cardPlayed[i]){
				++cardsRemaining;
				if (i > highestSuitCard){
					++betterCardsThanCandidate;
				}
			}
		}

		if (availableSuitsPerSeat[shooter][suit]) {
			int lowerCardsRemaining = cardsRemaining - betterCardsThanCandidate;
			if (lowerCardsRemaining > numberOfSuitCardsInHand && (higherCardsThanCandidate == 0 || numberOfSuitCardsInHand - higherCardsThanCandidate <= betterCardsThanCandidate)) {
				++betterCardsThanCandidate;
				return 100 - Math.max(0, betterCardsThanCandidate - numberOfSuitCardsInHand) * 13 + (lowerCardsRemaining - numberOfSuitCardsInHand);
			}
		}

		if (pointValue(card) > 0) {
			return 10;
		}

		if (jackOfDiamondsRule && card == cardOf(9, 3)){
			return 5;
		}

		return -scoreCardValue(index, availableSuitsPerSeat);
	}

	/**
	 * Picks a hand index for a computer seat in stages. With rules.opponents 5 and
	 * canTakeAllTricks, it may play for all points. Leading, it reacts to a moon shooter, may lead
	 * spades at card 10, may lead card 48, or leads the best scoreCandidateCard. Following suit,
	 * it ducks under the winner or plays high. When void, it feeds or blocks a shooter, or
	 * discards the card with the highest scoreCardValue.
	 */
	public int chooseCardToPlay() {
		boolean[][] suits = computeAvailableSuits();
		int[] hand = hands[turnSeat];
		boolean leadHigh = canTakeAllTricks();
		int best = -1;
		boolean takeAll;
		if (leadHigh) {
			int safeCount = 0;
			int safest = -1;
			int safestRisk = -1;
			for (int i = hand.length - 1; i >= 0; --i) {
				int risk = cardRisk(hand[i]);
				if (risk < 100) {
					++safeCount;
					if ((safest < 0 || risk < safestRisk) && canPlayCard(i)) {
						safest = i;
						safestRisk = risk;
					}
				}
			}
			int myPoints = roundPoints[turnSeat];
			// A smaller number of low-risk cards than the threshold means playing for every trick.
			// Example: 13 points taken gives 13 / 13 + 2 = 3, so three or fewer cards under 100
			// count.
			takeAll = safeCount <= myPoints / 13 + 2;
			if (leaderSeat == turnSeat) {
				if (myPoints > 13) {
					int heart;
					// Suit 1 sorts last, so the first suit-1 index starts a block that runs to the
					// end of the hand.
					for (heart = 0; heart < hand.length && suitOf(hand[heart]) != 1; ++heart);
					if (heart < hand.length && cardRisk(hand[heart]) >= 100) {
						int heartsInHand = 0;
						for (; heart < hand.length; ++heart) {
							if (suitOf(hand[heart]) == 1) {
								++heartsInHand;
							}
						}
						int heartsLeft = 0;
						for (int card = 13; card < 26; ++card) {
							if (!cardPlayed[card]) {
								++heartsLeft;
							}
						}
						// Leads the top suit-1 card when unplayed suit-1 cards, own included, are
						// at most twice the own count. Example: 4 held and 7 unplayed leads the
						// highest. The backward search below always stops because a suit-1 card
						// was found above.
						if (heartsLeft <= heartsInHand * 2) {
							int last;
							for (last = hand.length - 1; suitOf(hand[last]) != 1; --last);
							return last;
						}
					}
				}
				if (takeAll) {
					if (safeCount > 0 && safest >= 0 && roundPoints[turnSeat] < 20) {
						if (safest >= 0) {
							return safest;
						}
					} else {
						int chosen = -1;
						// Considers only the highest card of each suit (the next index starts
						// another suit). The first candidate found is kept, and later ones replace
						// it one time in three by nextRandomInt(3); with safe cards left, suit 0
						// cards are not taken that way and are replaced whenever they are the
						// current choice.
						for (int i = hand.length - 1; i >= 0; --i) {
							if (canPlayCard(i)) {
								int next = i + 1;
								if ((next >= hand.length || suitOf(hand[i]) != suitOf(hand[next])) && (chosen < 0
										|| nextRandomInt(3) == 0 && (safeCount <= 0 || suitOf(hand[i]) != 0) || safeCount > 0 && suitOf(hand[chosen]) == 0)) {
									chosen = i;
								}
							}
						}
						if (chosen >= 0) {
							return chosen;
						}
					}
				}
			} else if (takeAll && !suits[turnSeat][suitOf(trick[leaderSeat])]) {
				int chosen = -1;
				int lowestRisk = -1;
				for (int i = hand.length - 1; i >= 0; --i) {
					if (canPlayCard(i) && pointValue(hand[i]) <= 0) {
						int risk = cardRisk(hand[i]);
						if (chosen < 0 || risk < lowestRisk) {
							chosen = i;
							lowestRisk = risk;
						}
					}
				}
				if (chosen >= 0) {
					return chosen;
				}
			}
		} else {
			takeAll = false;
		}

		int shooter = findMoonShooter();
		if (leaderSeat == turnSeat) {
			// Against a shooter, lead the first legal card of a suit the shooter no longer holds,
			// else the legal card with the highest cardRisk.
			if (shooter >= 0) {
				int bestRisk = -1;
				for (int i = hand.length - 1; i >= 0; --i) {
					if (canPlayCard(i)) {
						if (!suits[shooter][suitOf(hand[i])]) {
							return i;
						}
						int risk = cardRisk(hand[i]);
						if (best < 0 || risk > bestRisk) {
							best = i;
							bestRisk = risk;
						}
					}
				}
				return best;
			}
			// lead spades to drive out the queen unless holding a high spade
			spadeLead: {
				// While card 10 is out and the first trick is over, holding card 10 or a higher
				// spade breaks out of the block; otherwise the highest spade, found by searching
				// from the end since suit 0 sorts after suits 2 and 3, is led.
				if (!cardPlayed[10] && !firstTrick) {
					for (int i = 0; i < hand.length; ++i) {
						if (hand[i] >= 10 && suitOf(hand[i]) == 0) {
							break spadeLead;
						}
					}
				}
				if (!firstTrick && !cardPlayed[10]) {
					int spade;
					for (spade = hand.length - 1; spade >= 0 && suitOf(hand[spade]) != 0; --spade);
					if (spade >= 0) {
						return spade;
					}
				}
			}
			if (jackOfDiamondsRule && !firstTrick) {
				for (int i = 0; i < hand.length; ++i) {
					// Starts at 1, adds one for each own suit-3 card after 48 and subtracts one
					// for each unplayed card 49..51, own ones included, so it stays 1 only when no
					// other seat can hold a higher one. Example: holding 48 and 50 with 49 and 51
					// played gives 1 + 1 - 1 = 1, and card 48 is led.
					if (hand[i] == 48) {
						int higher = 1;
						while (i + higher < hand.length && suitOf(hand[i + higher]) == 3) {
							++higher;
						}
						for (int card = 49; card < 52; ++card) {
							if (!cardPlayed[card]) {
								--higher;
							}
						}
						if (higher >= 1) {
							return i;
						}
					}
				}
			}
			int lastSuit = -1;
			int bestLead = -1;
			// Scores the lowest legal card of each suit; card 48 resets lastSuit so the next
			// diamond is scored as well.
			for (int i = 0; i < hand.length; ++i) {
				if (suitOf(hand[i]) != lastSuit && canPlayCard(i)) {
					lastSuit = suitOf(hand[i]);
					if (jackOfDiamondsRule && hand[i] == 48) {
						lastSuit = -1;
					}
					if (bestLead < 0 || scoreCandidateCard(i, suits) > scoreCandidateCard(bestLead, suits)) {
						bestLead = i;
					}
				}
			}
			// Before hearts are broken, a chosen card 10 with a score under 1000 is swapped for
			// the next legal card above it.
			return !heartsBroken && hand[bestLead] == 10 && scoreCandidateCard(bestLead, suits) < 1000 ? nextPlayableCard(bestLead, 1) : bestLead;
		}

		int leadSuit = suitOf(trick[leaderSeat]);
		int winner = leaderSeat;
		// Card 48 counts -10 under its rule, so a trick holding it and no point cards has negative
		// trickPoints, which makes winning it attractive below.
		int trickPoints = 0;
		for (int seat = 0; seat < playerCount; ++seat) {
			if (trick[seat] >= 0) {
				trickPoints += pointValue(trick[seat]);
				if (jackOfDiamondsRule && trick[seat] == 48) {
					trickPoints -= 10;
				}
				if (isHigherSameSuit(trick[seat], trick[winner])) {
					winner = seat;
				}
			}
		}
		int winningRank = rankOf(trick[winner]);
		if (suits[turnSeat][leadSuit]) {
			// Only lead-suit cards are legal here, so searching forward from -1 yields the lowest
			// of them.
			int candidate = nextPlayableCard(-1, 1);
			boolean playHigh = firstTrick || takeAll || trickPoints < 0;
			// Skips seats known to be void in the lead suit; reaching the leader means nobody
			// after this seat can still follow, so the result is final.
			int next = (turnSeat + 1) % playerCount;
			while (next != leaderSeat && !suits[next][leadSuit]) {
				next = (next + 1) % playerCount;
			}
			boolean lastToFollow = next == leaderSeat;
			if (lastToFollow && takeAll) {
				int k;
				// Finds the lowest lead-suit card at or above the winning rank, so the last
				// follower wins the trick when playing for all points.
				for (k = candidate; k < hand.length && (suitOf(hand[k]) != leadSuit || rankOf(hand[k]) < winningRank); ++k);
				if (k < hand.length) {
					return k;
				}
			}
			if (lastToFollow && rankOf(hand[candidate]) > winningRank) {
				playHigh = true;
			}
			// Last to follow on a suit-3 trick won below rank 9, the seat drops card 48 to take it
			// when playing high or when the trick costs less than 10 points.
			if (lastToFollow && jackOfDiamondsRule && leadSuit == 3 && winningRank < 9 && (playHigh || trickPoints > -10)) {
				for (int k = 0; k < hand.length; ++k) {
					if (hand[k] == 48) {
						return k;
					}
				}
			}
			// On a pointless trick, the highest legal card (searching backward wraps to it) is
			// played if getting rid of it is worth anything; otherwise the lowest card stays the
			// choice.
			if (lastToFollow && trickPoints == 0) {
				candidate = nextPlayableCard(candidate, -1);
				if (scoreCardValue(candidate, suits) > 0) {
					playHigh = true;
				} else {
					candidate = nextPlayableCard(candidate, 1);
				}
			}
			if (!playHigh && (shooter < 0 || winner != shooter)) {
				// duck under the winning card
				if (rankOf(hand[candidate]) < winningRank) {
					int under = candidate;
					for (; candidate < hand.length && rankOf(hand[candidate]) < winningRank && suitOf(hand[candidate]) == leadSuit; ++candidate) {
						if (hand[under] != 10 && (!jackOfDiamondsRule || hand[candidate] != 48)) {
							under = candidate;
						}
					}
					return under;
				}
				int card = hand[candidate];
				// Nothing ducks, so the lowest legal card is played unless it is card 10 or card
				// 48, in which case the next one up is played.
				return card == 10 || jackOfDiamondsRule && card == 48 ? nextPlayableCard(candidate, 1) : candidate;
			}
			// Searching backward from index 0 wraps to the highest legal card.
			int high = nextPlayableCard(0, -1);
			if (shooter >= 0 && winner == shooter) {
				if (rankOf(hand[high]) < winningRank) {
					high = nextPlayableCard(high, -1);
				}
			} else if (!takeAll) {
				// Keeps card 10 back, but drops it when spades were led and the winning rank is
				// above 10, so a higher spade takes it.
				if (hand[high] == 10) {
					high = nextPlayableCard(high, -1);
				}
				if (leadSuit == 0 && winningRank > 10) {
					int k;
					for (k = 0; k < hand.length && hand[k] != 10; ++k);
					if (k < hand.length) {
						return k;
					}
				}
			} else if (rankOf(hand[high]) < winningRank) {
				high = nextPlayableCard(-1, 1);
			}
			return high;
		}
		// Void in the lead suit with a shooter present: if the shooter is winning, play the lowest
		// scoreCandidate; otherwise give a point card to the trick, which takes it away from the
		// shooter.
		if (shooter >= 0) {
			if (winner == shooter) {
				int chosen = -1;
				int bestScore = -1;
				for (int i = hand.length - 1; i >= 0; --i) {
					if (canPlayCard(i)) {
						int score = scoreCandidate(i, suits, shooter);
						if (chosen < 0 || score < bestScore) {
							chosen = i;
							bestScore = score;
						}
					}
				}
				return chosen;
			}
			for (int i = hand.length - 1; i >= 0; --i) {
				if (pointValue(hand[i]) > 0 && canPlayCard(i)) {
					return i;
				}
			}
		}
		int discard = nextPlayableCard(0, -1);
		int discardScore = scoreCardValue(discard, suits);
		int lastSuit = jackOfDiamondsRule && hand[discard] == 48 ? -1 : suitOf(hand[discard]);
		// Walks backward from the highest legal card through the other legal ones until the search
		// wraps past the start. It scores card 10 and the first card met of each suit, and keeps
		// the highest scoreCardValue.
		for (int k = nextPlayableCard(discard, -1); k < discard; k = nextPlayableCard(k, -1)) {
			int card = hand[k];
			if (card == 10 || suitOf(card) != lastSuit) {
				int score = scoreCardValue(k, suits);
				if (score > discardScore) {
					discardScore = score;
					discard = k;
				}
				lastSuit = jackOfDiamondsRule && hand[k] == 48 ? -1 : suitOf(hand[k]);
			}
		}
		return discard;
	}

	/**
	 * Estimates how safely the given card (or a higher one of its suit in hand) avoids winning a trick;
	 * lower values are riskier.
	 */
	public int cardRisk(int card) {
		// Counts unplayed cards of the suit and own cards of it. For each own card at or above the
		// given one it counts unplayed cards above (`above`), weighs own higher cards by 3, and
		// takes the minimum of two formulas. Worked examples with no cards played and one card of
		// suit 2 in hand: 26 gives (12 - 12) * 100 / 12 = 0; 30 gives (12 - 8) * 100 / 12 = 33; 38
		// has none above, giving 1000 + 12 * 2 + 13 = 1037.
		int suit = suitOf(card);
		int suitEnd = (suit + 1) * 13;
		int unplayed = 0;
		for (int i = suit * 13; i < suitEnd; ++i) {
			if (!cardPlayed[i]) {
				++unplayed;
			}
		}
		int inHand = 0;
		for (int i = hands[turnSeat].length - 1; i >= 0; --i) {
			if (suitOf(hands[turnSeat][i]) == suit) {
				++inHand;
			}
		}
		int risk = 1000;
		int higherInHand = 0;
		for (int i = hands[turnSeat].length - 1; i >= 0; --i) {
			int handCard = hands[turnSeat][i];
			if (handCard >= card && suitOf(handCard) == suit) {
				int above = 0;
				for (int other = hands[turnSeat][i] + 1; other < suitEnd; ++other) {
					if (!cardPlayed[other]) {
						++above;
					}
				}
				int weighted = higherInHand * 3;
				int others = unplayed - inHand;
				risk = Math.min(risk,
						Math.min(above - weighted / 2, others - weighted) <= 0
						? 1000 - (Math.min(above, others) - higherInHand) * 100 / (above + 1) + (others - above + higherInHand) * 2 + (unplayed - above)
						: (others - above + higherInHand) * 100 / others);
				if (hands[turnSeat][i] > card) {
					++higherInHand;
				}
			}
		}
		return risk;
	}

	/**
	 * Offline only. Leaving state 7, it first takes back the round's statistics and game score
	 * changes. It then returns the current trick's cards up to and including seat 0's own, or else
	 * reopens the last completed trick, or else restores the dealt hands for passing. Each path
	 * calls recomputeCardState(true), which rebuilds roundPoints and the other derived fields from
	 * the shortened history.
	 */
	public synchronized void undo() {
		if (online) {
			return;
		}
		activity.soundPlayer.stop(R.raw.slide);
		if (state == 7) {
			// take back the statistics of the finished round
			int moonPlayer;
			// Identifies the shooter from the adjusted round points: some seat must be at 26 or
			// more, or below -10. The shooter is then the first seat at or under 0 (fixed scoring)
			// or at or under -26. Example fixed with seat 2 shooting: {26, 26, 0, 26} picks seat
			// 2.
			for (moonPlayer = 0; moonPlayer < playerCount; ++moonPlayer) {
				int points = roundPoints[moonPlayer];
				if (points >= 26 || points < -10) {
					break;
				}
			}
			if (moonPlayer < playerCount) {
				for (moonPlayer = 0; moonPlayer < playerCount && roundPoints[moonPlayer] > (rules.moonScoreFixed ? 0 : -26); ++moonPlayer);
			}
			if (moonPlayer < playerCount) {
				stats.moonShots[moonPlayer] = Math.max(0, stats.moonShots[moonPlayer] - 1);
			}
			stats.queensTaken[queenSeat] = Math.max(0, stats.queensTaken[queenSeat] - 1);
			if (jackOfDiamondsRule) {
				if (trickHistory != null) {
					for (int trick = 0; trick < trickHistory.length; ++trick) {
						for (int seat = 0; seat < playerCount; ++seat) {
							if (trickHistory[trick][seat] == 48) {
								jackSeat = trickHistory[trick][4];
								break;
							}
						}
					}
				}
				for (int seat = 0; seat < playerCount; ++seat) {
					for (int i = 0; i < hands[seat].length; ++i) {
						if (hands[seat][i] == 48) {
							jackSeat = turnSeat;
							break;
						}
					}
				}
				if (jackSeat >= 0) {
					stats.jacksTaken[jackSeat] = Math.max(0, stats.jacksTaken[jackSeat] - 1);
				}
			}
			stats.roundsPlayed = Math.max(0, stats.roundsPlayed - 1);
			if (undoUsed) {
				stats.roundsWithUndo = Math.max(0, stats.roundsWithUndo - 1);
			}
			for (int seat = 0; seat < playerCount; ++seat) {
				gameScores[seat] -= roundPoints[seat];
				if (!isSpectator()) {
					stats.roundPointsTotal[seat] -= roundPoints[seat];
				}
			}
		}
		undoUsed = true;
		countdown = 0;
		if (state == 2 || state == 3 || state == 1) {
			// take back the cards of the current trick up to the own card
			int seat = (leaderSeat + playerCount - 1) % playerCount;
			while (trick[leaderSeat] >= 0) {
				int card = trick[seat];
				if (card >= 0) {
					hands[seat] = GameComponent.appendInt(hands[seat], card);
					trick[seat] = -1;
					if (seat == 0) {
						sortHands();
						state = 1;
						turnSeat = 0;
						recomputeCardState(true);
						return;
					}
				}
				seat = (seat + playerCount - 1) % playerCount;
			}
		}
		if (trickHistory != null && trickHistory.length > 0) {
			// reopen the last completed trick
			int last = trickHistory.length - 1;
			leaderSeat = trickHistory[last][5];
			// Returns the cards of the seats that played at or after seat 0, from the seat before
			// the leader down to seat 0. Seats from the leader up to seat 3 that played earlier
			// keep their cards in the trick. Example with leader 2: seats 1 and 0 get their cards
			// back and seats 2 and 3 stay in the trick; with leader 0, all four go back.
			int seat = (leaderSeat + playerCount - 1) % playerCount;
			boolean more = true;
			while (more) {
				hands[seat] = GameComponent.appendInt(hands[seat], trickHistory[last][seat]);
				more = seat != 0;
				seat = (seat + playerCount - 1) % playerCount;
			}
			int trickSeat = trickHistory[last][5];
			leaderSeat = trickSeat;
			for (; trickSeat != 0; trickSeat = (trickSeat + 1) % playerCount) {
				trick[trickSeat] = trickHistory[last][trickSeat];
			}
			sortHands();
			state = 1;
			turnSeat = 0;
			int[][] shorterHistory = new int[last][];
			System.arraycopy(trickHistory, 0, shorterHistory, 0, last);
			trickHistory = shorterHistory;
			GameTableScreen screen = getGameFragment();
			// A viewed trick index past the shortened history falls back to -1.
			if (screen != null && screen.viewedTrickIndex >= trickHistory.length) {
				screen.viewedTrickIndex = -1;
			}
			recomputeCardState(true);
			return;
		}
		if (hasDealtHands()) {
			// back to passing
			trickHistory = null;
			for (int seat = 0; seat < playerCount; ++seat) {
				hands[seat] = new int[dealtHands[seat].length];
				System.arraycopy(dealtHands[seat], 0, hands[seat], 0, hands[seat].length);
			}
			state = 4;
			turnSeat = 0;
			trick = new int[]{-1, -1, -1, -1};
			passCards = new int[playerCount][];
			for (int seat = 0; seat < playerCount; ++seat) {
				passCards[seat] = new int[]{-1, -1, -1};
			}
			if (passDirection == 0) {
				startLeading();
			}
			recomputeCardState(true);
		}
	}

	/**
	 * Runs once per game per statsRecorded flag. A seat's place is the number of seats with a
	 * strictly lower score, so ties share a place. Example {40, 102, 40, 70} gives places 0, 3, 0
	 * and 2. Best scores are seeded to 200 on the first recorded game and improve only when
	 * someone reached 100, and gamesStarted is raised to at least gamesFinished.
	 */
	public void recordGameStats() {
		if (!isSpectator() && !statsRecorded) {
			statsRecorded = true;
			boolean finished = false;
			for (int seat = 0; seat < playerCount; ++seat) {
				if (gameScores[seat] >= 100) {
					finished = true;
					break;
				}
			}
			for (int seat = 0; seat < playerCount; ++seat) {
				int place = 0;
				for (int other = 0; other < playerCount; ++other) {
					if (gameScores[other] < gameScores[seat]) {
						++place;
					}
				}
				stats.placeCounts[seat][place]++;
				stats.totalScores[seat] += gameScores[seat];
				int gamesFinished = stats.gamesFinished;
				if (gamesFinished == 0) {
					stats.bestScores[seat] = 200;
				}
				if (finished && gameScores[seat] < stats.bestScores[seat]) {
					stats.bestScores[seat] = gameScores[seat];
				}
				if (gamesFinished == 0 || gameScores[seat] > stats.worstScores[seat]) {
					stats.worstScores[seat] = gameScores[seat];
				}
			}
			int games = ++stats.gamesFinished;
			if (stats.gamesStarted < games) {
				stats.gamesStarted = games;
			}
			if (online && finished && !reported) {
				activity.networkClient.submitResults();
			}
			if (getGameFragment() != null) {
				activity.analytics.setUserProperty("screen_orientation", getGameFragment().isPortrait() ? "vertical" : "horizontal");
			}
			// Rounds the shorter screen side to the nearest multiple of 120: 1080 stays 1080, and
			// 1000 becomes (1060 / 120) * 120 = 960.
			activity.analytics.setUserProperty("screen_min_side", String.valueOf((Math.min(TableSeatFragment.screenWidth, TableSeatFragment.screenHeight) + 60) / 120 * 120));
			// Reports the largest milestone not above the combined started count. Example: 12
			// started games stop the loop at 30, reporting 10; fewer than 3 reports nothing.
			int[] milestones = {3, 10, 30, 100};
			int milestone;
			for (milestone = 0; milestone < 4; ++milestone) {
				if (milestones[milestone] > activity.singlePlayerStats.gamesStarted + activity.ratedStats.gamesStarted + activity.friendlyStats.gamesStarted) {
					break;
				}
			}
			if (milestone > 0) {
				activity.analytics.setUserProperty("games_finished", String.valueOf(milestones[milestone - 1]));
			}
			if (!online) {
				activity.analytics.setUserProperty("passing", rules.passMode == 0 ? "alternating" : rules.passMode == 1 ? "always left" : "off");
				activity.analytics.setUserProperty("jack_of_diamonds", rules.jackOfDiamonds ? "on" : "off");
				activity.analytics.setUserProperty("queen_breaks_hearts", rules.queenBreaksHearts ? "on" : "off");
				activity.analytics.setUserProperty("moonshot_positive_score", rules.moonScoreFixed ? "on" : "off");
				activity.analytics.setUserProperty("opponents", String.valueOf(rules.opponents));
			}
			activity.analytics.setUserProperty("navigation_bar", GameSettings.navBarVisible ? "show" : "hide");
			activity.analytics.setUserProperty("cards_style", String.valueOf(GameSettings.deckIndex));
			activity.analytics.setUserProperty("dim_invalid_cards", GameSettings.dimInvalid ? "on" : "off");
			int background;
			// Searches the palette from the end for the background color; -1 is reported when it
			// is not in the palette.
			for (background = ColorPalette.colors.length - 1; background >= 0
					&& ColorPalette.colors[background] != GameSettings.backgroundColor; --background);
			activity.analytics.setUserProperty("background", String.valueOf(background));
			activity.logEvent("level_end",
				"won",
				isWinner() ? "yes" : "no",
				"level",
				activity.singlePlayerStats.gamesStarted +
				activity.ratedStats.gamesStarted +
				activity.friendlyStats.gamesStarted,
				"type",
				online ? isFriendly() ? "friendly" : "rated" : "single-player"
			);
		}
	}

	public void decrementGamesStarted() {
		if (!isSpectator()) {
			stats.gamesStarted = Math.max(1, stats.gamesStarted - 1);
		}
	}

	/**
	 * Used in state 10, where checkTakesTheRest found that turnSeat holds only winning cards:
	 * every point still in any hand goes to that seat, which also becomes the taker of card 10 and
	 * card 48, and the round is scored. Unused bank time is credited first, and nothing is
	 * collected while seat 1's hand is null.
	 */
	protected synchronized void collectHandPoints() {
		consumeTimeBank();
		if (hands[1] == null) {
			return;
		}
		int points = 0;
		for (int seat = 0; seat < playerCount; ++seat) {
			for (int i = 0; i < hands[seat].length; ++i) {
				points += pointValue(hands[seat][i]);
				int card = hands[seat][i];
				if (card == cardOf(10, 0)) {
					queenSeat = turnSeat;
				}
				if (jackOfDiamondsRule && card == cardOf(9, 3)) {
					jackSeat = turnSeat;
				}
			}
		}
		roundPoints[turnSeat] += points;
		scoreRound();
	}

	/**
	 * Simpler picker for a timed-out turn. Leading, it takes the lowest rank among the lowest
	 * legal card of each suit, skipping suits where an earlier trick led in that suit was followed
	 * by nobody. Following, it plays the highest card under the winner or otherwise a high legal
	 * card. When void, it dumps card 10 or a high card, unless no other seat has points and the
	 * trick has none.
	 */
	public int chooseTimeoutCard() {
		int[] legalMoves = hands[turnSeat];
		int chosen = -1;

		if (leaderSeat == turnSeat) {
			int leastIndex = -1;
			int lastSuit = -1;
			for (int i = 0; i < legalMoves.length; ++i) {
				if (suitOf(legalMoves[i]) != lastSuit && canPlayCard(i)) {
					lastSuit = suitOf(legalMoves[i]);
					if (trickHistory != null) {
						// skip suits that an earlier trick showed nobody else holds
						boolean safe = true;
						for (int t = 0; t < trickHistory.length; ++t) {
							if (suitOf(trickHistory[t][trickHistory[t][5]]) == suitOf(legalMoves[i])) {
								int p = 0;
								for (; p < playerCount; ++p) {
									if (p != trickHistory[t][5] && suitOf(trickHistory[t][p]) == lastSuit) {
										break;
									}
								}
								if (p >= playerCount) {
									safe = false;
								}
							}
						}
						if (!safe) {
							continue;
						}
					}
					if (leastIndex < 0 || rankOf(legalMoves[i]) < rankOf(legalMoves[leastIndex])){
						leastIndex = i;
					}
				}
			}
			return leastIndex < 0 ? nextPlayableCard(-1, 1) : leastIndex;
		}

		int leadSuit = suitOf(trick[leaderSeat]);
		int winner = leaderSeat;
		for (int i = 0; i < playerCount; ++i) {
			if (trick[i] >= 0 && isHigherSameSuit(trick[i], trick[winner])) {
				winner = i;
			}
		}
		int winningRank = rankOf(trick[winner]);

		if (computeAvailableSuits()[turnSeat][leadSuit]) {
			for (int i = 0; i < legalMoves.length; ++i) {
				// Starts at the lowest legal card and moves up while cards stay under the winning
				// rank.
				if (canPlayCard(i) && (chosen < 0 || rankOf(legalMoves[i]) > rankOf(legalMoves[chosen]) && rankOf(legalMoves[i]) < winningRank)) {
					chosen = i;
				}
			}
			// On the first trick, or when the choice would win anyway and the seat is last before
			// the leader or the choice is card 10, the highest legal card other than card 10 is
			// played instead.
			if (trickHistory == null || trickHistory.length == 0 || rankOf(legalMoves[chosen]) > winningRank && (leaderSeat == (turnSeat + 1) % playerCount || legalMoves[chosen] == 10)) {
				for (int i = chosen + 1; i < legalMoves.length; ++i) {
					if (canPlayCard(i) && legalMoves[i] != 10) {
						chosen = i;
					}
				}
			}
			return chosen;
		}

		boolean pointsInTrick = false;
		for (int seat = 0; seat < playerCount; ++seat) {
			if (pointValue(trick[seat]) > 0) {
				pointsInTrick = true;
			}
		}
		boolean dumpPoints = true;
		int seat = 0;
		for (; seat < playerCount; ++seat) {
			if (seat != turnSeat && roundPoints[seat] > 0) {
				break;
			}
		}
		if (seat >= playerCount) {
			dumpPoints = pointsInTrick;
		}
		if (dumpPoints) {
			for (int i = 0; i < legalMoves.length; ++i) {
				if (legalMoves[i] == 10 && canPlayCard(i)) {
					return i;
				}
			}
		}
		for (int i = 0; i < legalMoves.length; ++i) {
			// When dumping, a higher rank is preferred unless it carries more points; when not
			// dumping, fewer points win outright and among equal points the higher rank wins.
			if (canPlayCard(i) && (chosen < 0 || rankOf(legalMoves[i]) > rankOf(legalMoves[chosen]) && (dumpPoints || pointValue(legalMoves[i]) <= pointValue(legalMoves[chosen]))
					|| !dumpPoints && pointValue(legalMoves[i]) < pointValue(legalMoves[chosen]))) {
				chosen = i;
			}
		}
		return chosen;
	}

	/**
	 * Without scores, the local seat counts as the winner; online, a known gameResult decides;
	 * otherwise seat 0 wins when no other seat has a lower total, ties included.
	 */
	public boolean isWinner(){
		if (gameScores == null){
			return true;
		}

		if (online && gameResult >= 0){
			return gameResult != 0;
		}

		return gameScores[0] <= gameScores[1] &&
				gameScores[0] <= gameScores[2] &&
				gameScores[0] <= gameScores[3];
	}

	/**
	 * In the listed states, queued messages are dropped until one whose first byte is 0, the state
	 * update command, and a full state is requested only if none is queued; it returns true then
	 * and false in every other state.
	 */
	public boolean requestResync(){
		switch (state){
			case 1:
			case 4:
			case 7:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
				// drop queued messages up to the next state message
				ArrayList messageBuffer = activity.networkClient.incomingMessages;
				while (messageBuffer.size() > 0 && ((byte[]) messageBuffer.get(0))[0] != 0){
					messageBuffer.remove(0);
				}
				if (messageBuffer.size() == 0){
					requestFullState();
				}
				return true;
		}
		return false;
	}

	/**
	 * Example: card 12 beats card 10 (same suit, rank 12 over 10), while card 25 in suit 1 never
	 * beats a suit 0 card.
	 */
	public boolean isHigherSameSuit(int card1, int card2) {
		return suitOf(card1) == suitOf(card2) && rankOf(card1) > rankOf(card2);
	}

	/**
	 * Plays for seat 0 in state 1 without waiting for a tap. Holding cardOf(0, 2), which sorting
	 * puts at index 0, plays it at once. With autoplayIndex 0, the last remaining card is played;
	 * with 1, the card is played when only one legal card exists. The search for the first legal
	 * card expects at least one.
	 */
	public void autoPlaySingleCard(){
		if (state == 1 && turnSeat == 0 && !isSpectator()){
			int[] legalMoves = hands[0];
			if (legalMoves == null){
				return;
			}
			if (legalMoves[0] == cardOf(0, 2)){
				playCardAt(0, true);
				return;
			}

			switch (GameSettings.autoplayIndex){
				case 0:
					if (legalMoves.length > 1){
						return;
					}
					playCardAt(0, true);
					break;
				case 1:
					int i = 0;
					for (; !canPlayCard(i); ++i);
					int next = i + 1;
					for (; next < legalMoves.length && !canPlayCard(next); ++next);
					if (next < legalMoves.length) {
						return;
					}
					playCardAt(i, true);
					break;
			}
		}
	}

	/**
	 * Only when rules.opponents is 5 and no other seat has taken points. If the current trick
	 * already carries points, this seat's highest legal card must also beat the card now winning.
	 */
	public boolean canTakeAllTricks() {
		if (rules.opponents != 5){
			return false;
		}
		for (int seat = 0; seat < playerCount; ++seat){
			if (seat != turnSeat && roundPoints[seat] > 0){
				return false;
			}
		}
		int compareCard = trick[leaderSeat];
		if (compareCard >= 0){
			int trickPoints = 0;
			for (int seat = 0; seat < playerCount; ++seat){
				if (trick[seat] >= 0){
					trickPoints += pointValue(trick[seat]);
					if (isHigherSameSuit(trick[seat], compareCard)){
						compareCard = trick[seat];
					}
				}
			}
			int highest = nextPlayableCard(0, -1);
			if (trickPoints > 0 && !isHigherSameSuit(hands[turnSeat][highest], compareCard)) {
				return false;
			}
		}
		return true;
	}

	// switches to state 10 when every card in hand beats all unplayed cards of its suit
	protected void checkTakesTheRest() {
		if (online) {
			return;
		}

		// Needs an offline game, the takeTheRest rule and more than one card: any unplayed card
		// that outranks one of the seat's cards in its suit and is not in the seat's own hand ends
		// the check without a state change.
		if (hands[turnSeat] != null && hands[turnSeat].length > 1 && rules.takeTheRest) {
			for (int card = 0; card < hands[turnSeat].length; ++card) {
				int handCard = hands[turnSeat][card];
				for (int otherCard = 0; otherCard < 52; ++otherCard) {
					if (!cardPlayed[otherCard] && isHigherSameSuit(otherCard, handCard)) {
						int i = 0;
						for (; i < hands[turnSeat].length; ++i) {
							if (hands[turnSeat][i] == otherCard) {
								break;
							}
						}
						if (i >= hands[turnSeat].length) {
							return;
						}
					}
				}
			}
			state = 10;
			updateTimer();
		}
	}

	/**
	 * An illegal index is replaced by the first legal card. The card moves from the hand into the
	 * trick; the first suit-1 card, or card 10 when queenBreaksHearts, breaks hearts with a sound.
	 * Online the move is sent when propagate is set, and not following suit marks the seat void.
	 * State 2 then lets playTurn advance once the card has moved.
	 */
	protected synchronized void playCardAt(int i, boolean propagate) {
		if (hands[turnSeat] != null) {
			if (!canPlayCard(i)) {
				i = nextPlayableCard(-1, 1);
			}
			trick[turnSeat] = hands[turnSeat][i];
			hands[turnSeat] = GameComponent.removeIntAt(hands[turnSeat], i);
		}
		if (!heartsBroken && (suitOf(trick[turnSeat]) == 1 || queenBreaksHearts && trick[turnSeat] == 10)) {
			heartsBroken = true;
			activity.soundPlayer.play(R.raw.glass);
		}
		if (online && propagate){
			sendCardPlayed(trick[turnSeat]);
		}

		if (suitOf(trick[turnSeat]) != suitOf(trick[leaderSeat])) {
			hasSuit[turnSeat][suitOf(trick[leaderSeat])] = false;
		}

		if (online) {
			countdown = Math.max(countdown, 1);
		}
		state = 2;
		sortHands();
	}

	/**
	 * True when card1 sorts before card2: lower rank first within a suit, and otherwise by the
	 * suitOrder rank of the two suits.
	 */
	protected boolean compareForSort(int card1, int card2) {
		if (suitOf(card1) == suitOf(card2)){
			return isHigherSameSuit(card2, card1);
		}
		return suitOrder[suitOf(card1)] < suitOrder[suitOf(card2)];
	}

	/**
	 * Moves seat s's slots to seat (passDirection + s) % 4. Example with passDirection 1: seat 0's
	 * cards go to seat 1, and seat 3's cards land in seat 0's slots.
	 */
	public void rotatePassCards(){
		int[][] rotated = new int[playerCount][];
		for (int seat = 0; seat < playerCount; ++seat) {
			rotated[(passDirection + seat) % 4] = passCards[seat];
		}

		passCards = rotated;
	}

	@Override
	public void onTimeout() {
		activity.soundPlayer.stop(R.raw.clock);
		if (!timedOut && isMyTurn() && !isSpectator()){
			timedOut = true;
			activity.showScreen(Screen.DIALOG_SIT_OUT);
			activity.soundPlayer.play(R.raw.time_out);
		}
		switch (state) {
			case 1:
				playCardAt(chooseTimeoutCard(), true);
				break;
			case 7:
				nextRound();
				break;
			case 10:
				collectHandPoints();
				break;
			case 4:
				for (int card = 0; card < passCards[0].length; ++card){
					if (passCards[0][card] < 0){
						passCards[0][card] = hands[0][hands[0].length - 1];
						hands[0] = GameComponent.removeIntAt(hands[0], hands[0].length - 1);
					}
				}
				if (online) {
					sendPassedCards();
				}
				state = 15;
				break;
			case 5:
				resumeGame();
				break;
			default:
				break;
		}
	}

	/**
	 * Steps from index in the given direction, wrapping around, to the next legal card, never
	 * returning index itself on the first step. From -1 with 1 it yields the lowest legal card;
	 * from 0 with -1, the highest. The hand must hold at least one legal card for the loop to end.
	 */
	public int nextPlayableCard(int index, int direction) {
		int[] hand = hands[turnSeat];
		int nextIndex = (index + direction + hand.length) % hand.length;

		while (!canPlayCard(nextIndex)) {
			hand = hands[turnSeat];
			nextIndex = (nextIndex + direction + hand.length) % hand.length;
		}
		return nextIndex;
	}

	@Override
	protected boolean isTransientState() {
		return state == 10 || state == 7 || state == 2 || state == 3;
	}

	/**
	 * Seat 0's place is the number of seats with a strictly lower total, so a tie for first still
	 * shows first place.
	 */
	public String buildPlacesText() {
		int place = 0;
		for (int i = 1; i < playerCount; ++i) {
			if (gameScores[0] > gameScores[i]) {
				++place;
			}
		}
		String message = activity.getResources().getStringArray(R.array.Places)[place] + "\n\n";
		return message + activity.getString(R.string.PlayAgain);
	}

	/**
	 * Rating change of seat i from its place against seat j (Elo), e.g. "+1.52".
	 */
	public String ratingChange(int i, int j) {
		return String.format("%+.2f", ratingDelta(i, j));
	}

	public String totalRatingChange(int i) {
		double total = 0;
		for (int j = 0; j < playerCount; ++j) {
			if (j != i) {
				total += ratingDelta(i, j);
			}
		}
		return String.format("%+.2f", total);
	}

	/**
	 * Elo with a 400-point scale and factor 8: a lower score counts as a win (1), equal as 0.5.
	 * Example with equal ratings and a win: 8 * (1 - 0.5) = +4.00; with the opponent rated 400
	 * higher, the expected value is 1 / 11 and a win gives about +7.27.
	 */
	private double ratingDelta(int i, int j) {
		double ratingI = activity.networkClient.getRating(activity.networkClient.seatPlayers[i]);
		double ratingJ = activity.networkClient.getRating(activity.networkClient.seatPlayers[j]);
		double expected = 1 / (1 + Math.pow(10, (ratingJ - ratingI) / 400));
		double result = gameScores[i] < gameScores[j] ? 1 : gameScores[i] == gameScores[j] ? 0.5 : 0;
		return 8 * (result - expected);
	}

	/**
	 * Value of getting rid of the card at the given hand index; higher means more worth discarding.
	 */
	public int scoreCardValue(int index, boolean[][] availableSuitsPerSeat){
		// Returns -1 for card 48 under its rule. It walks the seat's cards of the suit up to the
		// index, counting unplayed cards below each, own ones included. Each step scores max(0,
		// below - 2 * earlier) * 1000 divided by the number of cards seen so far, and the best
		// step is kept. Example with 30 and 35 in hand and nothing played: 4000, then 7000 / 2 =
		// 3500, keeping 4000.
		if (jackOfDiamondsRule && hands[turnSeat][index] == cardOf(9, 3)){
			return -1;
		}

		int suit = suitOf(hands[turnSeat][index]);

		int moveScore = 0;
		int previousCard = 13 * suit;
		int unplayedBelow = 0;
		int consequentCards = 0;
		for (int i = 0; i <= index; ++i){
			if (suitOf(hands[turnSeat][i]) == suit) {
				for (; previousCard < hands[turnSeat][i]; ++previousCard) {
					if (!cardPlayed[previousCard]) {
						++unplayedBelow;
					}
				}
				int score = Math.max(0, unplayedBelow - consequentCards * 2) * 1000;
				++consequentCards;
				moveScore = Math.max(moveScore, score / consequentCards);
			}
		}

		int remainingSuitCards = 0;
		for (int i = suit * 13; i < (suit + 1) * 13; ++i){
			if (!cardPlayed[i]){
				++remainingSuitCards;
			}
		}

		int numberOfSuitCardsInHand = 0;
		for (int i = 0; i < hands[turnSeat].length; ++i){
			if (suitOf(hands[turnSeat][i]) == suit) {
				++numberOfSuitCardsInHand;
			}
		}

		//number of opponents with the suit
		int playersWithSuits;
		// playersWithSuits starts at -1 so the seat's own row, which holds the suit, is not
		// counted; without suit data, 3 opponents are assumed.
		if (availableSuitsPerSeat == null){
			playersWithSuits = 3;
		}
		else {
			playersWithSuits = -1;
			for (int seat = 0; seat < playerCount; ++seat) {
				if (availableSuitsPerSeat[seat][suit]) {
					++playersWithSuits;
				}
			}
		}

		// Divides by one more than the smaller of opponents holding the suit and cards left
		// outside the hand. Continuing the example: min(11, 3) = 3, so 4000 / 4 = 1000.
		int divisor = Math.min(remainingSuitCards - numberOfSuitCardsInHand, playersWithSuits);
		if (divisor > 0) {
			++divisor;
			moveScore /= divisor;
		}

		// While card 10 is out, it gets 13000 added and higher spades get 12000 added when already
		// worth something, so they go first.
		if (suit == 0 && !cardPlayed[cardOf(10, 0)]){
			int card = hands[turnSeat][index];
			if (card >= cardOf(10, 0)){
				if (card == cardOf(10, 0)){
					moveScore += 13000;
				}
				else if (moveScore > 0){
					moveScore += 12000;
				}
			}
		}
		return moveScore;
	}

	@Override
	public boolean isGameOver() {
		if (online && gameResult >= 0){
			return true;
		}
		if (gameScores == null){
			return false;
		}
		for (int seat = 0; seat < playerCount; ++seat) {
			if (gameScores[seat] >= 100) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rates leading the card: the number of other seats still holding the suit (own seat
	 * subtracted by starting at -1) times 1000 times the unplayed higher cards held by others,
	 * divided by ten times the lower ones plus 1. Example: leading 26 with 30 also in hand,
	 * nothing played and three opponents holding the suit gives 3 * 1000 * 11 / 1 = 33000. Card 48
	 * is scaled down by 10 under its rule.
	 */
	public int scoreCandidateCard(int index, boolean[][] availableSuitsPerSeat) {
		int card = hands[turnSeat][index];
		int suit = suitOf(card);
		int risk = -1;
		for (int player = 0; player < playerCount; ++player) {
			if (availableSuitsPerSeat[player][suit]) {
				++risk;
			}
		}
		int totalSuitCards = 0;
		int higherCardsNotPlayed = 0;
		for (int i = suit * 13; i < (suit + 1) * 13; ++i){
			if (!cardPlayed[i]){
				++totalSuitCards;
				if (i > card) {
					++higherCardsNotPlayed;
				}
			}
		}
		int cardsInHand = 0, higherCardsInHand = 0;
		for (int i = 0; i < hands[turnSeat].length; ++i){
			if (suitOf(hands[turnSeat][i]) == suit) {
				++cardsInHand;
				if (hands[turnSeat][i] > card) {
					++higherCardsInHand;
				}
			}
		}

		int othersCards = totalSuitCards - cardsInHand;
		int higherOthers = higherCardsNotPlayed - higherCardsInHand;
		int cardScore = Math.min(othersCards, risk) * 1000 * higherOthers / ((othersCards - higherOthers) * 10 + 1);

		return jackOfDiamondsRule && card == cardOf(9, 3) ? cardScore / 10 : cardScore;
	}

	@Override
	public boolean canLeaveTable() {
		// Leaving is allowed after others left or in states 7, 10, 13 and 14.
		return othersLeft || state == 10 || state == 7 ||
			state == 13 || state == 14;
	}

	/**
	 * Computes for every seat which suits it may still hold.
	 */
	public boolean[][] computeAvailableSuits(){
		// Starts from hasSuit, clears a suit for every seat when all its unplayed cards are in the
		// current seat's hand, and sets the current seat's own row exactly from its hand.
		boolean[][] availableSuits = new boolean[playerCount][];
		for (int i = 0; i < playerCount; ++i) {
			availableSuits[i] = new boolean[4];
			System.arraycopy(hasSuit[i], 0, availableSuits[i], 0, 4);
		}

		int[] hand = hands[turnSeat];

		int[] handBySuit = new int[4];
		for (int i = 0; i < hand.length; ++i) {
			++handBySuit[suitOf(hand[i])];
		}

		int[] unplayedBySuit = new int[4];
		for (int i = 0; i < 52; ++i) {
			if (!cardPlayed[i]) {
				++unplayedBySuit[suitOf(i)];
			}
		}

		for (int suit = 0; suit < 4; ++suit){
			//nobody else holds this suit
			if (unplayedBySuit[suit] - handBySuit[suit] <= 0) {
				for (int seat = 0; seat < playerCount; ++seat) {
					availableSuits[seat][suit] = false;
				}
			}
			availableSuits[turnSeat][suit] = handBySuit[suit] > 0;
		}

		return availableSuits;
	}

	/**
	 * Finds another player who may be shooting the moon.
	 * @return The seat of that player or -1.
	 */
	public int findMoonShooter(){
		// Any other seat with 1 to 17 points rules out a shooter; otherwise the last seat with 18
		// or more is taken. It must not be the current seat and rules.opponents must exceed 3.
		// When the current trick carries points and someone other than the shooter is winning it,
		// -1 is returned.
		int shooter = -1;
		for (int seat = 0; seat < playerCount; ++seat){
			if (roundPoints[seat] >= 18) {
				shooter = seat;
			}
			else if (roundPoints[seat] > 0){
				return -1;
			}
		}
		if (shooter >= 0 && shooter != turnSeat && rules.opponents > 3) {
			int winner = leaderSeat;
			if (trick[winner] >= 0){
				int trickPoints = 0;
				for (int seat = 0; seat < playerCount; ++seat) {
					if (trick[seat] >= 0){
						trickPoints += pointValue(trick[seat]);
						if (isHigherSameSuit(trick[seat], trick[winner])) {
							winner = seat;
						}
					}
				}
				if (trickPoints > 0 && winner != shooter){
					return -1;
				}
			}
			return shooter;
		}
		return -1;
	}

	/**
	 * Offline and outside state 4 only: an offline deal copy is enough, and otherwise seat 0 must
	 * have a card in the current trick or a completed trick must exist.
	 */
	public boolean canUndo() {
		if (!online && state != 4){
			if (hasDealtHands()){
				return true;
			}
			if (trick[0] < 0) {
				if (trickHistory == null || trickHistory.length <= 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isMyTurn() {
		if (!isRealTime()){
			return false;
		}
		return turnSeat == 0 &&
			(state == 1 || state == 4 || state == 5);
	}

	/**
	 * Offline, the leader is the first seat whose sorted hand begins with cardOf(0, 2), which
	 * sortHands puts at index 0. Online, the server's leaderSeat is kept. State 1 then starts
	 * play, and seat 0 may move at once through autoPlaySingleCard.
	 */
	public void startLeading(){
		if (!online) {
			for (turnSeat = 0; hands[turnSeat][0] != cardOf(0, 2); ++turnSeat) ;
			leaderSeat = turnSeat;
		}

		turnSeat = leaderSeat;
		state = 1;
		updateTimer();
		autoPlaySingleCard();
	}

	/**
	 * Suit 1 cards score 1 and card 10 scores 13, 26 in all; -1 falls in suit 0, is not card 10,
	 * and scores 0.
	 */
	public int pointValue(int card){
		if (suitOf(card) == 1) {
			return 1;
		}
		if (card == cardOf(10, 0)) {
			return 13;
		}
		return 0;
	}
}
