/*
 * Holds a map's configuration: the camera, map type, compass, gesture and zoom-control flags,
 * z-order and the fragment lifecycle flag, with setters that return this so calls chain. An
 * instance comes from the defaults constructor, the package-private copy constructor, layout
 * attributes through createFromAttributes, or a Parcel through CREATOR. The camera update classes
 * read getCamera, build a changed camera, store it with camera() and hand the options back to the
 * MapView. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.nokia.android.gms.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.nokia.android.gms.R;
import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.LatLng;

/** Configuration options of a map. */
public class GoogleMapOptions implements Parcelable
{
  private boolean            mCompassEnabled;
  private int                mType;
  private boolean            mRotateGestures;
  private boolean            mScrollGestures;
  private boolean            mTiltGestures;
  private boolean            mZoomControls;
  private boolean            mZoomGestures;
  private CameraPosition     mCamera;
  private boolean            mUseViewLifecycleInFragment;
  private boolean            mZOrderOnTop;

  /**
   * These int defaults are widened to float both for the camera builder and as getFloat fallbacks;
   * the default camera is centered at latitude 0, longitude 0 with zoom 2, tilt 0 and bearing 0.
   */
  private static final int CAMERA_BEARING_DEFAULT_VALUE            = 0;
  private static final int CAMERA_CENTER_LAT_DEFAULT_VALUE         = 0;
  private static final int CAMERA_CENTER_LONG_DEFAULT_VALUE        = 0;
  private static final int CAMERA_TILT_DEFAULT_VALUE               = 0;
  private static final int CAMERA_ZOOM_DEFAULT_VALUE               = 2;
  private static final int MAP_TYPE_DEFAULT_VALUE                  = 1;
  private static final boolean COMPASS_ENABLED_DEFAULT_VALUE       = true;
  private static final boolean ZOOM_CONTROL_ENABLED_DEFAULT_VALUE  = true;
  private static final boolean USE_VIEW_LIFECYCLE_IN_FRAGMENT_DEFAULT_VALUE = false;
  private static final boolean Z_ORDER_ON_TOP_DEFAULT_VALUE = true;

  /** All gestures default to true. */
  public GoogleMapOptions()
  {
    mCompassEnabled = COMPASS_ENABLED_DEFAULT_VALUE;
    mType = MAP_TYPE_DEFAULT_VALUE;
    mRotateGestures = true;
    mScrollGestures = true;
    mTiltGestures = true;
    mZoomControls = ZOOM_CONTROL_ENABLED_DEFAULT_VALUE;
    mZoomGestures = true;
    mZOrderOnTop = Z_ORDER_ON_TOP_DEFAULT_VALUE;
    mUseViewLifecycleInFragment = USE_VIEW_LIFECYCLE_IN_FRAGMENT_DEFAULT_VALUE;
    LatLng latLng = new LatLng(CAMERA_CENTER_LAT_DEFAULT_VALUE, CAMERA_CENTER_LONG_DEFAULT_VALUE);
    mCamera = CameraPosition.builder().target(latLng).zoom((float)CAMERA_ZOOM_DEFAULT_VALUE).tilt((float)CAMERA_TILT_DEFAULT_VALUE).bearing((float)CAMERA_BEARING_DEFAULT_VALUE).build();
  }
  
  /**
   * Copies every field one by one; the camera is rebuilt from the source's camera through the
   * builder rather than assigned directly.
   */
  GoogleMapOptions(GoogleMapOptions options)
  {
    mCompassEnabled = options.mCompassEnabled;
    mType = options.mType;
    mRotateGestures = options.mRotateGestures;
    mScrollGestures = options.mScrollGestures;
    mTiltGestures = options.mTiltGestures;
    mZoomControls = options.mZoomControls;
    mZoomGestures = options.mZoomGestures;
    mZOrderOnTop = options.mZOrderOnTop;
    mUseViewLifecycleInFragment = options.mUseViewLifecycleInFragment;
    mCamera = CameraPosition.builder(options.mCamera).build();
  }

