/*
 * Runs FullFeedParserTask on a single message and checks the article text it pulls from the linked
 * page. The first test uses the local server and checks what is loaded into the WebView and that
 * the text is cached under the link. The second uses an in-process HttpServer whose page holds one
 * paragraph in a div with id "article", tried with two feed names. execute returns a future whose
 * get gives the extracted text; load(context, null) comes before execute on every task here.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FullFeedParserTaskTest {

	@Test
	public void showsTheFullArticleOfTheItemAndCachesIt() throws Exception {
		StubServer.ensureStarted();
		Context context = RuntimeEnvironment.getApplication();
		L1Message item = new L1Message();
		item.setFeed("Actu Club");
		item.setFeedSource("http://127.0.0.1:8765");
		item.setTitle("Le groupe convoqu\u00e9 pour le prochain match");
		item.setLink("http://127.0.0.1:8765/articles/1.html");
		item.setDescription("L'entra\u00eeneur a d\u00e9voil\u00e9 une liste de dix-huit joueurs.");
		WebView reader = new WebView(context);

		FullFeedParserTask task = new FullFeedParserTask();
		task.load(context, null);
		// Arguments are the message list, the index of the message and the WebView; get waits up
		// to 20 seconds for the background work, and idle then runs the main-thread step.
		task.execute(List.of(item), 0, reader).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// getLastLoadDataWithBaseURL records the HTML the task handed to the WebView.
		assertTrue(shadowOf(reader).getLastLoadDataWithBaseURL().data.contains("fait son retour dans le groupe"));
		assertTrue(FullFeedParserTask.getFullFeedCache(context).containsKey(item.getLink().toString()));
	}

	@Test
	public void takesTheOnlyParagraphOfAnArticleElement() throws Exception {
		String paragraph = "Le club annonce la prolongation de son gardien jusqu'en 2028.";
		byte[] page = ("<html><body><div id=\"article\"><p>" + paragraph + "</p></div></body></html>")
				.getBytes(StandardCharsets.UTF_8);
		// Port 0 takes a free port, which is read back through getAddress.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			// The length sent is the exact byte count, so the whole page is written before close.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		site.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			for (String feed : new String[] {"Actu Club", "La Provence.com"}) {
				L1Message item = new L1Message();
				item.setFeed(feed);
				item.setFeedSource("http://127.0.0.1:" + site.getAddress().getPort());
				item.setTitle("Prolongation");
				// The feed name's length sets the link: "Actu Club" has 9 characters, giving
				// /9.html, and the second name has 15, giving /15.html, so each item has its own
				// cache key.
				item.setLink(item.getFeedSource() + "/" + feed.length() + ".html");
				item.setDescription("Le gardien prolonge.");
				FullFeedParserTask task = new FullFeedParserTask();
				task.load(context, null);
				assertEquals(paragraph, task.execute(List.of(item), 0, new WebView(context)).get(20, TimeUnit.SECONDS));
				assertEquals(paragraph, FullFeedParserTask.getFullFeedCache(context).get(item.getLink().toString()));
			}
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			site.stop(0);
		}
	}
}
