package com.nokia.android.gms.maps.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nokia.android.gms.maps.GoogleMap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Class for creating BitmapDescriptors to use with Markers. To obtain an
 * instance, use the static methods in this class.
 * 
 */
public class BitmapDescriptorFactory {

	/**
	 * Hue constants. See {@link #defaultMarker(float)} for further description.
	 */
	public static final float HUE_RED = 0.0f;
	public static final float HUE_ORANGE = 30.0f;
	public static final float HUE_YELLOW = 60.0f;
	public static final float HUE_GREEN = 120.0f;
	public static final float HUE_CYAN = 180.0f;
	public static final float HUE_AZURE = 210.0f;
	public static final float HUE_BLUE = 240.0f;
	public static final float HUE_VIOLET = 270.0f;
	public static final float HUE_MAGENTA = 300.0f;
	public static final float HUE_ROSE = 330.0f;

	/**
	 * Creates a BitmapDescriptor that refers to the system-defined default
	 * marker icon.
	 * 
	 * @see Marker
	 * @return BitmapDescriptor
	 */
	public static BitmapDescriptor defaultMarker() {
		// A null bitmap with m_isDefault set stands for the system icon; hue is disabled, so no
		// tint is applied.
		BitmapDescriptor bmpDesc = new BitmapDescriptor(null);
		bmpDesc.m_isDefault = true;
		bmpDesc.m_isHueEnabled = false;
		return bmpDesc;
	}

	/**
	 * Specifies a default marker.<br>
	 * Refers to a system-defined default marker icon that is tinted to the
	 * specified color. See the HUE_* constants defined in this class for a set
	 * of common hues.
	 * 
	 * @param hue
	 * @return BitmapDescriptor bitmap
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		BitmapDescriptor bmpDesc = new BitmapDescriptor(null);
		bmpDesc.m_isDefault = true;
		// The hue is stored as given, with no range check or wrapping here.
		bmpDesc.m_isHueEnabled = true;
		bmpDesc.m_hue = hue;
		return bmpDesc;
	}

	/**
	 * Facilitates creating BitmapDescriptors from image files found in the
	 * assets directory of the application. Use the name of the image file
	 * including its extension (eg. "test.png").
	 * <p>
	 * The enclosing class implicitly obtains a reference to the application
	 * context. This means that the Android context should remain valid until
	 * the map is no longer used.
	 * 
	 * @param assetname
	 *            Name of the image file.
	 * @return BitmapDescriptor, or null if the asset cannot be read.
	 */
	public static BitmapDescriptor fromAsset(String assetname) {
		// Any failure, including a missing context or asset, is caught and yields null.
		BitmapDescriptor bmpDesc = null;
		InputStream input = null;
		try {
			AssetManager asstMgr = GoogleMap.getApplicationContext()
					.getAssets();
			input = asstMgr.open(assetname);

			// Get a ByteArrayOutputStream to read the bytes from the stream
			ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

			// Read the bytes from the stream to a byte[]
			byte[] buffer = new byte[10000];
			// read returns -1 only at end of stream; the 10000-byte buffer sets the chunk size,
			// not a limit on the image size.
			int length = input.read(buffer);
			while (length != -1) {
				byteOs.write(buffer, 0, length);
				length = input.read(buffer);
			}

			// Finally convert the byte[] to a Bitmap
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteOs.toByteArray(),
					0, byteOs.toByteArray().length);
			// decodeByteArray returns null for data it cannot decode, so a readable but
			// undecodable asset gives a descriptor holding a null bitmap, not null.
			return fromBitmap(bitmap);
		} catch (Exception e) {

		} finally {
			// The stream is closed whether reading it succeeded or failed.
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
			}
		}
		return bmpDesc;
	}

	/**
	 * Creates a BitmapDescriptor from an arbitrary bitmap.
	 * 
	 * @param image
	 *            A bitmap to be used as icon.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}

	/**
	 * Creates a BitmapDescriptor from an image stored in a file. <br>
	 * This method reads image from application's internal storage.<br>
	 * Check {@link Context#openFileInput(String)} for how to do it.<br>
	 * For reading from external storage, see {@code #fromPath(String)}
	 * <p>
	 * The enclosing class implicitly obtains a reference to the application
	 * context. This means that the Android context should remain valid until
	 * the map is no longer used.
	 * 
	 * @param absFilePath
	 *            Name of the file, in the format used by
	 *            {@link Context#openFileInput(String)}.
	 * @return BitmapDescriptor, or null if the file cannot be read.
	 */
	public static BitmapDescriptor fromFile(String absFilePath) {

		BitmapDescriptor bmpDesc = null;
		FileInputStream input = null;
		try {
			// The name is resolved in the app's private storage by openFileInput, which rejects
			// path separators; that failure is caught and yields null.
			input = GoogleMap.getApplicationContext()
					.openFileInput(absFilePath);

			// Get a ByteArrayOutputStream to read the bytes from the stream
			ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

			// Read the bytes from the stream to a byte[]
			byte[] buffer = new byte[10000];
			int length = input.read(buffer);
			while (length != -1) {
				byteOs.write(buffer, 0, length);
				length = input.read(buffer);
			}

			// Finally convert the byte[] to a Bitmap
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteOs.toByteArray(),
					0, byteOs.toByteArray().length);
			return fromBitmap(bitmap);

		} catch (Exception e) {

		} finally {
			// The stream is closed whether reading it succeeded or failed.
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
			}
		}
		return bmpDesc;
	}

	/**
	 * Creates a BitmapDescriptor from an image stored in a file.
	 * 
	 * @param absPath
	 *            String Absolute path of the file
	 */
	public static BitmapDescriptor fromPath(String absPath) {

		BitmapDescriptor bmpDesc = null;
		// decodeFile reports a missing or undecodable file by returning null, which is passed on
		// as a null descriptor.
		Bitmap bitmap = BitmapFactory.decodeFile(absPath);
		if (bitmap != null) {
			bmpDesc = fromBitmap(bitmap);
		}
		return bmpDesc;
	}

	/**
	 * Creates a BitmapDescriptor from an image found in the android resources.
	 * For details, check out
	 * http://developer.android.com/guide/topics/resources/index.html
	 * 
	 * @param resourceId
	 *            Identifier of the desired resource.
	 * @return BitmapDescriptor, or null if the resource cannot be decoded.
	 */

	public static BitmapDescriptor fromResource(int resourceId) {
		BitmapDescriptor bitmapdesc = null;
		// With no application context set this returns null instead of throwing.
		Context context = GoogleMap.getApplicationContext();
		if (context != null) {
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), resourceId);
			if (bitmap != null) {
				// Built directly, with the same result as fromBitmap.
				bitmapdesc = new BitmapDescriptor(bitmap);
			}
		}
		return bitmapdesc;
	}
}
