package com.syverix.l1info.helpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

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
		task.execute(List.of(item), 0, reader).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(reader).getLastLoadDataWithBaseURL().data.contains("fait son retour dans le groupe"));
		assertTrue(FullFeedParserTask.getFullFeedCache(context).containsKey(item.getLink().toString()));
	}
}
