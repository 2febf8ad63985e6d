/*
 * Holds the state of a game at the table and drives the abstract hooks that subclasses implement.
 * update() runs tick first. For an online game it then feeds the messages queued in the network
 * client's incomingMessages to readMessage, and it finally counts down the turn timer, which calls
 * onTimeout at zero. prepareGame resets the per-game online state before startNewGame, and the
 * first chat message builds the chat arrays. Outgoing commands are single numbers wrapped in a
 * NetMessage and sent through the network client.
 */
package game.player;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;

import ads.GameComponent;
import app.game.GameRules;
import app.game.GameStats;
import app.game.GameTableScreen;
import session.NetMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A game at the table, single-player or online: its state, the turn timer and the online session
 * (messages from and to the server, chat bubbles, seats). HeartsTable holds the rules of play.
 */
public abstract class GameSession extends GameComponent {

	// state codes: 0 no game, 1 waiting for a card, 2 card played, 3 trick complete, 4 picking pass
	// cards, 5 passed cards received, 7 round scored, 8 pass cards moving, 10 claim, 11 game over,
	// 13 waiting for the next round, 14 game ended, 15 pass committed
	public int state;
	/**
	 * Number of seats; it sizes the chat arrays and bounds the seat that readChatMessage accepts.
	 */
	public int playerCount;
	public GameRules rules;
	public GameStats stats;
	// pause after a trick, in milliseconds
	public int countdown;
	public boolean online;
	public boolean othersLeft;
	public boolean moveMade;
	public Object resumeState;
	public byte[] resumeData;
	// the own turn timed out: the moves are made automatically until the sit-out dialog is closed
	public boolean timedOut;
	public boolean statsRecorded;
	// time left for the current turn, in milliseconds
	public int turnTimeMillis;
	// result of an online game from the server: below 0 none, 0 lost
	public int gameResult;
	// set by pause(): a game that is not real-time does not run meanwhile
	public boolean suspended;
	public boolean passFinished;
	/**
	 * This class sets it in update on a timeout and in clearPendingMove, and never clears it.
	 */
	public boolean ignoreRelease;
	/**
	 * sendGameStart sets it to whether the game is friendly.
	 */
	public boolean rematchAllowed;
	// seat of a player who left the online game, or -1
	public int leftPlayer;
	// the last chat lines of each seat and how long they stay shown (ms)
	public String[][] chatMessages;
	public int[][] chatTimers;
	public int[] emojiTimers;
	public String[] emojiImages;

	public GameSession(MainActivity mainActivity) {
		super(mainActivity);
		// Four seats and no game (state 0); -1 marks both no result and no player gone.
		playerCount = 4;
		state = 0;
		gameResult = -1;
		leftPlayer = -1;
	}

	/**
	 * When false, update skips the countdown, and turnTimeMillis keeps its value.
	 */
	public abstract boolean needsTurnTimer();

	/**
	 * Returning false leaves the message at the head of the queue for a later update; readMessages
	 * stops there.
	 */
	public abstract boolean readMessage(DataInputStream stream);

	public abstract void startNewGame();

	public abstract void walkAway();

	/**
	 * Called from update once the countdown reaches zero, after ignoreRelease has been set.
	 */
	public abstract void onTimeout();

	protected abstract boolean isTransientState();

	public abstract boolean isGameOver();

	public abstract boolean canLeaveTable();

	public abstract boolean isMyTurn();

	public abstract void resumeSounds();

	/**
	 * Starts a single-player game.
	 */
	public void prepareGame() {
		prepareGame(false);
	}

	/**
	 * Starts a game, online at a table or single-player, with nothing left of an earlier one.
	 */
	public void prepareGame(boolean online) {
		this.online = online;
		othersLeft = false;
		gameResult = -1;
		leftPlayer = -1;
		// With chatMessages null, isTemplateShowing answers false and the next chat message builds
		// all four chat arrays again.
		chatMessages = null;
		emojiTimers = null;
		startNewGame();
	}

	/**
	 * Runs the game logic; true when the table needs a redraw.
	 */
	public abstract boolean tick(int elapsedTime);

	/**
	 * Runs the game logic, the online messages and the turn timer; true when the table needs a redraw.
	 */
	public boolean update(int elapsedTime) {
		// Game logic runs before the messages of this frame, so a message read now takes effect in
		// the next tick.
		boolean redraw = tick(elapsedTime);
		if (online) {
			redraw |= readMessages();
		}
		// Without a turn timer the redraw depends only on the logic and the messages.
		if (!needsTurnTimer()) {
			return redraw;
		}
		// The whole seconds shown before this frame, rounded up: 5200 ms gives 6 and 5000 ms gives
		// 5.
		int seconds = (turnTimeMillis + 999) / 1000;
		turnTimeMillis -= elapsedTime;
		if (turnTimeMillis <= 0) {
			turnTimeMillis = 0;
			// a release of a card held when the move is made for the player must not play another one
			ignoreRelease = true;
			onTimeout();
			// A timeout always asks for a redraw and skips the clock check on that frame.
			return true;
		}
		// The clock sounds only on the frame that crosses into the last five seconds, and only on
		// the player's own turn. From 5200 ms with 300 elapsed, seconds is 6 and 4900 remain, so
		// it plays; the next frame starts at 5 and stays silent.
		if (seconds > 5 && turnTimeMillis <= 5000 && isMyTurn() && !timedOut) {
			activity.soundPlayer.play(R.raw.clock);
		}
		// The table also redraws when the shown second changes, e.g. 4900 ms shows 5 where the
		// frame before showed 6.
		return redraw || (turnTimeMillis + 999) / 1000 != seconds;
	}

