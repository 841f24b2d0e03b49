/*
 * Photo list screen. onCreate starts updatePhotosTask, which shows a blocking dialog, reads the
 * JSON photo feed from R.string.photos_url on a worker thread and turns each item into a map with
 * title, description, url and picture. The result replaces the static photos list, and loadPhotos
 * then binds that list to the ListView. The refresh button and the swipe gesture both go through
 * onRefresh, which the static UPDATING flag blocks while a fetch runs. Item clicks and the context
 * menu's open and share items look up the photo at the clicked position in the same static list.
 */
package com.syverix.l1info;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.syverix.l1info.adapters.IconicAdapter;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.ui.L1BaseActivity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Photos section: the photo feed in a list, built like YoutubeActivity.
 */
public class FlickrActivity extends L1BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	protected ListView mList;
	/**
	 * Created in onCreate before the first task runs. onPreExecute shows it and onPostExecute
	 * dismisses it.
	 */
	protected ProgressDialog dialog;
	protected SwipeRefreshLayout swipeLayout;

	/**
	 * Shared by every instance; refresh triggers are ignored while a fetch runs.
	 */
	private static Boolean UPDATING = false;
	/**
	 * Static, so it outlives the activity. Position n of the list is the n-th photo.
	 */
	private static ArrayList<HashMap<String, Object>> photos;

	@Override
	protected void onServiceBound() {
	}

	@Override
	protected void onServiceUnBound() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_flickr);
		super.onCreate(savedInstanceState);
		dialog = new ProgressDialog(this);
		// Each creation, recreation included, fetches again. Until that fetch ends, the static
		// list left by an earlier instance is still the current data.
		new updatePhotosTask().execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.context_menu_title));
		MenuInflater inflater = new MenuInflater(context);
		// The menu resource supplies the open and share items handled in onContextItemSelected.
		inflater.inflate(R.menu.youtube_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		// menuInfo is null when the menu did not come from an adapter view, and then no item is
		// handled.
		if (menuInfo != null) {
			switch (aItem.getItemId()) {
			case R.id.open:
				openPhoto(menuInfo.position);
				return true;
			case R.id.share:
				sharePhoto(menuInfo.position);
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	protected void openPhoto(int position) {
		try {
			// The position indexes the static photos list directly, so it only matches if the
			// adapter was bound to that same list by loadPhotos. url holds the feed item's link,
			// and a chooser is shown every time.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) photos.get(position).get("url")));
			startActivity(Intent.createChooser(intent, context.getString(R.string.open)));
		} catch (ActivityNotFoundException e) {
			L1Tracker.trackException(context, e);
		}
	}

	protected void sharePhoto(int position) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// The text is the title, a space, then the link. A missing title shows up as "null"
			// because of string concatenation.
			intent.putExtra(Intent.EXTRA_TEXT, photos.get(position).get("title") + " " + photos.get(position).get("url"));
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
		} catch (ActivityNotFoundException e) {
			L1Tracker.trackException(context, e);
		}
	}

	@Override
	protected void initContentView() {
		super.initContentView();

		mList = (ListView) findViewById(R.id.MAINLIST);
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state closes an open menu.
				if (mIsMenuOpen) {
					closeMenu();
				}
			}
		});
		registerForContextMenu(mList);
		// The background and the cache color hint take the same custom color, so the list's
		// scrolling cache is drawn in the list's own color.
		if (useTheme && prefs.contains("custom_bg_color")) {
			mList.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
			mList.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
		}

		Button mButton = (Button) findViewById(R.id.refresh);
		mButton.setOnClickListener(mOnRefresh);

		// The config, about and home buttons of the layout are wired only below Jelly Bean.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
			Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
			Button mButtonHome = (Button) findViewById(R.id.main_btn_home);
			mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
			mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
			mButtonHome.setOnClickListener(OnHomeButtonClickListener);
		}

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The layout may lack the swipe container, so every use of swipeLayout checks for null.
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(this);
			int intBaseColor = getResources().getColor(R.color.strong);
			if (useTheme) {
				// Under a theme, the spinner color comes from the custom bold color, falling back
				// to R.color.strong.
				intBaseColor = prefs.getInt("custom_fg_bold_color", intBaseColor);
			}
			swipeLayout.setColorSchemeColors(intBaseColor);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The custom color may have changed while the activity was stopped, so it is applied
		// again. The list is then rebound to the current photos without fetching.
		if (useTheme && prefs.contains("custom_bg_color")) {
			mList.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
			mList.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
		}
		loadPhotos();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The list is rebound only when no fetch runs. A running fetch rebinds the list itself in
		// onPostExecute.
		if (UPDATING != null && !UPDATING) {
			loadPhotos();
		}
	}

	@Override
	public void onRefresh() {
		// A trigger that arrives during a fetch is dropped, not queued.
		if (UPDATING != null && !UPDATING) {
			new updatePhotosTask().execute();
		}
	}

	View.OnClickListener mOnRefresh = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRefresh();
		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread in between.
	 */
	public class updatePhotosTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// The flag is set on the UI thread before the worker starts, so a refresh that comes
			// right after is already ignored.
			UPDATING = true;
			startUpdateAnim(R.id.refresh);
			dialog.setMessage(getString(R.string.retrievingPhotos));
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A failed fetch keeps the previous list
			try {
				readPhotos();
			} catch (Exception e) {
				L1Tracker.trackException(context, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The list is rebound even after a failed read, which shows the previous photos again.
			loadPhotos();
			UPDATING = false;
			stopUpdateAnim(R.id.refresh);
		}
	}

	private void readPhotos() throws IOException {
		HttpRequestFactory factory = AndroidHttp.newCompatibleTransport().createRequestFactory();
		HttpRequest request = factory.buildGetRequest(new GenericUrl(getString(R.string.photos_url)));
		request.setParser(new JsonObjectParser(new JacksonFactory()));
		// Parsing fills the @Key fields of PhotoFeed, Photo and Media whose names match keys in
		// the JSON.
		PhotoFeed feed = request.execute().parseAs(PhotoFeed.class);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A feed without items yields an empty list, and that empty list still replaces the
		// earlier photos.
		if (feed.items != null) {
			for (Photo photo : feed.items) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", photo.title);
				map.put("description", photo.description);
				map.put("url", photo.link);
				try {
					// A photo whose image address is not a valid URL is kept, just without a
					// "picture" entry. A photo with no media object throws here, the whole read
					// ends, and doInBackground logs it while the old list stays.
					map.put("picture", new URL(photo.media.m));
				} catch (MalformedURLException e) {
					L1Tracker.trackException(context, e);
				}
				list.add(map);
			}
		}
		// The field is replaced in one step only after the whole list is built, so a read that
		// fails part way leaves the old list untouched.
		photos = list;
	}

	private void loadPhotos() {
		// photos is still null if no read has succeeded yet, and an empty list keeps the adapter
		// and openPhoto from failing on null.
		if (photos == null) {
			photos = new ArrayList<HashMap<String, Object>>();
		}
		// The key and view arrays pair up by index: title, description and picture go to Title,
		// Resume and picture, while the null keys are paired with Url and checkMark.
		IconicAdapter adapter = new IconicAdapter(this, photos, R.layout.list_item_news,
				new String[] { "title", "description", null, null, "picture" },
				new int[] { R.id.Title, R.id.Resume, R.id.Url, R.id.checkMark, R.id.picture }, false)
				.setDefaultPic(getResources().getDrawable(R.drawable.nopic));
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap opens the photo exactly as the context menu's open item does.
				openPhoto(position);
			}
		});
		if (swipeLayout != null) {
			// Stops the swipe spinner after every rebind, including the rebinds done by onRestart
			// and onConfigurationChanged.
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * The photo feed: a title, a link and its items.
	 */
	public static class PhotoFeed {
		@Key
		public String title;

		@Key
		public String link;

		@Key
		public List<Photo> items;
	}

	/**
	 * One entry of the feed's items. readPhotos copies its title, description, link and media
	 * address into a map.
	 */
	public static class Photo {
		@Key
		public String title;

		@Key
		public String link;

		@Key
		public Media media;

		@Key
		public String description;

		@Key
		public String published;

		@Key
		public String author;
	}

	public static class Media {
		/**
		 * The image address that becomes the "picture" URL of the photo's map.
		 */
		@Key
		public String m;
	}
}
