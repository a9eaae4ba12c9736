/*
 * Runs a dedicated render thread that sleeps on its ThreadManager monitor until it has a surface,
 * is not paused, holds EGL ownership and knows a positive size, then drives the renderer through
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame followed by a buffer swap. Other threads
 * change that state through setSurface, onWindowResize, onPause, onResume and onWindowDestroyed,
 * each of which updates flags under the manager lock and calls notifyAll to wake the loop. EGL
 * setup and teardown go through the EglHelper built at the start of guardedRun, and releaseEgl is
 * where the surface is destroyed, the helper finished and ownership given back.
 */
package galsavio.lotus_3d;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GlThread extends Thread {
    /**
     * True between a successful tryAcquire plus eglHelper.start and the next releaseEgl; it makes
     * releaseEgl do nothing when nothing is held, so the loop can call it on every paused pass.
     */
    private boolean eglContextAcquired;
    /**
     * Thread currently granted EGL ownership, or null; ThreadManager reads and writes it under its
     * own lock.
     */
    private GlThread eglOwner;
    /**
     * Set by onWindowResize and consumed by the render loop, which turns it into a fresh GL
     * interface; guardedRun has a local of the same name that instead triggers onSurfaceChanged.
     */
    private boolean sizeChanged = true;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    /**
     * Set by the render thread once it has released EGL after losing the surface;
     * onWindowDestroyed waits for it, and it is cleared again when a surface is back and a frame
     * is about to be drawn.
     */
    private boolean surfaceReleased;
    private boolean paused;
    private boolean renderRequested;

    GlThread(BaseWallpaperService.Renderer renderer,
            EGLConfigChooser configChooser,
            EGLContextFactory contextFactory,
            EGLWindowSurfaceFactory surfaceFactory,
            GlWrapper glWrapper) {
        this.renderer = renderer;
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
        this.glWrapper = glWrapper;
    }

    @Override
    public void run() {
        setName("GLThread " + getId());

        try {
            guardedRun();
        } catch (InterruptedException e) {
            // fall thru and exit normally
        } finally {
            // Runs however guardedRun ends, so exitRequested becomes true, ownership is dropped
            // and waiters such as onWindowDestroyed are woken.
            manager.markExited(this);
        }
    }

    private void guardedRun() throws InterruptedException {
        eglHelper = new EglHelper(configChooser,
        		contextFactory,
        		surfaceFactory,
            glWrapper);

        GL10 gl = null;
        // Starts true so the first pass after acquiring a context calls onSurfaceCreated;
        // createEglContext sets it back to true each time a new context starts.
        boolean createEglSurface = true;
        // Local flag, separate from the field: true means onSurfaceChanged must run before the
        // next draw, and it is set whenever a new GL interface is created.
        boolean sizeChanged = true;

        try {
            mainLoop:
            while (true) {
                if (isExiting()) {
                    return;
                }

                boolean createEglContext;
                boolean runEvents;
                boolean createGlInterface;
                int w;
                int h;

                // All shared flags are read and written under the manager lock; the inner loop
                // exits only with either events to run or one frame's size and flags captured into
                // locals, so the rendering below runs without holding the lock.
                synchronized (manager) {
                    createEglContext = false;
                    while (true) {
                        // releaseEgl checks eglContextAcquired, so calling it on every paused pass
                        // tears down only once.
                        if (paused) {
                            releaseEgl();
                        }

                        if (!hasSurface) {
                            // First pass after the surface disappears: release EGL once and wake
                            // onWindowDestroyed, which blocks until surfaceReleased is true.
                            if (!surfaceReleased) {
                                releaseEgl();
                                surfaceReleased = true;
                                manager.notifyAll();
                            }
                        } else if (!paused && !eglContextAcquired && manager.tryAcquire(this)) {
                            // Acquisition happens only with a surface, while not paused and when
                            // tryAcquire grants ownership; a new context forces a redraw and,
                            // below, a new GL interface and onSurfaceCreated.
                            eglContextAcquired = true;
                            eglHelper.start();
                            needsRedraw = true;
                            createEglContext = true;
                        }

                        // Returning here still reaches the finally block, which releases EGL.
                        if (this.exitRequested) {
                            return;
                        }

                        // run the queued events instead of drawing
                        if (renderRequested) {
                            renderRequested = false;
                            runEvents = true;
                            createGlInterface = false;
                            w = 0;
                            h = 0;
                            break;
                        }

                        // Any missing precondition puts the thread to sleep until a notifyAll
                        // caller changes state; e.g. after onWindowResize(0, 0) it waits until a
                        // positive size arrives.
                        if (paused || !hasSurface ||
                            !eglContextAcquired || width <= 0 || height <= 0) {
                            manager.wait();
                            continue;
                        }

                        // With RENDERMODE_CONTINUOUSLY a frame is drawn on every pass. Otherwise a
                        // frame is drawn only when needsRedraw is set.
                        if (needsRedraw || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                            // A pending resize recreates the GL interface; w and h are copied so
                            // the drawing below uses one consistent size even if onWindowResize
                            // runs meanwhile.
                            createGlInterface = this.sizeChanged;
                            w = this.width;
                            h = this.height;
                            this.sizeChanged = false;
                            this.needsRedraw = false;
                            runEvents = false;
                            // The surface came back after a release: clear the flag, wake any
                            // waiter, and recreate the GL interface for the new holder.
                            if (hasSurface && surfaceReleased) {
                                surfaceReleased = false;
                                manager.notifyAll();
                                createGlInterface = true;
                            }

                            break;
                        } else {
                            manager.wait();
                            continue;
                        }
                    }
                }

                // Runs queued events one by one outside the lock until the queue is empty, then
                // starts the outer loop again; if an exit is requested between events the thread
                // returns.
                if (runEvents) {
                    do {
                        Runnable event = takeEvent();
                        if (event == null) {
                            continue mainLoop;
                        }
                        event.run();
                    } while (!isExiting());
                    return;
                }

                // A freshly started context needs both onSurfaceCreated and a new GL interface
                // before anything is drawn.
                if (createEglContext) {
                    createEglSurface = true;
                    createGlInterface = true;
                }

                // Creating an interface always leads to onSurfaceChanged with the captured size,
                // e.g. after a resize to 1080x1920 the renderer sees those numbers before the next
                // onDrawFrame.
                if (createGlInterface) {
                    gl = (GL10) eglHelper.createGLInterface(surfaceHolder);
                    sizeChanged = true;
                }

                if (createEglSurface) {
                    renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    createEglSurface = false;
                }

                if (sizeChanged) {
                    renderer.onSurfaceChanged(gl, w, h);
                    sizeChanged = false;
                }

                if (w > 0 && h > 0) {
                    renderer.onDrawFrame(gl);
                    eglHelper.swapBuffers();
                }
            }
        } finally {
            // However the loop ends, EGL is released under the lock that guards
            // eglContextAcquired.
            synchronized (manager) {
                releaseEgl();
            }
        }
    }

    private boolean isExiting() {
        synchronized (manager) {
            return exitRequested;
        }
    }

    /**
     * Removes from the front, so events run in the order they were queued; an empty queue yields
     * null.
     */
    private Runnable takeEvent() {
        synchronized (this) {
            return eventQueue.size() > 0 ? eventQueue.remove(0) : null;
        }
    }

    /**
     * Called under the manager lock in guardedRun; the flag is cleared first so a second call does
     * nothing, and the surface is destroyed before the helper is finished and ownership handed
     * back.
     */
    void releaseEgl() {
        if (eglContextAcquired) {
            eglContextAcquired = false;
            eglHelper.destroySurface();
            eglHelper.finish();
            manager.release(this);
        }
    }

    /**
     * Only RENDERMODE_CONTINUOUSLY is accepted; any other value throws IllegalArgumentException.
     */
    void setRenderMode(int renderMode) {
        if (renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            throw new IllegalArgumentException("renderMode");
        } else {
            synchronized (manager) {
                this.renderMode = renderMode;

                if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                    manager.notifyAll();
                }

            }
        }
    }

    /**
     * Only records the size and wakes the loop; the render thread picks it up on its next pass and
     * recreates the GL interface before calling onSurfaceChanged.
     */
    void onWindowResize(int w, int h) {
        synchronized (manager) {
            this.width = w;
            this.height = h;
            sizeChanged = true;
            manager.notifyAll();
        }
    }

    void setSurface(SurfaceHolder surfaceHolder) {
        // The holder is written before the lock is taken, so the render thread, which reads it
        // after acquiring the same lock, sees the new holder once it sees hasSurface.
        this.surfaceHolder = surfaceHolder;
        synchronized (manager) {
            hasSurface = true;
            manager.notifyAll();
        }
    }

    void onWindowDestroyed() {
        synchronized (manager) {
            hasSurface = false;
            manager.notifyAll();
            // Blocks the caller until the render thread reports the surface released, stops
            // running or is asked to exit; an interrupt is re-flagged rather than ending the wait,
            // so the loop keeps waiting.
            while(!surfaceReleased && isAlive() && !exitRequested) {
                try {
                    manager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    void onPause() {
        synchronized (manager) {
            paused = true;
            manager.notifyAll();
        }
    }

    void onResume() {
        synchronized (manager) {
            paused = false;
            // Forces one frame after resuming even when no other redraw is pending.
            needsRedraw = true;
            manager.notifyAll();
        }
    }

    private boolean							exitRequested;
    private int 							width;
    private int 							height;
    private EglHelper 						eglHelper;
    private ArrayList<Runnable> 				eventQueue;
    private boolean 						needsRedraw;
    private int 							renderMode;
    private GlWrapper 						glWrapper;
    private final ThreadManager 			manager;

    private EGLConfigChooser 				configChooser;
    private EGLContextFactory 				contextFactory;
    private EGLWindowSurfaceFactory 		surfaceFactory;

    private BaseWallpaperService.Renderer 	renderer;

    {
        // Each GlThread creates its own manager, and the loop starts in continuous mode with a
        // redraw pending and zero size, so nothing is drawn until onWindowResize supplies positive
        // dimensions.
        manager = new ThreadManager();
        eventQueue = new ArrayList<>();
        exitRequested = false;
        width = 0;
        height = 0;
        needsRedraw = true;
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    }

    /**
     * Lock and wait object for all render state; its synchronized methods lock the same instance
     * the loop waits on, so their notifyAll calls wake it.
     */
    private class ThreadManager {

        synchronized void markExited(GlThread glThread) {
            glThread.exitRequested = true;
            if (eglOwner == glThread) {
                eglOwner = null;
            }
            notifyAll();
        }

        synchronized boolean tryAcquire(GlThread glThread) {
            // Grants ownership when free or already held by the same thread, so repeated calls by
            // the owner keep returning true.
            if ((eglOwner == glThread) || (eglOwner == null)) {
                eglOwner = glThread;
                notifyAll();
                return true;
            }

            return false;
        }

        synchronized void release(GlThread glThread) {
            // Only the owner can clear ownership, but waiters are woken either way.
            if (eglOwner == glThread) {
                eglOwner = null;
            }

            notifyAll();
        }
    }
}
