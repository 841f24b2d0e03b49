/*
 * Shows an image as a flat textured rectangle on a map, built as a map local model whose size,
 * anchor, rotation, transparency, order and visibility come from a GroundOverlayOptions. Each
 * setter updates the options at once, then posts a MapEvent to the shared MapEventQueue that
 * applies the change to the model. Changes to the image, size, bounds or transparency rebuild the
 * mesh and texture by removing and re-adding the same model. A null model means the overlay was
 * removed or cleared, so events queued later leave it alone.
 */
package com.nokia.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.here.android.common.Image;
import com.here.android.mapping.LocalMesh;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapLocalModel;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapOverlayType;
import com.here.android.mapping.MapView;
import com.here.android.restricted.mapping.Map;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

/**
 * A GroundOverlay is an image that is fixed to a map.
 * It is described by an instance of {@link GroundOverlayOptions}.
 * 
 * Instances are implemented using {@link MapLocalModel}. The image for the overlay is put on
 * texture of a flat mesh, which may be rotated.
 * 
 */
public class GroundOverlay {
    protected MapView m_mapView;
    protected GroundOverlayOptions m_options;
    /**
     * Created once and reused by every rebuild; doAddOverlay writes new vertex and index buffers
     * into it each time.
     */
    private LocalMesh m_mesh;
    private MapLocalModel m_mapLocalModel;
    private MapEventQueue mQueue = MapEventQueue.getInstance();

    /**
     * Hands the model to the caller for removal and drops the reference, so recreate and queued
     * setters no longer touch or re-add it.
     */
    protected void collectMapObjectsForClear(List<MapObject> objectList) {
        if (m_mapLocalModel != null) {
            objectList.add(m_mapLocalModel);
        }
        m_mapLocalModel = null;
    }

    private Map map() {
        return ((Map) this.m_mapView.getMap());
    }

    /**
     * A null argument makes doAddOverlay create a new model instead of reusing one.
     */
    protected void addOverlay() {
        mQueue.post(new MapEvent(m_mapView) {
            public void run(Object obj, Map map) {
                doAddOverlay(null);
            };
        });
    }

    /**
     * Rebuilds every model property from m_options; recreate passes the old model so its texture
     * Image is reused.
     */
    private void doAddOverlay(MapLocalModel mapLocalModel) {
        Bitmap bmp = m_options.getImage().m_bitmap;
        if (mapLocalModel == null) {
            m_mapLocalModel = MapFactory.createMapLocalModel();
        }
        else {
            m_mapLocalModel = mapLocalModel;
        }
        // Opaque overlays keep the descriptor's bitmap; otherwise a faded copy is drawn.
        if (m_options.getTransparency() != 0) {
            bmp = setTransparency(bmp, m_options.getTransparency());
        }
        Image image = m_mapLocalModel.getTexture();
        if (image == null) {
            image = MapFactory.createImage();
        }
        image.setBitmap(bmp);
        m_mapLocalModel.setTexture(image);
        m_mapLocalModel.setDynamicScalingEnabled(false);
        LatLng pos = m_options.getLocation();
        // When the options were set from bounds, the anchor is the point at (u, v) inside those
        // bounds.
        if (pos == null) {
            pos = m_options.getAnchor();
        }
        m_mapLocalModel.setAnchor(MapFactory.createGeoCoordinate(pos.latitude, pos.longitude));
        m_mapLocalModel.setOverlayType(MapOverlayType.ROAD_OVERLAY);
        if (m_mesh == null) {
            m_mesh = MapFactory.createLocalMesh();
        }
        // Two triangles, 0-1-2 and 2-1-3, cover the quad whose four vertices are written below as
        // top-left, top-right, bottom-left, bottom-right.
        IntBuffer intBuf = IntBuffer.allocate(6);
        intBuf.put(0);
        intBuf.put(1);
        intBuf.put(2);
        intBuf.put(2);
        intBuf.put(1);
        intBuf.put(3);
        m_mesh.setVertexIndices(intBuf);
        float w = m_options.getWidth();
        float h = m_options.getHeight();
        float u = m_options.getAnchorU();
        float v = m_options.getAnchorV();
        // offset of anchor
        float anchor_east = (float)((u - 0.5) * w);
        float anchor_north = (float)((0.5 - v) * h);
        // Each vertex is east, north, up, with up always 0.
        FloatBuffer floatBuf = FloatBuffer.allocate(12);
        floatBuf.put(-w / 2 - anchor_east);
        floatBuf.put(h / 2 - anchor_north);
        floatBuf.put(0f);

        floatBuf.put(w / 2 - anchor_east);
        floatBuf.put(h / 2 - anchor_north);
        floatBuf.put(0f);

        floatBuf.put(-w / 2 - anchor_east);
        floatBuf.put(-h / 2 - anchor_north);
        floatBuf.put(0f);

        floatBuf.put(w / 2 - anchor_east);
        floatBuf.put(-h / 2 - anchor_north);
        floatBuf.put(0f);

        m_mesh.setVertices(floatBuf);
        // Texture (0, 0) is the image's top-left and matches vertex 0, so the image is not
        // flipped.
        FloatBuffer textCoord = FloatBuffer.allocate(8);
        float[] floatArray = {
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f
        };
        textCoord.put(floatArray);
        m_mesh.setTextureCoordinates(textCoord);
        m_mapLocalModel.setMesh(m_mesh);
        // Yaw turns the mesh about its origin, which is the anchor.
        m_mapLocalModel.setYaw(m_options.getBearing());
        m_mapLocalModel.setVisible(m_options.isVisible());
        // The float z-index is scaled to an int; 1.5 becomes 1500, and steps below 0.001 are lost.
        m_mapLocalModel.setZIndex((int) (m_options.getZIndex() * 1000));
        map().addMapObject(m_mapLocalModel);
    }

