package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JSONRequestTest {

	private JSONRequest request;

	@Before
	public void setUp() {
		StubServer.ensureStarted();
		request = new JSONRequest(RuntimeEnvironment.getApplication());
	}

	@Test
	public void eachCallAnswersTheServersResult() throws Exception {
		// Only the shape of the season and version strings is checked: four digits, a dash and
		// four digits, then three dot-separated numbers. So the test holds whatever values the
		// server sends.
		assertTrue(result(request.getCurrentSeason()).getString("season").matches("\\d{4}-\\d{4}"));
		assertEquals(20, result(request.getClubs()).getJSONObject("clubs").length());
		assertEquals(48.841389, result(request.getStadiums()).getJSONObject("stadiums").getJSONObject("1").getDouble("lat"), 1e-6);
		assertEquals("gardien", result(request.getPlayers()).getJSONObject("players").getJSONObject("1").getString("type"));
		assertEquals(38, result(request.getCalendar()).getJSONArray("dates").length());
		assertEquals(20, result(request.getScoreBoard(1)).getJSONArray("scores").length());
		assertEquals("1", result(request.getScoreBoard(4)).getJSONArray("scores").getJSONObject(0).getString("team"));
		assertTrue(result(request.getLastAppVersion()).getString("version").matches("\\d+\\.\\d+\\.\\d+"));
	}

	@Test
	public void answersNullWhenTheRequestOrTheParseFails() {
		// An unknown API path and an HTML article page stand for the two failures the test name
		// covers. request must return null for both rather than throw.
		assertNull(request.request("http://127.0.0.1:8765/api/nothing", ""));
		assertNull(request.request("http://127.0.0.1:8765/articles/1.html", ""));
		assertNull(request.getScoreBoard(5));
	}

	@Test
	public void directionsAreParsedIntoARouteFromOriginToDestination() throws Exception {
		// The query is split over the two arguments: the origin goes in the URL and the rest in
		// the second string.
		JSONObject directions = request.request("http://127.0.0.1:8765/maps/api/directions/json?origin=48.85,2.35",
				"destination=48.841389,2.253056&sensor=false");
		List<List<HashMap<String, String>>> routes = new DirectionParser().parse(directions, RuntimeEnvironment.getApplication());
		assertEquals(1, routes.size());
		List<HashMap<String, String>> route = routes.get(0);
		// The route starts exactly at the origin and ends at the destination rounded to five
		// decimals: 48.841389 becomes "48.84139" and 2.253056 becomes "2.25306".
		assertEquals("48.85", route.get(0).get("lat"));
		assertEquals("2.35", route.get(0).get("lng"));
		assertEquals("48.84139", route.get(route.size() - 1).get("lat"));
		assertEquals("2.25306", route.get(route.size() - 1).get("lng"));
	}

	/**
	 * getJSONObject throws a JSONException when "result" is missing, which fails the calling test
	 * instead of answering null.
	 */
	private static JSONObject result(JSONObject answer) throws Exception {
		return answer.getJSONObject("result");
	}
}
