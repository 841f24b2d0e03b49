package com.nokia.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.here.android.mapping.FactoryInitListener;
import com.here.android.mapping.InitError;
import com.here.android.mapping.MapFactory;

/**
 * Each onPause before factory init cancels one pending resume, so the count replayed later equals
 * the net number of resumes. After init, engine resume and pause calls stay paired.
 */
public class MapFragment extends Fragment 
{
	/** Arguments should be passed in a bundle with this key. */
	private static final String
		HERE_MAP_OPTION_ARGUMENT_KEY = (MapFragment.class.getName()+".argument.key");
	
	/** Reference to the MapView instance. */
	private MapView m_mapView = null;
	
	/** Reference to MapOptions instance. */
	private GoogleMapOptions m_options = null;
	
	/** Reference to the GoogleMap instance kept while ViewLifecycle is turned off. */
	private GoogleMap m_map = null;
	
	/** True if the MapFactory properly initialized. */
	private boolean m_mapFactoryInitialized = false;
	
	/** Count of how many times onResume() has been called before MapFactory initialization completed. 
	 *  Those onResume() calls need to be passed to the MapEngine after init completes properly.
	 */
	private int m_onResumeReachedBeforeFactoryInitCompletes = 0;
	
	/**
	 * Gets an instance of the Gms SDK's GoogleMap class that wraps our Map instance.
	 * The getMap() for the MapView will recreate a new GoogleMap instance once it is called if ViewLifeCycle for MapView is enabled.
	 * If ViewLifecycle for MapView is disabled, the returned instance will be kept until MapFragment is destroyed.
	 */
	public final GoogleMap getMap()
	{
		GoogleMap map = null;
		// Without a kept map, or with the view lifecycle on, the cache is dropped and a wrapper
		// comes from the current MapView. Returns null while no view exists.
		if ( m_map == null || m_options.getUseViewLifecycleInFragment() )
		{
			m_map = null;
			if ( m_mapView != null )
				map = m_mapView.getMap();
		}
		else
		{
			// With the lifecycle off, the map kept in onDestroyView outlives the view, so callers
			// get the same instance until onDestroy.
			map = m_map;
		}
		return map;
	}
	
	/**
	 * Creates a new MapFragment 
	 * @return newly created MapFragment
	 */
	public static MapFragment newInstance() 
	{
		return new MapFragment();
	}
	
	/** 
	 * Creates a new MapFragment with the given GoogleMapOptions specified.
	 * @return newly created MapFragment 
	 */
	public static MapFragment newInstance( final GoogleMapOptions options  ) 
	{
		MapFragment result = new MapFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable (HERE_MAP_OPTION_ARGUMENT_KEY, options );
		result.setArguments ( bundle );
		return result;
	}
	
	@Override
	public void onAttach( final Activity activity )
	{
		super.onAttach ( activity );
		GoogleMap.setApplicationContext ( activity );
		
		// Initialize the MapFactory with a FactoryInitListener
		MapFactory.initFactory ( activity.getApplicationContext (), new FactoryInitListener()
		{
			@Override
			public void onFactoryInitializationCompleted ( InitError error )
			{
				if ( error == InitError.NONE )
				{
					m_mapFactoryInitialized  = true;
					
					// We need to notify MapEngine of how many times onResume() has been called
					// before the Factory was initialized.
					for ( int i = 0; i < m_onResumeReachedBeforeFactoryInitCompletes; ++i )
						MapFactory.getMapEngine().onResume();
					// Reset so the replayed resumes are not sent a second time.
					m_onResumeReachedBeforeFactoryInitCompletes = 0;
				}
			}
		});
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Reconstruct the mapOption variable from the Fragment instance.
		Bundle arguments = getArguments();
		// Arguments override options read in onInflate, which runs before onCreate. Default
		// options are created only when neither source set them.
		if ( arguments != null )
			m_options = getArguments().getParcelable ( HERE_MAP_OPTION_ARGUMENT_KEY );
		else if ( m_options == null )
			m_options = new GoogleMapOptions();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// In case ViewLifecycle is turned on or the map instance is null, we need to create a new MapView instance.
		if ( m_map == null || m_options.getUseViewLifecycleInFragment() )
		{
			m_mapView = new MapView( getActivity().getApplicationContext(), m_options );
			m_map = null;
		}
		else if ( m_map != null )
		{
			// Reuse the kept map so the new view shows the same GoogleMap.
			m_mapView = new MapView( getActivity().getApplicationContext(), m_map, m_options );
		}
		
		m_mapView.setLayoutParams ( new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT ));
		m_mapView.onCreate( savedInstanceState );
		return m_mapView;
	}
	
	@Override
	public void onInflate( Activity activity, AttributeSet attrs, Bundle savedInstanceState )
	{
		super.onInflate(activity, attrs, savedInstanceState);
		GoogleMap.setApplicationContext ( activity );
		m_options = GoogleMapOptions.createFromAttributes(activity, attrs);
	}
	
	@Override
	public void onResume()
	{
		// We only notify MapEngine of onResume() here if the Factory initialization has actually completed.
		if ( m_mapFactoryInitialized )
			MapFactory.getMapEngine().onResume();
		else
			++m_onResumeReachedBeforeFactoryInitCompletes;
		// The engine resumes before the view. onPause undoes this in reverse order.
		super.onResume();
		if ( m_mapView != null )
			m_mapView.onResume();
	}
	
	@Override
	public void onPause()
	{
		if ( m_mapView != null )
			m_mapView.onPause ();
		super.onPause();
		// Before init, a pause takes back one counted resume instead of reaching the engine.
		if ( m_mapFactoryInitialized )
			MapFactory.getMapEngine().onPause();
		else
			--m_onResumeReachedBeforeFactoryInitCompletes;
	}
		
	@Override
	public void onDestroyView()
	{
		// In case ViewLifecycle is turned off, we always keep the MapView's map reference until
		// the MapFragment is destroyed.
		if ( !m_options.getUseViewLifecycleInFragment() )
		{
			// Read the map before the view is destroyed and dropped below.
			m_map = m_mapView.getMap();
		}
		else
		{
			m_map = null;
		}

		m_mapView.onDestroy();
		m_mapView = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		m_map = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		if ( m_mapView != null )
			m_mapView.onLowMemory();
		super.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// There is nothing to save without both a view and a bundle.
		if ( m_mapView != null && outState != null )
			m_mapView.onSaveInstanceState( outState );
		super.onSaveInstanceState( outState );
	}
}
