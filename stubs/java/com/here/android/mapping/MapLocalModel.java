// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.Image;

/**
 * A textured mesh placed at an anchor coordinate, sized in metres.
 */
public class MapLocalModel extends MapObject {
	private LocalMesh m_mesh;
	private Image m_texture;
	private GeoCoordinate m_anchor;
	private float m_yaw;
	private float m_scale = 1;
	private boolean m_dynamicScaling;

	MapLocalModel() {
		super(MapObjectType.LOCAL_MODEL);
	}

	public void setMesh(LocalMesh mesh) {
		m_mesh = mesh;
	}

	public LocalMesh getMesh() {
		return m_mesh;
	}

	public void setTexture(Image texture) {
		m_texture = texture;
	}

	public Image getTexture() {
		return m_texture;
	}

	public void setAnchor(GeoCoordinate anchor) {
		m_anchor = anchor;
	}

	public GeoCoordinate getAnchor() {
		return m_anchor;
	}

	public void setYaw(float yaw) {
		m_yaw = yaw;
	}

	public void setScale(float scale) {
		m_scale = scale;
	}

	public void setDynamicScalingEnabled(boolean enabled) {
		m_dynamicScaling = enabled;
	}
}