  /**
   * Stores the camera as given with no clamping; the camera update classes clamp the zoom before
   * they call this.
   */
  public GoogleMapOptions camera(CameraPosition camera)
  {
    mCamera = camera;
    return this;
  }

  public GoogleMapOptions compassEnabled(boolean enabled)
  {
    mCompassEnabled = enabled;
    return this;
  }

  /**
   * Starts from a defaults instance, so any attribute missing from the layout keeps its default
   * value.
   */
  public static GoogleMapOptions createFromAttributes(Context context, AttributeSet attrs)
  {
    GoogleMapOptions options = new GoogleMapOptions();

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mapAttrs_Nokia);
    // Only when a TypedArray is returned are the attributes read; otherwise the plain defaults
    // come back.
    if (a != null)
    {
      // If any read throws an Exception, it is swallowed: fields assigned before the failing read
      // keep their new values and later ones stay at their defaults.
      try
      {
        float cameraBearing  = a.getFloat(R.styleable.mapAttrs_Nokia_cameraBearing, CAMERA_BEARING_DEFAULT_VALUE);
        float cameraTargetLat = a.getFloat(R.styleable.mapAttrs_Nokia_cameraTargetLat, CAMERA_CENTER_LAT_DEFAULT_VALUE);
        float cameraTargetLng = a.getFloat(R.styleable.mapAttrs_Nokia_cameraTargetLng, CAMERA_CENTER_LONG_DEFAULT_VALUE);
        float cameraTilt = a.getFloat(R.styleable.mapAttrs_Nokia_cameraTilt, CAMERA_TILT_DEFAULT_VALUE);
        float cameraZoom = a.getFloat(R.styleable.mapAttrs_Nokia_cameraZoom, CAMERA_ZOOM_DEFAULT_VALUE);
        LatLng latLng = new LatLng(cameraTargetLat, cameraTargetLng);
        options.mCamera = CameraPosition.builder().target(latLng).zoom(cameraZoom).tilt(cameraTilt).bearing(cameraBearing).build();
        options.mType                  = a.getInt(R.styleable.mapAttrs_Nokia_mapType, MAP_TYPE_DEFAULT_VALUE);
        options.mCompassEnabled        = a.getBoolean(R.styleable.mapAttrs_Nokia_compassEnabled, COMPASS_ENABLED_DEFAULT_VALUE);
        options.mRotateGestures        = a.getBoolean(R.styleable.mapAttrs_Nokia_rotateGesturesEnabled, true);
        options.mScrollGestures        = a.getBoolean(R.styleable.mapAttrs_Nokia_scrollGesturesEnabled, true);
        options.mTiltGestures          = a.getBoolean(R.styleable.mapAttrs_Nokia_tiltGesturesEnabled, true);
        options.mZoomControls          = a.getBoolean(R.styleable.mapAttrs_Nokia_zoomControlsEnabled, ZOOM_CONTROL_ENABLED_DEFAULT_VALUE);
        options.mZoomGestures          = a.getBoolean(R.styleable.mapAttrs_Nokia_zoomGesturesEnabled, true);
        options.mUseViewLifecycleInFragment = 
            a.getBoolean(R.styleable.mapAttrs_Nokia_useViewLifecycleInFragment, USE_VIEW_LIFECYCLE_IN_FRAGMENT_DEFAULT_VALUE);
        options.mZOrderOnTop = a.getBoolean(R.styleable.mapAttrs_Nokia_zOrderOnTop, Z_ORDER_ON_TOP_DEFAULT_VALUE);
      }
      catch (Exception e)
      {}

      // Recycle runs after the try, both when the reads succeed and when an Exception was caught.
      a.recycle();
    }

