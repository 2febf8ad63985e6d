/*
 * Lobby screen for a rated room, showing a player grid, the count of users playing, an
 * elapsed-time clock and the current rating threshold. The threshold starts at the user's own
 * rating, rounded down to its group. A Handler runnable ticks once per second. After stepSeconds
 * it calls advanceRating, which drops one group, reads the next wait from room variable "t" and
 * restarts the timer. When rating is allowed, nothing moves until the next button is pressed as
 * Play. After that, the same button toggles a hold on the current group. A back press sets
 * leaving, which stops further steps.
 */
package app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.BackHandler;
import com.cyvanor.hearts.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.text.NumberFormat;

import ads.Screen;
import game.player.GameState;
import app.game.GameRules;
import app.game.GameStats;
import sfs2x.client.entities.Room;

/**
 * Rated-room lobby. Starting from the table's score, it lowers a rating threshold one group at a
 * time, waiting stepSeconds seconds between steps on a one-second timer.
 */
public class RatedLobbyFragment extends BaseFragment implements BackHandler, View.OnClickListener, SelectionListener, RoomListListener {
    public Room room;
    private final Handler handler = new Handler();
    private long startTime;
    /**
     * -1 until the first advanceRating call reads the user's own rating; 0 means the bottom has
     * been reached and advanceRating returns at once.
     */
    private int rating = -1;
    /**
     * Seconds to wait at the current group, taken from the "t" table, or 3 while that variable is
     * missing.
     */
    private int stepSeconds;
    private PlayerGridAdapter adapter;
    private boolean leaving = false;
    /**
     * While true, ticks continue but do not advance; once the wait has passed, the button offers
     * the next group instead.
     */
    private boolean nextPressed;
    /**
     * True until Play is pressed. While it holds and rating is allowed, advanceRating does not
     * start the timer.
     */
    private boolean awaitingStart = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        final View cont = rootView.findViewById(R.id.chat_container);
        if (cont != null) {
            // onCreateView runs first and may remove the chat area, so the chat fragment is added
            // only if the container is still in the layout.
            fm.beginTransaction().replace(R.id.chat_container, new ChatFragment(true), "CHAT").commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareView();
        try {
            final MainActivity activity = (MainActivity) getActivity();
            room = activity.networkClient.currentRoom;
            rootView = inflater.inflate(R.layout.rated_lobby, container, false);

            updatePlayingCount();

            // One group per entry of the "t" byte array over a span of 100: ten entries give
            // groups 10 wide. Without the variable, groups are 10 wide.
            final int groupSize = (room.containsVariable("t") ? 100 / room.getVariable("t").getSFSObjectValue().getByteArray("t").length : 10);
            adapter = new PlayerGridAdapter(activity, groupSize);
            ((GridView) rootView.findViewById(R.id.players)).setAdapter(adapter);
            rootView.findViewById(R.id.title).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_next).setOnClickListener(this);

            // The chat area is removed together with its parent when chatsMode is nonzero or the
            // user has played fewer rounds than ratedChatRound.
            if (activity.networkClient.chatsMode != 0 || activity.networkClient.achievements.roundCount < activity.networkClient.achievements.ratedChatRound) {
                View chat_container = rootView.findViewById(R.id.chat_container);
                View parent = (View) chat_container.getParent();
                ((ViewGroup) parent.getParent()).removeView(parent);
            }

            activity.screenRouter.updateBackground();

            // A negative rating marks the first view of this fragment. On recreation, the stored
            // threshold is kept and only redrawn.
            if (rating < 0) {
                advanceRating();
            } else {
                updateHeader();
            }
        } catch (Exception e) {
        }

