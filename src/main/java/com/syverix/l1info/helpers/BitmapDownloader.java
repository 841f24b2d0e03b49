package com.syverix.l1info.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syverix.l1info.R;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapDownloader {
    private Context context;
    private static String TAG;
    private static final int HARD_CACHE_CAPACITY = 10;
    private static final int DELAY_BEFORE_PURGE = 10*1000;
    
    /**
     * Static and shared by every instance, and read outside any lock, so it is a
     * ConcurrentHashMap. Soft references let the garbage collector reclaim drawables under memory
     * pressure.
     */
    private static final ConcurrentHashMap<URL, SoftReference<Drawable>> sSoftDrawableCache = new ConcurrentHashMap<URL, SoftReference<Drawable>>(HARD_CACHE_CAPACITY / 2);
    
    /**
     * The third argument 'true' makes this an access-ordered map, so the eldest entry is the least
     * recently used one. At most HARD_CACHE_CAPACITY (10) drawables are held strongly.
     */
    private final HashMap<URL, Drawable> sHardDrawableCache = new LinkedHashMap<URL, Drawable>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {

        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<URL, Drawable> eldest) {
            // This runs after each put, so the limit is exceeded only when an 11th entry arrives.
            // The evicted drawable moves to the soft cache instead of being dropped.
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftDrawableCache.put(eldest.getKey(), new SoftReference<Drawable>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };
    
    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object.
     * That thread must have a Looper, and the purge runs there.
     */
    private final Handler purgeHandler = new Handler();

    private final Runnable purger = new Runnable() {
        public void run() {
            clearCache();
        }
    };
    
    /**
     * Every call restarts the 10 s purge timer, so both caches are emptied 10 s after the last
     * request. Each call also replaces the stored context used by getPic.
     */
    public void download(Context context, URL url, ImageView imageView) {
    	this.context = context;
    	TAG = context.getString(R.string.app_name) + "/Bitmapdownloader";
        resetPurgeTimer();
        Drawable bitmap = getDrawableFromCache(url);

        if (bitmap == null) {
          	try {
        	    BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
        	    task.execute(url);
        	} catch (Exception e2) {
        		// Ignore
        	}
        } else {
            imageView.setImageDrawable(bitmap);
        }
    }
    
	/**
	 * Runs on the task thread. Any Throwable, including OutOfMemoryError while decoding or
	 * scaling, yields null, which getDrawable turns into the placeholder.
	 */
	Bitmap getPic(URL imageUrl) {
		Bitmap bi = null;
		InputStream is = null;
		try {
			is=(InputStream)imageUrl.getContent();
			Bitmap bitmapOrg = BitmapFactory.decodeStream(is);
	        
	        int width = bitmapOrg.getWidth();
	        int height = bitmapOrg.getHeight();
	        
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
	        float newWidth = 480 * metrics.density;
	        float newHeight = 400 * metrics.density;
	        
	        Configuration config=context.getResources().getConfiguration();

			// Low-density screens (density <= 1) smaller than LARGE get a 64x48 dp thumbnail.
			// Everything else gets 480x400 dp, which is 720x600 px at density 1.5.
			if(metrics.density <= 1 && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE){
				newWidth = 64 * metrics.density;
		        newHeight = 48 * metrics.density;
			}
	        
	        // calculate the scale
	        float scaleWidth = newWidth / width;
	        float scaleHeight = newHeight / height;
	        // Fit-inside scaling keeps the aspect ratio by using the smaller factor for both axes.
	        // With a 480x400 box, a 1000x500 source gives 0.48 for both axes, which is 480x240. A
	        // 500x1000 source gives 0.4, which is 200x400.
	        if (height * scaleWidth > newHeight) {
	        	scaleWidth = scaleHeight;
	        } else {
	        	scaleHeight = scaleWidth;
	        }
	        
	        // create a matrix for the manipulation
	        Matrix matrix = new Matrix();
	        // resize the bit map
	        matrix.postScale(scaleWidth, scaleHeight);

	        // recreate the new Bitmap
	        bi = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

		} catch (Throwable t) {}
		// Closed whether the picture decoded or not, so no connection is left open.
		try {
			if (is != null)
				is.close();
		} catch (Throwable t) {}
		
        return bi ;
	}
	
    /**
     * Only decoded images are cached. The nopic placeholder never is, so a failed URL is fetched
     * again on the next request.
     */
    Drawable getDrawable(URL url) {
    	Bitmap bitmap = getPic(url);
    	Drawable bitmapDrawable = null;
		if (bitmap == null) {
			bitmapDrawable = context.getResources().getDrawable(R.drawable.nopic);
		} else {
			try {
				if (Build.VERSION.RELEASE.startsWith("1.5")) {
					bitmapDrawable = new BitmapDrawable(bitmap);
				} else {
					bitmapDrawable = MyWrapper.newBitmapDrawable(context.getResources(), bitmap);
				}
			    addDrawableToCache(url, bitmapDrawable);
			} catch (Throwable t) {
				bitmapDrawable = context.getResources().getDrawable(R.drawable.nopic);
			}
		}
        return bitmapDrawable;
    }
    
    private void addDrawableToCache(URL url, Drawable drawable) {
        // Add to hard cache first
        if (drawable != null) {
            synchronized (sHardDrawableCache) {
                sHardDrawableCache.put(url, drawable);
            }
        }
    }
    
    private Drawable getDrawableFromCache(URL url) {
        // First try the hard reference cache
        synchronized (sHardDrawableCache) {
            final Drawable drawable = sHardDrawableCache.get(url);
            if (drawable != null) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
                sHardDrawableCache.remove(url);
                sHardDrawableCache.put(url, drawable);
                return drawable;
            }
        }

        // Then try the soft reference cache
        SoftReference<Drawable> bitmapReference = sSoftDrawableCache.get(url);
        if (bitmapReference != null) {
            final Drawable drawable = bitmapReference.get();
            if (drawable != null) {
                // Bitmap found in soft cache
                return drawable;
            } else {
                // Soft reference has been Garbage Collected
                sSoftDrawableCache.remove(url);
            }
        }

        return null;
    }
    
    /**
     * Clears the image cache used internally to improve performance. Note that for memory
     * efficiency reasons, the cache will automatically be cleared after a certain inactivity delay.
     */
    void clearCache() {
        synchronized (sHardDrawableCache) {
            sHardDrawableCache.clear();
        }
        sSoftDrawableCache.clear();
    }

    /**
     * Allow a new delay before the automatic cache clear is done.
     */
    private void resetPurgeTimer() {
        // Removing first keeps at most one purge pending.
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }
        
    class BitmapDownloaderTask extends AsyncTask<URL, Void, Drawable> {
        private URL url;
        /**
         * Weak so a pending download does not keep the view alive. If the view is collected, the
         * result is discarded.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView imageView) {
            if (imageView != null) 
            	imageViewReference = new WeakReference<ImageView>(imageView);
            else imageViewReference = null;
        }

        // Actual download method, run in the task thread
        @Override
        protected Drawable doInBackground(URL... params) {
        	Drawable bi = null;
        	try {
        		// params comes from the execute() call: params[0] is the url.
        		url = params[0];
        		bi = getDrawable(url);       		
			} catch (Exception e) {
				// Ignore
			}
        	return bi;
        }
 
        // Once the image is downloaded, associates it to the imageView
        @Override
        protected void onPostExecute(Drawable bi) {
        	try {
        		if (imageViewReference != null) {
        			ImageView bmImage = imageViewReference.get();
     	           	if (bmImage != null) bmImage.setImageDrawable(bi) ;
        		}	
        	} catch (Exception e2) {}	
        }
        
    }

}
