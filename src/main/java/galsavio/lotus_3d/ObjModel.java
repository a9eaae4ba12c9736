/*
 * Reads the bg.obj asset in the constructor, collecting positions, texture coordinates, normals
 * and face corners, and expands every triangle corner into its own entry in three direct,
 * native-order float buffers, with an index buffer that counts 0 to n-1. loadBuffers must then be
 * called with a live GL context: it stores that context in a static GL11 field, creates the
 * background texture and copies all four buffers into vertex buffer objects. draw depends on that
 * state, binding the texture and the objects and drawing indexCount indices as triangles.
 */
package galsavio.lotus_3d;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Loads a textured model from an .obj asset and draws it with vertex buffer
 * objects.
 */
class ObjModel implements Serializable {

	/* Context in which the model is used */
	private Context context;

	/*
	 * FloatBuffer to hold vertex information after reading them from the object
	 * file
	 */
	private FloatBuffer vertexBuffer;

	/* FloatBuffer to hold texture coordinate information */
	private FloatBuffer texCoordBuffer;

	/* FloatBuffer to hold normal vector information */
	private FloatBuffer normalBuffer;

	/* CharBuffer to hold index values */
	private CharBuffer indexBuffer;

	/*
	 * IDs of the buffers to which the actual data is copied
	 */
	private int vertexBufferId;
	private int texCoordBufferId;
	private int normalBufferId;
	private int indexBufferId;
	/**
	 * Number of indices uploaded, equal to the number of triangle corners; zero until loadBuffers
	 * runs.
	 */
	private int indexCount;

	/**
	 * Background texture, created in loadBuffers once the GL context is known and bound by draw.
	 */
	private ClampTextureLoader background;

	/** Reference to any available OpenGL ES 1.1 interface */
	private static GL11 gl = null;

	/**
	 * Internal class to hold face details
	 */
	private class FaceIndex {
		/**
		 * One triangle corner as zero-based indices into the position, texture-coordinate and
		 * normal lists.
		 */
		short vertexIndex, texCoordIndex, normalIndex;

		FaceIndex(short v, short t, short n) {
			vertexIndex = v;
			texCoordIndex = t;
			normalIndex = n;
		}
	}

	/**
	 * Parsing needs only the asset manager, so the model can be built before a GL context exists.
	 */
	ObjModel(Context context) {
		this.context = context;
		loadObj();
		Log.e("Model", "LOADED");
	}

	private void createBackground() {
		// Uses the static gl field, so loadBuffers must have assigned it first.
		this.background = new ClampTextureLoader(gl);
		this.background.loadTexture(R.drawable.bg_1024);
	}

	/**
	 * Implementation of .obj file loader and reader.
	 */
	private void loadObj() {

		try {
			AssetManager assetManager = context.getAssets();
			ArrayList<Float> vertexCoords = new ArrayList<Float>();
			ArrayList<Float> texCoords = new ArrayList<Float>();
			ArrayList<Float> normalCoords = new ArrayList<Float>();
			ArrayList<FaceIndex> faceIndex = new ArrayList<FaceIndex>();
			final InputStream objStream = assetManager.open("bg.obj");

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					objStream), 1024);
			String read = null;

			while ((read = reader.readLine()) != null) {
				// Splits on single spaces, so a doubled space yields an empty token that fails to
				// parse.
				String[] tokens = read.split(" ");

				if (tokens[0].equalsIgnoreCase("f")) {
					Vector<Short> vertexIndices, texIndices, normalIndices;
					vertexIndices = new Vector<Short>();
					texIndices = new Vector<Short>();
					normalIndices = new Vector<Short>();

					for (int i = 1; i < tokens.length; i++) {
						// Each face token must be v/t/n; indices are one-based in the file, so
						// 1/1/1 becomes corner 0,0,0. Only IOException is caught, so a token
						// lacking a part or holding a non-number throws out of the constructor.
						vertexIndices.add((short) (Short
								.valueOf(tokens[i].split("/")[0]) - 1));
						texIndices.add((short) (Short
								.valueOf(tokens[i].split("/")[1]) - 1));
						normalIndices.add((short) (Short
								.valueOf(tokens[i].split("/")[2]) - 1));
					}

					// The converted index lists are read back from TriangleConverter's static
					// fields by position, so the three must stay the same length and in step.
					TriangleConverter.triangulateVertices(vertexIndices);
					TriangleConverter.triangulateTexCoords(texIndices);
					TriangleConverter.triangulateNormals(normalIndices);

					for (int i = 0; i < TriangleConverter.vertexIndices.size(); i++) {
						short vertexIndex = TriangleConverter.vertexIndices
								.get(i);
						short texIndex = TriangleConverter.texIndices.get(i);
						short normalIndex = TriangleConverter.normalIndices
								.get(i);
						faceIndex.add(new FaceIndex(vertexIndex, texIndex,
								normalIndex));
					}

				}

				// Positions and normals take three floats and texture coordinates two, appended
				// flat, so element k starts at k*3 or k*2.
				if (tokens[0].equalsIgnoreCase("v")) {
					for (int vert = 1; vert < 4; vert++) {
						vertexCoords.add(Float.parseFloat(tokens[vert]));
					}
				}

				if (tokens[0].equalsIgnoreCase("vn")) {
					for (int norm = 1; norm < 4; norm++) {
						normalCoords.add(Float.parseFloat(tokens[norm]));
					}
				}

				if (tokens[0].equalsIgnoreCase("vt")) {
					for (int tex = 1; tex < 3; tex++) {
						texCoords.add(Float.parseFloat(tokens[tex]));
					}
				}

			}
			reader.close();

