/*
 * Parses the OBJ mesh in the asset "lotus.obj" when the object is built, flattening it so that
 * every face corner gets its own position, texture coordinate and normal in direct native-order
 * buffers, with an index buffer that just counts 0, 1, 2 and so on. Calls must run in order: the
 * constructor needs only a Context; uploadToGpu then needs a live GL11 context, loads the texture
 * and copies the buffers into GL buffer objects; draw reuses the gl reference, texture and buffer
 * ids that uploadToGpu stored to render the corners as triangles.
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

public class LotusModel implements Serializable {

    private Context context;
    private GL11 gl;
    /**
     * Filled in loadModel with one entry per face corner: three floats per corner here, two in
     * texCoordBuffer and three in normalBuffer, so all three stay in step by corner number.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer normalBuffer;
    /**
     * Heap buffer of 16-bit unsigned values used as GL_UNSIGNED_SHORT indices; position i holds i.
     */
    private CharBuffer indexData;
    /**
     * GL buffer names, all zero until uploadToGpu generates them.
     */
    private int vertexBufferId;
    private int indexBufferId;
    private int indexCount;
    private int normalBufferId;
    private int texCoordBufferId;

    /**
     * Parses the mesh on the calling thread and touches no GL state; if reading the asset throws
     * IOException, the trace is printed and the buffers stay null.
     */
    public LotusModel(Context context){
        this.context=context;
        loadModel();
        Log.e("Model","LOADED");
    }

    private RepeatTextureLoader texture;

    /**
     * Uses the gl field, so it can run only after uploadToGpu has assigned it.
     */
    private void loadTexture() {
        texture=new RepeatTextureLoader(gl);
        texture.loadTexture(R.drawable.lotus_1024);
    }


    // Vertex, texture and normal indices of one face corner
    private class Face {

        /**
         * Takes the normal index before the texture index, the reverse of the field order, and the
         * call in loadModel passes them in that order.
         */
        Face(short vIndex, short vNorm, short vTex){
            vertexIndex = vIndex;
            texIndex = vTex;
            normalIndex = vNorm;
        }
        short vertexIndex;
        short texIndex;
        short normalIndex;
    }

    private void loadModel() {
        try {
            AssetManager am = context.getAssets();

            ArrayList<Float> vertices = new ArrayList<>();
            ArrayList<Float> textureVertices = new ArrayList<>();
            ArrayList<Float> normalVertices = new ArrayList<>();
            ArrayList<Face> faces = new ArrayList<>();
            // Each line is split on single spaces, so records must separate fields by exactly one
            // space and carry at least the counts of numbers read below.
            BufferedReader r = new BufferedReader(new InputStreamReader(am.open("lotus.obj")), 1024);
            while (true) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                String[] params = line.split(" ");
                // "v x y z" appends three floats, so vertex k sits at positions 3k to 3k+2 of
                // vertices.
                if (params[0].equalsIgnoreCase("v"))
                {
                    for (int i = 1; i < 4; i++) {
                        vertices.add(Float.parseFloat(params[i]));
                    }
                }
                if (params[0].equalsIgnoreCase("vn"))
                {
                    for (int i = 1; i < 4; i++) {
                        normalVertices.add(Float.parseFloat(params[i]));
                    }
                }
                // Only u and v are kept, matching the two floats per corner used later.
                if (params[0].equalsIgnoreCase("vt"))
                {
                    for (int i = 1; i < 3; i++) {
                        textureVertices.add(Float.parseFloat(params[i]));
                    }
                }
                // Each token must have the form v/vt/vn with all three present; OBJ indices start
                // at 1, so "f 1/2/3 4/5/6 7/8/9" gives vertex indices 0, 3, 6, texture indices 1,
                // 4, 7 and normal indices 2, 5, 8, each limited to the short range.
                if (params[0].equalsIgnoreCase("f"))
                {
                    Vector<Short> vIndices = new Vector<>();
                    Vector<Short> vtIndices = new Vector<>();
                    Vector<Short> vnIndices = new Vector<>();
                    for (int i = 1; i < params.length; i++) {
                        vIndices.add((short) (Short.valueOf(params[i].split("/")[0]) - 1));
                        vtIndices.add((short) (Short.valueOf(params[i].split("/")[1]) - 1));
                        vnIndices.add((short) (Short.valueOf(params[i].split("/")[2]) - 1));
                    }
                    TriangleConverter.triangulateVertices(vIndices);
                    TriangleConverter.triangulateTexCoords(vtIndices);
                    TriangleConverter.triangulateNormals(vnIndices);
                    // Reads the static lists left by the three TriangleConverter calls in step,
                    // position j of each giving one corner; draw later consumes the corners in
                    // threes as triangles.
                    for (int j = 0; j < TriangleConverter.vertexIndices.size(); j++) {
                        short vertexIndex = TriangleConverter.vertexIndices.get(j);
                        short texIndex = TriangleConverter.texIndices.get(j);
                        short normalIndex = TriangleConverter.normalIndices.get(j);
                        faces.add(new Face(vertexIndex, normalIndex, texIndex));
                    }
                }
            }
            r.close();
            ByteBuffer buffer;

            // Three floats of four bytes per corner, so 300 corners take 3600 bytes; native byte
            // order is what GL expects when it reads this memory.
            buffer = ByteBuffer.allocateDirect(3 * 4 * faces.size());
            buffer.order(ByteOrder.nativeOrder());
            vertexBuffer = buffer.asFloatBuffer();

            buffer = ByteBuffer.allocateDirect(2 * 4 * faces.size());
            buffer.order(ByteOrder.nativeOrder());
            texCoordBuffer = buffer.asFloatBuffer();

            buffer = ByteBuffer.allocateDirect(3 * 4 * faces.size());
            buffer.order(ByteOrder.nativeOrder());
            normalBuffer = buffer.asFloatBuffer();


            // Copies each corner's attributes out of the shared lists: a vertex index of 5 pulls
            // floats 15, 16 and 17, a texture index of 5 pulls floats 10 and 11.
            for (int i = 0; i < faces.size(); i++) {

                vertexBuffer.put(vertices.get(faces.get(i).vertexIndex * 3));
                vertexBuffer.put(vertices.get(faces.get(i).vertexIndex * 3 + 1));
                vertexBuffer.put(vertices.get(faces.get(i).vertexIndex * 3 + 2));

                texCoordBuffer.put(textureVertices.get(faces.get(i).texIndex * 2));
                texCoordBuffer.put(textureVertices.get(faces.get(i).texIndex * 2 + 1));

                normalBuffer.put(normalVertices.get(faces.get(i).normalIndex * 3));
                normalBuffer.put(normalVertices.get(faces.get(i).normalIndex * 3 + 1));
                normalBuffer.put(normalVertices.get(faces.get(i).normalIndex * 3 + 2));
            }

            // Because every corner is already its own entry, the indices are just 0 to n-1;
            // casting i to char keeps only its low 16 bits, so the values stay distinct only up to
            // 65536 corners.
            indexData = CharBuffer.allocate(faces.size());

            for (int i = 0; i < faces.size(); i++) {
                indexData.put((char) i);
            }

            // The puts advanced each position to the end; rewinding lets glBufferData read from
            // the start.
            vertexBuffer.position(0);
            texCoordBuffer.position(0);
            normalBuffer.position(0);
            indexData.position(0);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if gl10 is null; otherwise the cast requires an implementation that supports
     * GL11.
     */
    void uploadToGpu(GL10 gl10){
        if (gl10 == null) {
            return;
        }
        gl=(GL11)gl10;
        loadTexture();
        int buffers[] = new int[1];
        gl.glGenBuffers(1, buffers, 0);
        vertexBufferId = buffers[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
        // Sizes are in bytes: four per float here and for normals and texture coordinates, two per
        // char for the index buffer.
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,
                vertexBuffer.capacity() * 4, vertexBuffer,
                GL11.GL_STATIC_DRAW);

        gl.glGenBuffers(1, buffers, 0);
        normalBufferId = buffers[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,
                normalBuffer.capacity() * 4, normalBuffer,
                GL11.GL_STATIC_DRAW);

        gl.glGenBuffers(1, buffers, 0);
        texCoordBufferId = buffers[0];
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,
                texCoordBuffer.capacity() * 4, texCoordBuffer,
                GL11.GL_STATIC_DRAW);

        // Unbinding means later pointer calls elsewhere are not read as offsets into this buffer.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

        gl.glGenBuffers(1, buffers, 0);
        indexBufferId = buffers[0];

        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity()
                * 2, indexData, GL11.GL_STATIC_DRAW);

        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

        indexCount = indexData.capacity();

    }

    /**
     * The null check only guards entry; every call goes through the gl field stored by
     * uploadToGpu, so draw must follow it.
     */
    void draw(GL10 gl10){
        if (gl10==null) {
            return;
        }
        gl.glPushMatrix();
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        texture.bind();
        // Each pointer call takes offset 0 into whichever buffer is bound at that moment, so every
        // bind must come directly before its pointer call.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);

        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
        gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);

        // Indices come from the bound element buffer at offset 0, read as unsigned shorts to match
        // the two-byte chars uploaded.
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount,
                GL10.GL_UNSIGNED_SHORT, 0);

        // Client arrays are switched off again, while GL_TEXTURE_2D and the buffer bindings remain
        // as set here.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

        gl.glPopMatrix();

    }

}
