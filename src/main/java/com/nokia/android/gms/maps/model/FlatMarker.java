package com.nokia.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.Image;
import com.here.android.mapping.LocalMesh;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapLocalModel;
import com.here.android.mapping.MapMarker;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Draws a bitmap as a textured quad lying flat on the map, in a local model anchored at a
 * coordinate.
 */
class FlatMarker {
   
	// static definition of our Z controller 
	static final float MAX_Z = 0.2f;
	static final float MIN_Z_STEP= 0.002f;
	/**
	 * Shared by every newly created model and updated without synchronization.
	 */
	static float s_z_step = 0;
	
	// pixel size is proportional to the real world size
	static final float PIXELS_TO_UNIT = 0.1f;
	// starting Z.
	static final float INITIAL_Z = 0;
	
	private MapLocalModel m_localModel;
	private Bitmap m_bmp;
	private PointF m_anchor; // image anchor
	private float m_z;

	FlatMarker(MapMarker marker, MapLocalModel model, Bitmap bmp) {
		if (null == model)
		{
			// create the local model
			m_localModel = MapFactory.createMapLocalModel();
			
			// local model setup
			m_z = s_z_step;
			// Each new model takes the next Z offset, 0, 0.002, 0.004, and so on; after about 100
			// markers it passes 0.2 and restarts at 0.
			s_z_step += MIN_Z_STEP;
			// the z offset wraps around after MAX_Z / MIN_Z_STEP markers
			if (s_z_step > MAX_Z)
				s_z_step = INITIAL_Z;
		}
		else
		{
			// A supplied model keeps m_z at its default of 0.
			m_localModel = model;
		}

		m_localModel.setDynamicScalingEnabled(true);
		
		// Image (texture) setup
		m_bmp = bmp;
		Image img = MapFactory.createImage();
		img.setBitmap(m_bmp);
		m_localModel.setTexture(img);
		
		// board setup
		LocalMesh mesh = MapFactory.createLocalMesh();
		// Two triangles, 0-1-2 and 2-1-3, over corners ordered top-left, top-right, bottom-left,
		// bottom-right.
		IntBuffer indices = IntBuffer.allocate(6);
		indices.put(0);
		indices.put(1);
		indices.put(2);
		indices.put(2);
		indices.put(1);
		indices.put(3);
		mesh.setVertexIndices(indices);
		FloatBuffer uvs = FloatBuffer.allocate(8);
		// texture coordinates of the four corners
		uvs.put(new float[] { 0.0f, 0.0f, 
				1.0f, 0.0f, 
				0.0f, 1.0f, 
				1.0f, 1.0f,});
		mesh.setTextureCoordinates(uvs);
		setAnchor(new PointF(0.0f, 0.0f),mesh,m_z); // anchor at the top-left corner
		m_localModel.setMesh(mesh);

	}
	
	/*package*/ MapLocalModel getModel()
	{
		return m_localModel;
	}

	void setRotation(float rotation) {
		m_localModel.setYaw(rotation);
	}
    
	/**
	 * Rebuilds the vertices on the current mesh with this marker's Z offset, then sets the mesh
	 * again.
	 */
	void setAnchor(PointF new_anchor)
	{
		LocalMesh mesh = m_localModel.getMesh();
		setAnchor(new_anchor, mesh, m_z);
		m_localModel.setMesh(mesh);
	}
	    
	private void setAnchor(PointF new_anchor, LocalMesh mesh, float z) {
		// Store anchor
		m_anchor = new PointF(new_anchor.x, new_anchor.y);

		// A 64x32 bitmap gives a quad 6.4 wide and 3.2 high.
		float w = m_bmp.getWidth() * PIXELS_TO_UNIT;
		float h = m_bmp.getHeight() * PIXELS_TO_UNIT;
		float u = new_anchor.x;
		float v = new_anchor.y;
		
		// calculate center coordinate in meters, based on anchor coordinate 
		float anchor_east = (float) ((u - 0.5) * w);
		// Anchor (0.5, 0.5) gives zero offsets and centers the quad; (0, 0) gives -w/2 east and
		// h/2 north, putting the top-left corner at the position.
		float anchor_north = (float) ((0.5 - v) * h);
		
		// publish vertices
		FloatBuffer vertices = FloatBuffer.allocate(12);
		// S coord  [0..0.5..1]
		// T coord  [0..0.5..1]
		vertices.put(-w/2.0f  - anchor_east);
		vertices.put(h/2.0f  - anchor_north);
		vertices.put(z); //(0,0)
		vertices.put(w/2.0f  - anchor_east);
		vertices.put(h/2.0f  - anchor_north);
		vertices.put(z); //(1,0)
		vertices.put(-w/2.0f  - anchor_east);
		vertices.put(-h/2.0f  - anchor_north);
		vertices.put(z); //(0,1)
		vertices.put(w/2.0f - anchor_east);
		vertices.put(-h/2.0f  - anchor_north);
		vertices.put(z); //(1,1)
		mesh.setVertices(vertices);
	}
	
	void setBitmap(Bitmap bmp)
	{
		m_bmp = bmp;
		// The existing texture image is reused and given the new bitmap.
		Image img = m_localModel.getTexture();
		img.setBitmap(m_bmp);
		m_localModel.setTexture(img);
		
		// re-calculate anchor.
		// this is essential to keep last known anchor value when we update marker icon.
		setAnchor(m_anchor);
	}
	
	// scale by the cosine of the latitude
	double scalefactor(double latitude) {
		double rad_lat = Math.toRadians(latitude);
		return Math.cos(rad_lat);
	}
	
	void setPosition(GeoCoordinate coordinates)
	{
		// position the mark on the globe via the anchor coordinates
		m_localModel.setAnchor(coordinates);
		// Scale is cos(latitude): 1 at the equator, 0.5 at 60 degrees.
		m_localModel.setScale((float)scalefactor(coordinates.getLatitude()));
	}
	
	void setVisible(boolean visible)
	{
		m_localModel.setVisible(visible);
	}

}
