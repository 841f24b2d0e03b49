package com.syverix.l1info.helpers;

import android.content.Context;

import com.syverix.l1info.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the app's JSON API (R.string.api_url) for its data. Every call blocks and answers the JSON object,
 * or null when the request or the parse fails.
 */
public class JSONRequest {

	private static final int TIMEOUT = 20000;
	private final Context context;

	/**
	 * @param context Context the API address and the club are read from (when a call is made).
	 */
	public JSONRequest(Context context) {
		this.context = context;
	}

	public JSONObject getCurrentSeason() {
		return api("season", "");
	}

	public JSONObject getClubs() {
		return api("clubs", "");
	}

	public JSONObject getStadiums() {
		return api("stadiums", "");
	}

	/** The squad of the app's club (R.string.myClub). */
	public JSONObject getPlayers() {
		return api("players", "club=" + context.getString(R.string.myClub));
	}

	/** The matches of the app's club. */
	public JSONObject getCalendar() {
		return api("calendar", "club=" + context.getString(R.string.myClub));
	}

	/**
	 * @param table 1 general, 2 home, 3 away ranking; 4 the statistics of the app's club.
	 */
	public JSONObject getScoreBoard(int table) {
		return api("scoreboard", "table=" + table + "&club=" + context.getString(R.string.myClub));
	}

	public JSONObject getLastAppVersion() {
		return api("version", "");
	}

	private JSONObject api(String call, String params) {
		return request(context.getString(R.string.api_url) + call, params);
	}

	/**
	 * GET of url, with params (a query string such as "a=1&b=2", or "") added to its query.
	 *
	 * @return the JSON object answered, or null
	 */
	public JSONObject request(String url, String params) {
		HttpURLConnection connection = null;
		try {
			if (!params.equals(""))
				url += (url.contains("?") ? "&" : "?") + params;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
