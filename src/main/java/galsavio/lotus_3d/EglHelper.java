/*
 * Owns the EGL display, context and window surface for one renderer and sequences their lifetimes.
 * start must run first: it initializes the default display, asks the chooser for a config and
 * creates the context through the context factory. createGLInterface then creates a surface for a
 * SurfaceHolder and makes it current, swapBuffers presents frames, destroySurface drops only the
 * surface, and finish releases the context and display. The config chooser, both factories and an
 * optional GlWrapper are injected through the constructor.
 */
package galsavio.lotus_3d;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

class EglHelper {
    private GlWrapper m_glWrapper;
    EGLConfig eglConfig;
    private EGLContextFactory m_eglContextFactory;
    private EGLWindowSurfaceFactory m_eglWindowSurfaceFactory;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    private EGLDisplay eglDisplay;
    private EGL10 egl;
    private EGLConfigChooser m_configChooser;


    EglHelper(EGLConfigChooser configChooser, EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory, GlWrapper glWrapper) {
        m_configChooser = configChooser;
        m_eglContextFactory = contextFactory;
        m_eglWindowSurfaceFactory = surfaceFactory;
        m_glWrapper = glWrapper;
    }

    GL createGLInterface(SurfaceHolder holder) {

        // A surface from an earlier holder is first unbound from the current context and only then
        // destroyed, so it is never destroyed while still current.
        if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE)) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);

            m_eglWindowSurfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
        }

        eglSurface = m_eglWindowSurfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);

        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("createWindowSurface failed");
        }

        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed.");
        }

        // With no wrapper, the context's GL object is returned as is.
        GL gl = eglContext.getGL();
        if (m_glWrapper != null) {
            gl = m_glWrapper.wrap(gl);
        }

        return gl;
    }

    void start() {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);
        eglConfig = m_configChooser.chooseConfig(egl, eglDisplay);

        eglContext = m_eglContextFactory.createContext(egl, eglDisplay, eglConfig);

        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("createContext failed");
        }


        // No surface yet, so the next createGLInterface skips the teardown branch.
        eglSurface = null;
    }

    boolean swapBuffers() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);

        // Only a lost context reports false; any other error from the swap still returns true.
        return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }

    void destroySurface() {
        if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE)) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            m_eglWindowSurfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
            eglSurface = null;
        }
    }

    void finish() {
        if (eglContext != null) {
            m_eglContextFactory.destroyContext(egl, eglDisplay, eglContext);
            eglContext = null;
        }

        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }

}
