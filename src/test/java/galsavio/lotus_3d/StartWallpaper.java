/*
 * Calls the engine in the same order as a wallpaper host and prints what happens, without
 * asserting anything. The renderer's static angle and speed are read by reflection after fixed
 * sleeps. The sleeps give the GL thread time to draw, so the printed numbers change from run to
 * run. Settings is opened and finished on the main thread while the GL thread keeps running. The
 * last line prints whether the GL thread ended within two seconds of onDestroy's interrupt.
 */
package galsavio.lotus_3d;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (not part of the test run): does the wallpaper host's part under Robolectric. It starts
 * GLExample, gives its engine a 1080x1920 surface, shows it, opens Settings as the host's settings
 * button does, lets it draw, drags across it, then hides and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {

    @Test
    public void start() throws Exception {
        GLExample service = Robolectric.setupService(GLExample.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // onCreate starts the GL thread through setRenderer, so it has to come before the surface
        // and visibility calls.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // A width of 1080 is the divisor for the drag below.
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Nothing synchronizes with the GL thread, so the sleep only gives it time to draw some
        // frames.
        Thread.sleep(300);
        printRotation("shown");

        Settings settings = Robolectric.setupActivity(Settings.class);
        for (String key : new String[]{"cube2_bg", "cube2_bg_camera", "speed_Of_rotation"}) {
            System.out.println("Settings: " + settings.findPreference(key).getSummary());
        }
        System.out.println("Settings: touch spin " + settings.getPreferenceManager().getSharedPreferences()
                .getBoolean("soundonoff", true));
        TextView headline = settings.findViewById(R.id.ad_headline);
        System.out.println("Settings: ad headline \"" + headline.getText() + "\"");
        settings.finish();
        Thread.sleep(300);
        printRotation("after Settings");

        long now = System.currentTimeMillis();
        // A press at x 100 that moves to 640 is a 540-pixel drag to the right, well past the touch
        // slop, so forwardDrag = 540 / 1080 = 0.5.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 960, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 640, 960, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, 640, 960, 0));
        Thread.sleep(300);
        printRotation("after a drag to the right");

        // Hide, then destroy the surface, then destroy the engine, the same order the host uses.
        // onDestroy interrupts the GL thread.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        Thread glThread = ReflectionHelpers.getField(engine, "glThread");
        // Waits at most two seconds. Whether the thread is still alive is printed, not asserted.
        glThread.join(2000);
        System.out.println("Wallpaper hidden, its surface and engine destroyed; GL thread alive: " + glThread.isAlive());
    }

    private static void printRotation(String when) {
        System.out.println("Wallpaper " + when + ": angle " + ReflectionHelpers.getStaticField(LotusRenderer.class, "angle")
                + ", speed " + ReflectionHelpers.getStaticField(LotusRenderer.class, "speed"));
    }
}