	/**
	 * Hands the queued server messages to readMessage; a message it cannot take yet stays queued.
	 */
	private boolean readMessages() {
		ArrayList messages = activity.networkClient.incomingMessages;
		boolean read = false;
		// The lock is held across every readMessage call, so GameState cannot add or clear
		// messages in the middle of a pass.
		synchronized (messages) {
			while (messages.size() > 0) {
				byte[] message = (byte[]) messages.get(0);
				if (!readMessage(new DataInputStream(new ByteArrayInputStream(message)))) {
					break;
				}
				// readMessage may itself change the queue, so the head is removed only if it is
				// still this same array.
				if (messages.size() > 0 && messages.get(0) == message) {
					messages.remove(0);
				}
				read = true;
			}
		}
		return read;
	}

	public boolean isSpectator() {
		return online && !activity.networkClient.isSeated;
	}

	public boolean isFriendly() {
		// Any room outside the "Rated_Games" group counts as friendly; currentRoom must be set
		// whenever the game is online.
		return online && !activity.networkClient.currentRoom.getGroupId().equals("Rated_Games");
	}

	/**
	 * Online games go on in real time: they cannot be paused and their turns are timed.
	 */
	public boolean isRealTime() {
		return online;
	}

	/**
	 * True once a game has been started or restored.
	 */
	public boolean isReady() {
		return rules != null && stats != null;
	}

	public void pause() {
		if (!isRealTime()) {
			// Real-time games never set suspended, so pausing the app does not stop them.
			suspended = true;
		}
	}

	public void resume() {
		suspended = false;
		resumeSounds();
	}

	/**
	 * True while a hand is being played, not between rounds or games.
	 */
	public boolean isInProgress() {
		// E.g. state 3 (trick complete) counts as in progress, while 13 (waiting for the next
		// round) does not.
		return state != 0 && state != 7 && state != 11 && state != 13 && state != 14;
	}

	public boolean voiceEnabled() {
		// chatsMode 2 turns voice off; any other mode leaves it on for online games.
		return online && activity.networkClient.chatsMode != 2;
	}

	public boolean isSeatEmpty(int seat) {
		// The seat indexes GameState.seatPlayers, where -1 marks an empty seat; seats run from 0
		// to 3.
		return activity.networkClient.seatPlayers[seat] < 0;
	}

	public boolean allPlayersPresent() {
		return leftPlayer < 0;
	}

	/**
	 * True while the own chat bubble shows the given template, so that it is not sent twice.
	 */
	public boolean isTemplateShowing(int templateId) {
		if (chatMessages == null) {
			return false;
		}
		String text = getString(templateId);
		// Only row 0, the local seat, is checked, across all three lines that still have time
		// left.
		for (int i = 0; i < chatMessages[0].length; ++i) {
			if (text.equals(chatMessages[0][i]) && chatTimers[0][i] > 0) {
				return true;
			}
		}
		return false;
	}

	public void clearPendingMove() {
		ignoreRelease = true;
	}

	public void closeSession() {
		othersLeft = true;
		// State 14 also makes isInProgress false.
		state = 14;
	}

	protected boolean readPlayerJoined(DataInputStream stream) throws IOException {
		int seat = stream.readByte();
		// Only the seat that left clears leftPlayer; any other seat joining leaves it set.
		if (seat == leftPlayer) {
			leftPlayer = -1;
		}
		requestLayoutRebuild();
		return true;
	}

	protected boolean readPlayerLeft(DataInputStream stream) throws IOException {
		// Only one seat that left is kept; a second one overwrites the first.
		leftPlayer = stream.readByte();
		requestLayoutRebuild();
		return true;
	}

	/**
	 * A chat line (kind 0) or an emoji image (kind 1) of a seat, shown beside it for a while.
	 */
	protected boolean readChatMessage(DataInputStream stream) throws IOException {
		int seat = stream.readByte();
		int kind = stream.readByte();
		String text = stream.readUTF();
		// All three fields are read before the seat check, so a message with an out-of-range seat
		// is taken off the queue and dropped rather than left waiting.
		if (seat < 0 || seat >= playerCount) {
			return true;
		}
		if (chatMessages == null) {
			// All four arrays are created together here, and the null check on chatMessages alone
			// decides when.
			chatMessages = new String[playerCount][3];
			chatTimers = new int[playerCount][3];
			emojiImages = new String[playerCount];
			emojiTimers = new int[playerCount];
		}
		if (kind == 1) {
			emojiImages[seat] = text;
			// An emoji replaces the previous one of the seat and shows for 3000 ms.
			emojiTimers[seat] = 3000;
		} else {
			// Each seat keeps three lines: the oldest slides out and the new one goes last with
			// 5000 ms, e.g. [a, b, c] plus d becomes [b, c, d].
			int last = chatMessages[seat].length - 1;
			System.arraycopy(chatMessages[seat], 1, chatMessages[seat], 0, last);
			System.arraycopy(chatTimers[seat], 1, chatTimers[seat], 0, last);
			chatMessages[seat][last] = text;
			chatTimers[seat][last] = 5000;
		}
		GameTableScreen screen = getGameFragment();
		if (screen != null) {
			screen.redrawNeeded = true;
		}
		return true;
	}

	private void send(int command) {
		NetMessage message = new NetMessage();
		// The message holds only the command number, with no further fields.
		message.add(command);
		activity.networkClient.sendMessage(message);
	}

	public void requestFullState() {
		// Command 0 asks the server for the whole table state.
		send(0);
	}

	public void sendReadyForNextRound() {
		// Command 12 tells the table this client is ready for the next round.
		send(12);
	}

	public void sendGameStart() {
		// Set before command 14 goes out, so it holds even if a reply arrives before this returns.
		rematchAllowed = isFriendly();
		send(14);
	}
}
