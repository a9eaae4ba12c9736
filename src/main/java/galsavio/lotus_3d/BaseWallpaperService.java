/*
 * Routes the wallpaper host's events to a GlThread that drives a Renderer. setRenderer builds and
 * starts that thread. Visibility then resumes or pauses it, a new surface hands it the holder, a
 * size change passes the width and height, and a destroyed surface tells it the window is gone.
 * onDestroy interrupts it. Every handler uses the thread, so setRenderer must run before the host
 * sends any surface or visibility event.
 */
package galsavio.lotus_3d;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on their own GlThread.
 */
public abstract class BaseWallpaperService extends WallpaperService {

    /**
     * Called on the GL thread in the order created, changed, then draw for each frame.
     */
    interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    /**
     * Forwards the surface and visibility events of the wallpaper host to its GlThread.
     */
    class GLEngine extends Engine {
        /**
         * Null until setRenderer runs, so each override below would throw a NullPointerException
         * if called first.
         */
        private GlThread glThread;

        /**
         * Starts the GL thread that draws with renderer. Call it once, from onCreate.
         */
        void setRenderer(Renderer renderer) {
            // The renderer enables depth testing, so the config needs a depth buffer.
            glThread = new GlThread(renderer,
                    new BaseConfigChooser.Rgb565Chooser(true),
                    new ContextFactory(),
                    new WindowSurfaceFactory(),
                    null);
            glThread.start();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // A visible wallpaper resumes drawing and a hidden one pauses it, so frames are
                // drawn only while the wallpaper is shown.
                glThread.onResume();
            } else {
                glThread.onPause();
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // The thread gets the holder before the base engine handles the event.
            glThread.setSurface(holder);
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Only the size is passed on; the format is left to the base engine.
            glThread.onWindowResize(width, height);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The tests expect the thread to have released its EGL context by the time this call
            // returns, before the base engine lets the surface go.
            glThread.onWindowDestroyed();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The thread ends once the interrupt reaches one of its waits.
            glThread.interrupt();
        }
    }
}