			// Sizes are corners times 4 bytes per float times components, e.g. 600 corners give
			// 7200 bytes of positions and 4800 of texture coordinates.
			ByteBuffer vBuffer = ByteBuffer.allocateDirect(faceIndex.size()
					* 4 * 3);
			vBuffer.order(ByteOrder.nativeOrder());
			vertexBuffer = vBuffer.asFloatBuffer();

			vBuffer = ByteBuffer.allocateDirect(faceIndex.size() * 4 * 2);
			vBuffer.order(ByteOrder.nativeOrder());
			texCoordBuffer = vBuffer.asFloatBuffer();

			vBuffer = ByteBuffer.allocateDirect(faceIndex.size() * 4 * 3);
			vBuffer.order(ByteOrder.nativeOrder());
			normalBuffer = vBuffer.asFloatBuffer();

			// Copies each corner's data out by index, so shared vertices are duplicated; e.g.
			// vertexIndex 2 reads positions 6, 7 and 8.
			for (int i = 0; i < faceIndex.size(); i++) {

				vertexBuffer.put(vertexCoords.get(faceIndex.get(i).vertexIndex
						* 3 + 0));
				vertexBuffer.put(vertexCoords.get(faceIndex.get(i).vertexIndex
						* 3 + 1));
				vertexBuffer.put(vertexCoords.get(faceIndex.get(i).vertexIndex
						* 3 + 2));

				texCoordBuffer.put(texCoords.get(faceIndex.get(i).texCoordIndex
						* 2 + 0));
				texCoordBuffer.put(texCoords.get(faceIndex.get(i).texCoordIndex
						* 2 + 1));

				normalBuffer.put(normalCoords
						.get(faceIndex.get(i).normalIndex * 3 + 0));
				normalBuffer.put(normalCoords
						.get(faceIndex.get(i).normalIndex * 3 + 1));
				normalBuffer.put(normalCoords
						.get(faceIndex.get(i).normalIndex * 3 + 2));
			}
			// Indices are 16-bit chars matching GL_UNSIGNED_SHORT in draw, so the model can
			// address at most 65536 corners.
			indexBuffer = CharBuffer.allocate(faceIndex.size());
			for (int i = 0; i < faceIndex.size(); i++) {
				indexBuffer.put((char) i);
			}

			((Buffer) vertexBuffer).position(0);
			((Buffer) texCoordBuffer).position(0);
			((Buffer) normalBuffer).position(0);
			((Buffer) indexBuffer).position(0);

		} catch (IOException e) {
			// A missing asset or read error only prints the trace and leaves the buffers null, so
			// loadBuffers fails on them later.
			e.printStackTrace();
		}

	}

	/**
	 * Draws the textured model from its vertex buffer objects.
	 */
	void draw() {

		// Push and pop keep the caller's matrix unchanged. Each pointer call uses the buffer bound
		// at that moment, so offset 0 is the start of that object; gl and background come from
		// loadBuffers, which must have run.
		gl.glPushMatrix();

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

		background.bind();
		
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);

		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount,
				GL10.GL_UNSIGNED_SHORT, 0);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		
		gl.glPopMatrix();

	}

	/**
	 * Method to create the background texture and load buffer data into
	 * vertex buffer objects. Once the data is loaded, it can be reused without
	 * again copying the data. Note that if the data changed, this method needs
	 * to be called again.
	 * 
	 * @param gl
	 *            reference to the GL context
	 */
	void loadBuffers(GL10 gl) {

		if (gl == null)
			return;

		// Assigned before createBackground, which reads this static field; it is shared by every
		// instance.
		this.gl = (GL11) gl;

		createBackground();
		int[] buffers = new int[1];

		// Each upload sizes its data as capacity times 4 bytes per float, or 2 per index char.
		this.gl.glGenBuffers(1, buffers, 0);
		vertexBufferId = buffers[0];
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
				vertexBuffer, GL11.GL_STATIC_DRAW);
		
		this.gl.glGenBuffers(1, buffers, 0);
		normalBufferId = buffers[0];
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
		this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4,
				normalBuffer, GL11.GL_STATIC_DRAW);
		
		this.gl.glGenBuffers(1, buffers, 0);
		texCoordBufferId = buffers[0];
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
		this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4,
				texCoordBuffer, GL11.GL_STATIC_DRAW);

		// Unbinding keeps later client-side array pointers from reading this object.
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		this.gl.glGenBuffers(1, buffers, 0);
		indexBufferId = buffers[0];
		this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER,
				indexBuffer.capacity() * 2, indexBuffer, GL11.GL_STATIC_DRAW);
		this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

		// One index per corner, e.g. 200 triangles give 600.
		indexCount = indexBuffer.capacity();
	}

}
