package ads;

import android.util.DisplayMetrics;

import app.game.CardSizeTable;
import app.game.GameTableScreen;
import com.cyvanor.hearts.MainActivity;

/**
 * Frame loop run on its own thread by start; it drives sound, network polling, scene ticks and
 * redraw flags until the activity is exiting.
 */
public class GameLoop implements Runnable {
    private final MainActivity activity;
    public TableSeatFragment currentScreen;
    private int lastState;
    public int fps;
    public long lastFrameTime;
    public int[] screenSizes;
    public boolean sizeChanged;
    public boolean idle = false;
    public boolean started = false;

    public GameLoop(MainActivity activity) {
        this.activity = activity;
        initDisplay();
    }

    /**
     * True only when the game table is active, ready and enabled; this keeps frames running
     * while the loop is idle.
     */
    private boolean shouldUpdate() {
        return activity.table.isInGame() && activity.table.isReady() && !activity.table.suspended;
    }

    /**
     * Stores the shorter display axis in screenSizes[0] and the longer in screenSizes[1], then
     * sizes the layout and fonts from the raw metrics.
     */
    private void initDisplay() {
        int[] sizes = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        TableSeatFragment.screenWidth = metrics.widthPixels;
        TableSeatFragment.screenHeight = metrics.heightPixels;
        sizes[1] = Math.max(metrics.widthPixels, metrics.heightPixels);
        sizes[0] = Math.min(metrics.widthPixels, metrics.heightPixels);
        this.screenSizes = sizes;
        TableSeatFragment.updateLayoutSize(metrics.widthPixels, metrics.heightPixels);
        TableSeatFragment.loadFontSizes(activity.getResources());
    }

    // Uses the display metrics when the stored size is within 90%..100% of them, else the stored size.
    public int[] computeScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int storedMax = Math.max(TableSeatFragment.screenWidth, TableSeatFragment.screenHeight);
        int storedMin = Math.min(TableSeatFragment.screenWidth, TableSeatFragment.screenHeight);
        int metricsMax = Math.max(metrics.widthPixels, metrics.heightPixels);
        int metricsMin = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Example: stored 1000x2000 against metrics 1080x2200 passes, since 1000 >= 972 and 2000
        // >= 1980, so the result is {1080, 2200}, short side first.
        if (storedMax >= metricsMax * 0.9 && storedMin >= metricsMin * 0.9 && storedMax <= metricsMax && storedMin <= metricsMin) {
            return new int[]{Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels)};
        }
        return new int[]{Math.min(TableSeatFragment.screenWidth, TableSeatFragment.screenHeight), Math.max(TableSeatFragment.screenWidth, TableSeatFragment.screenHeight)};
    }

    /**
     * Records the new view size; fonts reload and sizeChanged is set only when the scaled card
     * size actually changes.
     */
    public void onSizeChanged(int width, int height) {
        TableSeatFragment.screenWidth = width;
        TableSeatFragment.screenHeight = height;
        int[] expected = computeScreenSize();
        if (this.screenSizes[0] != expected[0] || this.screenSizes[1] != expected[1]) {
            // Screen dimensions changed, need to recalculate
            int[] cardDeckTableBase = CardSizeTable.sizes;
            // The base is at least the last CardSizeTable entry, so a small screen never scales
            // below that entry.
            int longSide = Math.max(cardDeckTableBase[cardDeckTableBase.length - 1], Math.max(expected[0], expected[1]));
            int oldCardSize = TableSeatFragment.scaledSize(longSide, cardDeckTableBase[cardDeckTableBase.length - 1]);
            this.screenSizes = computeScreenSize();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            TableSeatFragment.updateLayoutSize(metrics.widthPixels, metrics.heightPixels);
            // Both scaledSize calls get the same arguments, so they can differ only through state
            // that updateLayoutSize changed.
            if (oldCardSize != TableSeatFragment.scaledSize(longSide, cardDeckTableBase[cardDeckTableBase.length - 1])) {
                TableSeatFragment.loadFontSizes(activity.getResources());
                this.sizeChanged = true;
            }
        }
        // A redraw is requested on every size callback, even when the dimensions did not change.
        if (this.currentScreen != null) {
            this.currentScreen.requestRedraw();
        }
    }

    public void start() {
        // Only the first call starts a thread; later calls return at once.
        if (this.started) {
            return;
        }
        this.started = true;
        new Thread(this).start();
    }

    public void update() {
        long now = System.currentTimeMillis();
        long delta = now - this.lastFrameTime;
        // Clamps the step to 0..300 ms, so a backward clock gives 0 and a 2000 ms stall gives 300.
        long elapsed = Math.max(0L, Math.min(300L, delta));
        int deltaMs = (int) elapsed;
        this.lastFrameTime = now;
        if (this.currentScreen != null)
            this.currentScreen.elapsedTime += elapsed;

        // The flag is consumed here on the loop thread, so the reload runs once per detected
        // change.
        if (this.sizeChanged) {
            this.sizeChanged = false;
            this.activity.images.releaseMemory(true, false, true);
        }
        // The table is ticked on every scene except GameTableScreen.
        if (this.shouldUpdate() && !(this.currentScreen instanceof GameTableScreen)) {
            this.activity.table.tick(deltaMs);
        }
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.onFrameTick(deltaMs);

        if (!(this.currentScreen instanceof GameTableScreen)) {
            this.currentScreen.refreshState();
        }
        int currentState = this.activity.screenRouter.getStateId();
        // Any change of router state forces a redraw.
        if (currentState != this.lastState) {
            this.lastState = currentState;
            this.currentScreen.redrawNeeded = true;
        }
        // A pending redraw draws a frame; the request stays only when no frame could be drawn.
        if (!this.idle && this.currentScreen.redrawNeeded) {
            this.currentScreen.redrawNeeded = !this.activity.gameView.drawFrame();
        }
    }

    @Override
    public void run() {
        this.fps = 30;
        long now = System.currentTimeMillis();
        // Exceptions from sound and network are swallowed so that one failure does not end the
        // thread.
        while (!this.activity.exiting) {
            try {
                this.activity.soundPlayer.update();
                this.activity.networkClient.poll();
            } catch (Exception e) {
            }
            this.activity.images.generation++;
            // When idle, frames run only while the table should update.
            if (!this.idle || this.shouldUpdate()) {
                try {
                    this.update();
                } catch (Exception e) {
                }
                if (!this.activity.exiting && this.fps > 0) {
                    // At 30 fps this is 1000 / 30 = 33 ms.
                    int frameDuration = 1000 / this.fps;
                    // Waits in 10 ms steps until the frame time has passed; the first test ends
                    // the wait if the clock moves backward.
                    while (now <= System.currentTimeMillis() && frameDuration + now > System.currentTimeMillis()) {
                        try {
                            Thread.yield();
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                }
                now = System.currentTimeMillis();
            }
            Thread.yield();
            try {
                // Idle without a table to update polls every 250 ms, otherwise every 10 ms.
                Thread.sleep(this.idle && !this.shouldUpdate() ? 250L : 10L);
            } catch (Exception e) {
            }
        }
    }
}
