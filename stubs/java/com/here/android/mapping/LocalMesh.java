// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Triangles of a 3D model: vertices, their texture coordinates and the vertex indices.
 */
public class LocalMesh {
	private FloatBuffer m_vertices;
	private FloatBuffer m_textureCoordinates;
	private IntBuffer m_vertexIndices;

	public void setVertices(FloatBuffer vertices) {
		m_vertices = vertices;
	}

	public void setTextureCoordinates(FloatBuffer coordinates) {
		m_textureCoordinates = coordinates;
	}

	public void setVertexIndices(IntBuffer indices) {
		m_vertexIndices = indices;
	}
}