    protected void removeGroundOverlay() {
        // Nulling the model after removal makes recreate skip the overlay from then on.
        if ((map() != null) && (m_mapLocalModel != null)) {
            map().removeMapObject(m_mapLocalModel);
            m_mapLocalModel = null;
        }
    }

    public void remove() {
        mQueue.post(new MapEvent(m_mapView) {
            public void run(Object obj, Map map) {
                removeGroundOverlay();
            };
        });
    }

    public String getId() {
        // Derived from hashCode, which depends on the options, so the id changes when a setter
        // changes them.
        return Integer.toString(this.hashCode());
    }

    public void setPosition(LatLng position) {
        // Resets the stored height to NO_DIMENSION and throws IllegalStateException if bounds were
        // set; the queued event only moves the anchor.
        m_options.position(position, this.getWidth());
        mQueue.post(new MapEvent(m_mapView, position) {
            public void run(Object obj, Map map) {
                LatLng pos = (LatLng) obj;
                if (m_mapLocalModel != null) {
                    m_mapLocalModel.setAnchor(MapFactory.createGeoCoordinate(pos.latitude, pos.longitude));
                }
            };
        });
    }

    public LatLng getPosition() {
        return m_options.getLocation();
    }

    private void recreate() {
        mQueue.post(new MapEvent(m_mapView) {
            public void run(Object obj, Map map) {
                // Read inside the event, so a remove or clear queued earlier wins and nothing is
                // re-added.
                MapLocalModel mapLocalModel = m_mapLocalModel;
                if (mapLocalModel == null) {
                    return; // removed or cleared: not added again
                }
                removeGroundOverlay();
                doAddOverlay(mapLocalModel);
            };
        });
    }

    /**
     * Height then follows the image aspect ratio: a 200x100 bitmap at width 50 gives height 25.
     */
    public void setDimensions(float width) {
        m_options.position(getPosition(), width);
        recreate();
    }

    public void setDimensions(float width, float height) {
        m_options.position(getPosition(), width, height);
        recreate();
    }

    public float getWidth() {
        return m_options.getWidth();
    }

    public float getHeight() {
        return m_options.getHeight();
    }

    /**
     * Throws IllegalStateException if a position was already set by location.
     */
    public void setPositionFromBounds(LatLngBounds bounds) {
        m_options.positionFromBounds(bounds);
        recreate();
    }

    public LatLngBounds getBounds() {
        return m_options.getBounds();
    }

    public void setBearing(float bearing) {
        // The options normalise the bearing into [0, 360), so -90 is stored and applied as 270.
        m_options.bearing(bearing);
        mQueue.post(new MapEvent(m_mapView, bearing) {
            public void run(Object obj, Map map) {
                if (m_mapLocalModel != null) {
                    m_mapLocalModel.setYaw((Float) obj);
                }
            };
        });
    }

    public float getBearing() {
        return m_options.getBearing();
    }

    public void setZIndex(float zIndex) {
        m_options.zIndex(zIndex);
        mQueue.post(new MapEvent(m_mapView, (int) (zIndex * 1000)) {
            public void run(Object obj, Map map) {
                if (m_mapLocalModel != null) {
                    m_mapLocalModel.setZIndex((Integer) obj);
                }
            };
        });
    }

    public float getZIndex() {
        return m_options.getZIndex();
    }

    public void setVisible(boolean visible) {
        m_options.visible(visible);
        mQueue.post(new MapEvent(m_mapView, visible) {
            public void run(Object obj, Map map) {
                if (m_mapLocalModel != null) {
                    m_mapLocalModel.setVisible((Boolean) obj);
                }
            };
        });
    }

    public boolean isVisible() {
        return m_options.isVisible();
    }

    public void setTransparency(float transparency) {
        // Values outside [0, 1] throw here, before anything is posted; the event then posts a
        // rebuild through recreate.
        m_options.transparency(transparency);
        mQueue.post(new MapEvent(m_mapView, transparency) {
            public void run(Object obj, Map map) {
                recreate();
            };
        });
    }

    private Bitmap setTransparency(Bitmap bitmap, float transparency) {
        Bitmap bm = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        // Alpha is inverse to transparency: 0.25 gives 255 - 63 = 192.
        int alpha = 255 - (int) (255 * transparency);
        paint.setAlpha(alpha);
        // The source bitmap is left unchanged; the faded copy is ARGB_8888 so it can hold alpha.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bm;
    }

    public float getTransparency() {
        return m_options.getTransparency();
    }

    @Override
    public boolean equals(Object other) {
        // Two overlays are equal when their options are.
        if (!(other instanceof GroundOverlay)) {
            return false;
        }
        GroundOverlay otherOverlay = (GroundOverlay) other;
        GroundOverlayOptions opts = otherOverlay.m_options;
        return opts.equals(m_options);
    }

    @Override
    public int hashCode() {
        return m_options.hashCode() * 31;
    }

    public void setImage(BitmapDescriptor image) {
        m_options.image(image);
        recreate();
    }
}
