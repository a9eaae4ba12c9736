package galsavio.lotus_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

/**
 * Runs under Robolectric and checks three pieces. The first is the RGB 565 config chooser, which
 * is run against an EGL10 proxy that offers a fixed list of configs. The second is
 * TriangleConverter's fan split of polygons. The third is LotusModel loading lotus.obj into flat
 * float buffers.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

    /** A config with red, green, blue, alpha, depth and stencil sizes. */
    private static class Config extends EGLConfig {
        /**
         * Holds the sizes in the same order as ATTRIBUTES, so index i answers the query for
         * ATTRIBUTES[i].
         */
        final int[] sizes;

        Config(int... sizes) {
            this.sizes = sizes;
        }
    }

    private static final int[] ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE,
            EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};

    /**
     * eglChooseConfig(display, attribs, configs, size, count) writes the number of configs into
     * count[0]. It fills configs only when that array is non-null, so a chooser can first ask for
     * the count with null and then fetch the configs. Every other call is treated as
     * eglGetConfigAttrib(display, config, attribute, value). For those, value[0] is written only
     * when the attribute is in ATTRIBUTES.
     */
    private static EGL10 eglOffering(Config... configs) {
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("eglChooseConfig")) {
                        ((int[]) args[4])[0] = configs.length;
                        if (args[2] != null) {
                            System.arraycopy(configs, 0, args[2], 0, configs.length);
                        }
                    } else {
                        int attribute = (Integer) args[2];
                        for (int i = 0; i < ATTRIBUTES.length; i++) {
                            if (ATTRIBUTES[i] == attribute) {
                                ((int[]) args[3])[0] = ((Config) args[1]).sizes[i];
                            }
                        }
                    }
                    // Every EGL call reports success, so the chooser's results depend only on the
                    // offered configs.
                    return true;
                });
    }

    /**
     * Passes only if chooseConfig throws IllegalArgumentException with exactly this message.
     */
    private static void assertChooserThrows(String message, Config... configs) {
        try {
            new BaseConfigChooser.Rgb565Chooser(true).chooseConfig(eglOffering(configs), null);
            fail("expected: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void chooserPicksTheClosestColourSizesWithEnoughDepthOrThrows() {
        Config noDepth = new Config(5, 6, 5, 0, 0, 0);
        Config wide = new Config(8, 8, 8, 8, 24, 8);
        Config near = new Config(5, 6, 5, 8, 16, 0);
        Config exact = new Config(5, 6, 5, 0, 16, 0);
        Config exactToo = new Config(5, 6, 5, 0, 24, 0);
        EGL10 egl = eglOffering(noDepth, wide, near, exact, exactToo);
        // With depth required, noDepth is out. exact and exactToo both match 5-6-5 with no alpha
        // and some depth, and the earlier one, exact, is expected.
        assertSame(exact, new BaseConfigChooser.Rgb565Chooser(true).chooseConfig(egl, null));
        // Without a depth requirement, the first offered config, noDepth, already matches exactly
        // and is expected.
        assertSame(noDepth, new BaseConfigChooser.Rgb565Chooser(false).chooseConfig(egl, null));

        // No configs at all: eglChooseConfig reports a count of 0.
        assertChooserThrows("No configs match configSpec");
        // Configs exist, but none has depth, so nothing is chosen.
        assertChooserThrows("No config chosen", noDepth);
    }

    @Test
    public void triangleConverterFansAPolygonFromItsFirstCorner() {
        Vector<Short> quad = new Vector<>(Arrays.asList((short) 7, (short) 8, (short) 9, (short) 10));
        // A quad 7,8,9,10 fans from its first corner into the triangles (7,8,9) and (7,9,10).
        assertEquals(Arrays.asList((short) 7, (short) 8, (short) 9, (short) 7, (short) 9, (short) 10),
                TriangleConverter.triangulateVertices(quad));
        // A polygon that is already a triangle comes back unchanged.
        assertEquals(Arrays.asList((short) 7, (short) 8, (short) 9),
                TriangleConverter.triangulateNormals(new Vector<>(quad.subList(0, 3))));
    }

    private static float[] floats(FloatBuffer buffer, int count) {
        float[] values = new float[count];
        // Reads from a duplicate, which shares the contents but has its own position, so the
        // model's buffer position is not moved.
        buffer.duplicate().get(values);
        return values;
    }

    @Test
    public void loaderExpandsEachQuadCornerFromOneBasedIndices() {
        // lotus.obj begins with the face "f 4/4/1 3/3/1 2/2/1 1/1/1", then four triangles.
        LotusModel model = new LotusModel(RuntimeEnvironment.getApplication());
        FloatBuffer vertices = ReflectionHelpers.getField(model, "vertexBuffer");
        // Two triangles from the quad (6 corners) plus 4 triangles of 3 corners give 18 vertices
        // at 3 floats each, or 54.
        assertEquals((6 + 4 * 3) * 3, vertices.capacity());
        // Corners 4,3,2,1 turn into zero-based lookups and fan into 4,3,2 then 4,2,1. So (-2,0,2),
        // (2,0,2) and (2,0,-2) come first, followed by (-2,0,2), (2,0,-2) and (-2,0,-2).
        assertArrayEquals(new float[]{-2, 0, 2, 2, 0, 2, 2, 0, -2, -2, 0, 2, 2, 0, -2, -2, 0, -2},
                floats(vertices, 18), 0f);
        assertArrayEquals(new float[]{0, 1, 1, 1}, floats(ReflectionHelpers.getField(model, "texCoordBuffer"), 4), 0f);
        // The first normal, looked up from index 1 of the face.
        assertArrayEquals(new float[]{0, -1, 0}, floats(ReflectionHelpers.getField(model, "normalBuffer"), 3), 0f);
    }
}
