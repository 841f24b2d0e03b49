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
	 *  If the initialization has failed by the time the factory returns, a
	 *  {@code GooglePlayServicesNotAvailableException} carrying the ordinal of the init error is
	 *  thrown from this method.
	 * 
	 * @param context the calling Context, typically the calling Activity
	 */
	public static void initialize(Context context) {
		final InitError[] result = new InitError[1];
		// Passes the given Context as is, not its application context.
		MapFactory.initFactory(context,new FactoryInitListener(){
    		public void onFactoryInitializationCompleted ( com.here.android.mapping.InitError error ){
    			// Only kept here: thrown from the callback, it would reach the thread that delivers
    			// the callback instead of the caller.
    			result[0] = error;
    		}
    	});
		// Any result other than NONE becomes an exception carrying the error's ordinal.
		if ( result[0] != null && result[0] != InitError.NONE )
			throw new GooglePlayServicesNotAvailableException( result[0].ordinal() );
    }
}
