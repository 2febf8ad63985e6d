/*
 * Lays out, animates and draws a four-seat card table, and turns touches into moves on the shared
 * HeartsTable. onFrameTick drives each frame in order: handleTouch reads the pointer flags, then
 * the voice and screen-on timers run, refreshState and the score easing follow, layoutCards
 * rebuilds the cardSprites list from the table's hands, trick and pass cards, animateMovingCards
 * slides those sprites toward their targets, and game.update advances the table. onDrawOverlay
 * then paints buttons, seat panels, hands, sprites and the panels for particular states, in that
 * order, so later items are drawn on top. Most positions are recomputed on every call from the
 * screen size, card image size and ad bounds; splitIndex, spacing, the font and notes sizes and
 * the sprite list are kept between calls.
 */
package app.game;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.R;
import com.cyvanor.hearts.utils.DrawContext;

import ads.Screen;
import ads.TableSeatFragment;
import game.player.Achievements;

public class GameTableScreen extends TableSeatFragment {

    private final int SLOT_0 =	0;
    private final int SLOT_1 =	1;
    private final int SLOT_2 =	2;
    private final int SLOT_3 =	3;
    private final int SLOT_4 =	4;
    private final int SLOT_5 =	5;
    private final int SLOT_6 =	6;
    private final int SLOT_7 =	7;
    private final int SLOT_8 =	8;

    /**
     * Taken from activity.table in onAfterLayout. Nearly every layout helper reads it, so geometry
     * methods need it set before they run.
     */
    public HeartsTable game;

    // animated cards: id, x, y, target x, target y, face up, playable, start x, start y
    private int[][] cardSprites;
    /**
     * True while the voice button is held, and through the grace period after release; onFrameTick
     * clears it once speakDeadline passes or voice is disabled, and onPause clears it directly.
     */
    private boolean isSpeaking;
    /**
     * Base gap in pixels from scaledSize(2, 320), set in onAfterLayout and again in requestRedraw;
     * most layout formulas add multiples of it.
     */
    private int spacing;
    private NinePatchDrawable chatBubbleBackground;
    private NinePatchDrawable placeNotesBackground;
    /**
     * Font size read from the font dimension resource; used for the status text, the turn timer
     * and as the smaller chat bubble font.
     */
    private int fontSize2;
    /**
     * Height kept for one line of status text in its nine-patch: the larger of the drawable's
     * minimum height and its vertical padding plus one text line.
     */
    private int notesMinHeight;

    /**
     * Eased copy of gameScores, advanced only in states 7 and 13; drawScoreSummary shows it and
     * rankOf ranks seats by it.
     */
    public float[] currentScores;
    /**
     * Eased each frame toward targetScore; drives the fill of the score bars in the seat panels
     * and the score matrix.
     */
    public float[] displayedScores;
    /**
     * Fractional ranks eased toward rankOf, so rows in the score summary slide between places
     * rather than jumping.
     */
    public float[] displayedRanks;
    /**
     * -1 while no past trick is shown; otherwise an index into game.trickHistory, drawn by
     * drawTrickInfo and moved by the arrow buttons.
     */
    public int viewedTrickIndex;
    /**
     * When set, the next layoutCards throws away every sprite and recreates it at its target, so
     * cards jump into place with no animation.
     */
    public boolean needsLayoutRebuild;
    /**
     * Own-hand drawing positions below this index go on the upper of two rows; 0 means one row.
     * Refreshed from computeSplitIndex during layout and before drawing.
     */
    private int splitIndex;
    /**
     * Index into hands[0] of the card picked up or tapped, -1 for none; layoutCards leaves it out
     * of the row and adds it last, at the pointer.
     */
    private int pendingCardIndex;
    /**
     * Time of the last offline user touch, read by the 60-second timeout that clears the
     * keep-screen-on flag.
     */
    private long lastActivityTime;
    private boolean pendingReset = false;
    /**
     * 0 while the voice button is held down; set to release time plus one second, after which
     * onFrameTick ends speaking.
     */
    private long speakDeadline;
    /**
     * True while this screen has not asked to keep the display on. onUserActivity sets the flag
     * and clears this field; the idle timeout and onDetach clear the flag again.
     */
    private boolean screenNotKeptOn = true;

    /**
     * Chat sits one round-button row below pause, in the same rightmost column.
     */
    private int chatKeyY(){
        return pauseKeyY() + roundButtonHeight() + spacing;
    }
    private int chatKeyX(){
        return pauseKeyX();
    }
    private int voiceKeyY(){
        return chatKeyY();
    }
    /**
     * Voice takes the column left of chat, on the same row.
     */
    private int voiceKeyX(){
        return chatKeyX() - roundButtonWidth() - spacing;
    }
    private int undoKeyY(){
        return pauseKeyY() + roundButtonHeight() + spacing;
    }
    /**
     * Undo uses the second column from the right, on the row below pause.
     */
    private int undoKeyX(){
        return screenWidth - (roundButtonWidth() + spacing) * 2;
    }
    /**
     * Offline: when the eye button has dropped below pause, share takes the free top-row spot
     * beside pause; otherwise share drops below pause itself.
     */
    private int shareKeyY(){
        if (!game.online) {
            if (eyeKeyY() != pauseKeyY())
                return pauseKeyY();
            else
                return pauseKeyY() + roundButtonHeight() + spacing;
        }
        else {
            // Online: when the gap right of the top seat is wider than seatY(3), share goes in the
            // top row, third column from the right; otherwise in the rightmost column, two button
            // widths plus two gaps down.
            if (screenWidth - seatX(2) - seatWidth(2) > seatY(3))
                return spacing;
            else
                return (roundButtonWidth() + spacing) * 2;
        }
    }
    private int shareKeyX(){
        if (!game.online) {
            if (eyeKeyY() != pauseKeyY())
                return screenWidth - (roundButtonWidth() + spacing) * 2;
            else
                return pauseKeyX();
        }
        else {
            if (screenWidth - seatX(2) - seatWidth(2) > seatY(3))
                return screenWidth - (roundButtonWidth() + spacing) * 3;
            else
                return screenWidth - roundButtonWidth() - spacing;
        }
    }
    /**
     * Online, or when two buttons and three gaps fit right of the top seat, eye sits beside pause
     * on the top row; otherwise it moves below pause.
     */
    private int eyeKeyY(){
        if (game.online || (screenWidth - roundButtonWidth() * 2 - spacing * 3 > seatX(2) + seatWidth(2)))
            return pauseKeyY();
        else
            return pauseKeyY() + roundButtonHeight() + spacing;
    }

    private int eyeKeyX(){
        if (game.online || (screenWidth - roundButtonWidth() * 2 - spacing * 3 > seatX(2) + seatWidth(2)))
            return screenWidth - (roundButtonWidth() + spacing) * 2;
        else
            return pauseKeyX();
    }
    // coordinates of the player's seat
    private int seatX(int slot){
        int x;
        // Slot 1 hugs the left edge and slot 3 the right edge; slot 0 and the top slot 2 need the
        // cases below.
        if (slot == 1)
            x = spacing;
        else if (slot == 3)
            x = screenWidth - seatWidth(slot) - spacing;
        else if (slot == 0){
            // A spectator's bottom seat is centred when the ad, two card heights, two seat
            // heights, a notes line and four gaps all fit on screen; otherwise it is put just left
            // of the bottom trick card. A playing seat 0 stays at the left edge.
            if (game.isSpectator())
                if (activity.screenRouter.getAdBottom() + cardWidth() * 2 + seatHeight(0) * 2 + notesMinHeight + spacing * 4 < screenHeight)
                    x = (screenWidth - seatWidth(slot)) / 2;
                else
                    x = trickCardX(0) - spacing - seatWidth(0);

            else
                x = spacing;
        }
        else{ // top seat
            // The top seat is centred when the top trick card sits wholly below it. Otherwise it
            // moves beside the trick column so the two do not overlap.
            if (trickCardY(2) >= seatY(2) + seatHeight(2))
                x = (screenWidth - seatWidth(slot)) / 2;
            else {
                // Left of the centre card when the seat plus two round buttons would run past the
                // right edge on that side.
                if ((screenWidth + cardHeight()) / 2 + spacing + seatWidth(slot) + roundButtonWidth() * 2 > screenWidth)
                    x = (screenWidth - cardHeight()) / 2 - spacing - seatWidth(2);
                else if (trickCardY(3) < seatY(slot) + seatHeight(slot))
                {
                    // When the right trick card also reaches the seat's height, the seat clears
                    // that card too if room allows; otherwise it sits just right of the centre
                    // card.
                    if ((screenWidth + cardHeight()) / 2 + spacing + cardHeight() + seatWidth(2) + roundButtonWidth() * 2 <= screenWidth)
                        x = (screenWidth + cardHeight()) / 2 + cardHeight() + spacing * 2;
                    else
                        x = (screenWidth + cardHeight()) / 2 + spacing;
                }
                else
                    x = (screenWidth + cardHeight()) / 2 + spacing;
            }
            // A top seat that starts above the ad's bottom edge is pushed right of the ad.
            if (seatY(slot) < activity.screenRouter.getAdBottom()) {
                x = Math.max(x, activity.screenRouter.adRight() + spacing);
            }
        }
        return x;
    }
    // coordinates of the player's seat
    private int seatY(int slot){
        int y;
        // A playing seat 0 sits just above the hand rows (tableHeight); a spectator's seat 0 sits
        // at the screen bottom, raised by a notes line in portrait.
        if (slot == 0){
            if (!game.isSpectator()) {
                y = tableHeight() - seatHeight(slot) - spacing;
            }
            else
                y = screenHeight - seatHeight(0) - spacing - (isPortrait() ? notesMinHeight + spacing : 0);
        }
        else if (slot % 2 == 1) { // left and right seats
            // Side seats are centred vertically on their trick card. Slot 3 is kept below the chat
            // button row, and for a player both sides are capped so they stay above seat 0.
            y = trickCardY(slot) + cardWidth() / 2 - seatHeight(slot) / 2;
            if (slot == 3)
                y = Math.max(y, chatKeyY() + roundButtonHeight() + spacing);
            if (!game.isSpectator())
                y = Math.min(y, tableHeight() - seatHeight(0) - seatHeight(slot) - spacing * 2);
        }
        else{ // top seat
            // The top seat goes below the ad in portrait, or when the ad leaves no room in the top
            // row for the seat and two buttons; otherwise it sits at the top edge.
            if (isPortrait() || activity.screenRouter.adRight() + spacing + seatWidth(2) + roundButtonWidth() * 2 >= screenWidth)
                y = activity.screenRouter.getAdBottom() + spacing;
            else
                y = spacing;
        }
        return y;
    }
    // width of a hand row with the given number of cards and suit groups
    private int handRowWidth(int handSize, int suitCount) {
        // One card's full width, a step for each further card in the same suit group, and a group
        // gap between suits. With 13 cards in 4 suits, card 100 px and spacing 4: 100 + 9*75 +
        // 3*104 = 1087.
        if (handSize == 0)
            return 0;
        else
            return (cardHeight() + (handSize - 1 - suitCount + 1) * cardStep() + (suitCount - 1) * cardSpacing());
    }
    /**
     * For a player the table ends at the top of the own hand's upper row (its only row when
     * splitIndex is 0); spectators use the whole screen.
     */
    public int tableHeight(){
        if (!game.isSpectator()) {
            return handEdge(0);
        }
        else
            return screenHeight;
    }
    private int tableBottom(boolean adjust){
        // Players, and spectators whose seat 0 is left of centre, end the table at tableHeight,
        // less a notes line when the side panel shows or adjust is false; a centred spectator seat
        // ends it at that seat's top.
        return (!game.isSpectator() || seatX(0) + seatWidth(0) < screenWidth / 2 ? tableHeight() - (isSidePanelVisible() || !adjust ? spacing + notesMinHeight : 0) : seatY(0));
    }
    private int passAreaY() {
        int y = 0;
        if (isPortrait()) {
            Rect padding = new Rect();
            placeNotesBackground.getPadding(padding);
            // Width left for status text right of seat 0, less the timer box in real-time games
            // and less the notes padding and two gaps.
            int limit = screenWidth - seatX(0) - seatWidth(0) - (game.isRealTime() ? spacing * 4 + measureTextWidth("15", fontSize2) + padding.left + padding.right : 0) - (spacing * 2 + padding.left + padding.right);
            // -1 leaves out the waiting message offline; the loop skips negative entries.
            int[] strings = new int[]{R.string.PassLeft,R.string.PassAcross,R.string.PassRight,game.online?R.string.WaitingOtherPlayers:-1, R.string.CardsPassedToYou};
            int i;
            // leave a line for the status text if any of the pass messages doesn't fit beside the seat
            for (i = 0; i < 5; i++)
                if (strings[i] >= 0 && measureTextWidth(getString(strings[i]), fontSize2) >= limit)
                    break;
            // i below 5 means at least one pass message is too wide, so one text line is kept free
            // above the table bottom.
            if (i < 5)
                y = getTextHeight(fontSize2);
        }
        // The pass row sits one card height plus a gap above the lower of the table bottom (less
        // that text line) and seat 0's top.
        return Math.min(tableBottom(false) - y, seatY(0)) - cardWidth() - spacing;
    }
    /**
     * Gap between suit groups in a hand: a full card width plus spacing, so groups never overlap.
     */
    private int cardSpacing(){
        return cardHeight() + spacing;
    }
    /**
     * Overlap step inside a suit group: each following card shows three quarters of the previous
     * one, e.g. 75 px for a 100 px card.
     */
    private int cardStep(){
        return cardHeight() * 3 / 4;
    }
    /**
     * Centres a block of one card, two text lines and two vertical gaps on the screen, but keeps
     * it below the ad plus padding.
     */
    private int trickLabelY(){
        return Math.max((screenHeight - cardWidth() - getTextHeight(fontSize) * 2 - 1 - (Math.max(cardWidth() / 2, roundButtonHeight() - getTextHeight(fontSize)) + spacing / 2) * 2) / 2, this.activity.screenRouter.getAdBottom() + padBottom + spacing);
    }

