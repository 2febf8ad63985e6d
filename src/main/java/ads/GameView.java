/*
 * A SurfaceView that draws the current game screen and passes touches on to it. drawFrame locks
 * the surface canvas under drawLock and runs onDraw. onDraw draws the current screen's overlay
 * through a reused DrawContext and then updates the screen router. Frames are drawn only between
 * resume and pause while running is true, but touches reach the current screen at any time.
 */
package ads;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyvanor.hearts.MainActivity;
import com.cyvanor.hearts.utils.DrawContext;

import java.util.concurrent.locks.ReentrantLock;

public class GameView extends SurfaceView implements View.OnKeyListener {
    /**
     * Held for each whole frame drawn through drawFrame.
     */
    ReentrantLock drawLock = new ReentrantLock();

    private final MainActivity activity;

    protected boolean running = false;
    private boolean paused = true;
    /**
     * Reset by drawFrame and set by onDraw only after a screen overlay was drawn, so a frame with
     * no screen, or one that threw first, returns false.
     */
    private boolean frameDrawn;
    private DrawContext drawContext;

    public GameView(MainActivity activity) {
        super(activity);
        this.activity = activity;


        getHolder().setFormat(PixelFormat.RGBA_8888);

        this.setOnKeyListener(this);
        this.getHolder().addCallback(new GameSurfaceCallback(activity, this));

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        setWillNotDraw(false);
    }

    protected void resume() {
        this.paused = false;
    }

    public boolean drawFrame() {
        if (paused || !running)
            return false;

        frameDrawn = false;
        drawLock.lock();
        // running is checked again after taking the lock because it may have changed while
        // waiting.
        if (!running) {
            drawLock.unlock();
            return false;
        }
        // Any exception while locking, drawing or posting is dropped and the caller only sees the
        // returned flag; the canvas is still posted if onDraw threw.
        try {
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas(null);
            if (canvas != null) {
                try {
                    onDraw(canvas);
                } catch (Throwable blown) {

                }
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable blown) {

        }
        drawLock.unlock();
        return frameDrawn;
    }

    /**
     * Runs after each overlay: advances the screen router and resets the paint text size to 25;
     * currentTime is not read.
     */
    public void configureRenderer(DrawContext context, long currentTime) {
        activity.screenRouter.update();
        context.paint.setTextSize(25);
    }

    protected void pause() {
        this.paused = true;
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas c) {

        if (c == null)
            return;
        // Requests Screen.SWITCH_TO_PAINT_FROM_RUNNER when a running, unpaused view draws a screen
        // whose elapsedTime is positive.
        if (!paused && running && activity.gameLoop.currentScreen!=null && (!this.willNotDraw() || this.isDrawingCacheEnabled()) && activity.gameLoop.currentScreen.elapsedTime > 0)
            activity.showScreen(Screen.SWITCH_TO_PAINT_FROM_RUNNER);


        synchronized (this) {
            try {
                long currentTime = 0;
                // The DrawContext is created once with the activity's paint and then only pointed
                // at each new canvas.
                if (drawContext == null)
                    drawContext = new DrawContext(c, activity.images.paint);
                else
                    drawContext.setCanvas(c);

                c.save();

                TableSeatFragment screen = activity.gameLoop.currentScreen;
                if (screen != null) {
                    screen.onDrawOverlay(drawContext);
                    frameDrawn = true;
                }
                configureRenderer(drawContext, currentTime);
            } catch (Throwable full) {
            }
            // Restoring to count 1 undoes the save above along with any saves left by a screen
            // that threw.
            if (c.getSaveCount() > 0)
                c.restoreToCount(1);
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Sets the screen's anchor point on down, up and move, then passes the raw event on; it always
     * returns true so the view keeps getting the gesture, even with no screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(activity.gameLoop.currentScreen==null)
            return true;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.gameLoop.currentScreen.setAnchorAndSnap(x, y);

                break;
            case MotionEvent.ACTION_UP:
                activity.gameLoop.currentScreen.setAnchorAndRelease(x, y);

                break;
            case MotionEvent.ACTION_MOVE:
                activity.gameLoop.currentScreen.setAnchor(x, y);
                break;
        }

        activity.gameLoop.currentScreen.onTouchEvent(event);
        return true;
    }


    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;

    }
}
