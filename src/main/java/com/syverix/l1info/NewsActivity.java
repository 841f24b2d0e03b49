/*
 * Shows the news list held by a bound service, sorted newest first, and opens each item in a
 * reader dialog, an info dialog or a share chooser. When the service is bound, loadFeedTask
 * fetches the title maps and messages in the background and sorts both lists by date. Its
 * onPostExecute then calls loadFeed, which binds the titles to the list. List positions index both
 * lists, so they must stay in the same order. The refresh button, the swipe gesture and service
 * news updates all start the same task, and the static UPDATING flag keeps a second refresh from
 * starting while one runs. A search field in the title bar passes its text on to SearchActivity.
 */
package com.syverix.l1info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syverix.l1info.adapters.IconicAdapter;
import com.syverix.l1info.helpers.FullFeedParserTask;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.ServiceUpdateListener;
import com.syverix.l1info.ui.CustomDialog;
import com.syverix.l1info.ui.L1BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewsActivity extends L1BaseActivity implements ServiceUpdateListener, SwipeRefreshLayout.OnRefreshListener {


	/**
	 * Orders title maps by the Date stored under "pubDate", which must be a Date or null. The map
	 * overload hands off to the Date overload, so title maps and messages follow one ordering
	 * rule.
	 */
	public class DateComparator implements Comparator<HashMap<String, Object>>{
		@Override
		public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {

			Date d1 = (Date) o1.get("pubDate");
			Date d2 = (Date) o2.get("pubDate");

			return compare(d1, d2);

		}

		/** la plus recente d'abord; une news sans date passe apres les autres, comme dans le service */
		public int compare(Date d1, Date d2) {
			// When one date is missing, the null side sorts last. For example, d1 null and d2 set
			// returns 1, so the dateless item moves after the dated one. Two nulls compare equal.
			if (d1 == null || d2 == null)
				return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
			// The operands are swapped, so a later date sorts first. A d1 of March and a d2 of
			// January give a negative result, and the March item comes first.
			return d2.compareTo(d1);
		}

	}

	/**
	 * Loads and sorts the news off the UI thread, then rebuilds the list. While it runs, it shows
	 * either a blocking progress dialog or the refresh button animation. As with any AsyncTask,
	 * each instance can execute only once, so every caller creates a new one.
	 */
	public class loadFeedTask extends AsyncTask<String, Void, Void> {

		/**
		 * False means the refresh animation is shown instead of the dialog. Only the first load
		 * after binding with an empty list asks for the dialog.
		 */
		private boolean showDialog = false;

		@Override
		protected void onPreExecute() {
			// Set before the background work starts, so the refresh button and the swipe gesture
			// ignore new requests until onPostExecute clears the flag.
			UPDATING = true;
			if(showDialog){
				dialog.setMessage(getString(R.string.news_update_in_progress));
				dialog.setCancelable(false);
				dialog.show();
			} else {
				startUpdateAnim(R.id.refresh);
			}
		}

		/**
		 * Returns the task itself so the call can be chained straight into execute().
		 */
		@SuppressWarnings("unchecked")
		public loadFeedTask setShowDialog(boolean showDialog){
			this.showDialog = showDialog;
			return this;
		}

		@Override
		protected Void doInBackground(String... strings) {
			try {
				// UPDATE is true only after a user refresh. If anything here throws, the exception
				// is swallowed, UPDATE stays true, and the next load asks for an update again.
				titles = mBoundService.getTitles(UPDATE);
				
				// trier les news par date
				final DateComparator byDate = new DateComparator();
				Collections.sort(titles, byDate);

				// et les messages dans le meme ordre: la liste, le lecteur et le menu les indexent
				// par la position du titre (une copie, le service garde sa liste)
				messages = new ArrayList<>(mBoundService.getMessages());
				Collections.sort(messages, new Comparator<L1Message>() {
					@Override
					public int compare(L1Message m1, L1Message m2) {
						return byDate.compare(m1.getDateObject(), m2.getDateObject());
					}
				});
				// Reached only when fetching and both sorts succeed.
				UPDATE = false;

			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Undoes whichever indicator onPreExecute started.
			if(showDialog){
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} else {
				stopUpdateAnim(R.id.refresh);
			}

			// Runs on the UI thread, so the adapter can be replaced safely here.
			loadFeed();

			UPDATING = false;

		}

	}

	/**
	 * Created once in onCreate, reused by every task that asks for the dialog, and dismissed in
	 * onDestroy.
	 */
	protected ProgressDialog dialog;
	/**
	 * A sorted copy that stays index-aligned with titles. The reader, info and share actions look
	 * up an item by its list position in this list.
	 */
	private List<L1Message> messages;

	/**
	 * One map per row. The adapter reads "title", "description", "feed" and "picture", and sorting
	 * reads "pubDate".
	 */
	private ArrayList<HashMap<String, Object>> titles;

	/**
	 * The swipe tip toast is shown at most once for each instance of this activity.
	 */
	private boolean tipViewed = false;

	/**
	 * Index of the item to open after the next loadFeed. A value of -1 means none.
	 */
	private int autoOpen = -1;

	/** service: reactive le chargement des news au retour sur l'activite */
	@Override
	protected void onServiceBound() {
		// Registers for onNewsUpdate callbacks until onServiceUnBound removes this listener.
		mBoundService.getService().addServiceUpdateListener(this);

		// If the titles are still loaded, the adapter is only rebuilt. Otherwise a first fetch
		// runs behind the blocking dialog.
		if(titles != null && titles.size() > 0)
			loadFeed();
		else
			new loadFeedTask().setShowDialog(true).execute();
	}

	/** service: desactive la possibilite de recevoir une mise a jours des news si on quitte l'activite */
	@Override
	protected void onServiceUnBound() {
		mBoundService.getService().removeServiceUpdateListener(this);
	}

	@Override
	protected void onDestroy(){

		// Dismissed here so the dialog does not outlive the activity window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_news);

		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		if(data != null){
			try{
				// An intent whose data ends in the path segment 3 opens item 3 once the list has
				// loaded.
				autoOpen = Integer.parseInt(data.getLastPathSegment());
			} catch (Exception e){
				// A segment that is not a number leaves autoOpen at -1.
				L1Tracker.trackException(context, e);
			}
		}

		dialog = new ProgressDialog(this);

	}

	@Override
	public void onBackPressed() {

		// Back closes an open search field first, and leaves the activity only when the field is
		// hidden.
		if(mSearchField.getVisibility() == View.VISIBLE){
			hideSearchView();
		} else {
			super.onBackPressed();
		}
	}

	ListView mList;

	protected SwipeRefreshLayout swipeLayout;
	protected EditText mSearchField;

	@Override
	protected void initContentView() {
		super.initContentView();

		mList = (ListView) findViewById(R.id.MAINLIST);
		mSearchField = (EditText) findViewById(R.id.search_field);

		// Keys are handled on release. Enter launches the search and consumes the key. Back hides
		// the field but returns false, so the key is not consumed.
		mSearchField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP){
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						onSearchRequested();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						hideSearchView();
					}
				}
				return false;
			}
		});

		// The cache color hint is set to the same color so the list keeps that background while
		// scrolling.
		if(useTheme && prefs.contains("custom_bg_color")){
			mList.setBackgroundColor(prefs.getInt("custom_bg_color", getResources().getColor(R.color.background)));
			mList.setCacheColorHint(prefs.getInt("custom_bg_color", getResources().getColor(R.color.background)));
		}

		registerForContextMenu(mList);

		// bouton de rafraichissement des news
		Button mButton = (Button) findViewById(R.id.refresh);
		mButton.setOnClickListener(mOnRefresh);
		
		// Before Jelly Bean these title bar buttons get their click listener here.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
			Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
			Button mButtonHome = (Button) findViewById(R.id.main_btn_home);
			Button mButtonSearch = (Button) findViewById(R.id.main_btn_search);
	
			mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
			mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
			mButtonHome.setOnClickListener(OnHomeButtonClickListener);
			mButtonSearch.setOnClickListener(OnHomeButtonClickListener);
		}

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Skipped when the layout has no swipe container.
		if(swipeLayout != null){
			swipeLayout.setOnRefreshListener(this);

			int rColor = getResources().getColor(R.color.strong);
			if(useTheme){
				rColor = prefs.getInt("custom_fg_bold_color", getResources().getColor(R.color.strong));
			}

			// Each lighter shade moves every channel a fraction of the way toward 255. Red 200
			// becomes 200 + 0.1 × 55 = 205, then 211 at 0.2, and 222 at 0.4.
			float correctionFactor = 0.1f;

			int red    = Color.red(rColor);
			int green  = Color.green(rColor);
			int blue   = Color.blue(rColor);

			int lightColor1 = Color.rgb(
					(int) (red   + (correctionFactor * (255 - red))),
					(int) (green + (correctionFactor * (255 - green))),
					(int) (blue  + (correctionFactor * (255 - blue)))
					);

			// The factor doubles to 0.2 for the second shade.
			correctionFactor *= 2;
			int lightColor2 = Color.rgb(
					(int) (red   + (correctionFactor * (255 - red))),
					(int) (green + (correctionFactor * (255 - green))),
					(int) (blue  + (correctionFactor * (255 - blue)))
					);

			// The factor doubles again to 0.4 for the third and lightest shade.
			correctionFactor *= 2;
			int lightColor3 = Color.rgb(
					(int) (red   + (correctionFactor * (255 - red))),
					(int) (green + (correctionFactor * (255 - green))),
					(int) (blue  + (correctionFactor * (255 - blue)))
					);

			// The spinner cycles from the base color through the three lighter shades.
			swipeLayout.setColorSchemeColors(
					rColor,
					lightColor1,
					lightColor2,
					lightColor3);
		}

		// UPDATING is static, so a task started before the activity was recreated is still shown
		// as running.
		if (UPDATING){
			startUpdateAnim(R.id.refresh);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rereads the theme preference, and rebuilds the list so the compact layout choice is made
		// again for the new configuration.
		useTheme = prefs.getBoolean("useTheme", false);

		if (UPDATING){
			startUpdateAnim(R.id.refresh);
		}

		if(titles != null && titles.size() > 0)
			loadFeed();

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onHomeButtonClick(View v) {
		// The first press opens the search field. A press while the field is visible submits its
		// text.
		switch (v.getId()) {
		case R.id.main_btn_search:
			try{
				if(mSearchField.getVisibility() == View.GONE){
					showSearchView();
				} else {
					onSearchRequested();
				}
				L1Tracker.trackEvent(context, "ui_action", "button_press", "main_btn_search", null);
			} catch(Exception e){
				L1Tracker.trackException(context, e);
			}
			break;
		default:
			super.onHomeButtonClick(v);
		}

	}
	
	/**
	 * Hides the page title, shows the field, focuses it and asks for the soft keyboard.
	 */
	private void showSearchView() {
		findViewById(R.id.pageTitle).setVisibility(View.GONE);
		mSearchField.setVisibility(View.VISIBLE);
		mSearchField.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * The text is cleared so the field starts empty the next time it opens. This also runs on
	 * every onResume.
	 */
	private void hideSearchView() {
		mSearchField.setVisibility(View.GONE);
		mSearchField.setText("");
		findViewById(R.id.pageTitle).setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = new MenuInflater(context);
		inflater.inflate(R.menu.news_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Null when the menu was not opened from an adapter view. In that case nothing is handled.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info!=null){
			switch (item.getItemId()) {
			case R.id.info:
				itemInfo(info.position);
				return true;
			case R.id.open:
				readItem(info.position);
				return true;
			case R.id.share:
				shareNews(info.position);
				return true;
			default:		
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * news_id is a position in messages, which follows the order of the list.
	 */
	protected void shareNews(final int news_id) {
		Intent share;
		try{
			String item_title = messages.get(news_id).getTitle();
			String item_link = messages.get(news_id).getLink().toString();

			share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, item_title + " " + item_link);
			// Before Lollipop the chooser is cleared when the task is reset. From Lollipop on it
			// opens as its own document.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			} else {
				share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			}
			share.setType("text/plain");
			startActivity(Intent.createChooser(share, context.getString(R.string.share)));
			L1Tracker.trackEvent(context, "ui_action", "button_press", "reader_btn_share", null);
		} catch (ActivityNotFoundException e){
			L1Tracker.trackException(context, e);
		}

	}

	/**
	 * Builds an HTML page for the item at position id and shows it in a dialog. Swiping the dialog
	 * closes it and opens a neighbouring item, wrapping at either end. The id must be within the
	 * size of messages.
	 */
	private void readItem(final int id){

		final List<L1Message> msgs = messages;

		// null check
		if(msgs == null){
			L1Tracker.trackEvent(context, "custom_error", "NewsActivity", "empty_news_list", null);
			return;
		}
		final L1Message currentNews = msgs.get(id);
		if(currentNews == null){
			L1Tracker.trackEvent(context, "custom_error", "NewsActivity", "cant_find_news_id", null);
			return;
		}

		// generation du html
		String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"fr\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
				+ "<style>body{text-align:center;}p{text-align:left;}img{display:block;min-width:33vw;max-width:100vw;max-height:33vh;padding:0 0 0.4rem 0;margin:auto;float:none !important;clear:both !important;}</style><body>";

		// The picture URL is escaped for use in the attribute. The description below is inserted
		// as raw HTML.
		if(currentNews.getPicture() != null){
			html += "<img src=\"" + TextUtils.htmlEncode(currentNews.getPicture().toString()) +"\" />";
		}

		html += "<p style=\"padding:0 0.4rem 0.4rem 0.4rem\">";
		String desc = currentNews.getDescription();
		// An empty or null description falls back to the title.
		if(desc != null && !desc.equals("")){
			html += desc;
		} else {
			html += currentNews.getTitle();
		}
		html += "</p></body></html>";


		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.header, (ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.dialog_reader, (ViewGroup) findViewById(R.id.layout_root));

		if(header != null){
			((TextView) header.findViewById(R.id.Title)).setText(Html.fromHtml(currentNews.getTitle()));

			if(useTheme && prefs.contains("custom_fg_bold_color")){
				header.setBackgroundColor(prefs.getInt("custom_fg_bold_color", context.getResources().getColor(R.color.strong)));
			} else {
				header.setBackgroundColor(context.getResources().getColor(R.color.strong));
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				header.setElevation(8f);
			}

			Button shareButton = (Button) header.findViewById(R.id.main_btn_share);
			shareButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					shareNews(id);
				}
				
			});
			
			builder.setCustomTitle(header);
			String feed = currentNews.getFeed();
			// The neutral button opens the article link in an external viewer.
			builder.setNeutralButton(getString(R.string.read_more_on) + " " + feed, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentNews.getLink().toString()));
					startActivity(intent);
					L1Tracker.trackEvent(context, "ui_action", "button_press", "reader_btn_open_web", null);
				}
			});

			if(layout != null){
				WebView wb = (WebView) layout.findViewById(R.id.WebView);
				// There is no base URL, so relative links in the description have nothing to
				// resolve against.
				wb.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");

				FullFeedParserTask ffpTask = new FullFeedParserTask();

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE )).getDefaultDisplay();

				int width, height;
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
					width = display.getWidth(); 
					height = display.getHeight();
				} else {
					Point p = new Point();
					display.getSize(p);
					width = p.x;
					height = p.y;
				}

				// The dialog is made to nearly fill the screen. A 1080 × 1920 display gives a
				// minimum of 972 wide and 1920 × 0.9 − 256 = 1472 high.
				layout.setMinimumWidth((int) (width * 0.9f));
				layout.setMinimumHeight((int) (height * 0.9f - 256f));
				layout.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				builder.setContentView(layout);
				final CustomDialog reader = builder.create();

				reader.setOnDismissListener(new DialogInterface.OnDismissListener(){

					@Override
					public void onDismiss(DialogInterface dialog) {
					}

				});

				reader.show();
				L1Tracker.trackEvent(context, "ui_action", "item_press", "reader_read_item", null);

				// The tip appears only when tooltips are enabled and this instance has not shown
				// it yet.
				if(!tipViewed && SHOW_TOOLTIPS){
					Toast.makeText(getBaseContext(), getString(R.string.slide_finger_tip), Toast.LENGTH_LONG).show();
					tipViewed  = true;
				}

				// msgs was captured when the dialog opened, so the wrapping uses that list's size.
				reader.setOnSwipeListener(new CustomDialog.OnSwipeListener() {

					@Override
					public void onSwipe(int direction) {

						reader.dismiss();

						// 1 : decrementer l'id, 2 : incrementer l'id (en bouclant sur la liste)
						switch(direction){
						case 1:
							int next = id - 1;
							// With 10 items, moving back from id 0 opens item 9.
							if(next < 0) next = msgs.size() - 1;
							readItem(next);
							break;

						case 2:
							int prev = id + 1;
							// With 10 items, moving forward from id 9 opens item 0.
							if(prev >= msgs.size()) prev = 0;
							readItem(prev);
							break;
						}

					}

				});
			}
		}


	}

	/**
	 * Shows the source, the relative publish time and the direct link for the item at position id,
	 * with a close button.
	 */
	private void itemInfo(final int id){

		// ouvrir la fenetre
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.header, (ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.dialog_reader, (ViewGroup) findViewById(R.id.layout_root));

		if(header != null){
			((TextView) header.findViewById(R.id.Title)).setText(messages.get(id).getTitle());

			View share_btn = header.findViewById(R.id.main_btn_share);
			// The info dialog has no share action, so its header hides the button.
			share_btn.setVisibility(View.GONE);

			if(useTheme && prefs.contains("custom_fg_bold_color")){
				header.setBackgroundColor(prefs.getInt("custom_fg_bold_color", context.getResources().getColor(R.color.strong)));
			} else {
				header.setBackgroundColor(context.getResources().getColor(R.color.strong));
			}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				header.setElevation(8f);
			}
		}

		builder.setCustomTitle(header);

		builder.setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		// le layout du popup
		WebView wb = null;
		if(layout != null)
			wb = (WebView) layout.findViewById(R.id.WebView);

		String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"fr\">"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
				+ "<body>";

		html += "<p>";
		// String.valueOf turns a null source or feed into text before htmlEncode, so a null value
		// does not throw there.
		html += "<strong>Source:</strong> <a href=\"" + TextUtils.htmlEncode(String.valueOf(messages.get(id).getFeedSource())) + "\">" + TextUtils.htmlEncode(String.valueOf(messages.get(id).getFeed())) + "</a>.<br />";
		html += "<strong>Mis en ligne:</strong> ";
		// When the item has no date, the line keeps its label and is left empty.
		if(messages.get(id).getDateObject() != null)
			html += DateUtils.getRelativeTimeSpanString(messages.get(id).getDateObject().getTime());

		html += ".<br />";

		String link = TextUtils.htmlEncode(messages.get(id).getLink().toString());
		html += "<strong>Lien direct vers l'article:</strong> <br /><a href=\"" + link + "\">" + link + "</a></p>";


		html += "</body></html>";

		if(wb != null)
			wb.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");

		builder.setContentView(layout);

		CustomDialog info = builder.create();
		info.show();

	}

	/**
	 * Asks the service for fresh data on the next load. Refresh sets it, and a successful load
	 * clears it.
	 */
	private boolean UPDATE = false;

	/**
	 * Builds the adapter from titles and attaches the click and scroll handlers. It then opens a
	 * pending autoOpen item and stops the swipe spinner. Any error here is swallowed, and the list
	 * keeps its previous adapter.
	 */
	private void loadFeed() {

		IconicAdapter adapter = null;

		// adapter des nouvelles
		// On charge depuis le service
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// affichage alternatif seulement sur les petits ecrans de faible densite
		boolean alternate = !(metrics.density > 1 || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL);

		String from[];

		if(alternate){
			// A null key leaves that view unbound. The compact layout also drops the feed name.
			from = new String[] {"title", "description", null, null, "picture"};
		}
		else{
			from = new String[] {"title", "description", "feed", null, "picture"};
		}

		try{
			adapter = 
					new IconicAdapter(
							(Activity) context,
							titles, 
							R.layout.list_item_news, 
							from,
							new int[] {R.id.Title, R.id.Resume, R.id.Url, R.id.checkMark, R.id.picture},
							alternate
							);

			mList.setAdapter(adapter);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					readItem(position);
				}
			});

			mList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

					if(mIsMenuOpen){
						closeMenu();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			// Opened once, then reset so later reloads do not reopen it.
			if(autoOpen > -1){
				readItem(autoOpen);
				autoOpen = -1;
			}

			// Stops the spinner whether the load came from a swipe or from somewhere else.
			if(swipeLayout != null)
				swipeLayout.setRefreshing(false);

		} catch (Throwable ex){
		}
	}

	@Override
	public boolean onCalendarUpdate(
			ArrayList<HashMap<String, Object>> dates, HashMap<String, Object> nc) {
		// we don't want to change the calendar here

		return false;
	}

	/**
	 * The service may call this from another thread, and an AsyncTask has to be started on the UI
	 * thread.
	 */
	@Override
	public boolean onNewsUpdate(final List<L1Message> messages) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// UPDATE is left as it is, so the task reads the data the service already has.
				new loadFeedTask().execute();
			}
		});

		return true;
	}

	@Override
	public boolean onThemeUpdate() {
		return false;
	}

	/**
	 * Static, so every instance shares it and it survives activity recreation.
	 */
	private static Boolean UPDATING = false;

	final View.OnClickListener mOnRefresh = new View.OnClickListener() {
		public void onClick(View v) {
			if(UPDATING != null && !UPDATING){
				UPDATE = true;
				new loadFeedTask().execute();
			}
		}
	};

	@Override
	public void onRefresh() {
		if(UPDATING != null && !UPDATING){
			UPDATE = true;
			new loadFeedTask().execute();
		}else{
			// A refresh is already running, so the swipe spinner is stopped at once.
			swipeLayout.setRefreshing(false);
		}
	}


	@Override
	public void mOnMenuButtonClick(View v){
		super.mOnMenuButtonClick(v);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Hands the field's text to SearchActivity as the user query. SINGLE_TOP reuses that
		// activity if it is already on top.
		final Intent intent = new Intent(this, SearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.USER_QUERY, mSearchField.getText().toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSearchView();
	}
	
}
