/*
 * Declares a hook that takes a GL object and returns one to use instead.
 */
package galsavio.lotus_3d;

import javax.microedition.khronos.opengles.GL;

interface GlWrapper {
    GL wrap(GL gl);
}
