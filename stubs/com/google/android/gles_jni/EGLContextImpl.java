/*
 * Device stand-in (not the platform's EGL context): its GL is a proxy that answers every GL10 and
 * GL11 call, hands out names for glGen* and reports no error, drawing nothing. While printCalls is
 * set, from a new window surface to its first swap, each call is printed.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

public class EGLContextImpl extends EGLContext {

    static volatile boolean printCalls;
    private static int nextName;

    private static final GL GL_INSTANCE = (GL) Proxy.newProxyInstance(
            EGLContextImpl.class.getClassLoader(), new Class<?>[]{GL11.class},
            (proxy, method, args) -> {
                if (printCalls) {
                    System.out.println("GL " + method.getName() + Arrays.toString(args == null ? new Object[0]
                            : Arrays.stream(args).map(EGLContextImpl::describe).toArray()));
                }
                if (method.getName().startsWith("glGen") && args[1] instanceof int[]) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = ++nextName;
                    }
                }
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? false : null;
            });

    /** Buffers and arrays by their type and size, not their contents. */
    private static Object describe(Object arg) {
        if (arg instanceof Buffer) {
            return arg.getClass().getSimpleName() + "(" + ((Buffer) arg).capacity() + ")";
        }
        return arg != null && arg.getClass().isArray() ? arg.getClass().getSimpleName() : arg;
    }

    /**
     * The native context handle is ignored, whereas the platform's EGLContextImpl keeps it to
     * identify the context.
     */
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        // Every context hands back this same shared proxy, where the platform gives each context
        // its own GL object.
        return GL_INSTANCE;
    }
}