    /**
     * Slots 0 and 2 use the centre column; slot 1 is one card width plus a gap to the left and
     * slot 3 the same to the right. Screen 1000, card 100, spacing 4: centre 450, slot 1 at 346,
     * slot 3 at 554.
     */
    private int trickCardX(int slot){
        int x = (screenWidth - cardHeight()) / 2;
        if (slot % 2 != 0)
            x += (slot == 1 ? -1 : 1) * (cardHeight() + spacing);
        return x;
    }
    private int trickCardY(int slot){
        int bottom;
        if (!game.isSpectator()) {
            // For a player the trick area ends above one hand row (two in portrait), and above a
            // notes line as well when the side panel shows.
            bottom = screenHeight - (isPortrait() ? 2 : 1) * (cardWidth() + spacing) - (isSidePanelVisible() ? notesMinHeight + spacing : 0);
        } else
            bottom = tableBottom(true);
        // y is the centre line of the trick cross; raise is how far the bottom and top cards are
        // pushed away from it, at most half a card plus a gap.
        int y = Math.min(screenHeight / 2, bottom - cardWidth() - spacing * 2);
        int raise = Math.min(cardWidth() / 2 + spacing, bottom - cardWidth() - spacing - y);
        // When the top trick card would reach into the top seat and there is no room to put the
        // seat beside the trick column, the cross moves down below the seat.
        if (y - cardWidth() / 2 < seatY(2) + seatHeight(2) + spacing && cardHeight() * 3 / 2 + spacing * 2 + seatWidth(2) > screenWidth / 2 - roundButtonWidth() * 2) {
            y = Math.min(seatY(2) + seatHeight(2) + spacing + cardWidth() / 2, bottom - cardWidth() - spacing * 2);
            raise = Math.min(cardWidth() / 2 + spacing, bottom - cardWidth() - spacing - y);
        }
        // When the top card would rise into the ad, the centre line moves halfway between the ad's
        // bottom and the trick area's bottom.
        if (y - raise - cardWidth() < activity.screenRouter.getAdBottom()) {
            y = (activity.screenRouter.getAdBottom() + bottom) / 2;
            raise = Math.min(cardWidth() / 2 + spacing, bottom - cardWidth() - spacing - y);
        }
        // Side cards are centred on the line, slot 0 is lowered by raise, and slot 2 is lifted by
        // raise plus one card height.
        if (slot % 2 == 1)
            y -= cardWidth() / 2;
        else if (slot == 0)
            y += raise;
        else
            y -= raise + cardWidth();
        return y;
    }
    private int seatEdge(int slot){
        // Top of a seat's face-up hand: just below the seat, capped so at least a third of a card
        // stays on screen.
        return Math.min(seatY(slot) + seatHeight(slot) + spacing, screenHeight - cardWidth() / 3);
    }
    /**
     * Off-screen points that cards fly from and to for each seat: below the screen at centre for
     * slot 0, just past the left or right edge at trick height for slots 1 and 3, above the screen
     * for slot 2.
     */
    public int handOriginX(int slot){
        return slot % 2 == 0 ? (screenWidth - cardHeight()) / 2 : (slot == 1 ? -cardHeight() : screenWidth);
    }
    public int handOriginY(int slot){
        return slot % 2 == 1 ? trickCardY(1) : slot == 0 ? screenHeight : -cardWidth();
    }
    private int rankOf(int slot) {
        // Counts seats with a lower score, plus equal scores at a lower index, so every seat gets
        // a distinct rank. Scores {10, 5, 10, 20} give ranks 1, 0, 2, 3.
        int rank = 0;
        for (int i = 0; i < game.playerCount; i++)
            if ((currentScores[i] < currentScores[slot] || i < slot && currentScores[i] == currentScores[slot]))
                rank++;
        return rank;
    }
    private boolean hasUndoKey(){
        return game.canUndo();
    }
    private int pauseKeyY(){
        // Pause goes in the top row unless the ad reaches within two button widths of the right
        // edge; then it moves below the ad.
        return this.activity.screenRouter.adRight() < screenWidth - roundButtonWidth() * 2 ? spacing : this.activity.screenRouter.getAdBottom() + spacing;
    }
    private int pauseKeyX(){
        return screenWidth - roundButtonWidth() - spacing;
    }
    private int passKeyY(){
        // Compact: centred on the pass row when the button is shorter than a card (dy > 0);
        // otherwise lifted by the whole difference. Non-compact: one button plus a gap above the
        // pass row.
        int dy = cardWidth() - roundButtonHeight();
        return isCompactHand() ? passAreaY() + (dy > 0 ? dy / 2 : dy) : passAreaY() - roundButtonHeight() - spacing;
    }
    private int passKeyX(){
        // Compact: the OK button directly follows the last pass card at passCardX(n); otherwise it
        // is centred.
        return isCompactHand() ? passCardX(game.passCards[0].length) : (screenWidth - roundButtonWidth()) / 2;
    }
    private int distance(int dx, int dy){
        // Euclidean distance truncated to whole pixels.
        return (int)Math.sqrt(dx * dx + dy * dy);
    }
    public boolean hasMovingCards(){
        // A null list counts as moving, so callers keep redrawing until the first layout has built
        // it.
        if (cardSprites == null)
            return true;
        for (int i = 0; i < cardSprites.length; i++) {
            // A sprite is moving while either coordinate still differs from its target.
            if (cardSprites[i][1] != cardSprites[i][3])
                return true;
            if (cardSprites[i][2] != cardSprites[i][4])
                return true;
        }
        return false;
    }
    /**
     * Per-frame update: input first, then voice and screen-on timers, state refresh, animated
     * scores, then card layout and game.tick. A state change during the frame always forces a
     * redraw.
     */
    @Override
    public void onFrameTick(int deltaMs) {
        // Taken before touch handling, so any state change in this frame, whether from touch,
        // refreshState or game.update, forces a redraw at the end.
        int oldState = game.state;
        handleTouch();
        // determine the moment when talking ends (in 1s after releasing speak button)
        if (this.isSpeaking && ((this.speakDeadline > 0 && this.speakDeadline < System.currentTimeMillis()) || !game.voiceEnabled())){
            redrawNeeded = true;
            this.isSpeaking = false;
        }
        // Recording stops on every frame where isSpeaking is false, including the frame in which
        // the deadline clears it.
        if (!this.isSpeaking)
            this.activity.soundPlayer.stopRecording();
        // Offline only: after 60000 ms with no user activity and no press or drag in progress, the
        // keep-screen-on flag is removed once.
        if (!game.online && !this.screenNotKeptOn && !this.snapped && !this.dragging && this.lastActivityTime + 1000 * 60 < System.currentTimeMillis()){
            this.screenNotKeptOn = true;
            this.activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
        // While online, redraws once per second of silence from the network so the no-ping counter
        // updates: 12004 ms since the last message with a 16 ms frame gives 4 < 16.
        if (game.online && this.activity.gameLoop.lastFrameTime - this.activity.networkClient.lastMessageTime > 10 && (this.activity.gameLoop.lastFrameTime - this.activity.networkClient.lastMessageTime) % 1000 < deltaMs){
            redrawNeeded = true;
        }
        // Refreshes from the table before the scores ease, so targetScore reads this frame's
        // values.
        refreshState();
        // update animated scores
        for (int i = 0; i < game.playerCount; i++)
            displayedScores[i] = approach(displayedScores[i], targetScore(i), deltaMs / 50f);
        // Summary scores and ranks ease only in states 7 and 13; ranks move ten times slower than
        // scores, 2 places per second.
        if (game.state == 7 || game.state == 13) {
            for (int i = 0; i < game.playerCount; i++) {
                currentScores[i] = approach(currentScores[i], game.gameScores[i], deltaMs / 50f);
            }
            for (int i = 0; i < game.playerCount; i++)
                displayedRanks[i] = approach(displayedRanks[i], rankOf(i), deltaMs / 500f);
        }
        // While a past trick is viewed, a pending rebuild still runs, but non-real-time games stop
        // here: timers, card motion and game.tick are frozen.
        if (viewedTrickIndex >= 0){
            // A rebuild requested while a trick is viewed still runs, without time passing.
            if (needsLayoutRebuild)
                layoutCards(0);
            if (!game.isRealTime())
                return;
        }
        // decrease the chat bubble and emoji timers
        for (int i = 0; i < game.playerCount; i++) {
            // Chat and emoji timers count down by frame time; a redraw when one runs out removes
            // its bubble or emoji.
            if (game.chatMessages != null)
                for (int j = 0; j < game.chatTimers[i].length; j++)
                    if (game.chatTimers[i][j] > 0)
                        if ((game.chatTimers[i][j] -= deltaMs) <= 0)
                            redrawNeeded = true;
            if (game.emojiTimers != null)
                if (game.emojiTimers[i] > 0)
                    if ((game.emojiTimers[i] -= deltaMs) <= 0)
                        redrawNeeded = true;
        }
        int animMs = 0;
        // Card motion is frozen while countdown is positive in states 2 and 3; layoutCards then
        // updates targets only.
        if (!(game.countdown > 0 && (game.state == 3 || game.state == 2)))
            animMs = deltaMs;
        // Keeps frames coming while any sprite is still moving.
        if (animMs > 0 && hasMovingCards())
            redrawNeeded = true;
        boolean moveStartedAndNotFinished = false;
        // Records whether pass cards were moving before this frame's step, so passFinished can be
        // set on the frame their motion ends.
        if (game.state == 4 || game.state == 15)
            moveStartedAndNotFinished = hasMovingCards();
        layoutCards(animMs);
        // A true result from game.update asks for a redraw.
        if (game.update(deltaMs))
            redrawNeeded = true;
        // Only a move seen running before the step and finished after it sets passFinished; a pass
        // with no movement doesn't.
        if ((game.state == 4 || game.state == 15) && moveStartedAndNotFinished && !hasMovingCards()){
            game.passFinished = true;
        }
        idle();
        if (game.state != oldState)
            redrawNeeded = true;
    }
    private int handEdge(int slot){
        // Positions below splitIndex take the upper row, two rows up; the rest take the bottom
        // row. Screen 1000, card 150 tall, spacing 4: bottom row at 846, upper row at 692.
        return screenHeight - (slot >= splitIndex ? 1 : 2) * (cardWidth() + spacing);
    }
    private int handCardX(int i) {
        int iCardStep = cardStep();
        int iCardSpacing = cardSpacing();
        int index = splitIndex;
        // A row covers drawing positions 0 to splitIndex - 1 or splitIndex to the end of the hand;
        // i picks the row.
        int handLength = (i >= index ? game.hands[0].length : index);
        int iStart = (i < index ? 0 : index);
        // Suit groups in this row, counted over drawing order so mirrored hands group the same
        // way.
        int suitGroups = 1;
        for (int j = iStart + 1; j < handLength; j++) {
            if (HeartsTable.suitOf(game.hands[0][mirrorIndex(j)]) != HeartsTable.suitOf(game.hands[0][mirrorIndex(j - 1)]))
                suitGroups++;
        }
        int maxWidth = screenWidth - cardHeight();
        int spacingWidth = (suitGroups - 1) * iCardSpacing;
        int slotsLeft = handLength - iStart - suitGroups;
        // The overlap step shrinks when the full-step row would exceed the screen less one card;
        // Math.max(1, ...) guards a row with no steps.
        int step = Math.min(iCardStep, (maxWidth - spacingWidth) / Math.max(1, slotsLeft));
        int groupOffset = 0;
        // Suit changes before position i, each adding a group gap instead of a step.
        for (int j = iStart + 1; j <= i; j++) {
            if (HeartsTable.suitOf(game.hands[0][mirrorIndex(j)]) != HeartsTable.suitOf(game.hands[0][mirrorIndex(j - 1)]))
                groupOffset++;
        }
        // The row is centred, then card i is offset by its steps and group gaps.
        return (screenWidth - cardHeight() - slotsLeft * step - spacingWidth) / 2
                + (i - iStart - groupOffset) * step + groupOffset * iCardSpacing;
    }
    private int passCardX(int i){
        // The gap between pass cards is a tenth of a card width.
        int spacingY = cardHeight() / 10;
        // Centres n cards with their gaps; compact mode shifts the row left by half a round button
        // to make room for OK. Three 100 px cards on a 1000 px screen, non-compact: x = 340, 450,
        // 560.
        return (screenWidth - game.passCards[0].length * (cardHeight() + spacingY) + (!isCompactHand() ? spacingY : -roundButtonWidth())) / 2 + i * (cardHeight() + spacingY);
    }
    public int seatHeight(int slot){
        // A playing seat 0 is only a score bar with padding; other seats stack a name indicator
        // over an avatar frame.
        if (slot == 0 && !game.isSpectator())
            return scaledSize(3, 320) * 2 + getImageHeight("points_counter_green");
        return getImageHeight("place_name_indicator") + getImageHeight("ramka_avatar");
    }
    // hand position in the drawing order, reversed if the hand is shown mirrored
    private int mirrorIndex(int i){
        // With cardsDescending set, drawing position i maps to the opposite end: for 13 cards
        // position 0 is hand index 12.
        return (GameSettings.cardsDescending ? game.hands[0].length - 1 - i : i);
    }
    private int cardWidth(){
        // Returns the card image height: in this class cardWidth() is used for vertical extents
        // and cardHeight() for horizontal ones.
        return this.activity.images.getCardHeight();
    }
    private int cardHeight(){
        return this.activity.images.getCardWidth();
    }
    private int trickLabelX(boolean left){
        // Formatted with the tricks in a full hand (52 / playerCount) so the label is as wide as
        // any trick number gives.
        String s = String.format(getString(R.string.TrickNumber), 52 / game.playerCount, game.trickHistory.length);
        // Arrow buttons sit half a label width plus two gaps from the centre; the left one is
        // further shifted by a button width.
        return (screenWidth + (left ? -1 : 1 ) * (Math.max(measureTextWidth(s, fontSize), cardHeight()) + spacing * 2)) / 2 + (left ? -roundButtonWidth() : 0);
    }
    // starting values of the animated scores and ranks
    public void initAnimState(){
        // The arrays always hold 4 entries; only the first playerCount are used.
        this.currentScores = new float[4];
        this.displayedScores = new float[4];
        this.displayedRanks = new float[4];
        for (int i = 0; i < game.playerCount; i++) {
            // Summary scores start at the real game scores and bar scores at their targets, so
            // nothing animates on first display.
            this.currentScores[i] = game.gameScores[i];
            this.displayedScores[i] = targetScore(i);
        }
        for (int i = 0; i < game.playerCount; i++)
            this.displayedRanks[i] = rankOf(i);
    }
    public void resetPendingReset(){
        this.pendingReset = false;
    }
    public int[] centeredPosition(int imageWidth, int imageHeight) {
        return new int[]{
                (screenWidth - imageWidth) / 2, (screenHeight - imageHeight) / 2
        };
    }
    public Fragment pageFragment(int index) {
        return null;
    }
    @Override
    public void onAfterLayout() {
        // The table is fetched first because computeSplitIndex and layoutCards read it.
        this.game = activity.table;
        this.chatBubbleBackground = (NinePatchDrawable) loadDrawable(R.drawable.bid_window);
        this.placeNotesBackground = (NinePatchDrawable) loadDrawable(R.drawable.place_notes);
        this.spacing = scaledSize(2, 320);
        Rect padding = new Rect();
        this.placeNotesBackground.getPadding(padding);
        this.fontSize2 = (int)(getResources().getDimension(R.dimen.font));
        // Padding is read before notesMinHeight, which needs it.
        this.notesMinHeight = Math.max(this.placeNotesBackground.getMinimumHeight(), padding.bottom + padding.top + getTextHeight(this.fontSize2));
        this.splitIndex = computeSplitIndex();
        this.viewedTrickIndex = -1;
        // Start with no trick viewed and no card picked up.
        this.pendingCardIndex = -1;
        try {
            // Locks the table, as handleTouch does when it changes hands and pass cards, while the
            // first layout places every sprite at its target (zero time).
            synchronized (game) {
                layoutCards(0);
            }
        }catch (Exception e){}
        // Runs after the table is set so the easing starts from its scores.
        initAnimState();
        requestAdDisplay();
        idle();
        isSpeaking = false;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Real-time games are not resumed here; onStop pauses the table in every case.
        if (game.isRealTime())
            return;
        game.resume();
    }
    @Override
    public void onStop() {
        super.onStop();
        game.pause();
        // Hides the ad when the screen stops.
        activity.showScreen(Screen.HIDE_AD);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Ends any voice recording and restores the system bars while paused.
        activity.soundPlayer.stopRecording();
        isSpeaking = false;
        activity.gameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reapplies immersive mode and counts resuming as user activity, which can set
        // keep-screen-on offline.
        applyFullscreen(activity);
        onUserActivity();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Offline, clears the keep-screen-on flag if this screen had set it.
        if (game != null && !game.online && !screenNotKeptOn) {
            if (activity != null)
                activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
    }
    public void requestAdDisplay() {
        // Asks for the ad with a different display code for portrait and landscape.
        if (isPortrait()) this.activity.showScreenWithCode(Screen.DISPLAY_AD, 1);
        else this.activity.showScreenWithCode(Screen.DISPLAY_AD, 4);
    }
    @Override
    public void requestRedraw() {
        // After a size or settings change, recomputes split and spacing and marks the sprites for
        // a rebuild, so cards snap to their new places on the next layout.
        redrawNeeded = true;
        this.splitIndex = computeSplitIndex();
        this.spacing = scaledSize(2, 320);
        this.needsLayoutRebuild = true;
        requestAdDisplay();
    }
    @Override
    public void onDrawOverlay(DrawContext g) {
        // Refreshed before drawing, since the hand may have changed since the last layout.
        this.splitIndex = computeSplitIndex();
        drawBackgroundGradient(g);
        drawRoundButton(g, "key_pause", pauseKeyX(), pauseKeyY());
        if (CardSizeTable.shareEnabled)
            drawRoundButton(g, "key_share", shareKeyX(), shareKeyY());
        if (game.trickHistory != null)
            drawRoundButton(g, "key_eye", eyeKeyX(), eyeKeyY());
        if (hasUndoKey())
            drawRoundButton(g, "key_undo", undoKeyX(), undoKeyY());
        if (game.online) {
            drawRoundButton(g, "key_chat", chatKeyX(), chatKeyY());
            if (game.voiceEnabled())
                drawRoundButton(g, "key_voice", voiceKeyX(), voiceKeyY());
        }
        drawPlayerScores(g);
        drawStatusText(g);
        // OK appears once the last pass slot holds a card.
        if (game.state == 4 && game.passCards[0][game.passCards[0].length - 1] >= 0)
            drawRoundButton(g, "key_OK", passKeyX(), passKeyY());
        // Static hands and sprites come after the seat panels; chat bubbles and the state panels
        // are drawn over them.
        drawHands(g);
        drawChatBubbles(g);
        if (game.state == 7 || game.state == 13)
            drawScoreSummary(g);
        if (game.state == 10)
            drawTakesTheRest(g);
        if (game.state == 14)
            drawScoreMatrix(g);
        // Trick view is drawn last, over everything else.
        drawTrickInfo(g);
    }
    private void idle() {
    }
    private void addCardSprite(int i, int idx, int x, int y, int targetX, int targetY, boolean faceUp, boolean playable) {
        // Sprite layout: card id, current x and y, target x and y, face-up flag, playable flag,
        // and the start x and y of the current move.
        int[] spr = new int[9];
        spr[0] = idx;
        spr[1] = x;
        spr[2] = y;
        spr[3] = targetX;
        spr[4] = targetY;
        spr[5] = faceUp ? 1 : 0;
        spr[6] = playable ? 1 : 0;
        spr[7] = x;  // start position of the current movement is stored in slots 7-8
        spr[8] = y;
        if (cardSprites != null) {
            int j = 0;
            // Sprites are matched by card id, so each card keeps one sprite and its motion across
            // layouts.
            while (j < cardSprites.length && cardSprites[j][0] != idx)
                j++;
            if (j < cardSprites.length) {
                // exists — update target and flags, leave the current position alone
                if (cardSprites[j][3] != targetX || cardSprites[j][4] != targetY) {
                    System.arraycopy(spr, 3, cardSprites[j], 3, 4);
                    cardSprites[j][7] = cardSprites[j][1];  // the movement starts from the current position
                    cardSprites[j][8] = cardSprites[j][2];
                    redrawNeeded = true;
                } else if (cardSprites[j][6] != spr[6] || cardSprites[j][5] != spr[5]) {
                    redrawNeeded = true;
                }
                cardSprites[j][6] = spr[6];
                cardSprites[j][5] = spr[5];
                // move to correct index
                i = (i >= cardSprites.length ? cardSprites.length - 1 : i);
                // Reorders by shifting the entries in between: moving from j = 1 to i = 3 moves
                // entries 2 and 3 down one place and puts the sprite at 3. Array order is drawing
                // order, and touch tests search from the end.
                if (i >= 0 && i != j) {
                    redrawNeeded = true;
                    int[] e = cardSprites[j];
                    int dir = (j < i ? 1 : -1);
                    while (j != i) {
                        cardSprites[j] = cardSprites[j + dir];
                        j += dir;
                    }
                    cardSprites[i] = e;
                }
                return;
            }
        }
        redrawNeeded = true;
        // A new sprite is inserted at i, or appended when i is out of range.
        i = (cardSprites == null ? 0 : (i < 0 || i > cardSprites.length ? cardSprites.length : i));
        cardSprites = insertIntArray(cardSprites, i, spr);
    }
    private void addStaticCard(int i, int idx, int x, int y, boolean faceUp, boolean playable) {
        addCardSprite(i, idx, x, y, x, y, faceUp, playable);
    }
    private void layoutCards(int deltaMs) {
        // A rebuild discards all sprites; the code below recreates them at their targets with no
        // memory of old positions.
        if (this.needsLayoutRebuild) {
            this.needsLayoutRebuild = false;
            cardSprites = null;
        }
        // Prunes sprites whose card left the own hand, the pass cards (in states 4, 5 and 8) and
        // the current trick.
        if (cardSprites != null) {
            for (int i = 0; i < cardSprites.length; i++) {
                int idx = cardSprites[i][0];
                int j = 0;
                if (game.hands[0] != null)
                    while (j < game.hands[0].length && game.hands[0][j] != idx)
                        j++;
                if (game.hands[0] != null && j < game.hands[0].length)
                    continue; // card is still in own hand — keep it around
                boolean inPassCards = false;
                if ((game.state == 4 || game.state == 5 ||
                        game.state == 8) && game.passCards != null) {
                    for (int k = 0; k < 4 && !inPassCards; k++)
                        if (game.passCards[k] != null) {
                            int m = 0;
                            while (m < game.passCards[k].length && game.passCards[k][m] != idx)
                                m++;
                            if (m < game.passCards[k].length)
                                inPassCards = true;
                        }
                }
                if (!inPassCards) {
                    int p = 0;
                    while (p < game.playerCount && game.trick[p] != idx)
                        p++;
                    if (p >= game.playerCount) {
                        // belongs to nothing — remove it
                        removeSprite(i);
                        // Steps back because removeSprite shifted the following entries down.
                        i--;
                    }
                } else if (!inPassCards) {
                    removeSprite(i);
                    i--;
                }
            }
        }
        if (game.hands[0] != null)
            splitIndex = computeSplitIndex();
        // Running drawing index: trick cards first, then pass cards, then the hand, then the
        // picked card on top.
        int j = 0;
        int[] passTarget = new int[]{0, -1, 0, 1};
        for (int i = 0; i < game.playerCount; i++) {
            // Trick cards are added starting from the leader, so later plays are drawn over
            // earlier ones.
            int slot = (game.leaderSeat + i) % game.playerCount;
            if (game.trick[slot] < 0)
                continue;
            int tx = trickCardX(slot);
            int ty = trickCardY(slot);
            int x = tx;
            int y = ty;
            // In state 2 the card of the seat on turn starts at that seat's hand origin and flies
            // to the trick.
            if (game.state == 2 && slot == game.turnSeat) {
                x = handOriginX(slot);
                y = handOriginY(slot);
            }
            // In state 3 every trick card flies to the hand origin of turnSeat.
            if (game.state == 3) {
                tx = handOriginX(game.turnSeat);
                ty = handOriginY(game.turnSeat);
            }
            addCardSprite(j++, game.trick[slot], x, y, tx, ty, true, true);
        }
        if ((game.state == 4 || game.state == 15 ||
                game.state == 5 || game.state == 8)
                && game.passCards != null) {
            for (int i = 0; i < 4; i++) {
                if (game.passCards[i] == null)
                    continue;
                for (int j2 = 0; j2 < game.passCards[i].length; j2++) {
                    if (game.passCards[i][j2] < 0) continue;
                    int pcx = passCardX(j2);
                    int pcy = passAreaY();
                    // Own pass cards stay in the pass row, face up except in state 15.
                    if ((game.state == 4 || game.state == 5 || game.state == 15) && i == 0 && !game.isSpectator())
                        addStaticCard(j++, game.passCards[i][j2], pcx, pcy, game.state != 15, true);
                    // passed cards fly from the passing player to the receiving one
                    if (game.state == 8) {
                        int flyLength = game.passCards[i].length;
                        // Receiving seat: with passDirection 1, seat 0's cards go to seat 1 and
                        // seat 3's to seat 0.
                        int dst = (i + game.passDirection) % game.playerCount;
                        int destX;
                        int destY;
                        if (dst == 0 && !game.isSpectator()) {
                            destX = pcx;
                            destY = pcy;
                        } else {
                            // Cards for another seat end off-screen at its hand origin, fanned by
                            // half a card each and centred on the fan. passTarget gives -1 for
                            // slot 1 (off left), +1 for slot 3 (off right) and 0 for slots 0 and
                            // 2.
                            destX = (screenWidth - cardHeight()) / 2 + passTarget[dst] * (screenWidth + cardHeight() * (flyLength - 1) / 2) / 2 + cardHeight() * j2 / 2 - (flyLength - 1) * cardHeight() / 4;
                            destY = handOriginY(dst);
                        }
                        int startX = pcx;
                        int startY = pcy;
                        // Other seats' cards start off-screen on their own side; cards passed by a
                        // playing seat 0 start in the pass row.
                        if (i != 0 || game.isSpectator()) {
                            startX = (screenWidth - cardHeight()) / 2 + passTarget[i] * (screenWidth + cardHeight() * (flyLength - 1) / 2) / 2 + j2 * cardHeight() / 2 - (flyLength - 1) * cardHeight() / 4;
                            startY = handOriginY(i);
                        }
                        addCardSprite(j++, game.passCards[i][j2], startX, startY, destX, destY, false, true);
                    }
                }
            }
        }
        this.splitIndex = computeSplitIndex();
        if (!(game.isSpectator() || game.hands[0] == null))
            for (int i = 0; i < game.hands[0].length; i++) {
                // The picked card is left out of the row and added last below. In state 1 with
                // seat 0 on turn, cards that cannot be played are flagged unplayable for dimming.
                if (this.pendingCardIndex != mirrorIndex(i))
                    addStaticCard(j++, game.hands[0][mirrorIndex(i)], handCardX(i), handEdge(i), true,
                            game.turnSeat != 0 || game.state != 1 || game.canPlayCard(mirrorIndex(i)));
            }
        // A picked card follows the pointer: in drag mode centred on it and one card height above;
        // in tap mode it stays in its column, raised by at least a quarter card.
        if (!game.isSpectator() &&
                this.pendingCardIndex >= 0 && game.hands[0] != null && this.pendingCardIndex < game.hands[0].length)
            addStaticCard(j, game.hands[0][this.pendingCardIndex],
                    (!GameSettings.tapToPlay ? this.anchorX - cardHeight() / 2 : handCardX(mirrorIndex(this.pendingCardIndex)))
                    , (!GameSettings.tapToPlay ? this.anchorY - cardWidth() :
                            Math.max(handEdge(mirrorIndex(pendingCardIndex)) - cardWidth() / 4, this.anchorY - cardWidth() * 3 / 4))
                    , true, true);
        // With zero time only targets change; sprites move only when time passes.
        if (deltaMs > 0)
            animateMovingCards(deltaMs);
    }
    private void animateMovingCards(int deltaMs) {
        if (cardSprites == null)
            return;
        for (int k = 0; k < cardSprites.length; k++) {
            int[] sprite = cardSprites[k];
            if (!(sprite[1] == sprite[3] && sprite[2] == sprite[4])) {
                // Remaining distance to the target, and the length of the whole move from its
                // start.
                int pathLen = distance(sprite[1] - sprite[3], sprite[2] - sprite[4]);
                int startLen = distance(sprite[7] - sprite[3], sprite[8] - sprite[4]);
                // Each frame the remaining distance shrinks by half the longer screen side times
                // deltaMs divided by ((100 - cardsSpeed) * 10 + 1), and always by at least one
                // pixel, so a card can't stall. For a 1920-pixel side, speed 50 and a 16 ms frame:
                // 960 * 16 / 501 = 30 pixels. Once the distance reaches 0 the card sits exactly on
                // its target.
                pathLen = Math.max(pathLen - Math.max(1, Math.max(screenWidth, screenHeight) / 2 * deltaMs / ((100 - GameSettings.cardsSpeed) * 10 + 1)), 0);
                // Places the card on the start-to-target line in proportion to the distance left:
                // start 300 px away with 150 left puts it halfway.
                cardSprites[k][1] = cardSprites[k][3] + (cardSprites[k][7] - cardSprites[k][3]) * pathLen / startLen;
                cardSprites[k][2] = cardSprites[k][4] + (cardSprites[k][8] - cardSprites[k][4]) * pathLen / startLen;
            }
        }
    }
    private float approach(float current, int target, float step) {
        // Any gap asks for a redraw, so easing keeps frames coming until it ends; Math.min and
        // Math.max stop it at the target.
        if (current != target)
            redrawNeeded = true;
        if (current < target)
            return Math.min(current + step, target);
        else
            return Math.max(current - step, target);
    }
    private int targetScore(int slot) {
        int extra = 0;
        int state = game.state;
        // round points are shown separately once the round is scored
        if (state != 7 && state != 11 && state != 13 && state != 14)
            extra = game.roundPoints[slot] + (game.jackSeat == slot ? -10 : 0);
        return game.gameScores[slot] + extra;
    }

    public void drawChatBubbles(DrawContext g) {
        for (int i = 0; i < game.playerCount; i++) {
            String text = null;
            // Joins every message of the seat whose timer still runs, one per line.
            if (game.online && game.chatMessages != null) {
                for (int j = 0; j < game.chatMessages[i].length; j++)
                    if (game.chatMessages[i][j] != null && game.chatTimers[i][j] > 0)
                        text = (text == null ? "" : text + "\n") + game.chatMessages[i][j];
            }
            if (text == null) continue;
            int fs = Math.max(fontSize, fontSize2);
            // Wraps to the full screen width for the top seat and half for the others, less the
            // bubble's minimum width.
            String[] b = splitLines(text, screenWidth / (i == 2 ? 1 : 2) - chatBubbleBackground.getMinimumWidth(), fs);
            // When the larger font needs more than one line, the text is wrapped again in the
            // smaller font.
            if (b.length > 1 && fs > fontSize2) { // when more lines, reduce the font size
                fs = fontSize2;
                b = splitLines(text, screenWidth / (i == 2 ? 1 : 2) - chatBubbleBackground.getMinimumWidth(), fs);
            }
            if (b.length > 4) {
                b[3] = "..."; // if more than 4 lines, the fourth becomes dots
                String[] newB = new String[4];
                System.arraycopy(b, 0, newB, 0, 4);
                b = newB;
            }
            // The bubble hangs below the avatar image and is kept on screen.
            int y = seatY(i) + getImageHeight("avatar" + GameSettings.avatarNames[i]);
            int centerX = seatX(i) + seatWidth(i) / 2;
            int lineHeight = getTextHeight(fs);
            int th = lineHeight * b.length;
            int w = 0;
            for (int li = 0; li < b.length; li++)
                w = Math.max(w, measureTextWidth(b[li], fs));
            // The bubble is centred on the seat, clamped to a gap from both screen edges; each
            // line is clamped the same way.
            int bx = Math.min(Math.max(spacing, centerX - w / 2), screenWidth - w - spacing);
            int by = Math.min(y, screenHeight - th);
            g.drawDrawable(chatBubbleBackground, bx, by, w, th);
            g.setColor(0);
            for (int k = 0; k < b.length; k++) {
                int tw = measureTextWidth(b[k], fs);
                drawTextWithSize(g, b[k], Math.min(Math.max(spacing, centerX - tw / 2), screenWidth - tw - spacing), by, 20, fs);
                by += lineHeight;
            }
        }
    }
    private void drawHands(DrawContext g) {
        // In these end-of-hand states the other seats' remaining cards are shown face up around
        // their seats; seat 0 only for spectators.
        if (game.state == 10 || game.state == 7 || game.state == 11 || game.state == 13 ||
                (game.state == 14 && game.leftPlayer < 0)) {
            for (int i = game.playerCount - 1; i >= (game.isSpectator() ? 0 : 1); i--) {
                if (game.hands[i] == null) continue;
                int margin = spacing;
                int x2 = seatX(i) + seatWidth(i) / 2;
                int x2End = screenWidth - margin;
                int y = seatEdge(i);
                // Side hands keep to their own half of the screen, between a margin and the
                // centre.
                if (i == 1)
                    x2End = screenWidth / 2 - margin;
                int x1 = (i == 3 ? screenWidth / 2 + margin : margin);
                // A top hand low enough to reach the side seats is squeezed between them, and kept
                // left of the eye button when level with it.
                if (i == 2 && cardWidth() + y >= seatY(1)) {
                    x1 = seatX(1) + seatWidth(1) + margin;
                    x2End = seatX(3) - margin;
                    if (y <= eyeKeyY() + roundButtonHeight()){
                        x2End = Math.min(x2End, eyeKeyX() - margin);
                    }
                }
                // A spectator's bottom hand lies between the side seats.
                if (i == 0) {
                    x1 = seatX(1) + seatWidth(1) + margin;
                    x2End = seatX(3) - margin;
                }
                int i1 = cardStep();
                int iRows = 1;
                // long side hands are split into two rows
                if (i % 2 != 0 && game.hands[i].length > 52 / game.playerCount / 2 && cardHeight() + game.hands[i].length * i1 > x2End - x1 &&
                        cardWidth() * 3 / 2 + y < tableHeight())
                    iRows = 2;
                for (int row = 0; row < iRows; row++) {
                    // The first row takes the larger half: 13 cards split into positions 0 to 6
                    // and 7 to 12.
                    int iStart = (row == 0 ? 0 : (game.hands[i].length + 1) / 2);
                    int iEnd = (row == iRows - 1 ? game.hands[i].length : (game.hands[i].length + 1) / 2);
                    // The step shrinks so the row fits its span; Math.max(1, ...) guards a single
                    // card.
                    i1 = Math.min(i1, (x2End - x1 - cardHeight()) / Math.max(1, iEnd - iStart - 1));
                    int l = cardHeight() + (iEnd - iStart - 1) * i1;
                    // Centred on the seat, then pushed back inside the allowed span.
                    int left = x2 - l / 2;
                    if (left < x1)
                        left = x1;
                    if (left + l > x2End)
                        left = x2End - l;
                    for (int j = iStart; j < iEnd; j++)
                        drawCard(g, game.hands[i][mirroredIndexFor(i, j)], left + (j - iStart) * i1, y + (cardWidth() + margin) * row);
                }
            }
        }
        if (cardSprites != null) {
            // draw the animated cards
            for (int i = 0; i < cardSprites.length; i++)
                drawCardOrBack(g, cardSprites[i][0], cardSprites[i][1], cardSprites[i][2],
                        cardSprites[i][5] != 0, cardSprites[i][6] != 0);
        }
    }
    private void drawCard(DrawContext g, int id, int x, int y) {
        drawCardOrBack(g, id, x, y, true, true);
    }
    /**
     * Negative ids mark empty slots and draw nothing. The last drawCard argument is false only for
     * a sprite flagged unplayable while dimInvalid is on.
     */
    private void drawCardOrBack(DrawContext g, int id, int x, int y, boolean front, boolean playable) {
        if (id < 0) return;
        // Face-down cards use the shared back image; face-up cards go through the image helper
        // with the chosen deck.
        if (!front)
            drawImage(g, "cards_back", x, y, 20);
        else
            this.activity.images.drawCard(g, id, x, y, GameSettings.deckIndex, playable || !GameSettings.dimInvalid);
    }
    private boolean isSidePanelVisible() {
        // Only in portrait, and only when a notes line, two card rows and four gaps fit between
        // the ad and the table bottom.
        return isPortrait() && tableHeight() - notesMinHeight - cardWidth() * 2 - spacing * 4 >= activity.screenRouter.getAdBottom();
    }
    private int fitFontSize() {
        // Shrinks the font, down to 3, until every rating change text (or a sample string offline)
        // fits in a side seat's width.
        int fontSize = this.fontSize;
        for (int i = 0; i < game.playerCount; i++)
            for (int j = 0; j < game.playerCount; j++)
                while (fontSize > 3 && measureTextWidth(game.online ? game.ratingChange(i, j) : "+1.52", fontSize) > seatWidth(1))
                    fontSize--;
        return fontSize;
    }
    private int scoreTableHeight() {
        // A seat header plus four text lines at the fitted font: the rating changes against each
        // rival and the total below them.
        return spacing + getImageHeight("place_name_indicator") + getImageHeight("avatar" + GameSettings.avatarNames[1]) + getTextHeight(fitFontSize()) * 4;
    }
    private int scoreTableWidth() {
        // Column gap is the normal spacing, reduced when columns and padding would overflow the
        // screen, but at least 1. Screen 1000, padBottom 10, seat 200, 4 players: (1000 - 20 -
        // 800) / 5 = 36.
        int spacing = Math.max(1, Math.min(this.spacing, (screenWidth - padBottom * 2 - game.playerCount * seatWidth(1)) / (game.playerCount + 1)));
        return game.playerCount * seatWidth(1) + spacing * (game.playerCount - 1);
    }
    private int scoreTableY() {
        return (screenHeight - scoreTableHeight()) / 2;
    }
    private int scoreTableX() {
        return (screenWidth - scoreTableWidth()) / 2;
    }
    /**
     * Same ranking as rankOf on gameScores, except leftPlayer is skipped as a rival and always
     * ranks last. Left to right, rank 0 takes the leftmost column; in RTL the rightmost.
     */
    private int scoreColumnX(int column) {
        int rank = 0;
        for (int i = 0; i < game.playerCount; i++)
            if (i != game.leftPlayer && (column == game.leftPlayer || (game.gameScores[i] < game.gameScores[column] || i < column && game.gameScores[i] == game.gameScores[column])))
                rank++;
        int spacing = Math.max(1, Math.min(this.spacing, (screenWidth - padBottom * 2 - game.playerCount * seatWidth(1)) / (game.playerCount + 1)));
        int tableWidth = game.playerCount * seatWidth(1) + spacing * (game.playerCount - 1);
        // Columns are placed by rank; RTL counts from the right.
        return (screenWidth - tableWidth) / 2 + (!isLtr() ? game.playerCount - rank - 1 : rank) * (seatWidth(1) + spacing);
    }
    private int scoreRowY() {
        return scoreTableY();
    }
    private boolean isCompactHand() {
        int i1 = cardHeight() / 10;
        // Compact when the pass row plus OK fits between the side seats, or when the pass row lies
        // below them; only in states 4 and 15.
        return (game.state == 4 || game.state == 15) &&
                (seatX(3) - seatX(1) - seatWidth(1) > game.passCards[0].length * (cardHeight() + i1) + roundButtonWidth() || passAreaY() > seatY(1) + seatHeight(1));
    }

    private int mirroredIndexFor(int player, int position) {
        // Same mirroring as mirrorIndex, for any seat's hand.
        return GameSettings.cardsDescending ? game.hands[player].length - 1 - position : position;
    }
    private void onUserActivity() {
        // Online games skip this; the keep-screen-on flag is set offline only, once until the idle
        // timeout clears it.
        if (game == null || game.online)
            return;
        this.lastActivityTime = System.currentTimeMillis();
        if (this.screenNotKeptOn){
            this.activity.showScreen(Screen.SET_FLAG_KEEP_SCREEN_ON);
            this.screenNotKeptOn = false;
        }
    }

    // index where the own hand is split into two rows (0 when one row is enough)
    private int computeSplitIndex() {
        // With no hand, or for an online spectator, returns 1.
        if (game == null || game.hands == null || game.hands[0] == null)
            return 1;
        if (game.online && game.isSpectator())
            return 1;
        // Counts suit groups over the stored order, to decide whether the whole hand fits on one
        // row.
        int grouped = 1;
        for (int x3 = 1; x3 < game.hands[0].length; x3++)
            if (HeartsTable.suitOf(game.hands[0][x3]) != HeartsTable.suitOf(game.hands[0][x3 - 1]))
                grouped++;
        // Splitting happens only in portrait and only when one row would overflow the screen;
        // otherwise the result is 0.
        if (handRowWidth(game.hands[0].length, grouped) > screenWidth && isPortrait()) {
            int iSplitIndex1 = -1;
            int iCountLeft1 = 0;
            int w1 = 0;
            int x3 = 0;
            while (x3 < game.hands[0].length) {
                // Candidate splits are suit boundaries in drawing order; position 0 counts as one.
                boolean boundary = x3 == 0 || HeartsTable.suitOf(game.hands[0][mirrorIndex(x3)]) != HeartsTable.suitOf(game.hands[0][mirrorIndex(x3 - 1)]);
                // stop at the first suit boundary where both rows fit
                if (boundary && handRowWidth(x3, iCountLeft1) <= screenWidth
                        && handRowWidth(game.hands[0].length - x3, grouped - iCountLeft1) <= screenWidth)
                    break;
                if (boundary) {
                    // Otherwise the boundary whose wider row is narrowest is kept as a fallback.
                    int w = Math.max(handRowWidth(x3, iCountLeft1), handRowWidth(game.hands[0].length - x3, grouped - iCountLeft1));
                    if (iSplitIndex1 < 0 || w1 > w) {
                        iSplitIndex1 = x3;
                        w1 = w;
                    }
                    iCountLeft1++;
                }
                x3++;
            }
            // Best fallback is used only when its wider row is under 1.25 screen widths; otherwise
            // the hand is halved, e.g. 13 cards split at 6.
            if (x3 < game.hands[0].length)
                return x3;
            else if (iSplitIndex1 >= 0 && w1 < screenWidth * 1.25)
                return iSplitIndex1;
            else
                return game.hands[0].length / 2;
        }
        return 0;
    }

    private void drawPlayerScores(DrawContext g) {
        int pad = scaledSize(2, 320);
        int width = seatWidth(1);
        int expandedWidth = width - pad * 2;
        int expandedHeight = getImageHeight("points_counter_green");
        for (int i = 0; i < game.playerCount; i++) {
            int sx = seatX(i);
            int sy = seatY(i);
            // Panels are drawn for other seats, and for seat 0 when spectating.
            boolean b = (i != 0 || game.isSpectator());
            // In an online rated game that is over, the panel of a disconnected seat is hidden.
            if (game.online &&
                    !game.isFriendly() &&
                    (game.state == 14 || (game.state == 7 && game.isGameOver())) && !activity.networkClient.isSeatConnected(i))
                b = false;
            // draw background
            if (b) {
                drawPlayerSlot(g, i, sx, sy, game.online);
                if (game.emojiTimers != null && game.emojiTimers[i] > 0)
                    drawImage(g, game.emojiImages[i], seatX(i) + seatWidth(i) - spacing, seatY(i) + spacing, 24);
            }
            // draw score progress bar
            int x = sx + pad;
            int y = sy + (seatHeight(i) - expandedHeight - pad);
            // A playing seat 0 gets a framed bar instead of a panel.
            if (i == 0 && !game.isSpectator())
                drawCornerImage(g, "bid_progress_back", x - pad, y - pad, expandedWidth + pad * 2, expandedHeight + pad * 2);
            if (b || (i == 0 && !game.isSpectator())) {
                drawStretchedImage(g, "long_cell_empty", x, y, expandedWidth);
                // Full at 100 points; left to right it fills from the left end, in RTL from the
                // right, and turns red from 100.
                int scoreWidth = (int) (expandedWidth * displayedScores[i] / 100f);
                if (scoreWidth > 0){
                    g.clipRect((!isLtr() ? x + expandedWidth - scoreWidth : x), 0, scoreWidth, screenHeight);
                    drawStretchedImage(g, displayedScores[i] < 100 ? "points_counter_green" : "points_counter_red", x, y, expandedWidth);
                    g.restoreClip();
                }
                int dy = y + expandedHeight / 2;
                g.setColor(0xFFFF00);
                // Round points, with -10 for the seat holding the jack.
                String s = String.format("%d", game.roundPoints[i] + (game.jackSeat == i ? -10 : 0));
                int textFontSize = fontSize;
                // Widths of 124 and 26 set the spacing: p is a quarter of what is left after two
                // numbers and the heart.
                int w5 = measureTextWidth(String.format("%d", 124), textFontSize);
                int w6 = measureTextWidth(String.format("%d", 26), textFontSize);
                int rem = expandedWidth - w5 - w6 - getImageWidth("heart");
                int p = Math.max(1, rem / 4);
                // shrink the font until total score, round points and the heart fit into the bar
                while (textFontSize > 1 && Math.max(measureTextWidth(String.format("%d", displayedScores[i] < 100 ? 99 : 124), textFontSize),
                        measureTextWidth(String.format("%d", (int) displayedScores[i]), textFontSize))
                        + measureTextWidth(String.format("%d", 26), textFontSize) + getImageWidth("heart") + p * 4 > expandedWidth)
                    textFontSize--;
                // LTR puts round points at the left, with the heart after them, and the total at
                // the right; RTL swaps the two numbers and mirrors the heart.
                drawOutlinedText(g, isLtr() ? s : String.format("%d", (int) displayedScores[i]), x + p, dy, 6, textFontSize, 0xFFFF00, Integer.MIN_VALUE);
                drawImage(g, "heart", isLtr() ? x + p * 2 + measureTextWidth(s, textFontSize) : x + expandedWidth - p * 2 - measureTextWidth(s, textFontSize), dy, (isLtr() ? 4 : 8) | 2);
                drawOutlinedText(g, isLtr() ? String.format("%d", (int) displayedScores[i]) : s, x + expandedWidth - p, dy, 10, textFontSize, 0xFFFF00, Integer.MIN_VALUE);
            }
        }
    }
    private void drawStatusText(DrawContext g) {
        int fs = fontSize2;
        int th = getTextHeight(fs);
        boolean fullScreen = game.isSpectator();
        int x = (fullScreen ? 0 : seatX(0) + seatWidth(0));
        int mx = screenWidth;
        if (game.needsTurnTimer()) {
            Rect padding = new Rect();
            placeNotesBackground.getPadding(padding);
            // Seconds left, rounded up: 1200 ms shows 2, and a negative value shows 0. The time
            // bank is added in timed turns.
            String s5 = String.format("%d", Math.max(0, (game.turnTimeMillis + 999) / 1000));
            if (game.timeBank > 0 && game.isTimedTurn())
                s5 += String.format("+%d", game.timeBank);
            // Room is kept for the widest timer text, so the status text does not shift as the
            // seconds change.
            String maxS = "15" + (game.timeBank > 0 && game.isTimedTurn() ? "+" + game.timeBank : "");
            int bullRight = screenWidth - spacing;
            int bullWidth = spacing * 2 + measureTextWidth(s5, fs);
            int bullX = bullRight - bullWidth / 2 - padding.right;
            int bullY = tableHeight() - spacing - Math.max(padding.bottom + th, placeNotesBackground.getMinimumHeight() / 2);

            // mx is the right limit for the status text, left of the timer box.
            mx = screenWidth - spacing * 4 - measureTextWidth(maxS, fs) - padding.left - padding.right;
            g.drawDrawable(placeNotesBackground, bullX - bullWidth / 2, bullY, bullWidth, th);
            g.setColor(0);
            drawTextWithSize(g, s5, bullX, bullY, 17, fs);
        }
        String text = null;
        // The message follows the state: pass direction in state 4, cards passed in 5, waiting in
        // 15; later checks override it for turns, trick taking, waiting, tap to continue and
        // speaking.
        int statusRes =
                (game.state == 4 ?
                        (game.passDirection == 1 ? R.string.PassLeft : game.passDirection == 2 ? R.string.PassAcross : game.passDirection == 3 ? R.string.PassRight : -1) :
                        (game.state == 5 ? R.string.CardsPassedToYou :
                                (game.state == 15 ? R.string.WaitingOtherPlayers :
                                        -1)));
        if (game.state == 1 || game.state == 2)
            statusRes = (game.turnSeat == 0 && !game.isSpectator() ? R.string.YourTurn : R.string.CompTurn);
        if (game.state == 3)
            statusRes = (game.turnSeat == 0 && !game.isSpectator() ? R.string.YouTake : R.string.CompTakes);
        if (game.state == 13)
            statusRes = R.string.WaitingOtherPlayers;
        if (game.state == 7 || game.state == 14 || game.state == 10)
            statusRes = R.string.TapToContinue;
        if (this.isSpeaking)
            statusRes = R.string.SpeakNow;
        if (game.online) {
            // While connected, a silence of 10 seconds or more replaces the state message with the
            // no-ping count.
            if (!activity.networkClient.reconnecting && !activity.networkClient.disconnected) {
                int lag = (int) ((activity.gameLoop.lastFrameTime - activity.networkClient.lastMessageTime) / 1000);
                if (lag >= 10)
                    text = String.format(getString(R.string.NoPing), lag);
            }
        }
        if (text == null && statusRes >= 0)
            text = String.format(getString(statusRes), getSeatName(game.turnSeat, game.online));
        if (text != null && text.length() != 0) {
            Rect padding = new Rect();
            placeNotesBackground.getPadding(padding);
            int w = padding.left + padding.right + spacing * 2;
            int wmax = screenWidth / 2;
            // With no side panel, the text is centred right of the bottom trick card; during play
            // it starts past that card.
            if (!isSidePanelVisible()) {
                wmax = (screenWidth + trickCardX(0) + cardHeight()) / 2;
                if (game.state == 1 || game.state == 2 || game.state == 3)
                    x = trickCardX(0) + cardHeight();
            }
            // Width symmetric around wmax within x and mx; when the text doesn't fit, it takes the
            // whole span from x to mx and is re-centred toward the free side.
            int w1 = (Math.min(mx - wmax, wmax - x) * 2 - w);
            if (measureTextWidth(text, fs) > w1) {
                w1 = mx - x - w;
                if (wmax < (x + mx) / 2) wmax = x + w / 2 + Math.min(w1, measureTextWidth(text, fs)) / 2;
                else wmax = mx - w / 2 - Math.min(w1, measureTextWidth(text, fs)) / 2;
            }
            String[] b = splitLines(text, w1, fs);
            // When pass cards are in the row and the text would need more than two lines, it is
            // not drawn.
            if (!((b.length > 2 && game.passCards[0] != null && game.passCards[0].length > 0 && game.passCards[0][0] >= 0 && (game.state == 4 || game.state == 5 || game.state == 15)))) {
                // The box is bottom-aligned to the table edge and grows upward with its lines.
                int by = tableHeight() - spacing - Math.max(padding.bottom + th * b.length, (placeNotesBackground.getMinimumHeight() + th * b.length) / 2);
                // The box is at least 60 percent of the available width (or of screen height, if
                // that is smaller), and widened to the longest line.
                int tw = Math.min(w1, screenHeight) * 6 / 10;
                for (int k = 0; k < b.length; k++) {
                    tw = Math.max(tw, measureTextWidth(b[k], fs));
                }
                g.drawDrawable(placeNotesBackground, wmax - tw / 2, by, tw, b.length * th);
                g.setColor(0);
                for (int k = 0; k < b.length; k++)
                    drawTextWithSize(g, b[k], wmax, by + k * th, 17, fs);
            }
        }
    }

    public void applyFullscreen(MainActivity activity) {
        // Hides the navigation bar in sticky immersive mode only when the setting hides it and
        // tap-to-play is on.
        if (!GameSettings.navBarVisible && GameSettings.tapToPlay) {
            if (activity != null)
                activity.gameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void drawScoreMatrix(DrawContext g) {
        // Same ranking as scoreColumnX; the player who left ranks last.
        int[] ranks = new int[game.playerCount];
        for (int j = 0; j < game.playerCount; j++) {
            ranks[j] = 0;
            for (int q = 0; q < game.playerCount; q++) {
                if (q != game.leftPlayer && (j == game.leftPlayer || (game.gameScores[q] < game.gameScores[j] || q < j && game.gameScores[q] == game.gameScores[j])))
                    ranks[j]++;
            }
        }
        int fontSize = fitFontSize();
        // A ten-digit string gives the tallest digit box to test against the counter image height.
        String maxS = String.format("%d", 1234567890);
        int reducedFontSize = this.fontSize;
        boolean done = false;
        // shrink the score font until digits fit into the counter image
        while (!done) {
            g.paint.setTextSize(reducedFontSize);
            Rect r = new Rect();
            g.paint.getTextBounds(maxS, 0, maxS.length(), r);
            int height = r.height();
            if (reducedFontSize > 3 && height >= getImageHeight("points_counter_green") * 9 / 10) {
                reducedFontSize--;
            } else {
                done = true;
            }
        }
        int nameHeight = getImageHeight("place_name_indicator") + getImageHeight("avatar" + GameSettings.avatarNames[1]);
        int top = scoreTableY();
        int left = scoreTableX();
        int height = scoreTableHeight();
        drawNinePatch(g, left, top, scoreTableWidth(), height);
        for (int i = 0; i < game.playerCount; i++) {
            int x = scoreColumnX(i);
            drawPlayerSlot(g, i, x, top, game.online);
            for (int i2 = 0; i2 < game.playerCount; i2++) {
                if (i == i2) continue;
                // Offline, sample strings stand in for rating changes.
                String s = game.online ? game.ratingChange(i, i2) : (i < i2 ? "+1.52" : "-1");
                g.setColor(0);
                // A leading '+' draws green and a leading '-' red; anything else stays black.
                if (s.length() > 0 && s.charAt(0) == '+')
                    g.setColor(0x006000);
                if (s.length() > 0 && s.charAt(0) == '-')
                    g.setColor(0x800000);
                // Rows are ordered by the rival's rank, skipping the column's own: for a column of
                // rank 1, rivals ranked 0, 2, 3 take rows 0, 1, 2.
                drawTextWithSize(g, s, x + seatWidth(1) / 2, top + nameHeight + this.spacing + getTextHeight(fontSize) * (ranks[i2] - (ranks[i2] > ranks[i] ? 1 : 0)), 17, fontSize);
            }
            int y = top + nameHeight;
            g.setColor(0);
            // A rule above the total line.
            g.fillRect(x + spacing * 2, spacing + y + getTextHeight(fontSize) * 3, seatWidth(1) - spacing * 4, 1);
            String t = game.online ? game.totalRatingChange(i) : "+3.48";
            if (t.length() > 0 && t.charAt(0) == '+')
                g.setColor(0x006000);
            if (t.length() > 0 && t.charAt(0) == '-')
                g.setColor(0x800000);
            drawTextWithSize(g, t, x + seatWidth(1) / 2, y + this.spacing + getTextHeight(fontSize) * 3, 17, fontSize);
            int p = scaledSize(2, 320);
            // The score bar sits at the bottom of the column's seat area; seat 0 uses the blue
            // counter and 100 or more turns red.
            y = top + seatHeight(1) - p - getImageHeight("points_counter_green");
            int space = seatWidth(1) - 2 * p;
            drawStretchedImage(g, "long_cell_empty", x + p, y, space);
            int dx = (int) (space * displayedScores[i] / 100f);
            if (dx > 0){
                g.clipRect((!isLtr() ? x + p + space - dx : x + p), 0, dx, screenHeight);
                drawStretchedImage(g, game.gameScores[i] >= 100 ? "points_counter_red" : (i == 0 ? "points_counter_blue" : "points_counter_green"), x + p, y, space);
                g.restoreClip();
            }
            int dy = y + getImageHeight("points_counter_green") / 2;
            g.setColor(0xFFFF00);
            drawOutlinedText(g, String.format("%d", game.gameScores[i]), x + p + space / 2, dy, 3, reducedFontSize, 0xFFFF00, Integer.MIN_VALUE);
        }
    }

    private void drawScoreSummary(DrawContext g) {
        int fs = largeFontSize;
        int pad = scaledSize(3, 320);
        int barWidth = screenWidth / 3;
        int nameWidth = 0;
        int pointsWidth = 0;
        // Widest name and round-points text across the four seats fix the column widths.
        for (int i = 0; i < 4; i++) {
            nameWidth = Math.max(nameWidth, measureTextWidth(getSeatName(i, game.online), fs));
            int points = game.roundPoints[i];
            pointsWidth = Math.max(pointsWidth, measureTextWidth(String.format(points > 0 ? "%+d" : "%d", points), fs));
        }
        int gap = spacing;
        int gap3 = gap * 3;
        // Names are clipped so the row still fits with the bar, the points and nine gaps.
        int nameColumn = Math.min(nameWidth, screenWidth - barWidth - pointsWidth - gap * 9);
        int nameAndBar = nameColumn + barWidth;
        int rowHeight = Math.max(getTextHeight(fs), getImageHeight("points_counter_green"));
        int rowsHeight = rowHeight * 4;
        int pad2 = pad * 2;
        // Row gap is capped so five gaps and four rows fit between the top and bottom ad bands.
        int rowGap = Math.min(pad2 + spacing, (screenHeight - activity.screenRouter.getAdBottom() * 2 - rowsHeight) / 5);
        int panelWidth = gap * 12 + (nameAndBar + pointsWidth);
        int panelHeight = rowsHeight + rowGap * 5;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - panelHeight) / 2;
        drawNinePatch(g, panelX, panelY, panelWidth, panelHeight);
        int left = panelX + gap3;
        int firstRowY = panelY + ((rowHeight - 1) / 2 + rowGap);
        String maxS = String.format("%d", 1234567890);
        int scoreFontSize = largeFontSize;
        boolean done = false;
        // shrink the score font until digits fit into the counter image
        while (!done) {
            g.paint.setTextSize(scoreFontSize);
            Rect r = new Rect();
            g.paint.getTextBounds(maxS, 0, maxS.length(), r);
            if (scoreFontSize > 3 && r.height() >= getImageHeight("points_counter_green") * 9 / 10) {
                scoreFontSize--;
            } else {
                done = true;
            }
        }
        for (int i = game.playerCount - 1; i >= 0; i--) {
            // Rows are placed by eased rank, so a seat that overtakes another slides past it: rank
            // 1.5 puts the row halfway between the second and third places.
            int rowY = (int) (firstRowY + displayedRanks[i] * (rowHeight + rowGap));
            int score = (int) currentScores[i];
            g.setColor(0);
            String name = ellipsize(getSeatName(i, game.online), nameColumn + 2, fs);
            float textY = rowY;
            drawTextWithSize(g, name, left + (isLtr() ? nameColumn : pointsWidth + barWidth + gap * 6), textY, (isLtr() ? 8 : 4) | 2, fs);
            int barX = left + (isLtr() ? nameColumn : pointsWidth) + gap3;
            drawCornerImage(g, "bid_progress_back", barX, rowY - getImageHeight("points_counter_green") / 2 - pad, barWidth,
                    getImageHeight("points_counter_green") + pad2);
            int cellX = barX + pad;
            int cellY = rowY - getImageHeight("points_counter_green") / 2;
            int cellWidth = barWidth - pad2;
            drawStretchedImage(g, "long_cell_empty", cellX, cellY, cellWidth);
            // Fill is score percent of the cell: 50 points in a 300 px cell fills 150 px.
            int fill = cellWidth * score / 100;
            if (fill > 0) {
                g.clipRect(isLtr() ? left + nameColumn + gap3 + pad : left + pointsWidth + gap3 + barWidth - pad - fill, 0, fill, screenHeight);
                drawStretchedImage(g, score >= 100 ? "points_counter_red" : i == 0 ? "points_counter_blue" : "points_counter_green", cellX, cellY, cellWidth);
                g.restoreClip();
            }
            g.setColor(0xFFF000);
            String scoreText = String.format("%d", score);
            // Score text sits just past the fill end, kept a gap inside the cell.
            int offset = Math.max(spacing, Math.min(fill + spacing, cellWidth - measureTextWidth(String.format("%d", score), scoreFontSize) - spacing));
            if (isLtr())
                drawTextWithSize(g, scoreText, left + nameColumn + gap3 + pad + offset, textY, 6, scoreFontSize);
            else
                drawTextWithSize(g, scoreText, left + pointsWidth + gap3 + barWidth - pad - offset, textY, 10, scoreFontSize);
            g.setColor(0);
            int points = game.roundPoints[i];
            if (points != 0)
                drawTextWithSize(g, String.format("%+d", points), left + (isLtr() ? nameAndBar + gap * 6 : pointsWidth), textY, (isLtr() ? 4 : 8) | 2, fs);
        }
    }

    private void drawTrickInfo(DrawContext g) {
        if (viewedTrickIndex < 0)
            return;
        int fs = fontSize;
        // Sized with the largest trick number so the font does not change while scrolling.
        String s = String.format(getString(R.string.TrickNumber), 52 / game.playerCount, game.trickHistory.length);
        while (fs > 1 && measureTextWidth(s, fs) + spacing * 2 + roundButtonWidth() * 2 > screenWidth)
            fs--;
        int vGap = Math.max(cardWidth() / 2, roundButtonHeight() - getTextHeight(fs)) + spacing / 2;
        int hStep = cardHeight() + spacing;
        String title = String.format(getString(R.string.TrickNumber), viewedTrickIndex + 1, game.trickHistory.length);
        int panelWidth = Math.max(screenWidth - trickLabelX(true) * 2, measureTextWidth(title, fs));
        int maxLines = 1;
        // Panel width covers the wrapped winner message of each of the four seats, so the panel
        // keeps one size.
        for (int i = 0; i < 4; i++) {
            String[] lines = splitLines(String.format(getString(i == 0 && !game.isSpectator() ? R.string.YouTake
                    : R.string.CompTakes), getSeatName(i, game.online)), screenWidth - padBottom * 2, fs);
            for (String line : lines)
                panelWidth = Math.max(panelWidth, measureTextWidth(line, fs));
            maxLines = Math.max(maxLines, lines.length);
        }
        int vGap2 = vGap * 2;
        int panelHeight = vGap2 + cardWidth() + (maxLines + 1) * getTextHeight(fs) + 1;
        int panelY = trickLabelY();
        drawNinePatch(g, (screenWidth - panelWidth) / 2, panelY, panelWidth, panelHeight);
        g.setColor(0);
        drawTextWithSize(g, title, screenWidth / 2, panelY, 17, fs);
        // Entry 4 of a history record is the winner; entries 0 to 3 are the cards played by each
        // seat.
        int winner = game.trickHistory[viewedTrickIndex][4];
        String[] lines = splitLines(String.format(getString(winner == 0 && !game.isSpectator() ? R.string.YouTake
                : R.string.CompTakes), getSeatName(winner, game.online)), screenWidth - padBottom * 2, fs);
        for (int i = 0; i < lines.length; i++)
            drawTextWithSize(g, lines[i], screenWidth / 2, panelY + panelHeight - (lines.length - i) * getTextHeight(fs), 17, fs);
        if (viewedTrickIndex > 0)
            drawRoundButton(g, isLtr() ? "key_arrow_left" : "key_arrow_right", trickLabelX(isLtr()), trickLabelY());
        if (viewedTrickIndex < game.trickHistory.length - 1)
            drawRoundButton(g, !isLtr() ? "key_arrow_left" : "key_arrow_right", trickLabelX(!isLtr()), trickLabelY());
        int cardsY = panelY + getTextHeight(fs);
        // x and y offsets of the cards played by the four seats
        int[] offsets = {0, vGap2, -hStep, vGap, 0, 0, hStep, vGap};
        // Seat 0's card is drawn lowest, the side cards half a gap down on each side, and seat 2's
        // on top of the cross.
        for (int i = 0; i < 4; i++)
            drawCard(g, game.trickHistory[viewedTrickIndex][i], (screenWidth - cardHeight()) / 2 + offsets[i * 2], offsets[i * 2 + 1] + cardsY);
    }

    private void drawTakesTheRest(DrawContext g) {
        int fs = fontSize;
        String title = getString(R.string.TakesTheRest);
        title = String.format(title, getSeatName(game.turnSeat, game.online && (game.turnSeat != 0 || game.isSpectator())));
        // The text wraps to the space between the side seats, less padding.
        String[] lines = splitLines(title, seatX(3) - seatX(1) - seatWidth(1) - padBottom * 2, fs);
        int w5 = 0;
        for (String s : lines)
            w5 = Math.max(w5, measureTextWidth(s, fs));
        int th = getTextHeight(fs);
        // Centred on the side seats' row; if that overlaps the top hand it moves below it, but
        // stays above the side hands.
        int y = seatY(1) + (seatHeight(1) - lines.length * th) / 2;
        if (y <= seatEdge(2) + cardWidth() + padBottom)
            y = Math.min(seatEdge(2) + cardWidth() + padBottom + spacing, seatEdge(1) - lines.length * th - padBottom - spacing);
        drawNinePatch(g, (screenWidth - w5) / 2, y, w5, lines.length * th);
        g.setColor(0);

        for (int i = 0; i < lines.length; i++)
            drawTextWithSize(g, lines[i], screenWidth / 2, y + i * th, 17, fs);
    }

    private void handleTouch() {
        // An offline release counts as activity for the keep-screen-on timeout.
        if (!game.online && this.released)
            onUserActivity();
        // handles voice button press
        if (game.online && ((this.dragging || this.released) && isInsideRoundButton(voiceKeyX(), voiceKeyY())) && game.voiceEnabled()) {
            // In rated games chat stays locked until the required number of rounds has been
            // played.
            if (this.snapped && !game.isFriendly()) {
                Achievements ach = activity.networkClient.achievements;
                if (ach.ratedChatRound > 0 && ach.roundCount < ach.ratedChatRound) {
                    this.activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(this.activity.getString(R.string.CantChatInRated), ach.ratedChatRound, ach.roundCount));
                    return;
                }
            }
            if (this.snapped) {
                // request permission if not granted
                if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    return;
                }
                this.activity.soundPlayer.startRecording();
                // A 0 deadline means still held.
                this.speakDeadline = 0;
            }
            this.isSpeaking = true;
            return;
        } else if (this.isSpeaking && (this.released || !this.dragging)) {
            if (this.speakDeadline == 0)
                this.speakDeadline = System.currentTimeMillis() + 1000;
        }
        // One release can be swallowed when the table asks for it.
        if (this.released && game.ignoreRelease) {
            game.ignoreRelease = false;
            return;
        }
        // Card picking runs only when it is seat 0's turn to play or pass, no trick is viewed and
        // sprites exist.
        if (game.turnSeat == 0 && !game.isSpectator() && viewedTrickIndex < 0 &&
                (game.state == 1 || game.state == 4) &&
                (this.snapped || this.dragging || this.released) && cardSprites != null) {
            int cardIndex;
            // first, find which card the pointer is over (the topmost one if several cards overlap)
            for (cardIndex = cardSprites.length - 1; cardIndex >= 0; cardIndex--)
                if (this.anchorX >= cardSprites[cardIndex][1] && this.anchorX < cardSprites[cardIndex][1] + cardHeight() &&
                        this.anchorY >= cardSprites[cardIndex][2] && this.anchorY < cardSprites[cardIndex][2] + cardWidth())
                    break;
            // A card is picked on press, or while dragging in tap mode; unplayable cards and a
            // full pass row pick nothing.
            if (this.snapped || (GameSettings.tapToPlay && this.dragging)) {
                if (cardIndex >= 0) {
                    int handIdx;
                    for (handIdx = 0; handIdx < game.hands[0].length && game.hands[0][handIdx] != cardSprites[cardIndex][0]; handIdx++) ;
                    if (handIdx >= game.hands[0].length || !game.canPlayCard(handIdx))
                        this.pendingCardIndex = -1;
                    else if (game.state == 4 && game.passCards[0][game.passCards[0].length - 1] >= 0)
                        this.pendingCardIndex = -1;
                    else
                        this.pendingCardIndex = handIdx;
                } else
                    this.pendingCardIndex = -1;
            }
            if (this.released) {
                if (this.pendingCardIndex >= 0) {
                    // play the card if it is dropped above the hand (or in tap mode)
                    if (GameSettings.tapToPlay || (this.anchorY < handEdge(0))) {
                        if (game.turnSeat == 0 && game.state == 1)
                            game.playCardAt(this.pendingCardIndex, true);
                        synchronized (game) {
                            if (game.state == 4) {
                                // The card moves from the hand into the first empty pass slot;
                                // nothing moves while the last slot is already full.
                                if (game.passCards[0][game.passCards[0].length - 1] < 0) {
                                    int k = 0;
                                    while (game.passCards[0][k] >= 0)
                                        k++;
                                    game.passCards[0][k] = game.hands[0][this.pendingCardIndex];
                                    game.hands[0] = removeIntAt(game.hands[0], this.pendingCardIndex);

                                }
                            }
                        }
                    }
                    this.pendingCardIndex = -1;
                    return;
                } else if (game.state == 4 && cardIndex >= 0)
                    // a tapped pass card goes back into the hand
                    synchronized (game) {
                        int k = 0;
                        while (k < game.passCards[0].length && game.passCards[0][k] != cardSprites[cardIndex][0])
                            k++;
                        if (k < game.passCards[0].length) {
                            game.hands[0] = appendInt(game.hands[0], game.passCards[0][k]);
                            while (k < game.passCards[0].length - 1) {
                                game.passCards[0][k] = game.passCards[0][k + 1];
                                k++;
                            }
                            game.passCards[0][game.passCards[0].length - 1] = -1;
                            game.sortHands();
                            return;
                        }
                    }
            }
        }
        if (this.released) {
            // Any release drops the picked card, then button hits are checked in order.
            this.pendingCardIndex = -1;
            // exit button pressed
            if (isInsideRoundButton(pauseKeyX(), pauseKeyY())) {
                this.activity.soundPlayer.play(R.raw.click);
                this.activity.showScreen(game.online ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
                return;
            }
            // eye button: view the played tricks
            else if (game.trickHistory != null && isInsideRoundButton(eyeKeyX(), eyeKeyY())) {
                // Non-real-time games pause while past tricks are shown; leaving the view resumes
                // them.
                if (!game.isRealTime())
                    game.pause();
                this.activity.soundPlayer.play(R.raw.click);
                viewedTrickIndex = game.trickHistory.length - 1;
                return;
            }
            else if (hasUndoKey() && isInsideRoundButton(undoKeyX(), undoKeyY())) {
                this.activity.soundPlayer.play(R.raw.click);
                game.undo();
                return;
            }
            else if (CardSizeTable.shareEnabled && isInsideRoundButton(shareKeyX(), shareKeyY())) {
                this.activity.soundPlayer.play(R.raw.click);
                // Share renders the whole overlay into a screen-size bitmap and hands it on.
                Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                DrawContext g = new DrawContext(canvas, this.activity.images.paint);
                onDrawOverlay(g);
                this.activity.screenRouter.postAction(Screen.SHARE, bitmap);
                return;
            }
            else if (game.online && isInsideRoundButton(chatKeyX(), chatKeyY())) {
                this.activity.soundPlayer.play(R.raw.click);
                this.activity.showScreen(Screen.CHAT);
                return;
            }
            // while viewing tricks, the arrows scroll and any other tap ends the view
            if (viewedTrickIndex >= 0) {
                this.activity.soundPlayer.play(R.raw.click);
                if (viewedTrickIndex > 0 && isInsideRoundButton(trickLabelX(isLtr()), trickLabelY()))
                    viewedTrickIndex--;
                else if (viewedTrickIndex < game.trickHistory.length - 1 && isInsideRoundButton(trickLabelX(!isLtr()), trickLabelY()))
                    viewedTrickIndex++;
                else {
                    viewedTrickIndex = -1;
                    if (!game.isRealTime())
                        game.resume();
                }
                return;
                // pass button
            } else if (game.state == 4 && game.turnSeat == 0 && !game.isSpectator() && game.passCards[0][game.passCards[0].length - 1] >= 0 && this.anchorX >= passKeyX() && isInsideRoundButton(passKeyX(), passKeyY())) {
                this.activity.soundPlayer.play(R.raw.click);
                if (game.online)
                    game.sendPassedCards();
                // State 15 is set offline too; sendPassedCards goes out only online.
                game.state = 15;
            }
            // In state 5 any tap continues.
            if (game.state == 5 && !game.isSpectator()) {
                game.resumeGame();
                return;
            }
            // Online, tapping a seat opens its player menu; an empty seat is tappable only for a
            // spectator in a friendly game, to take it.
            if (game.online)
                for (int k = 0; k < game.playerCount; k++) {
                    if (k == 0 && !game.isSpectator())
                        continue;
                    if (game.isSeatEmpty(k) && (!game.isFriendly() || !game.isSpectator()))
                        continue;
                    if (this.anchorX >= seatX(k) && this.anchorX < seatX(k) + seatWidth(k) &&
                            this.anchorY >= seatY(k) && this.anchorY < seatY(k) + seatHeight(k) &&
                            (game.state != 14 || this.anchorY < scoreTableY() - padBottom || this.anchorX < scoreTableX() - padBottom || this.anchorX > scoreTableX() + scoreTableWidth() + padBottom || this.anchorY > scoreTableY() + scoreTableHeight() + padBottom)) {
                        this.activity.soundPlayer.play(R.raw.click);
                        if (game.isFriendly() && game.isSpectator() && game.isSeatEmpty(k)) {
                            this.activity.showScreenWithCode(Screen.DIALOG_TAKE_SEAT, k);
                        } else
                            this.activity.showScreenWithCode(Screen.USER_MENU, this.activity.networkClient.seatPlayers[k]);
                        return;
                    }
                }
            // Any other tap in state 14 either opens a column's player menu or leaves the game.
            if (game.state == 14) {
                this.activity.soundPlayer.play(R.raw.click);
                for (int k = 0; k < game.playerCount; k++) {
                    if (k == 0 && !game.isSpectator())
                        continue;
                    if (!game.isSeatEmpty(k) &&
                            this.anchorX >= scoreColumnX(k) && this.anchorX < scoreColumnX(k) + seatWidth(k) &&
                            this.anchorY >= scoreRowY() && this.anchorY < scoreRowY() + seatHeight(k)) {
                        this.activity.showScreenWithCode(Screen.USER_MENU, this.activity.networkClient.seatPlayers[k]);
                        return;
                    }
                }
                // Without a rematch, after a player left or with a changed room size, the table is
                // left; otherwise spectators wait in state 13 and players get the game-over dialog
                // in state 11.
                if (!game.rematchAllowed || game.leftPlayer >= 0 || this.activity.networkClient.currentRoom.getUserCount() != game.playerCount) {
                    this.activity.networkClient.leaveTable();
                    this.activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                } else if (game.isSpectator()) {
                    game.state = 13;
                } else {
                    game.state = 11;
                    this.activity.showScreen(Screen.DIALOG_GAME_OVER);
                }
            }
            // Taps collect the remaining points in state 10 and start the next round in state 7.
            if (game.state == 10) {
                this.activity.soundPlayer.play(R.raw.click);
                game.collectHandPoints();
                return;
            }
            if (game.state == 7) {
                this.activity.soundPlayer.play(R.raw.click);
                game.nextRound();
            }
        }
        // Back ends the trick view, or else advances states 5, 7, 10 and 14; state 11 ignores it
        // and any other state opens the leave dialog or menu.
        if (this.backPressed) {
            if (viewedTrickIndex >= 0) {
                viewedTrickIndex = -1;
                if (!game.isRealTime())
                    game.resume();
            }
            else {
                if (game.state == 5){
                    if (!game.isSpectator())
                        game.resumeGame();
                }
                else if (game.state == 7)
                    game.nextRound();
                else if (game.state == 10)
                    game.collectHandPoints();
                else if (game.state == 11){
                }
                else if (game.state == 14){
                    if (!game.rematchAllowed || game.leftPlayer >= 0 || this.activity.networkClient.currentRoom.getUserCount() != game.playerCount) {
                        this.activity.networkClient.leaveTable();
                        this.activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                    }
                    else if (game.isSpectator())
                        game.state = 13;
                    else {
                        game.state = 11;
                        this.activity.showScreen(Screen.DIALOG_GAME_OVER);
                    }
                }
                else
                    this.activity.showScreen(game.online ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
            }
        }

    }
    private void removeSprite(int j) {
        // Copies around index j into an array one shorter, keeping order.
        int[][] temp = new int[cardSprites.length - 1][];
        System.arraycopy(cardSprites, 0, temp, 0, j);
        System.arraycopy(cardSprites, j + 1, temp, j, cardSprites.length - j - 1);
        cardSprites = temp;
        redrawNeeded = true;
    }

}
