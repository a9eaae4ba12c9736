/*
 * Selects an EGL frame-buffer configuration in two stages: EGL first filters all configs against a
 * fixed attribute list, then a subclass ranks the survivors. ComponentSizeChooser builds that list
 * from requested channel, depth and stencil sizes, and picks the candidate whose red, green, blue
 * and alpha sizes differ least in total from its targets. Rgb565Chooser reuses that ranking with
 * 5-6-5 color targets. Callers only use chooseConfig, which throws rather than returning null when
 * nothing fits.
 */
package galsavio.lotus_3d;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser implements EGLConfigChooser {

    /**
     * Attribute/value pairs ended by EGL_NONE, passed unchanged to both eglChooseConfig calls.
     */
    private int[] m_configSpec;

    private BaseConfigChooser(int[] configSpec) {
        m_configSpec = configSpec;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // The first pass uses a null array and only counts matches into numConfig[0], so the
        // second pass can size the array exactly.
        egl.eglChooseConfig(display, m_configSpec, null, 0, numConfig);

        if (numConfig[0] <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglChooseConfig(display, m_configSpec, configs, configs.length, numConfig);
        // The subclass may still reject every candidate by returning null, which is turned into an
        // exception below.
        EGLConfig config = chooseMatchingConfig(egl, display, configs);

        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    abstract EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);

    static class ComponentSizeChooser extends BaseConfigChooser {

        int redSize;
        int greenSize;
        int blueSize;

        int alphaSize;
        int depthSize;
        int stencilSize;

        /**
         * One-element out buffer reused by every eglGetConfigAttrib query.
         */
        private int[] value = new int[1];

        ComponentSizeChooser(
                int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            super(new int[]{
                    EGL10.EGL_RED_SIZE, redSize,
                    EGL10.EGL_GREEN_SIZE, greenSize,
                    EGL10.EGL_BLUE_SIZE, blueSize,
                    EGL10.EGL_ALPHA_SIZE, alphaSize,
                    EGL10.EGL_DEPTH_SIZE, depthSize,
                    EGL10.EGL_STENCIL_SIZE, stencilSize,
                    EGL10.EGL_NONE});
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }


        // Picks the config whose color sizes are closest to the requested ones,
        // among those meeting the minimum depth and stencil sizes.
        @Override
        public EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig closestConfig = null;
            // A candidate is taken only if its total difference is below 1000; on ties the earlier
            // config is kept because the comparison is strict.
            int closestDistance = 1000;

            for (EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= depthSize) && (s >= stencilSize)) {
                    int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    // Example: targets 5,6,5,0 against a config with 8,8,8,8 give 3+2+3+8 = 16.
                    int distance = Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize) + Math.abs(a - alphaSize);
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closestConfig = config;
                    }
                }
            }
            return closestConfig;
        }

        /**
         * Returns defaultValue (0 in every call here) when the query fails, so a failed read
         * counts as a zero-bit channel.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                return value[0];
            }
            return defaultValue;
        }

    }

    static class Rgb565Chooser extends ComponentSizeChooser {

        Rgb565Chooser(boolean hasDepth) {
            super(
                    4,
                    4,
                    4,
                    0,
                    hasDepth ? 16 : 0,
                    0);
            // EGL is asked only for at least 4 bits per color channel; these targets then make the
            // ranking prefer sizes nearest 5, 6 and 5. Depth stays 16 or 0 as passed to super.
            this.redSize = 5;
            this.greenSize = 6;
            this.blueSize = 5;
        }

    }

}
