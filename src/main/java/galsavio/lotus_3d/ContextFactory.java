/*
 * Creates and destroys EGL contexts for a config, with no attribute list and no shared context.
 */
package galsavio.lotus_3d;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates a context for the chosen config with no attribute list and no shared context.
 */
class ContextFactory implements EGLContextFactory {

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        // With no EGL_CONTEXT_CLIENT_VERSION attribute, EGL uses its default client version of 1.
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, null);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }

}
