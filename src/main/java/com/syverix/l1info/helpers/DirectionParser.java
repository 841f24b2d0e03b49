package com.syverix.l1info.helpers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Google Directions answer into its routes, each a list of points with "lat" and "lng" as decimal strings.
 */
public class DirectionParser {

	/**
	 * @param jObject the Directions JSON: routes[].legs[].steps[].polyline.points, encoded polylines
	 * @param context Context of the caller
	 * @return one list of points per route, the steps of all its legs in order
	 * @throws JSONException when the answer lacks one of these keys
	 */
	public List<List<HashMap<String, String>>> parse(JSONObject jObject, Context context) throws JSONException {
		List<List<HashMap<String, String>>> routes = new ArrayList<>();
		JSONArray jRoutes = jObject.getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<>();
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < jLegs.length(); j++) {
				JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < jSteps.length(); k++)
					decode(jSteps.getJSONObject(k).getJSONObject("polyline").getString("points"), path);
			}
			routes.add(path);
		}
		return routes;
	}

	/**
	 * Encoded polyline: each coordinate is the difference from the previous one in 1e-5 degrees, its sign in the
	 * lowest bit, sent in 5-bit chunks (lowest first, 0x20 set while more follow) plus 63 as characters.
	 */
	private void decode(String encoded, List<HashMap<String, String>> path) {
		int index = 0;
		long lat = 0, lng = 0;
		while (index < encoded.length()) {
			long[] delta = new long[2];
			for (int c = 0; c < 2; c++) {
				long result = 0;
				int shift = 0, b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (long) (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[c] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			lat += delta[0];
			lng += delta[1];
			HashMap<String, String> point = new HashMap<>();
			point.put("lat", Double.toString(lat / 1E5));
			point.put("lng", Double.toString(lng / 1E5));
			path.add(point);
		}
	}
}
