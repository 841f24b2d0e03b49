/*
 * Shows a stadium on a map with a marker and draws one route from the device's first reported
 * location to that stadium. onCreateView sets the shared layout and tag before the base class
 * inflates the view. onViewCreated takes the map from the child fragment before the base class
 * calls setUpMapIfNeeded, which reaches setUpMap and installs the location listener. The
 * listener's first fix builds a directions URL and starts ParserTask, whose result replaces any
 * polylines drawn earlier. The static directionLoaded flag lives in the base class, which clears
 * it on each resume, so each resume allows one new request.
 */
package com.syverix.l1info.ui.fragments;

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
import com.nokia.android.gms.maps.CameraUpdateFactory;
import com.nokia.android.gms.maps.GoogleMap;
import com.nokia.android.gms.maps.SupportMapFragment;
import com.nokia.android.gms.maps.model.BitmapDescriptorFactory;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.MarkerOptions;
import com.nokia.android.gms.maps.model.Polyline;
import com.nokia.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Map fragment showing the stadium and a route to it from the current location.
 */
public class MapsFragmentHere extends MapsFragmentLegacy {
    private GoogleMap mMap;
    /**
     * Stadium position. It stays null until setUpMap finds a stadium with "lat", and onResume
     * reads that null to skip installing the listener.
     */
    private LatLng mLatLng;
    /**
     * Lines drawn for the last route, kept so the next result can remove them first.
     */
    private List<Polyline> mPolylines = new ArrayList<>();
    /**
     * Location changes arrive repeatedly, and the directionLoaded check lets only the first one
     * after a resume start a request. Because the flag is static, it is shared by every instance
     * of the base class.
     */
    private final GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            if (!directionLoaded) {
                directionLoaded = true;
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                String url = getDirectionsUrl(latLng, mLatLng);
                ParserTask parserTask = new ParserTask();
                parserTask.execute(url);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values are static fields of the base class and must be set before super runs. The
        // base inflates FRAGMENT_LAYOUT and only builds its default TAG while TAG is null.
        FRAGMENT_LAYOUT = R.layout.fragment_hmaps;
        TAG = getString(R.string.app_name) + "/MapsFragmentHere";
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setUpMapIfNeeded(Bundle savedInstanceState) {
        setUpMap();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This must run before super.onViewCreated, because the base then calls setUpMapIfNeeded,
        // which needs mMap. A null map makes setUpMap do nothing.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mMap = supportMapFragment.getMap();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * For origin (48.1, 11.5) and destination (48.2, 11.6) with no system property set, the result
     * is the default endpoint followed by
     * "json?origin=48.1,11.5&destination=48.2,11.6&sensor=false".
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {

        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;


        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        return System.getProperty("l1info.directions.url", "https://maps.googleapis.com/maps/api/directions/") + output + "?" + parameters;
    }

    /**
     * mStadium must already be set, through setStadium or restored state, before the view is
     * created.
     */
    private void setUpMap() {
        if (mMap != null && mStadium.containsKey("lat")) {
            // mStadium needs "lat" and "lon" as String values holding numbers; without a stadium
            // row the map shows no marker.
            mLatLng = new LatLng(Double.parseDouble((String) mStadium.get("lat")), Double.parseDouble((String) mStadium.get("lon")));
            mMap.setMyLocationEnabled(true);
            // Zoom level 16 centres the camera tightly on the stadium.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16f));
            mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stadium_marker))
                    .title((String) mStadium.get("name"))
                    .snippet("")
                    .position(mLatLng));
            mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is re-installed because onStop removed it. It is only installed when
        // setUpMap has placed a stadium.
        if (mMap != null && mLatLng != null)
            mMap.setOnMyLocationChangeListener(myLocationChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener stops route requests from starting while the fragment is not
        // visible.
        if (mMap != null)
            mMap.setOnMyLocationChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMap != null)
            mMap.setOnMyLocationChangeListener(null);
    }

    /**
     * The result is a list of routes, and each route is a list of points keyed "lat" and "lng"
     * with string values.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... url) {
            List<List<HashMap<String, String>>> routes = null;
            JSONObject jObject;

            JSONRequest jsonRequest = new JSONRequest(getActivity());
            // Any exception from the request or the parse is printed and leaves routes null, and
            // onPostExecute then ignores it.
            try {
                jObject = jsonRequest.request(url[0], "");

                DirectionParser parser = new DirectionParser();
                // Starts parsing data
                routes = parser.parse(jObject, getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // A null result means the request or the parse failed; a fragment no longer added
            // draws nothing.
            if (result == null || !isAdded())
                return;

            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            // Old lines are removed from the map, so a new result replaces the earlier route
            // instead of drawing on top of it.
            for (Polyline pl:mPolylines)
                pl.remove();
            mPolylines.clear();

            for (List<HashMap<String, String>> aResult : result) {
                points = new ArrayList<>();
                // Each route gets a fresh options object, so only the last route's line is added
                // at the end of the loop.
                lineOptions = new PolylineOptions();

                for (HashMap<String, String> point : aResult) {

                    // A point without "lat" or "lng", or with text that is not a number, throws
                    // here on the UI thread.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                lineOptions.addAll(points);
                final float density = getResources().getDisplayMetrics().density;
                // The width is 4 density-independent units converted to pixels; for example,
                // density 2.0 gives 8 px.
                lineOptions.width(4 * density);

                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // When the "useTheme" preference is on, the user's custom bold color is used,
                // falling back to R.color.strong.
                if(settings.getBoolean("useTheme", false))
                    lineOptions.color(settings.getInt("custom_fg_bold_color", getResources().getColor(R.color.strong)));
                else
                    lineOptions.color(getResources().getColor(R.color.strong));
            }
            // lineOptions stays null when the result holds no routes, and then nothing is drawn.
            if (null != lineOptions)
                mPolylines.add(mMap.addPolyline(lineOptions));
        }
    }
}
