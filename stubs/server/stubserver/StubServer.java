// Replacement for the outside servers the app reads (JSON API, feeds, articles, pictures, video search, directions, photos, radio), for tests and local runs.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One HTTP server on 127.0.0.1:8765 that computes each answer from the request and the files in stubs/data
 * (read relative to the working directory, the project root). Unknown paths answer 404.
 */
public class StubServer {

	public static final int PORT = 8765;
	static final Path DATA = Paths.get("stubs", "data");
	private static final Map<String, String> TYPES = new HashMap<>();
	private static boolean started;

	static {
		TYPES.put("rss", "application/rss+xml");
		TYPES.put("atom", "application/atom+xml");
		TYPES.put("RDF", "application/rdf+xml");
	}

	/** An answer: status, content type and body; a null answer is a 404. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		Reply(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}

		Reply(String type, String body) {
			this(200, type, body.getBytes(StandardCharsets.UTF_8), null);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("StubServer: http://127.0.0.1:" + PORT + "/ serving " + DATA.toAbsolutePath());
	}

	/**
	 * Starts the server once in this JVM. It is started from a daemon thread, so its threads do not keep a test JVM
	 * alive; when the port is already held (another test JVM, a standalone start) that server is used.
	 */
	public static synchronized void ensureStarted() {
		if (started)
			return;
		Thread t = new Thread(() -> {
			try {
				start();
			} catch (BindException e) {
				// the port is held by another copy of this server
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		started = true;
	}

	static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			reply = route(ex.getRequestURI().getPath(), q, "http://" + (host != null ? host : "127.0.0.1:" + PORT));
		} catch (Exception e) {
			reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
		if (reply == null)
			reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null)
			ex.getResponseHeaders().set("Location", reply.location);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head)
				out.write(reply.body);
		}
	}

	static Reply route(String path, Map<String, String> q, String base) throws Exception {
		String[] p = path.substring(1).split("/");
		switch (p[0]) {
			case "api":
				return p.length == 2 ? api(p[1], q, base) : null;
			case "feeds":
				return p.length == 2 ? feed(p[1], base) : null;
			case "articles":
				return p.length == 2 ? article(p[1]) : null;
			case "pictures":
				return p.length == 2 ? file("pictures/" + p[1], "application/octet-stream") : null;
			case "radio":
				return p.length == 1 ? file("radio.wav", "audio/x-wav") : null;
			case "photos":
				return p.length == 1 ? photos(q, base) : null;
			case "tickets":
				if (p.length == 1 && q.containsKey("url")) // the ticket affiliate: on to the ticket page
					return new Reply(302, "text/plain", new byte[0], q.get("url"));
				return p.length == 1 ? ticket(q) : null;
			default:
				if (path.equals("/youtube/v3/search"))
					return videos(q, base);
				if (path.equals("/maps/api/directions/json"))
					return directions(q);
				return null;
		}
	}

	// ---------------------------------------------------------------- JSON API

	static Reply api(String call, Map<String, String> q, String base) throws Exception {
		League l = new League();
		Map<String, Object> result = new LinkedHashMap<>();
		switch (call) {
			case "season":
				LocalDateTime first = l.kickOff(1);
				int y = first.getYear() - (first.getMonthValue() < 7 ? 1 : 0);
				result.put("season", y + "-" + (y + 1));
				break;
			case "clubs":
			case "stadiums":
				Map<String, Object> all = new LinkedHashMap<>();
				for (int id = 1; id <= l.clubs.size(); id++) {
					Element c = l.clubs.get(id - 1);
					Map<String, Object> o = new LinkedHashMap<>();
					o.put("id", id);
					if (call.equals("clubs")) {
						o.put("name", c.getAttribute("name"));
						o.put("city", c.getAttribute("city"));
					} else {
						o.put("clubId", id);
						o.put("name", c.getAttribute("stadium"));
						o.put("lat", Double.parseDouble(c.getAttribute("lat")));
						o.put("long", Double.parseDouble(c.getAttribute("long")));
					}
					all.put(String.valueOf(id), o);
				}
				result.put(call, all);
				break;
			case "players":
				for (Element squad : elements("players.xml", "squad")) {
					if (!squad.getAttribute("club").equals(q.get("club")))
						continue;
					Map<String, Object> players = new LinkedHashMap<>();
					int id = 0;
					for (Element e : children(squad, "player")) {
						Map<String, Object> o = new LinkedHashMap<>();
						o.put("id", ++id);
						o.put("first", e.getAttribute("first"));
						o.put("last", e.getAttribute("last"));
						o.put("type", e.getAttribute("type"));
						o.put("number", e.getAttribute("number"));
						players.put(String.valueOf(id), o);
					}
					result.put("players", players);
				}
				break;
			case "calendar":
				int club = l.club(q.get("club"));
				List<Object> dates = new ArrayList<>();
				for (Match m : l.matches) {
					if (m.home != club && m.visitor != club)
						continue;
					Map<String, Object> o = new LinkedHashMap<>();
					o.put("id", m.day);
					o.put("day", String.valueOf(m.day));
					o.put("date", l.kickOff(m.day).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
					o.put("home", m.home);
					o.put("visitor", m.visitor);
					o.put("tv", l.tv[(m.day - 1) % l.tv.length]);
					int[] values = {m.gh, m.gv, m.cjh, m.cjv, m.crh, m.crv};
					String[] keys = {"gh", "gv", "cjh", "cjv", "crh", "crv"};
					for (int i = 0; i < keys.length; i++)
						o.put(keys[i], String.valueOf(values[i]));
					o.put("stadium", m.home);
					o.put("ticket_url", m.played || m.home != club ? null
							: base + "/tickets?club=" + club + "&day=" + m.day);
					dates.add(o);
				}
				result.put("dates", dates);
				break;
			case "scoreboard":
				int table = Integer.parseInt(q.get("table"));
				if (table < 1 || table > 4)
					return null;
				result.put("scores", table == 4 ? Arrays.asList(l.row(l.club(q.get("club")), 0, true))
						: l.ranking(table - 1));
				break;
			case "version":
				result.put("version", l.root.getAttribute("version"));
				break;
			default:
				return null;
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("result", result);
		return new Reply("application/json; charset=utf-8", json(out));
	}

	static class Match {
		int day, home, visitor, gh, gv, cjh, cjv, crh, crv;
		boolean played;
	}

	/** The league of stubs/data/league.xml: a double round robin of its clubs, the first "played" rounds played. */
	static class League {
		final Element root;
		final List<Element> clubs;
		final String[] tv;
		final int played;
		final List<Match> matches = new ArrayList<>();
		final LocalDateTime next;

		League() throws Exception {
			root = document("league.xml");
			clubs = children(root, "club");
			tv = root.getAttribute("tv").split(" ");
			played = Integer.parseInt(root.getAttribute("played"));
			long seed = Long.parseLong(root.getAttribute("seed"));
			// the first round to come kicks off 30 to 45 minutes from now
			LocalDateTime now = LocalDateTime.now();
			next = now.truncatedTo(ChronoUnit.HOURS).plusMinutes((now.getMinute() / 15 + 1) * 15 + 30);
			int n = clubs.size();
			int[] circle = new int[n];
			for (int i = 0; i < n; i++)
				circle[i] = i + 1;
			List<Match> second = new ArrayList<>();
			for (int r = 0; r < n - 1; r++) {
				for (int i = 0; i < n / 2; i++) {
					int a = circle[i], b = circle[n - 1 - i];
					boolean swap = (i == 0 ? r : i) % 2 == 1;
					matches.add(match(r + 1, swap ? b : a, swap ? a : b, seed));
					second.add(match(r + n, swap ? a : b, swap ? b : a, seed));
				}
				int last = circle[n - 1];
				System.arraycopy(circle, 1, circle, 2, n - 2);
				circle[1] = last;
			}
			matches.addAll(second);
		}

		Match match(int day, int home, int visitor, long seed) {
			Match m = new Match();
			m.day = day;
			m.home = home;
			m.visitor = visitor;
			m.played = day <= played;
			if (m.played) {
				Random r = new Random(seed * 10007 + day * 101 + home);
				int[] goals = {0, 0, 0, 1, 1, 1, 1, 2, 2, 3, 4};
				m.gh = goals[r.nextInt(goals.length)];
				m.gv = goals[r.nextInt(goals.length)];
				m.cjh = r.nextInt(4);
				m.cjv = r.nextInt(4);
				m.crh = r.nextInt(12) == 0 ? 1 : 0;
				m.crv = r.nextInt(12) == 0 ? 1 : 0;
			}
			return m;
		}

		LocalDateTime kickOff(int day) {
			return next.plusWeeks(day - played - 1);
		}

		int club(String id) {
			int c = Integer.parseInt(id);
			if (c < 1 || c > clubs.size())
				throw new IllegalArgumentException("no club " + id);
			return c;
		}

		/** The figures of a club over the played matches: 1 home only, 2 away only, 0 all; stats adds the detail. */
		Map<String, Object> row(int club, int side, boolean stats) {
			int[] s = new int[11]; // played, points, win, null, loose, for home, against home, for away, against away, yellow, red
			for (Match m : matches) {
				boolean home = m.home == club;
				if (!m.played || (!home && m.visitor != club) || (side == 1 && !home) || (side == 2 && home))
					continue;
				int f = home ? m.gh : m.gv, a = home ? m.gv : m.gh;
				s[0]++;
				s[1] += f > a ? 3 : f == a ? 1 : 0;
				s[f > a ? 2 : f == a ? 3 : 4]++;
				s[home ? 5 : 7] += f;
				s[home ? 6 : 8] += a;
				s[9] += home ? m.cjh : m.cjv;
				s[10] += home ? m.crh : m.crv;
			}
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("team", String.valueOf(club));
			o.put("played", String.valueOf(s[0]));
			o.put("points", String.valueOf(s[1]));
			o.put("goal_average", String.valueOf(s[5] + s[7] - s[6] - s[8]));
			if (stats) {
				String[] keys = {"win", "null", "loose", "buts_p_dom", "buts_c_dom", "buts_p_ext", "buts_c_ext"};
				for (int i = 0; i < keys.length; i++)
					o.put(keys[i], String.valueOf(s[i + 2]));
				o.put("buts_p", String.valueOf(s[5] + s[7]));
				o.put("buts_c", String.valueOf(s[6] + s[8]));
				o.put("crtj", String.valueOf(s[9]));
				o.put("crtr", String.valueOf(s[10]));
			} else
				o.put("for", s[5] + s[7]);
			return o;
		}

		/** All clubs in rank order: points, then goal difference, then goals scored, then id. */
		List<Object> ranking(int side) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (int c = 1; c <= clubs.size(); c++)
				rows.add(row(c, side, false));
			rows.sort(Comparator.<Map<String, Object>>comparingInt(o -> -Integer.parseInt((String) o.get("points")))
					.thenComparingInt(o -> -Integer.parseInt((String) o.get("goal_average")))
					.thenComparingInt(o -> -(Integer) o.get("for"))
					.thenComparingInt(o -> Integer.parseInt((String) o.get("team"))));
			rows.forEach(o -> o.remove("for"));
			return new ArrayList<>(rows);
		}
	}

	static Reply ticket(Map<String, String> q) throws Exception {
		League l = new League();
		int club = l.club(q.get("club"));
		for (Match m : l.matches) {
			if (m.home == club && String.valueOf(m.day).equals(q.get("day")) && !m.played) {
				Element h = l.clubs.get(m.home - 1), v = l.clubs.get(m.visitor - 1);
				String title = esc(h.getAttribute("name") + " - " + v.getAttribute("name"));
				return new Reply("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
						+ title + "</title></head><body><h1>" + title + "</h1><p>" + esc(h.getAttribute("stadium"))
						+ ", " + l.kickOff(m.day).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
						+ "</p><p>Billets en vente.</p></body></html>");
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- feeds and articles

	static Reply feed(String name, String base) throws Exception {
		for (Element f : elements("news.xml", "feed")) {
			if (!f.getAttribute("name").equals(name))
				continue;
			String type = f.getAttribute("type");
			StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			String title = esc(f.getAttribute("title")), about = esc(f.getAttribute("description"));
			if (type.equals("rss"))
				s.append("<rss version=\"2.0\"><channel><title>").append(title).append("</title><link>").append(base)
						.append("</link><description>").append(about).append("</description>\n");
			else if (type.equals("atom"))
				s.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\"><title>")
						.append(title).append("</title><id>").append(base).append("/feeds/").append(name)
						.append("</id><updated>").append(date("yyyy-MM-dd'T'HH:mm:ss'Z'", 0)).append("</updated>\n");
			else
				s.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\"")
						.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\">")
						.append("<channel rdf:about=\"").append(base).append("/feeds/").append(name).append("\"><title>")
						.append(title).append("</title><link>").append(base).append("</link><description>").append(about)
						.append("</description></channel>\n");
			List<Element> articles = children(f, "article");
			articles.sort(Comparator.comparingInt(a -> Integer.parseInt(a.getAttribute("minutes"))));
			for (Element a : articles) {
				String link = base + "/articles/" + a.getAttribute("id") + ".html";
				long ago = Long.parseLong(a.getAttribute("minutes")) * 60000;
				String t = esc(text(a, "title")), d = esc(text(a, "summary")), pic = a.getAttribute("picture");
				String picture = pic.isEmpty() ? "" : " url=\"" + base + "/pictures/" + pic + "\" type=\"image/jpeg\"";
				if (type.equals("rss"))
					s.append("<item><title>").append(t).append("</title><link>").append(link).append("</link><guid>")
							.append(link).append("</guid><description>").append(d).append("</description><pubDate>")
							.append(date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", ago)).append("</pubDate>")
							.append(pic.isEmpty() ? "" : "<enclosure" + picture + " length=\""
									+ Files.size(DATA.resolve("pictures/" + pic)) + "\"/>")
							.append("</item>\n");
				else if (type.equals("atom"))
					s.append("<entry><title>").append(t).append("</title><link rel=\"alternate\" href=\"").append(link)
							.append("\"/><id>").append(link).append("</id><published>")
							.append(date("yyyy-MM-dd'T'HH:mm:ss'+0000'", ago)).append("</published><updated>")
							.append(date("yyyy-MM-dd'T'HH:mm:ss'Z'", ago)).append("</updated><content type=\"html\">")
							.append(d).append("</content>").append(pic.isEmpty() ? "" : "<media:content" + picture + "/>")
							.append("</entry>\n");
				else
					s.append("<item rdf:about=\"").append(link).append("\"><title>").append(t).append("</title><link>")
							.append(link).append("</link><description>").append(d).append("</description><dc:date>")
							.append(date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", ago)).append("</dc:date>")
							.append(pic.isEmpty() ? "" : "<media:content" + picture + "/>").append("</item>\n");
			}
			s.append(type.equals("rss") ? "</channel></rss>" : type.equals("atom") ? "</feed>" : "</rdf:RDF>");
			return new Reply(TYPES.get(type) + "; charset=utf-8", s.toString());
		}
		return null;
	}

	static Reply article(String page) throws Exception {
		for (Element a : elements("news.xml", "article")) {
			if (!(a.getAttribute("id") + ".html").equals(page))
				continue;
			String title = esc(text(a, "title"));
			StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
					.append(title).append("</title></head><body><h1>").append(title)
					.append("</h1><div class=\"post-content\">");
			for (Element p : children(a, "p"))
				s.append("<p>").append(esc(p.getTextContent().trim())).append("</p>");
			return new Reply("text/html; charset=utf-8", s.append("</div></body></html>").toString());
		}
		return null;
	}

	// ---------------------------------------------------------------- video search and photo feed

	/** YouTube Data API v3 search (videos and channels): every plain word of q in the title or description, no -word, at most maxResults. */
	static Reply videos(Map<String, String> q, String base) throws Exception {
		List<Element> found = new ArrayList<>();
		for (Element v : elements("videos.xml", "video")) {
			String text = text(v, "title") + " " + text(v, "description");
			boolean keep = true;
			for (String w : q.getOrDefault("q", "").trim().split("\\s+"))
				if (!w.isEmpty() && !w.equals("-"))
					keep &= w.startsWith("-") != hasWord(text, w.startsWith("-") ? w.substring(1) : w);
			if (keep)
				found.add(v);
		}
		// Without order=date the items keep the order of videos.xml, unlike the YouTube Data API,
		// whose default order is by relevance.
		if ("date".equals(q.get("order")))
			found.sort(Comparator.comparingDouble(v -> Double.parseDouble(v.getAttribute("hours"))));
		int max = Math.max(0, Math.min(50, Integer.parseInt(q.getOrDefault("maxResults", "5"))));
		List<Object> items = new ArrayList<>();
		for (Element v : found.subList(0, Math.min(max, found.size()))) {
			Map<String, Object> id = new LinkedHashMap<>();
			String kind = v.hasAttribute("kind") ? v.getAttribute("kind") : "video"; // video, channel or playlist
			id.put("kind", "youtube#" + kind);
			id.put(kind + "Id", v.getAttribute("id"));
			Map<String, Object> thumbnails = new LinkedHashMap<>();
			String[] sizes = {"default", "medium", "high"};
			for (int i = 0; i < sizes.length; i++) {
				Map<String, Object> t = new LinkedHashMap<>();
				t.put("url", base + "/pictures/" + v.getAttribute("picture"));
				t.put("width", 120 << i);
				t.put("height", 90 << i);
				thumbnails.put(sizes[i], t);
			}
			Map<String, Object> snippet = new LinkedHashMap<>();
			snippet.put("publishedAt", date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", hours(v)));
			// The channel id is UC followed by the hex hash of the channel title, so its length
			// varies, unlike the API's channel ids, which all have one fixed length.
			snippet.put("channelId", "UC" + Integer.toHexString(v.getAttribute("channel").hashCode()));
			snippet.put("title", text(v, "title"));
			snippet.put("description", text(v, "description"));
			snippet.put("thumbnails", thumbnails);
			snippet.put("channelTitle", v.getAttribute("channel"));
			snippet.put("liveBroadcastContent", "none");
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("kind", "youtube#searchResult");
			item.put("etag", "\"" + Integer.toHexString(v.getAttribute("id").hashCode()) + "\"");
			item.put("id", id);
			item.put("snippet", snippet);
			items.add(item);
		}
		// Any key or pageToken parameter is ignored and no nextPageToken is given, unlike the API,
		// which pages through larger result sets.
		Map<String, Object> page = new LinkedHashMap<>();
		page.put("totalResults", found.size());
		page.put("resultsPerPage", max);
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("kind", "youtube#searchListResponse");
		out.put("pageInfo", page);
		out.put("items", items);
		return new Reply("application/json; charset=utf-8", json(out));
	}

	/** The photo feed: newest first, only photos carrying every tag of the comma-separated tags parameter. */
	static Reply photos(Map<String, String> q, String base) throws Exception {
		List<Element> found = new ArrayList<>();
		for (Element p : elements("photos.xml", "photo")) {
			boolean keep = true;
			for (String tag : q.getOrDefault("tags", "").split(","))
				keep &= tag.trim().isEmpty() || hasWord(p.getAttribute("tags"), tag.trim());
			if (keep)
				found.add(p);
		}
		found.sort(Comparator.comparingDouble(p -> Double.parseDouble(p.getAttribute("hours"))));
		List<Object> items = new ArrayList<>();
		for (Element p : found) {
			String url = base + "/pictures/" + p.getAttribute("picture");
			Map<String, Object> media = new LinkedHashMap<>();
			media.put("m", url);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("title", text(p, "title"));
			item.put("link", url);
			item.put("media", media);
			item.put("description", text(p, "description"));
			item.put("published", date("yyyy-MM-dd'T'HH:mm:ss'Z'", hours(p)));
			item.put("author", p.getAttribute("author"));
			item.put("tags", p.getAttribute("tags"));
			items.add(item);
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("title", "Photos");
		out.put("link", base + "/photos");
		out.put("items", items);
		return new Reply("application/json; charset=utf-8", json(out));
	}

	static long hours(Element e) {
		return (long) (Double.parseDouble(e.getAttribute("hours")) * 3600000);
	}

	static boolean hasWord(String text, String word) {
		return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find();
	}

	// ---------------------------------------------------------------- directions

	/**
	 * Google Directions JSON for a route from origin to destination ("lat,lng" each): along the meridian of the
	 * origin to the latitude of the destination, then along that parallel, each step an encoded polyline.
	 */
	static Reply directions(Map<String, String> q) {
		Map<String, Object> out = new LinkedHashMap<>();
		double[] from, to;
		try {
			from = latLng(q.get("origin"));
			to = latLng(q.get("destination"));
		} catch (RuntimeException e) {
			out.put("status", "INVALID_REQUEST");
			out.put("routes", new ArrayList<>());
			return new Reply("application/json; charset=utf-8", json(out));
		}
		double[][] corners = {from, {to[0], from[1]}, to};
		List<Object> steps = new ArrayList<>();
		List<double[]> all = new ArrayList<>();
		long meters = 0;
		for (int s = 0; s < 2; s++) {
			List<double[]> points = new ArrayList<>();
			for (int i = 0; i <= 4; i++)
				points.add(new double[] {corners[s][0] + (corners[s + 1][0] - corners[s][0]) * i / 4,
						corners[s][1] + (corners[s + 1][1] - corners[s][1]) * i / 4});
			all.addAll(s == 0 ? points : points.subList(1, points.size()));
			long d = Math.round(distance(corners[s], corners[s + 1]));
			meters += d;
			Map<String, Object> step = leg(corners[s], corners[s + 1], d);
			// Every step says DRIVING whatever mode the request asks for, and steps carry no
			// html_instructions, unlike the Google Directions API, which honours the mode and
			// describes each step.
			step.put("travel_mode", "DRIVING");
			Map<String, Object> line = new LinkedHashMap<>();
			line.put("points", encode(points));
			step.put("polyline", line);
			steps.add(step);
		}
		Map<String, Object> leg = leg(from, to, meters);
		leg.put("steps", steps);
		Map<String, Object> overview = new LinkedHashMap<>();
		overview.put("points", encode(all));
		Map<String, Object> route = new LinkedHashMap<>();
		route.put("summary", "");
		route.put("legs", Arrays.asList(leg));
		route.put("overview_polyline", overview);
		// Any two parseable coordinates give OK with one route in this stub, unlike the Directions
		// API, which can answer ZERO_RESULTS or NOT_FOUND when no road route exists.
		out.put("status", "OK");
		out.put("routes", Arrays.asList(route));
		return new Reply("application/json; charset=utf-8", json(out));
	}

	static double[] latLng(String s) {
		String[] p = s.split(",");
		return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
	}

	/** Distance, duration (at 30 km/h) and ends of a leg or step. */
	static Map<String, Object> leg(double[] from, double[] to, long meters) {
		Map<String, Object> o = new LinkedHashMap<>();
		long seconds = meters * 3600 / 30000;
		o.put("distance", value(String.format(Locale.US, "%.1f km", meters / 1000.0), meters));
		o.put("duration", value((seconds + 59) / 60 + " mins", seconds));
		o.put("start_location", point(from));
		o.put("end_location", point(to));
		return o;
	}

	static Map<String, Object> value(String text, long value) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("text", text);
		o.put("value", value);
		return o;
	}

	static Map<String, Object> point(double[] p) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("lat", p[0]);
		o.put("lng", p[1]);
		return o;
	}

	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Encoded polyline: deltas of the coordinates in 1e-5 degrees, zigzag, in 5-bit chunks from '?'. */
	static String encode(List<double[]> points) {
		StringBuilder s = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long d : new long[] {lat - lastLat, lng - lastLng}) {
				long v = d < 0 ? ~(d << 1) : d << 1;
				while (v >= 0x20) {
					s.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				s.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return s.toString();
	}

	// ---------------------------------------------------------------- files, XML, JSON, dates

	static Reply file(String name, String type) throws IOException {
		Path f = DATA.resolve(name);
		if (!name.matches("[A-Za-z0-9_/]+\\.[a-z]+") || !Files.isRegularFile(f))
			return null;
		return new Reply(200, type, Files.readAllBytes(f), null);
	}

	static Element document(String name) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(DATA.resolve(name).toFile())
				.getDocumentElement();
	}

	static List<Element> elements(String file, String tag) throws Exception {
		NodeList nl = document(file).getElementsByTagName(tag);
		List<Element> list = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		return list;
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof Element && nl.item(i).getNodeName().equals(tag))
				list.add((Element) nl.item(i));
		return list;
	}

	static String text(Element parent, String tag) {
		List<Element> l = children(parent, tag);
		return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** Now less ago milliseconds, in UTC, in the given form. */
	static String date(String pattern, long ago) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() - ago));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		if (o instanceof Map) {
			StringBuilder s = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				s.append(s.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
			return s.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder s = new StringBuilder("[");
			for (Object e : (List<?>) o)
				s.append(s.length() > 1 ? "," : "").append(json(e));
			return s.append(']').toString();
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return s.append('"').toString();
	}
}
