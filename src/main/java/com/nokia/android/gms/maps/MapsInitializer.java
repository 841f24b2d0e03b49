package com.nokia.android.gms.maps;

import android.content.Context;

import com.here.android.mapping.FactoryInitListener;
import com.here.android.mapping.InitError;
import com.here.android.mapping.MapFactory;
import com.nokia.android.gms.common.GooglePlayServicesNotAvailableException;

/**
 * Used to initialize various dependencies for the map library.
 */
public final class MapsInitializer 
{
	/** Initializes the MapFactory.
	 *  <p>
	 *  If the initialization fails, a {@code GooglePlayServicesNotAvailableException}
	 *  carrying the ordinal of the init error is thrown from the init callback.
	 * 
	 * @param context the calling Context, typically the calling Activity
	 */
	public static void initialize(Context context) {
		// Passes the given Context as is, not its application context.
		MapFactory.initFactory(context,new FactoryInitListener(){
    		public void onFactoryInitializationCompleted ( com.here.android.mapping.InitError error ){
    			// Any result other than NONE becomes an exception carrying the error's ordinal.
    			// Success needs no further work here.
    			if ( error != com.here.android.mapping.InitError.NONE )
        			throw new GooglePlayServicesNotAvailableException( error.ordinal() );
    		}
    	});
    }
}
