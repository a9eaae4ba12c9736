/*
 * Runs the live wallpaper and passes what the user does to the renderer through static fields,
 * which the engine writes on the main thread and LotusRenderer reads on the GL thread. onCreate
 * stores the application context and preloads one ad. Each engine turns on touch events and starts
 * its GL thread in onCreate. It records the surface width so that drags can be scaled. Each time
 * it is shown it reloads the switch. onTouchEvent turns a press into a tap count and a horizontal
 * drag into a spin direction with a strength.
 */
package galsavio.lotus_3d;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

/**
 * The live wallpaper service. Its engine draws the lotus scene with a LotusRenderer and turns
 * touches into the spin and tap flags that the renderer reads.
 */
public class GLExample extends BaseWallpaperService {

    /** Set when the service is created, before any renderer is built. */
    static Context appContext;
    /**
     * Copies the host's latest visibility call.
     */
    static boolean visible;
    /** A drag to the right; forwardDrag is its length as a fraction of the surface's width. */
    static boolean spinForward;
    /**
     * Example: on a 1080-wide surface, a press at x 100 that moves to 640 gives dragX 540 and
     * forwardDrag 540 / 1080 = 0.5.
     */
    static float forwardDrag;
    /** A drag to the left; backwardDrag is its length as a fraction of the surface's width. */
    static boolean spinBackward;
    static float backwardDrag;
    /** Touches since the renderer last cleared the count, which it does every 70 frames. */
    static int touchCount;
    /** A second touch within that window; a drag clears it. */
    static boolean tapped;
    /** The stored "soundonoff" switch, read each time the wallpaper is shown. */
    static boolean touchSpinEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Settings can show this ad at once.
        NativeAdManager.ensureInstance();
        NativeAdManager.getInstance().preloadAd(this, 1);
    }

    @Override
    public Engine onCreateEngine() {
        return new LotusEngine();
    }

    class LotusEngine extends GLEngine {
        /**
         * Stays 0 until the first onSurfaceChanged. It is the divisor for both drag fractions.
         */
        private int width;
        /**
         * Taken at each press. Every later move is measured from here, not from the previous move,
         * so the drag grows with the total distance.
         */
        private float downX;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            setRenderer(new LotusRenderer());
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            GLExample.visible = visible;
            if (visible) {
                touchSpinEnabled = PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getBoolean("soundonoff", true);
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                // Counts presses only. Moves and releases leave it alone.
                touchCount++;
                if (touchCount >= 2) {
                    tapped = true;
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Only the horizontal distance counts. Vertical movement does not spin.
                float dragX = event.getX() - downX;
                // Movement within the touch slop is still a tap.
                if (Math.abs(dragX) > ViewConfiguration.get(appContext).getScaledTouchSlop()) {
                    tapped = false;
                    if (dragX > 0) {
                        spinForward = true;
                        // Clears the opposite flag, so only one direction is ever pending.
                        spinBackward = false;
                        forwardDrag = dragX / width;
                    } else {
                        spinBackward = true;
                        spinForward = false;
                        // Negated so the fraction is positive. Example: a press at 1000 that moves
                        // to 730 on a width of 1080 gives 270 / 1080 = 0.25.
                        backwardDrag = -dragX / width;
                    }
                }
            }
            super.onTouchEvent(event);
        }
    }
}
