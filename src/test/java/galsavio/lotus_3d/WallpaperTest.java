package galsavio.lotus_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs under Robolectric and checks the wallpaper at four levels. A whole engine draws on its GL
 * thread and responds to a drag. The touch flags are checked with the engine hidden, so no frames
 * interfere. LotusRenderer is driven frame by frame on the test thread to check how a spin eases
 * back to the base speed. GlThread is run directly with a context factory that counts contexts, to
 * check pausing, resuming and teardown. Every static that the engine, renderer and Settings share
 * is reset first, because they carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private WallpaperService.Engine engine;
    private SurfaceHolder holder;
    private GL10 gl;

    @Before
    public void resetSharedState() {
        GLExample.spinForward = false;
        GLExample.spinBackward = false;
        GLExample.tapped = false;
        GLExample.touchCount = 0;
        Settings.touchSpinOn = false;
        Settings.speedChanged = false;
        LotusRenderer.forwardTicks = 0;
        LotusRenderer.backwardTicks = 0;
        // Reset by reflection because these are not set directly elsewhere in this class.
        ReflectionHelpers.setStaticField(LotusRenderer.class, "speed", 0f);
        ReflectionHelpers.setStaticField(LotusRenderer.class, "angle", 0f);
    }

    private void startEngine() {
        GLExample service = Robolectric.setupService(GLExample.class);
        engine = service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // Sets a width of 1080, which makes the drag fractions easy to work out: a 540-pixel drag
        // gives 0.5.
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
    }

    /**
     * Sends a press, one move and a release. The move alone sets the flags, measured from fromX.
     */
    private void drag(float fromX, float toX) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 900, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, toX, 900, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, toX, 900, 0));
    }

    private static float rendererField(String name) {
        return ReflectionHelpers.<Float>getStaticField(LotusRenderer.class, name);
    }

    /**
     * Polls every 5 ms and fails after 5 s, because the GL thread draws frames on its own
     * schedule.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void engineDrawsTheSceneAndADragSpinsIt() throws Exception {
        LotusRenderer.baseSpeed = 0.02f;
        // With speedChanged set, the renderer takes baseSpeed as its speed, which the assertion
        // below checks.
        Settings.speedChanged = true;
        startEngine();
        engine.onVisibilityChanged(true);
        // The angle grows by the speed each frame, so at 0.02 it passes 0.1 after six frames.
        await("frames that turn the scene", () -> rendererField("angle") > 0.1f);
        assertEquals(0.02f, rendererField("speed"), 0f);

        drag(100, 640);
        // forwardDrag 0.5 raises the speed far above the base of 0.02, which shows the spin
        // reached the GL thread.
        await("the drag's spin", () -> rendererField("speed") > 1f);

        engine.onVisibilityChanged(false);
        assertFalse(GLExample.visible);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        // join returns early once the interrupt from onDestroy has ended the thread.
        Thread glThread = ReflectionHelpers.getField(engine, "glThread");
        glThread.join(5000);
        assertFalse(glThread.isAlive());
    }

    @Test
    public void touchesSetTheSpinAndTapFlags() {
        // Stored before the engine is shown, because the engine reads the switch each time it
        // becomes visible.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("soundonoff", false).commit();
        startEngine();
        engine.onVisibilityChanged(true);
        assertTrue(GLExample.visible);
        assertFalse(GLExample.touchSpinEnabled);
        // Hidden, the renderer draws no frames and so leaves the touch count alone.
        engine.onVisibilityChanged(false);

        // 540 / 1080 = 0.5.
        drag(100, 640);
        assertTrue(GLExample.spinForward);
        assertEquals(0.5f, GLExample.forwardDrag, 1e-6f);
        // A press at 1000 that moves to 730 gives -270, so backwardDrag is 270 / 1080 = 0.25, and
        // the backward drag clears spinForward.
        drag(1000, 730);
        assertTrue(GLExample.spinBackward);
        assertFalse(GLExample.spinForward);
        assertEquals(0.25f, GLExample.backwardDrag, 1e-6f);
        assertFalse("a drag is no tap", GLExample.tapped);

        // This third press brings touchCount to 3, which sets tapped. The 2-pixel move is within
        // the slop, so it is not cleared. Hidden, the count is never reset.
        drag(500, 502);
        assertTrue("a second touch in the window, moving within the slop, is a double tap", GLExample.tapped);
        // A 300-pixel move is past the slop, so it counts as a drag and clears tapped.
        drag(500, 800);
        assertFalse(GLExample.tapped);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }

    /**
     * Calls the renderer directly on the test thread with a GL from Robolectric's EGL, with no
     * GlThread involved. It sets visible, the switch and a base speed of 0.09, then draws one
     * frame so the speed takes the base value.
     */
    private LotusRenderer rendererOnStandInGl() {
        GLExample.appContext = RuntimeEnvironment.getApplication();
        EGL10 egl = (EGL10) EGLContext.getEGL();
        // A null display and config are enough here to get a GL object for the renderer.
        gl = (GL10) egl.eglCreateContext(null, null, EGL10.EGL_NO_CONTEXT, null).getGL();
        LotusRenderer renderer = new LotusRenderer();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1080, 1920);
        GLExample.visible = true;
        GLExample.touchSpinEnabled = true;
        LotusRenderer.baseSpeed = 0.09f;
        Settings.speedChanged = true;
        renderer.onDrawFrame(gl);
        return renderer;
    }

    @Test
    public void aSpinEasesBackToTheBaseSpeedInItsDirection() {
        LotusRenderer renderer = rendererOnStandInGl();
        assertEquals(0.09f, rendererField("speed"), 0f);
        // After one frame, the angle equals the speed: 0 + 0.09.
        assertEquals("one turn of the speed a frame", 0.09f, rendererField("angle"), 1e-6f);

        GLExample.spinForward = true;
        GLExample.forwardDrag = 0.5f;
        renderer.onDrawFrame(gl);
        // A drag of 0.5 pushes the speed up to a ceiling of exactly 1.1.
        assertEquals("capped", 1.1f, rendererField("speed"), 0f);
        for (int frame = 0; frame < 100; frame++) {
            renderer.onDrawFrame(gl);
        }
        float eased = rendererField("speed");
        // After 100 frames the speed has only partly eased toward the base, and the renderer has
        // cleared spinForward.
        assertTrue(eased < 1.1f && eased > 0.5f);
        assertFalse(GLExample.spinForward);
        for (int frame = 0; frame < 1000; frame++) {
            renderer.onDrawFrame(gl);
        }
        // After enough frames the speed settles exactly on the base, not just near it.
        assertEquals(0.09f, rendererField("speed"), 0f);

        GLExample.spinBackward = true;
        GLExample.backwardDrag = 0.5f;
        for (int frame = 0; frame < 1100; frame++) {
            renderer.onDrawFrame(gl);
        }
        // A backward spin eases to the negative base speed, so the wallpaper keeps turning in the
        // spin's direction.
        assertEquals(-0.09f, rendererField("speed"), 0f);
    }

    @Test
    public void aTapSnapsToTheBaseSpeedAndTheSwitchGatesTheSpin() {
        LotusRenderer renderer = rendererOnStandInGl();
        GLExample.spinForward = true;
        GLExample.forwardDrag = 0.5f;
        GLExample.tapped = true;
        for (int frame = 0; frame < 10; frame++) {
            renderer.onDrawFrame(gl);
        }
        // A tap cancels the pending spin and puts the speed back to the base.
        assertEquals(0.09f, rendererField("speed"), 0f);

        GLExample.tapped = false;
        GLExample.touchSpinEnabled = false;
        GLExample.spinForward = true;
        renderer.onDrawFrame(gl);
        // With the switch off, the renderer ignores spinForward and keeps the base speed.
        assertEquals(0.09f, rendererField("speed"), 0f);
    }

    @Test
    public void glThreadPausesResumesAndReleasesEglBeforeTheWindowGoes() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        AtomicInteger contexts = new AtomicInteger();
        // Draws nothing and only counts frames, so the test can see when the thread is drawing.
        BaseWallpaperService.Renderer renderer = new BaseWallpaperService.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
                frames.incrementAndGet();
            }
        };
        // contexts counts the live contexts: creation adds one and destruction takes one away.
        EGLContextFactory countingFactory = new ContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                contexts.incrementAndGet();
                return super.createContext(egl, display, config);
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                contexts.decrementAndGet();
                super.destroyContext(egl, display, context);
            }
        };
        GlThread thread = new GlThread(renderer, new BaseConfigChooser.Rgb565Chooser(true),
                countingFactory, new WindowSurfaceFactory(), null);
        thread.start();
        // A surface and then a size are what the thread needs before it starts drawing.
        thread.setSurface(null);
        thread.onWindowResize(64, 64);
        await("frames", () -> frames.get() > 2);

        thread.onPause();
        Thread.sleep(100);
        // The 100 ms before this let any frame already in progress finish. After that, no frame
        // may arrive in the next 150 ms.
        int pausedAt = frames.get();
        Thread.sleep(150);
        assertEquals(pausedAt, frames.get());
        assertEquals("EGL released while paused", 0, contexts.get());

        thread.onResume();
        await("frames after resume", () -> frames.get() > pausedAt + 2);
        // Resuming creates exactly one new context.
        assertEquals(1, contexts.get());
        thread.onWindowDestroyed();
        // Checked right after the call, with no waiting, so onWindowDestroyed must block until the
        // context is gone.
        assertEquals("released before onWindowDestroyed returns", 0, contexts.get());

        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
