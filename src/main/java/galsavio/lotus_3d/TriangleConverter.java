package galsavio.lotus_3d;

import java.util.Vector;

class TriangleConverter {
	static Vector<Short> vertexIndices, texIndices, normalIndices;

	/**
	 * Gets a set of vertex indices eg. [0 1 2 3] returns a triangulated form of the set eg.
	 * [0 1 2 # 0 2 3] where # indicates a new triangle
	 */
	static Vector<Short> triangulateVertices(Vector<Short> vertexIndices) {
		// The result is also kept in the static field, which callers read after all three calls. A
		// later call overwrites it.
		TriangleConverter.vertexIndices = new Vector<Short>();
		for (int iterator = 1; iterator < vertexIndices.size() - 1; iterator++) {
			TriangleConverter.vertexIndices.add(vertexIndices.get(0));
			TriangleConverter.vertexIndices.add(vertexIndices.get(iterator));
			TriangleConverter.vertexIndices.add(vertexIndices.get(iterator + 1));
		}
		return TriangleConverter.vertexIndices;
	}

	/**
	 * Gets a set of texture indices eg. [0 1 2 3] returns a triangulated form of the set eg.
	 * [0 1 2 # 0 2 3] where # indicates a new triangle
	 */
	static Vector<Short> triangulateTexCoords(Vector<Short> texIndices) {

        TriangleConverter.texIndices = new Vector<Short>();
        for (int iterator = 1; iterator < texIndices.size() - 1; iterator++) {
            TriangleConverter.texIndices.add(texIndices.get(0));
            TriangleConverter.texIndices.add(texIndices.get(iterator));
            TriangleConverter.texIndices.add(texIndices.get(iterator + 1));
        }
        return TriangleConverter.texIndices;
    }

    /**
     * Gets a set of normal indices eg. [0 1 2 3] returns a triangulated form of the set eg.
     * [0 1 2 # 0 2 3] where # indicates a new triangle
     */
	static Vector<Short> triangulateNormals(Vector<Short> normalIndices) {
		TriangleConverter.normalIndices = new Vector<Short>();
			for (int iterator = 1; iterator < normalIndices.size() - 1; iterator++) {
				TriangleConverter.normalIndices.add(normalIndices.get(0));
				TriangleConverter.normalIndices.add(normalIndices.get(iterator));
				TriangleConverter.normalIndices.add(normalIndices.get(iterator + 1));
			}
		
		return TriangleConverter.normalIndices;
	}
}
