/*
 * Shows a stadium on a Google map with a marker, a street-view panorama, and a route drawn from
 * the user's first location fix. The parent class supplies FRAGMENT_LAYOUT, TAG, mStadium and
 * directionLoaded, and it decides when the overridden setUpMapIfNeeded runs. setUpMap reads "lat",
 * "lon" and "name" from mStadium, centers the map, registers the location listener and sets up the
 * panorama. The first location fix starts ParserTask, which fetches and parses directions JSON off
 * the main thread; onPostExecute then draws the route, replacing any polylines kept in mPolylines.
 * The listener is set in setUpMap and onResume and cleared in onStop, onDestroyView and onDestroy.
 */
package com.syverix.l1info.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syverix.l1info.R;
import com.syverix.l1info.helpers.DirectionParser;
import com.syverix.l1info.helpers.JSONRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Maps Fragment Google
 */

public class MapsFragmentGoogle extends MapsFragmentLegacy {
    private GoogleMap mMap;
    private SupportStreetViewPanoramaFragment streetViewPanoramaFragment;
    /**
     * Stadium position, set by setUpMap; the panorama and the directions request both use it as
     * their center or destination.
     */
    private LatLng mLatLng;
    /**
     * Polylines now on the map, kept so the next route can remove them first.
     */
    private List<Polyline> mPolylines = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before super.onCreateView so the parent sees these values when it runs.
        FRAGMENT_LAYOUT = R.layout.fragment_maps;
        TAG = getString(R.string.app_name) + "/MapsFragmentGoogle";
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The map is a child fragment inside this fragment's layout, so the child fragment manager
        // has to be searched.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // getMap can return null while the map is not ready, which leaves mMap null and stops
            // setUpMap.
            mMap = mapFragment.getMap();
        }
        // mMap is assigned before super, so parent setup triggered from here can already use it.
        super.onViewCreated(view, savedInstanceState);
    }

    private void setUpStreetViewPanoramaIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // First time, find the fragment in the layout
            streetViewPanoramaFragment =
                    (SupportStreetViewPanoramaFragment)
                            getChildFragmentManager().findFragmentById(R.id.streetviewpanorama);
        } else {
             // Re-attaching to existing fragment
            streetViewPanoramaFragment =
                    (SupportStreetViewPanoramaFragment)
                            getChildFragmentManager().getFragment(savedInstanceState, "streetView");
        }
        if (streetViewPanoramaFragment != null) {
            // Gets a StreetViewPanorama
            StreetViewPanorama mSvp = streetViewPanoramaFragment.getStreetViewPanorama();
            if (mSvp != null) {
                // Disable street view panorama's zoom gestures
                mSvp.setZoomGesturesEnabled(false);
                mSvp.setStreetNamesEnabled(true);

                // Only need to set the camera once
                if (savedInstanceState == null) {
                    StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder
                            (mSvp.getPanoramaCamera());

                    // Sets the center of the street view at the stadium position
                    mSvp.setPosition(mLatLng, 300);

                    // Duration 0 applies the camera at once; the builder copies the current
                    // camera, so its values stay the same.
                    mSvp.animateTo(builder.build(), 0);
                    StreetViewPanoramaLocation loc = mSvp.getLocation();
                    // When the location has links, it jumps to the first linked panorama.
                    if (loc != null && loc.links != null) {
                        mSvp.setPosition(loc.links[0].panoId);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        }
    }

    @Override
    public void setUpMapIfNeeded(Bundle savedInstanceState) {
        setUpMap(savedInstanceState);
    }

    private final GoogleMap.OnMyLocationChangeListener myLocationChangeListener =
            new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // directionLoaded is set before the task starts, so later location updates
                    // send no further requests.
                    if (!directionLoaded) {
                        directionLoaded = true;
                        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                        String url = getDirectionsUrl(loc, mLatLng);
                        ParserTask parserTask = new ParserTask();
                        parserTask.execute(url);
                    }
                }
            };

    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> > {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... url) {
            // For storing data from web service
            List<List<HashMap<String, String>>> routes = null;
            // A detached fragment has no activity; the task then returns null and nothing is
            // drawn.
            Context c = getActivity();
            if (c != null) {
                JSONRequest jRequest = new JSONRequest(c);
                try {
                    JSONObject jObject = jRequest.request(url[0], "");
                    // Starts parsing data
                    DirectionParser parser = new DirectionParser();
                    routes = parser.parse(jObject, c);
                } catch (Exception ignored) {}
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // Skips drawing when parsing failed or the fragment is no longer added (a removed
            // fragment is not detached).
            if (result != null && isAdded()) {
                addRoutesOnMap(result);
            }
        }
    }

    /**
     * Example: origin (48.85, 2.35) and destination (48.84, 2.25) give base +
     * "json?origin=48.85,2.35&destination=48.84,2.25&sensor=false"; the system property
     * l1info.directions.url can replace the base, which must end in "/" because "json" is appended
     * directly.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // Sensor enabled
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;
        // Output format
        String output = "json";

        // Building the url to the web service
        return System.getProperty("l1info.directions.url", "https://maps.googleapis.com/maps/api/directions/") + output + "?" + parameters;
    }

    private void addRoutesOnMap(List<List<HashMap<String, String>>> result) {
        ArrayList<LatLng> points;
        PolylineOptions lineOptions = null;

        // Removing the old lines first keeps repeated results from stacking on the map.
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mPolylines.clear();

        for (List<HashMap<String, String>> aResult : result) {
            points = new ArrayList<>();
            lineOptions = new PolylineOptions();

            for (HashMap<String, String> point : aResult) {
                // Each point map holds "lat" and "lng" as decimal strings produced by
                // DirectionParser.
                double lat = Double.parseDouble(point.get("lat"));
                double lng = Double.parseDouble(point.get("lng"));
                LatLng position = new LatLng(lat, lng);

                points.add(position);
            }
            lineOptions.addAll(points);
            float density = getResources().getDisplayMetrics().density;
            // Width of 4 dp in pixels, e.g. 8 px at density 2.0.
            lineOptions.width(4 * density);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With "useTheme" on, the user's bold colour is used, and R.color.strong is the
            // fallback when it was never saved.
            if (preferences.getBoolean("useTheme", false)) {
                lineOptions.color(preferences.getInt("custom_fg_bold_color",
                        getResources().getColor(R.color.strong)));
            } else {
                lineOptions.color(getResources().getColor(R.color.strong));
            }
        }
        // lineOptions stays null when result holds no routes, so nothing is added.
        if(lineOptions != null) {
            mPolylines.add(mMap.addPolyline(lineOptions));
        }
    }

    private void setUpMap(Bundle savedInstanceState) {
        // Needs the map and a "lat" key; "lon" and "name" are read without a check and cast to
        // String.
        if (mMap != null && mStadium.containsKey("lat")) {
            try {
                // Any exception here (bad number, wrong type) is swallowed, leaving the map set up
                // only as far as it got.
                mLatLng = new LatLng(Double.parseDouble((String) mStadium.get("lat")),
                        Double.parseDouble((String) mStadium.get("lon")));
                mMap.setMyLocationEnabled(true);
                // Zoom level 16 centered on the stadium.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
                mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.stadium_marker))
                                .title((String) mStadium.get("name"))
                                .snippet("")
                                .position(mLatLng)
                );
                // Registered only after mLatLng is set, so the route request has a destination.
                mMap.setOnMyLocationChangeListener(myLocationChangeListener);
                setUpStreetViewPanoramaIfNeeded(savedInstanceState);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (streetViewPanoramaFragment != null) {
            // Saved under "streetView", the key setUpStreetViewPanoramaIfNeeded reads back when
            // the fragment is recreated.
            getChildFragmentManager().putFragment(outState, "streetView", streetViewPanoramaFragment);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMap != null) {
            // Stops route lookups while the fragment is not visible; onResume registers the
            // listener again.
            mMap.setOnMyLocationChangeListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(null);
        }
    }
}
