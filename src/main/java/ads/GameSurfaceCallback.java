/*
 * Drives the frame loop from surface events: creation marks the view drawable and starts
 * MainActivity's gameLoop, each size change is forwarded to it, and destruction clears the running
 * flag under the view's draw lock.
 */
package ads;

import android.view.SurfaceHolder;

import com.cyvanor.hearts.MainActivity;

/**
 * Ties the GameView's surface to the frame loop: drawing runs only while the surface exists, the
 * loop starts with the first surface, and every size change reaches the layout.
 */
public class GameSurfaceCallback implements SurfaceHolder.Callback {
    private final MainActivity activity;
    private final GameView view;

    public GameSurfaceCallback(MainActivity activity, GameView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before start, so running is already true when the loop begins.
        view.running = true;
        activity.gameLoop.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reports the surface's pixel size; the platform calls this after creation and again on
        // every resize.
        activity.gameLoop.onSizeChanged(width, height);
    }

    /**
     * Waits for a frame being drawn, so none is drawn on the destroyed surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        view.drawLock.lock();
        view.running = false;
        view.drawLock.unlock();
    }
}
