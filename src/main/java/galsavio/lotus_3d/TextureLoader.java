/*
 * Loads bitmaps from raw resources into GL textures and binds them by resource id. Ids are queued
 * with addResourceId; then loadTextures, with a GL context current, creates one texture per id,
 * decodes each as RGB_565, uploads it with linear filtering, edge clamping and a crop rectangle,
 * and records the id-to-slot map that bindTexture uses. A null GL in the constructor leaves the
 * loader inert: loadTextures and bindTexture return at once.
 */
package galsavio.lotus_3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

class TextureLoader {

	private int[] textureIds;
	private int[] resourceIds;

	private int[] cropRect;

	private HashMap<Integer, Integer> idToIndex;
	private GL10 gl;
	private Context context;

	/**
	 * Shared by all instances; each constructor sets RGB_565 on it, which takes 16 bits per pixel.
	 */
	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	TextureLoader(GL10 gl, Context context) {

		if (gl == null)
			return;

		this.gl = gl;
		this.context = context;
		idToIndex = new HashMap<Integer, Integer>();
		cropRect = new int[4];
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	void loadTextures() {

		if (gl == null)
			return;

		// Needs at least one addResourceId call first, since resourceIds starts null.
		textureIds = new int[resourceIds.length];
		gl.glGenTextures(resourceIds.length, textureIds, 0);

		for (int index = 0; index < resourceIds.length; index++) {
			// A duplicate id maps to its last slot.
			idToIndex.put(resourceIds[index], index);

			int textureID = textureIds[index];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
			InputStream is = this.context.getResources().openRawResource(
					resourceIds[index]);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore.
				}
			}

			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// The crop starts at the bottom row with negative height, flipping it vertically; a
			// 256x128 bitmap gives {0, 128, 256, -128}.
			cropRect[0] = 0;
			cropRect[1] = bitmap.getHeight();
			cropRect[2] = bitmap.getWidth();
			cropRect[3] = -bitmap.getHeight();
			// Recycled after upload because the pixels now live in the texture and the crop uses
			// only the saved dimensions.
			bitmap.recycle();
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);

			int error = gl.glGetError();
			if (error != GL10.GL_NO_ERROR) {
				Log.w("VboCube", "Texture Load GLError: " + error);
			}
		}

	}

	void bindTexture(int resourceId) {

		if (gl == null)
			return;

		try {
			// An unknown id makes get return null, whose unboxing throws; the catch prints it and
			// the current binding stays.
			int index = idToIndex.get(resourceId);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[index]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Grows the array by one each call, copying the old ids, e.g. [5, 7] plus 9 gives [5, 7, 9].
	 */
	public void addResourceId(int id) {
		if (resourceIds == null) {
			resourceIds = new int[1];
			resourceIds[0] = id;
		} else {
			int[] ids = new int[resourceIds.length + 1];
			for (int i = 0; i < resourceIds.length; i++)
				ids[i] = resourceIds[i];
			ids[resourceIds.length] = id;
			resourceIds = ids;
		}
	}
}