    return options;
  }

  public CameraPosition getCamera()
  {
    return mCamera;
  }

  /**
   * The Boolean getters autobox primitive fields, so they never return null.
   */
  public Boolean getCompassEnabled()
  {
    return mCompassEnabled;
  }
  
  public int getMapType()
  {
    return mType;
  }

  public Boolean getRotateGesturesEnabled()
  {
    return mRotateGestures;
  }

  public Boolean getScrollGesturesEnabled()
  {
    return mScrollGestures;
  }

  public Boolean getTiltGesturesEnabled()
  {
    return mTiltGestures;
  }

  public Boolean getUseViewLifecycleInFragment()
  {
    return mUseViewLifecycleInFragment;
  }

  public Boolean getZOrderOnTop()
  {
    return mZOrderOnTop;
  }

  public Boolean getZoomControlsEnabled()
  {
    return mZoomControls;
  }

  public Boolean getZoomGesturesEnabled()
  {
    return mZoomGestures;
  }

  public GoogleMapOptions mapType(int mapType)
  {
    mType = mapType;
    return this;
  }

  public GoogleMapOptions rotateGesturesEnabled(boolean enabled)
  {
    mRotateGestures = enabled;
    return this;
  }
  
  public GoogleMapOptions scrollGesturesEnabled(boolean enabled)
  {
    mScrollGestures = enabled;
    return this;
  }
  
  public GoogleMapOptions tiltGesturesEnabled(boolean enabled)
  {
    mTiltGestures = enabled;
    return this;
  }
  
  public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment)
  {
    mUseViewLifecycleInFragment = useViewLifecycleInFragment;
    return this;
  }
  
  public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop)
  {
    mZOrderOnTop = zOrderOnTop;
    return this;
  }

  public GoogleMapOptions zoomControlsEnabled(boolean enabled)
  {
    mZoomControls = enabled;
    return this;
  }

  public GoogleMapOptions zoomGesturesEnabled(boolean enabled)
  {
    mZoomGestures = enabled;
    return this;
  }

  /**
   * Zero signals that the parcel holds no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    // The write order is camera, compass, type, then six flag bytes; the Parcel constructor must
    // read in exactly this order or fields get swapped.
    dest.writeParcelable(mCamera, flags);
    // Booleans are written as a single byte, 1 for true and 0 for false.
    dest.writeByte((byte) (mCompassEnabled ? 1 : 0));  
    dest.writeInt(mType);
    dest.writeByte((byte) (mRotateGestures ? 1 : 0));  
    dest.writeByte((byte) (mScrollGestures ? 1 : 0));  
    dest.writeByte((byte) (mTiltGestures ? 1 : 0));  
    dest.writeByte((byte) (mZoomControls ? 1 : 0));  
    dest.writeByte((byte) (mZoomGestures ? 1 : 0));  
    dest.writeByte((byte) (mUseViewLifecycleInFragment ? 1 : 0));  
    dest.writeByte((byte) (mZOrderOnTop ? 1 : 0));  
  }
  
  /**
   * The Parcelable mechanism looks up this static CREATOR field to rebuild instances and arrays
   * from a Parcel.
   */
  public static final Parcelable.Creator<GoogleMapOptions> CREATOR
  = new Parcelable.Creator<GoogleMapOptions>() {
    @Override
    public GoogleMapOptions createFromParcel(Parcel in) {
      return new GoogleMapOptions(in);
    }

    @Override
    public GoogleMapOptions[] newArray(int size) {
      return new GoogleMapOptions[size];
    }
  };
  
  /**
   * Reads fields in the order writeToParcel wrote them; the camera is unparcelled with
   * CameraPosition's class loader, and each flag is true only when its byte equals 1.
   */
  private GoogleMapOptions(Parcel in)
  {
    mCamera = in.readParcelable(CameraPosition.class.getClassLoader());
    mCompassEnabled = in.readByte() == 1;
    mType = in.readInt();
    mRotateGestures = in.readByte() == 1;
    mScrollGestures = in.readByte() == 1;
    mTiltGestures = in.readByte() == 1;
    mZoomControls = in.readByte() == 1;
    mZoomGestures = in.readByte() == 1;
    mUseViewLifecycleInFragment = in.readByte() == 1;
    mZOrderOnTop = in.readByte() == 1;
  }
}
