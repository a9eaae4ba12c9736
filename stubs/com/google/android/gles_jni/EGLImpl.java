/*
 * Device stand-in (not the platform's EGL): Robolectric has no native EGL or GL, so this class
 * takes the place of the platform's native EGLImpl on the class path. It offers one RGB565 config
 * with a 16-bit depth buffer, hands out plain handles, paces swaps to about 60 a second and prints
 * the GL calls made on each new window surface up to its first swap, that is the set-up and the
 * first frame drawn on it.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL11 {

    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfig() {};
    private static final Map<Integer, Integer> CONFIG_ATTRIBS = new HashMap<>();

    static {
        CONFIG_ATTRIBS.put(EGL_RED_SIZE, 5);
        CONFIG_ATTRIBS.put(EGL_GREEN_SIZE, 6);
        CONFIG_ATTRIBS.put(EGL_BLUE_SIZE, 5);
        CONFIG_ATTRIBS.put(EGL_ALPHA_SIZE, 0);
        CONFIG_ATTRIBS.put(EGL_DEPTH_SIZE, 16);
        CONFIG_ATTRIBS.put(EGL_STENCIL_SIZE, 0);
    }

    private long nextSurface;

    /** The config matches when it has at least each size the list asks for. */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        int matches = 1;
        for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
            Integer size = CONFIG_ATTRIBS.get(attribList[i]);
            if (size != null && size < attribList[i + 1]) {
                matches = 0;
            }
        }
        if (configs != null && configSize > 0 && matches > 0) {
            configs[0] = CONFIG;
        }
        numConfig[0] = matches;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer size = CONFIG_ATTRIBS.get(attribute);
        if (config != CONFIG || size == null) {
            return false;
        }
        value[0] = size;
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(1);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        EGLContextImpl.printCalls = true;
        System.out.println("EGL: window surface created, GL calls up to its first frame:");
        return new EGLSurfaceImpl(++nextSurface);
    }

    /** Like a display's vertical sync, a swap lets about 60 frames a second through. */
    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (EGLContextImpl.printCalls) {
            EGLContextImpl.printCalls = false;
            System.out.println("EGL: first frame swapped");
        }
        return true;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(++nextSurface);
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(++nextSurface);
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 0;
        }
        return true;
    }

    @Override
    public int eglGetError() {
        // Reports success even after a call that failed, such as eglQueryContext, unlike EGL,
        // which records the last error.
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        // Gives EGL_NO_CONTEXT even after eglMakeCurrent has succeeded, unlike EGL, which returns
        // the context made current on this thread.
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // An empty string for every name, where EGL gives the vendor, version and extension
        // strings.
        return "";
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        // Always fails and fills in nothing, so a surface's width and height cannot be read here,
        // unlike EGL, which reports them for a valid surface.
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