        return rootView;
    }

    /**
     * Updates visibility etc of interactive elements
     */
    private void updateHeader() {
        ((TextView) rootView.findViewById(R.id.title)).setText(String.format(getString(R.string.Rating), String.format("%d+", rating)));
        final boolean isPlay = ((MainActivity) getActivity()).networkClient.isRatingAllowed() && awaitingStart;
        if (isPlay) {
            ((TextView) rootView.findViewById(R.id.time)).setText("-:--");
        }
        ((Button) rootView.findViewById(R.id.button_next)).setText(getString(isPlay ? R.string.Play : R.string.WaitMore));
        // At threshold 0 there is no lower group left, so the button is hidden unless it is
        // serving as Play.
        rootView.findViewById(R.id.button_next).setVisibility(rating <= 0 && !isPlay ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
        adapter.setThreshold(rating);
    }

    private void updatePlayingCount() {
        ((TextView) rootView.findViewById(R.id.playing)).setText(String.format(getString(R.string.Playing) + ": %d", room.getVariable("p").getIntValue()));
    }

    private void advanceRating() {
        if (rating == 0) return; // done already

        final MainActivity mainActivity = (MainActivity) getActivity();
        // Without "t" or an activity, the timer restarts with a three-second step, so the next
        // tick comes back here to try again.
        if (!room.containsVariable("t") || mainActivity == null) {
            stepSeconds = 3;
            startTimer();
            return;
        }
        if (!leaving) {
            if (!mainActivity.networkClient.currentRoom.isGame()) {
                boolean send = false;
                // The first call starts from the user's own rating and sends nothing. Each later
                // call steps one point below the current group and reports the new threshold.
                if (rating < 0) {
                    rating = (int) mainActivity.networkClient.getRating(mainActivity.networkClient.myPlayerId());
                } else {
                    send = true;
                    rating--;
                }
                final byte[] ratingSteps = room.getVariable("t").getSFSObjectValue().getByteArray("t");
                final int groupSize = 100 / ratingSteps.length;
                // Snaps to the group start: with groups of 10, a threshold of 1530 becomes 1529
                // and then 1520.
                rating -= (rating % groupSize);
                // Group n uses entry n-1 of the table, so threshold 50 with groups of 10 reads
                // entry 4. An index outside the table leaves stepSeconds unchanged.
                int index = (rating / groupSize) - 1;
                if ((index >= 0) && (index < ratingSteps.length)) {
                    stepSeconds = ratingSteps[index];
                }
                updateHeader(); // show new rating

                if (!mainActivity.networkClient.isRatingAllowed() || !awaitingStart) {
                    startTimer();
                }
                if (send) {
                    mainActivity.networkClient.sendRatingStep(rating);
                }
            }
        }
    }

    @Override
    public void onSelected(int id) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;

        // Avatars are found by a tag equal to the player id, so only a view currently tagged with
        // that id is rebound.
        final View selectionAvatar = rootView.findViewWithTag(id);
        if (selectionAvatar != null) {
            mainActivity.networkClient.avatars.bind(id, selectionAvatar);
        }
        refreshView();
    }

    @Override
    public void onRoomListChanged(int roomId) {
        try {
            if (roomId == room.getId()) {
                updatePlayingCount();
                adapter.refresh(); // reload the player list
                // Until Play is pressed, the button follows the room's player count.
                if (rating >= 0 && awaitingStart) {
                    updateHeader();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onBackPressed() {
        leaving = true;
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.networkClient.chatDraft = "";
            // Inside a game, the back press is consumed without navigating. Otherwise the online
            // menu is shown and the lobby room is left.
            if (!activity.networkClient.currentRoom.isGame())
            {
                activity.showScreen(Screen.ONLINE_MENU);
                if (!room.isGame()) {
                    activity.networkClient.leaveRoom(room);
                }
            }
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopTimer();

        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            final Room currentRoom = activity.networkClient.currentRoom;
            // The command is sent only while the network client's current room is still this
            // lobby's room.
            if (currentRoom != null && room.equals(currentRoom)) {
                activity.networkClient.sendCommand(8);
            }
        }
    }

    private final Runnable timer = new Runnable() {
        public void run() {
            // A zero startTime means stopTimer ran, so this tick ends without reposting.
            if (startTime == 0) {
                return;
            }
            final long elapsedSeconds = (SystemClock.uptimeMillis() - startTime) / 1000;
            final NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setMinimumIntegerDigits(2);
            final String time = String.format("%d:%s", elapsedSeconds / 60, nf.format(elapsedSeconds % 60));
            ((TextView) rootView.findViewById(R.id.time)).setText(time);

            // Fires on the one tick at exactly 5 seconds at the bottom threshold, and only for a
            // user with no counted rounds and a rating of 0.
            if (elapsedSeconds == 5 && rating == 0) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (GameStats.countRounds(mainActivity) == 0 && mainActivity.networkClient.getRating(mainActivity.networkClient.myPlayerId()) == 0) {
                    final GameRules gameRules = new GameRules();
                    try {
                        final byte[] bytes = ((SFSObject) GameState.getRoomVariable(room, "u")).getByteArray("u");
                        gameRules.load(bytes);
                    } catch (Exception e) {
                    }

                    mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(mainActivity.getString(R.string.RatedLobbyHint), 4));
                }
            }

            // This branch does not repost; advanceRating restarts the timer itself when the
            // countdown should go on.
            if (rating != 0 && elapsedSeconds >= stepSeconds && !nextPressed) {
                advanceRating();
            } else {
                if (rating != 0 && elapsedSeconds >= stepSeconds && nextPressed) {
                    ((Button) rootView.findViewById(R.id.button_next)).setText(getString(R.string.NextGroup));
                    rootView.findViewById(R.id.button_next).setVisibility(View.VISIBLE);
                }

                // Each tick is scheduled at a whole second after startTime. After the tick at 3 s,
                // the next runs at startTime + 4000 ms, so late ticks do not add up to drift.
                handler.postAtTime(this, startTime + (1 + elapsedSeconds) * 1000);
            }
        }
    };

    public void startTimer() {
        startTime = SystemClock.uptimeMillis();
        // Removing pending ticks first keeps a single chain running, and the immediate run shows
        // 0:00 at once.
        handler.removeCallbacks(timer);
        timer.run();
    }

    public void stopTimer() {
        handler.removeCallbacks(timer);
        startTime = 0;
    }

    @Override
    public void onClick(View v) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundPlayer.play(R.raw.click);
        switch (v.getId()) {
            case R.id.button_next:
                // The first press while rating is allowed starts rating and the timer. Every later
                // press toggles the hold on the current group.
                if (awaitingStart && activity.networkClient.isRatingAllowed()) {
                    awaitingStart = false;
                    activity.networkClient.startRating();
                    updateHeader();
                    startTimer();
                } else {
                    nextPressed = !nextPressed;
                    if (nextPressed) {
                        // The button stays hidden while holding and reappears, labelled NextGroup,
                        // once the wait has passed.
                        v.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
    }
}
