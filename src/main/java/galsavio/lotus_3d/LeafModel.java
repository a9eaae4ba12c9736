/*
 * Parses the leaves.obj asset into flat vertex, texture-coordinate and normal arrays, uploads them
 * to OpenGL ES 1.1 buffer objects, and draws them as textured triangles. The constructor only
 * parses, so it can run without a GL context. uploadBuffers must then be called with a live
 * context before draw, because it stores the GL11 handle and the texture loader that draw uses.
 * Each triangle corner is unrolled into its own vertex, so the index buffer simply counts 0, 1, 2
 * and on. The buffers and buffer ids are static, so all instances share them and a newly built
 * instance replaces them.
 */
package galsavio.lotus_3d;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class LeafModel implements Serializable
{
	/**
	 * These are direct, native-ordered buffers with one entry per corner. Their positions are
	 * rewound to zero after filling, because they are read from their current position.
	 */
	private static FloatBuffer vertexBuffer, texBuffer, normalBuffer;
	private static CharBuffer indexBuffer;
	/**
	 * These are buffer object names from glGenBuffers, and they stay zero until uploadBuffers
	 * runs.
	 */
	private static int vertexBufferId, texBufferId, normalBufferId, indexBufferId;
	/**
	 * This is the number of corners passed to glDrawElements, set only by uploadBuffers.
	 */
	private int indexCount;
	private Context context;
	private TextureLoader texture;
	/**
	 * This handle is set by uploadBuffers, and draw and loadTexture use it rather than draw's own
	 * argument.
	 */
	private GL11 gl;

	// Loads the leaves model from the assets
	public LeafModel(Context context)
	{
		this.context = context;
		loadModel();
		Log.e("Model", "LOADED");
	}

	/**
	 * gl must already be assigned, since TextureLoader receives it; uploadBuffers calls this right
	 * after that assignment.
	 */
	private void loadTexture()
	{
		texture = new TextureLoader(gl, context); 
		texture.addResourceId(R.drawable.leaves_1024);
		texture.loadTextures();
	}

	// Vertex, texture and normal indices of one face corner
	private class Face
	{
		Face(short vertexIndex, short texIndex, short normalIndex) 
		{
			this.vertexIndex = vertexIndex;
			this.texIndex = texIndex;
			this.normalIndex = normalIndex;
		}

		short vertexIndex, texIndex, normalIndex;
	}

	/**
	 * Reads the file in one pass. v lines (3 floats), vt lines (2) and vn lines (3) go into flat
	 * lists, and f lines become triangulated corners. Every corner is then expanded into the
	 * direct buffers. An IOException can only arise before the buffers are allocated, so it is
	 * printed and leaves them as they were.
	 */
	private void loadModel()
	{
		try
		{
			AssetManager am = context.getAssets();

			ArrayList<Float> vertices = new ArrayList<Float>();
			ArrayList<Float> texCoords = new ArrayList<Float>();
			ArrayList<Float> normals = new ArrayList<Float>();
			ArrayList<Face> faces = new ArrayList<Face>();

			BufferedReader file = new BufferedReader(new InputStreamReader(am.open(
					"leaves.obj")), 1024);

			String line;
			while ((line = file.readLine()) != null)
			{
				// Splitting is on single spaces, so repeated spaces yield empty parts.
				// Float.parseFloat rejects those with a NumberFormatException, which the
				// IOException handler does not catch.
				String[] parts = line.split(" ");

				if (parts[0].equalsIgnoreCase("v")) // Vertices
					for (int i = 1; i < 4; i++)
						vertices.add(Float.parseFloat(parts[i]));

				if (parts[0].equalsIgnoreCase("vn"))// Vertex Normals
					for (int i = 1; i < 4; i++)
						normals.add(Float.parseFloat(parts[i]));

				if (parts[0].equalsIgnoreCase("vt"))// Texture Coordinates
					for (int i = 1; i < 3; i++)
						texCoords.add(Float.parseFloat(parts[i]));

				if (parts[0].equalsIgnoreCase("f"))// Faces (vertex indices)
				{
					Vector<Short> vInd = new Vector<Short>(), 
								vTInd = new Vector<Short>(), 
								vNInd = new Vector<Short>(); 
					for (int i = 1; i < parts.length; i++)
					{
						// Each face token must have the full v/vt/vn form. OBJ indices are
						// 1-based, so 1 becomes 0, and Short.valueOf limits indices to 32767.
						vInd.add((short) (Short.valueOf(parts[i].split("/")[0]) - 1));
						vTInd.add((short) (Short.valueOf(parts[i].split("/")[1]) - 1));
						vNInd.add((short) (Short.valueOf(parts[i].split("/")[2]) - 1));
					}

					// Triangulates the faces if they are not triangles
					TriangleConverter.triangulateVertices(vInd);
					TriangleConverter.triangulateTexCoords(vTInd);
					TriangleConverter.triangulateNormals(vNInd);

					// The converter returns its results through static vectors, so they are read
					// here before the next f line overwrites them. For example, f 1/1/1 2/2/2
					// 3/3/3 4/4/4 gives vertex indices 0,1,2,3, which become 0,1,2,0,2,3 and add
					// six corners.
					for (int i = 0; i < TriangleConverter.vertexIndices.size(); i++)
						faces.add(new Face(TriangleConverter.vertexIndices.get(i),
								TriangleConverter.texIndices.get(i),
								TriangleConverter.normalIndices.get(i)));

				}
			}
			file.close();
			// Each corner takes four bytes per float, so six corners need 6*4*3 = 72 bytes of
			// positions. Native byte order lets the GL read the floats as written.
			ByteBuffer vbuffer = ByteBuffer.allocateDirect(faces.size() * 4 * 3);
			vbuffer.order(ByteOrder.nativeOrder());
			vertexBuffer = vbuffer.asFloatBuffer();

			ByteBuffer tbuffer = ByteBuffer.allocateDirect(faces.size() * 4 * 2);
			tbuffer.order(ByteOrder.nativeOrder());
			texBuffer = tbuffer.asFloatBuffer();

			ByteBuffer nbuffer = ByteBuffer.allocateDirect(faces.size() * 4 * 3);
			nbuffer.order(ByteOrder.nativeOrder());
			normalBuffer = nbuffer.asFloatBuffer();

			// Copies the referenced attributes for each corner. Vertex index 5 reads floats 15, 16
			// and 17 of the flat list, and texture index 5 reads floats 10 and 11.
			for (int i = 0; i < faces.size(); i++)
			{
				// XYZ
				vertexBuffer.put(vertices.get((faces.get(i).vertexIndex * 3)));
				vertexBuffer.put(vertices.get((faces.get(i).vertexIndex * 3) + 1));
				vertexBuffer.put(vertices.get((faces.get(i).vertexIndex * 3) + 2));

				texBuffer.put(texCoords.get((faces.get(i).texIndex * 2)));
				texBuffer.put(texCoords.get((faces.get(i).texIndex * 2) + 1));

				normalBuffer.put(normals.get((faces.get(i).normalIndex * 3)));
				normalBuffer.put(normals.get((faces.get(i).normalIndex * 3) + 1));
				normalBuffer.put(normals.get((faces.get(i).normalIndex * 3) + 2));
			}
			
			// Set the index buffer for each vertex
			indexBuffer = CharBuffer.allocate(faces.size());
			// Corners are already unrolled, so index i points at corner i. char is unsigned
			// 16-bit, matching GL_UNSIGNED_SHORT, which caps the model at 65536 corners.
			for (int i = 0; i < faces.size(); i++)
			{
				indexBuffer.put((char) i);
			}
			// ensure the buffers are in the proper beginning place
			vertexBuffer.position(0);
			texBuffer.position(0);
			normalBuffer.position(0);
			indexBuffer.position(0);

		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}
	
	/**
	 * A null gl returns before anything is uploaded, and the cast needs a GL11-capable context.
	 * Sizes given to glBufferData are the capacity times 4 bytes for floats, and times 2 for the
	 * 16-bit indices.
	 */
	void uploadBuffers(GL10 gl)
	{
		if (gl == null)
			return;
		// This is stored before loadTexture runs, because loadTexture hands it to TextureLoader.
		this.gl = (GL11)gl;
    	loadTexture();
		
		int[] temp_buffer = new int[1];
		this.gl.glGenBuffers(1, temp_buffer, 0);
		vertexBufferId = temp_buffer[0];
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer,
				GL11.GL_STATIC_DRAW);

		this.gl.glGenBuffers(1, temp_buffer, 0);
		normalBufferId = temp_buffer[0];
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
		this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4, normalBuffer,
				GL11.GL_STATIC_DRAW);

		this.gl.glGenBuffers(1, temp_buffer, 0);
		texBufferId = temp_buffer[0];
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texBufferId);
		this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, texBuffer.capacity() * 4, texBuffer,
				GL11.GL_STATIC_DRAW);

		// Unbinding here means later client-array calls read from memory rather than from this
		// buffer.
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		this.gl.glGenBuffers(1, temp_buffer, 0);
		indexBufferId = temp_buffer[0];
		this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer,
				GL11.GL_STATIC_DRAW);
		this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

		// This equals the corner count, since the index buffer holds one entry per corner.
		indexCount = indexBuffer.capacity();
		
	}
	

	/**
	 * Send model to screen
	 */
	void draw(GL10 gl)
	{
		// Only a null argument returns early. Drawing uses the handle stored by uploadBuffers, so
		// that method must have run first.
		if (gl == null)
			return;
		this.gl.glPushMatrix();
		// Point to our buffers

		this.gl.glEnable(GL10.GL_TEXTURE_2D);
		// Enable the vertex, texture and normal state
		this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		this.gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

		texture.bindTexture(R.drawable.leaves_1024);

		// Each pointer call uses offset 0 in whichever array buffer is bound at that moment, so
		// each bind must come directly before its pointer call.
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texBufferId);
		this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
		this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
		
		this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
		this.gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);

		this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Draws indexCount corners as triangles, three per triangle, taking indices from offset 0
		// of the bound element buffer.
		this.gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
		// Disable the client state before leaving
		this.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		this.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		this.gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		this.gl.glPopMatrix();

	}

}
