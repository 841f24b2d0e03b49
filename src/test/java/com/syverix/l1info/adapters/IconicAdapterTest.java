/*
 * Binds one news row through IconicAdapter, with a picture URL that the local server answers. It
 * checks the decoded title, the feed line, the loaded picture and that the summary sits above the
 * feed line. The adapter takes keys and view ids as parallel arrays.
 */
package com.syverix.l1info.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverix.l1info.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class IconicAdapterTest {

	@Test
	public void bindsANewsRowWithItsPictureUnderTheSummary() throws Exception {
		StubServer.ensureStarted();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HashMap<String, Object> news = new HashMap<>();
		// The title holds HTML markup and an entity, and the row must show it decoded as "Victoire
		// & record".
		news.put("title", "<b>Victoire</b> &amp; record");
		news.put("description", "Le club gagne.");
		news.put("feed", "Feed");
		news.put("picture", new URL("http://127.0.0.1:8765/pictures/pic1.jpg"));
		ArrayList<HashMap<String, Object>> titles = new ArrayList<>();
		titles.add(news);

		// AsyncTask work runs inline on the calling thread, so the picture download completes
		// within getView.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Keys map to ids by index: "title" to Title, "description" to Resume, "feed" to Url, null
		// to checkMark, "picture" to picture.
		View row = new IconicAdapter(activity, titles, R.layout.list_item_news,
				new String[] {"title", "description", "feed", null, "picture"},
				new int[] {R.id.Title, R.id.Resume, R.id.Url, R.id.checkMark, R.id.picture}, false)
				.getView(0, null, new LinearLayout(activity));
		// Runs what the task posted to the main looper, such as setting the downloaded picture.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Victoire & record", ((TextView) row.findViewById(R.id.Title)).getText().toString());
		assertEquals("Feed", ((TextView) row.findViewById(R.id.Url)).getText().toString());
		ImageView picture = row.findViewById(R.id.picture);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotEquals(R.drawable.nopic, shadowOf(picture.getDrawable()).getCreatedFromResId());
		TextView summary = row.findViewById(R.id.Resume);
		assertEquals("Le club gagne.", summary.getText().toString());
		// The ABOVE slot of getRules holds the id of the view the summary is placed above.
		assertEquals(R.id.Url, ((RelativeLayout.LayoutParams) summary.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
	}
}
