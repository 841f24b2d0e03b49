/*
 * Searches the stored news for a text in title or description, lists the matches, and opens any of
 * them in a reader dialog that can be swiped to the previous or next match. Every search goes
 * through doSearch. Intents, the Enter key, the refresh button, the search button and news updates
 * from the bound service all reach it, and it stores the query so later refreshes can rerun it.
 * doSearch rebuilds the messages list and the list adapter together, and readItem, itemInfo and
 * shareNews all use a list position as an index into messages. When nothing matches, the list
 * shows a single placeholder row and messages is left as it was, so mSearchHasResult gates clicks
 * and the context menu.
 */
package com.syverix.l1info;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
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
import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.DateTimeFormatters;
import com.syverix.l1info.helpers.FullFeedParserTask;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.ServiceUpdateListener;
import com.syverix.l1info.ui.CustomDialog;
import com.syverix.l1info.ui.L1ListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends L1ListActivity implements ServiceUpdateListener {
	/**
	 * Set once the swipe tip toast has been shown, so it appears at most once per activity
	 * instance.
	 */
	private boolean tipViewed = false;
	protected EditText mSearchField;
	/**
	 * True only while the list holds real matches, and not the single placeholder row.
	 */
	private boolean mSearchHasResult = false;
	private DataBase DB;
	protected IconicAdapter mAdapter;
	protected ListView mList;
	/**
	 * Position to open right after the next search finishes. It is set from an intent's data URI,
	 * and -1 means none.
	 */
	private int suggestedID = -1;
	/**
	 * Messages behind the current result rows, in list order, so a list position indexes this list
	 * directly.
	 */
	List<L1Message> messages = new ArrayList<>();
	/**
	 * Query rerun by refresh and by service news updates.
	 */
	private String last_search_query = "";

	/**
	 * Registering while bound is what makes the service call onNewsUpdate on this activity.
	 */
	@Override
	protected void onServiceBound() {
		mBoundService.getService().addServiceUpdateListener(this);
	}

	@Override
	protected void onServiceUnBound() {
		mBoundService.getService().removeServiceUpdateListener(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_search);
		super.onCreate(savedInstanceState);

		mList = (ListView) findViewById(android.R.id.list);
		// Any scroll state change closes the open menu.
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mIsMenuOpen)
					closeMenu();
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		DB = new DataBase(context);

		Button mButton = (Button) findViewById(R.id.refresh);
		mButton.setOnClickListener(mOnRefresh);

		// Below Jelly Bean, the header buttons are wired to the shared home listener here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
			Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
			Button mButtonHome = (Button) findViewById(R.id.main_btn_home);
			Button mButtonSearch = (Button) findViewById(R.id.main_btn_search);
			mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
			mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
			mButtonHome.setOnClickListener(OnHomeButtonClickListener);
			mButtonSearch.setOnClickListener(OnHomeButtonClickListener);
		}

		mSearchField = (EditText) findViewById(R.id.search_field);
		// Enter triggers a search. Returning false lets the field still handle the key itself.
		mSearchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					onSearchRequested();
				}
				return false;
			}
		});

		registerForContextMenu(mList);

		// Uses the custom background colour as the list's cache colour hint, so scrolling draws
		// over the same colour.
		if (useTheme) {
			if (prefs.contains("custom_bg_color")) {
				mList.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources()
						.getColor(R.color.background)));
			}
		}

		// The launching intent is handled here, and later ones arrive through onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mSearchHasResult)
			readItem(position);
	}

	/**
	 * Builds the reader dialog for the message at position id. Its HTML body is the picture,
	 * floated left, followed by the description, or the title when the description is null or
	 * empty.
	 */
	private void readItem(final int id) {
		// Keeps the list that was current when the dialog opened, so swipes keep stepping through
		// it even if a new search replaces messages.
		final List<L1Message> msgs = messages;
		String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"fr\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
				+ "<style>img{max-width:90%;}</style>" + "<body>";
		if (msgs.get(id).getPicture() != null) {
			html += "<img src=\"" + msgs.get(id).getPicture().toString()
					+ "\" style=\"margin:4px;float:left;max-width:128px;\" />";
		}
		String desc = msgs.get(id).getDescription();
		if (desc == null || desc.equals("")) {
			html += msgs.get(id).getTitle();
		} else {
			html += desc;
		}
		html += "</body></html>";

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.header, (ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.dialog_reader, (ViewGroup) findViewById(R.id.layout_root));
		if (header != null) {
			((TextView) header.findViewById(R.id.Title)).setText(Html.fromHtml(msgs.get(id).getTitle()));
			if (useTheme && prefs.contains("custom_fg_bold_color"))
				header.setBackgroundColor(prefs.getInt("custom_fg_bold_color",
						context.getResources().getColor(R.color.strong)));
			else
				header.setBackgroundColor(context.getResources().getColor(R.color.strong));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				header.setElevation(8);
			}
			Button shareButton = (Button) header.findViewById(R.id.main_btn_share);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareNews(id);
				}
			});
			builder.setCustomTitle(header);
			String feed = msgs.get(id).getFeed();
			// The neutral button names the message's feed and opens its link in a browser through
			// ACTION_VIEW.
			builder.setNeutralButton(getString(R.string.read_more_on) + " " + feed, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msgs.get(id).getLink().toString()));
					startActivity(intent);
					L1Tracker.trackEvent(context, "ui_action", "button_press", "reader_btn_open_web", null);
				}
			});
			final WebView wb = (WebView) layout.findViewById(R.id.WebView);
			wb.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
			final FullFeedParserTask ffpTask = new FullFeedParserTask();
			// The fullweb preference defaults to true. The task gets the message list, the
			// position and the WebView, after its initial content has already been loaded.
			if (prefs.getBoolean("fullweb", true)) {
				ffpTask.load(context, shareButton);
				ffpTask.execute(msgs, id, wb);
			}
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int width, height;
			// Display.getSize exists only from HONEYCOMB_MR2 onward, so older releases read width
			// and height directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				width = display.getWidth();
				height = display.getHeight();
			} else {
				Point p = new Point();
				display.getSize(p);
				width = p.x;
				height = p.y;
			}
			// The dialog is at least 90% of the screen width and 90% of the height minus 256
			// pixels. For a 1080×1920 screen that is 972 × 1472.
			layout.setMinimumWidth((int) (width * 0.9f));
			layout.setMinimumHeight((int) (height * 0.9f - 256f));
			layout.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			builder.setContentView(layout);
			final CustomDialog reader = builder.create();
			// Dismissing the dialog cancels an unfinished parser task without interrupting it,
			// because cancel is called with false.
			reader.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (ffpTask != null && ffpTask.getStatus() != AsyncTask.Status.FINISHED) {
						ffpTask.cancel(false);
					}
				}
			});
			reader.show();
			L1Tracker.trackEvent(context, "ui_action", "item_press", "reader_read_item", null);
			if (!tipViewed && (SHOW_TOOLTIPS)) {
				Toast.makeText(context, getString(R.string.slide_finger_tip), Toast.LENGTH_LONG).show();
				tipViewed = true;
			}
			// Each swipe dismisses this dialog and opens a new one for the neighbouring message.
			reader.setOnSwipeListener(new CustomDialog.OnSwipeListener() {
				public void onSwipe(int way) {
					reader.dismiss();
					// Way 1 goes to the previous message and way 2 to the next, wrapping at both
					// ends. With 5 messages, way 2 from position 4 opens 0, and way 1 from 0 opens
					// 4. Other values only dismiss.
					switch (way) {
						case 1:
							int i = id - 1;
							if (i < 0)
								i = msgs.size() - 1;
							readItem(i);
							break;
						case 2:
							int j = id + 1;
							if (j >= msgs.size())
								j = 0;
							readItem(j);
							break;
					}
				}
			});

		}
	}

	/**
	 * For ACTION_SEARCH, the query text is taken from USER_QUERY, then EXTRA_DATA_KEY, then QUERY,
	 * and falls back to the empty string.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.USER_QUERY);
			if (query == null) {
				query = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
				if (query == null) {
					query = intent.getStringExtra(SearchManager.QUERY);
					if (query == null) {
						query = "";
					}
				}
			}
			// A data URI names a row to open directly. Its last path segment is parsed as a
			// position, and a non-numeric segment throws NumberFormatException.
			Uri uri = intent.getData();
			if (uri != null)
				suggestedID = Integer.parseInt(uri.getLastPathSegment());
			mSearchField.setText(query);
			mSearchField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
			doSearch(query);
		} else {
			Uri uri = intent.getData();
			if (uri != null)
				doSearch(uri.getLastPathSegment());
		}
	}

	public boolean onSearchRequested() {
		doSearch(mSearchField.getText().toString());
		return true;
	}

	/**
	 * Queries the database, rebuilds messages and the adapter, then opens a pending suggested
	 * item.
	 */
	private void doSearch(String queryStr) {
		last_search_query = queryStr;
		Cursor c;
		String selection = "title" + " LIKE ?" + " OR " + "description" + " LIKE ?";
		// The same pattern fills both placeholders. The query "psg" becomes "%psg%", which matches
		// rows containing psg anywhere in the title or description. An empty query gives "%%" and
		// matches every row, and % or _ typed by the user act as LIKE wildcards.
		c = DB.searchNews(selection, new String[] { "%" + queryStr + "%", "%" + queryStr + "%" }, null);
		ArrayList<HashMap<String, Object>> titles;
		// With no cursor or no rows, the list gets one row echoing the query with the empty-result
		// text.
		if (c == null || c.getCount() < 1) {
			mSearchHasResult = false;
			titles = new ArrayList<>(1);
			HashMap<String, Object> map = new HashMap<>();
			map.put("title", queryStr);
			map.put("picture", null);
			map.put("description", getString(R.string.empty_search_result));
			map.put("link", "");
			map.put("feed", "");
			titles.add(map);
		} else {
			titles = new ArrayList<>(c.getCount());
			mSearchHasResult = true;
			messages = new ArrayList<>();
			int idFeed = c.getColumnIndex("feed");
			int idType = c.getColumnIndex("type");
			int idSource = c.getColumnIndex("source");
			int idTitle = c.getColumnIndex("title");
			int idLink = c.getColumnIndex("link");
			int idDesc = c.getColumnIndex("description");
			int idDate = c.getColumnIndex("pubDate");
			int idPic = c.getColumnIndex("picture");

			// The count is at least 1 here, so moveToFirst lands on a row and the do-while visits
			// every row once.
			c.moveToFirst();
			if (c.isFirst()) {
				do {
					try {
						L1Message currentMessage = new L1Message();
						// Each § in feed, title and description is replaced with an apostrophe.
						currentMessage.setFeed(c.getString(idFeed).replace("§", "'"));
						currentMessage.setFeedType(c.getString(idType));
						currentMessage.setFeedSource(c.getString(idSource));
						currentMessage.setTitle(c.getString(idTitle).replace("§", "'"));
						currentMessage.setLink(c.getString(idLink));
						currentMessage.setDescription(c.getString(idDesc).replace("§", "'"));
						// A row whose reads throw, such as a null column or an unparsable date,
						// fails before messages.add, so it is dropped from both lists and
						// positions stay aligned.
						currentMessage.setDate(DateTimeFormatters.US_FROM_FR.parse(c.getString(idDate)));
						String pic = c.getString(idPic);
						if (!pic.equals(""))
							currentMessage.setPicture(c.getString(idPic));

						messages.add(currentMessage.copy());

						HashMap<String, Object> map = new HashMap<>();
						// strip all HTML tags from the title
						Pattern p = Pattern.compile("<.*?>", Pattern.MULTILINE);
						Matcher m = p.matcher(currentMessage.getTitle());
						map.put("title", m.replaceAll(""));
						map.put("picture", currentMessage.getPicture());
						map.put("description", currentMessage.getDescription());
						map.put("link", currentMessage.getLink());
						map.put("feed", currentMessage.getFeed());
						titles.add(map);
					} catch (Exception e) {
					}
				} while (c.moveToNext());
			}
		}
		if (c != null)
			c.close();
		boolean alternate = false;
		// Keys map in order onto views: title to Title, description to Resume, feed to Url, none
		// to checkMark, and picture to picture.
		mAdapter = new IconicAdapter(this, titles, R.layout.list_item_news, new String[] {
				"title", "description", "feed", null, "picture"}, new int[] {
				R.id.Title, R.id.Resume, R.id.Url, R.id.checkMark, R.id.picture}, alternate);
		mList.setAdapter(mAdapter);
		// The suggestion is used once and then reset, so later refreshes do not reopen it.
		if (suggestedID > -1) {
			readItem(suggestedID);
			suggestedID = -1;
		}
	}

	public boolean onCalendarUpdate(ArrayList<HashMap<String, Object>> dates, HashMap<String, Object> nc) {
		return false;
	}

	/**
	 * The list passed in is ignored. The last query is rerun against the database instead, on the
	 * UI thread because doSearch changes views.
	 */
	public boolean onNewsUpdate(List<L1Message> messages) {
		runOnUiThread(new Runnable() {
			public void run() {
				doSearch(last_search_query);
			}
		});
		return true;
	}

	public boolean onThemeUpdate() {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The placeholder row gets no context menu.
		if (mSearchHasResult) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = new MenuInflater(context);
			inflater.inflate(R.menu.news_menu, menu);
		}
	}

	/**
	 * Returns true only for the open, share and info items, and only when results are listed.
	 */
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean succes = false;
		if (mSearchHasResult) {
			AdapterView.AdapterContextMenuInfo menuInfo;
			menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			if (menuInfo != null) {
				switch (aItem.getItemId()) {
					case R.id.open:
						readItem(menuInfo.position);
						succes = true;
						break;
					case R.id.share:
						shareNews(menuInfo.position);
						succes = true;
						break;
					case R.id.info:
						itemInfo(menuInfo.position);
						succes = true;
						break;
				}
			}
		}
		return succes;
	}

	/**
	 * Shows a dialog with the feed source link, the publish time relative to now, and the article
	 * link for the message at position id.
	 */
	private void itemInfo(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.header, (ViewGroup) findViewById(R.id.layout_root));
		View layout = inflater.inflate(R.layout.dialog_reader, (ViewGroup) findViewById(R.id.layout_root));
		if (header != null) {
			((TextView) header.findViewById(R.id.Title)).setText(messages.get(id).getTitle());
			if (useTheme && prefs.contains("custom_fg_bold_color"))
				header.setBackgroundColor(prefs.getInt("custom_fg_bold_color",
						context.getResources().getColor(R.color.strong)));
			else
				header.setBackgroundColor(context.getResources().getColor(R.color.strong));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				header.setElevation(8);
			}
			// Sharing is hidden in this dialog, which has only a close button.
			header.findViewById(R.id.main_btn_share).setVisibility(View.GONE);
		}
		builder.setCustomTitle(header);
		builder.setNeutralButton(context.getResources().getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		WebView wb = null;
		if (layout != null) {
			wb = (WebView) layout.findViewById(R.id.WebView);
		}
		String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"fr\">"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
				+ "<body>";
		html += "<p><strong>Source:</strong> <a href=\"" + messages.get(id).getFeedSource() + "\">"
				+ messages.get(id).getFeed() + "</a>.<br />";
		html += "<strong>Mis en ligne:</strong> "
				+ DateUtils.getRelativeTimeSpanString(messages.get(id).getDateObject().getTime()) + ".<br />";
		html += "<strong>Lien direct vers l'article:</strong> <br /><a href=\""
				+ messages.get(id).getLink().toString() + "\">" + messages.get(id).getLink().toString() + "</a></p>";
		html += "</body></html>";
		if (wb != null) {
			wb.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		}
		builder.setContentView(layout);
		CustomDialog info = builder.create();
		info.show();
	}

	/**
	 * Sends "title url" as plain text through the share chooser. Any exception, such as a bad
	 * position, is reported to the tracker instead of being thrown.
	 */
	protected void shareNews(int newsId) {
		try {
			String title = messages.get(newsId).getTitle();
			String url = messages.get(newsId).getLink().toString();
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
			L1Tracker.trackEvent(context, "ui_action", "button_press", "reader_btn_share", null);
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
		}
	}

	/**
	 * Rerunning the last query picks up news stored since it was first run.
	 */
	final View.OnClickListener mOnRefresh = new View.OnClickListener() {
		public void onClick(View v) {
			doSearch(last_search_query);
		}
	};

	/**
	 * Refresh and search are handled here, and every other button goes to the parent handler.
	 */
	public void onHomeButtonClick(View v) {
		switch (v.getId()) {
			case R.id.refresh:
				try {
					doSearch(last_search_query);
					L1Tracker.trackEvent(context, "ui_action", "button_press", "search_refresh", null);
				} catch (Exception e) {
					L1Tracker.trackException(context, e);
				}
				break;
			case R.id.main_btn_search:
				try {
					onSearchRequested();
					L1Tracker.trackEvent(context, "ui_action", "button_press", "main_btn_search", null);
				} catch (Exception e) {
					L1Tracker.trackException(context, e);
				}
				break;
			default:
				super.onHomeButtonClick(v);
				break;
		}
	}

	/**
	 * Closes the database opened in onCreate.
	 */
	public void onDestroy() {
		DB.close();
		super.onDestroy();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
