/*
 * Fetches a YouTube Data API search result over HTTP on a background task and turns each video in
 * it into a map of id, title, description, thumbnail and watch URL. It shows those maps in a grid
 * or a list, whichever the layout provides. onCreate, the refresh button and pull-to-refresh each
 * start updateVideosTask, which shows a progress dialog, runs setUpRequest and showVideos off the
 * UI thread, then calls loadVideos to bind the results. The static UPDATING flag and the static
 * videos list are shared by every instance; the flag stops a second fetch from starting while one
 * runs. Tapping a row, or using its context menu, opens the video in a YouTube app or the browser,
 * or shares its title and URL as text.
 */
package com.syverix.l1info;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.syverix.l1info.adapters.IconicAdapter;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.ui.L1BaseActivity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YoutubeActivity extends L1BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only one of mList and mGrid is set: initContentView looks for the grid first and looks up
     * the list only when the layout has no grid.
     */
    protected ListView mList;
    protected GridView mGrid;

    protected ProgressDialog dialog;
    protected SwipeRefreshLayout swipeLayout;

    /**
     * Sent to the search endpoint as maxResults, so one fetch yields at most this many entries,
     * fewer once channels and playlists are skipped.
     */
    private static final int MAX_VIDEOS_TO_SHOW = 50;
    /**
     * True from onPreExecute until onPostExecute of updateVideosTask; onRefresh, the refresh
     * button and onConfigurationChanged check it before doing anything.
     */
    private static Boolean UPDATING = false;
    /**
     * Adapter positions index straight into this list, so item position 3 is videos.get(3);
     * showVideos replaces it with a new list on every successful fetch.
     */
    private static ArrayList<HashMap<String, Object>> videos;
    /**
     * Fallback for the user agent sent by setUpRequest; onCreate overwrites it with the installed
     * versionName when the package lookup succeeds.
     */
    private String appVersion = "2.4.14";

    @Override
    protected void onServiceBound() {
    }

    @Override
    protected void onServiceUnBound() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_youtube);
        super.onCreate(savedInstanceState);
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            PackageInfo info = null;
            try {
                // If the lookup fails, the exception is tracked and the default version string
                // stays in use.
                info = manager.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                L1Tracker.trackException(context, e);
            }
        }
        // Must exist before the task starts, because onPreExecute configures and shows this
        // dialog.
        dialog = new ProgressDialog(this);
        new updateVideosTask().execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Actions");
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.youtube_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The position in the menu info is the adapter position of the long-pressed row, which
        // openVideo and shareVideo use as an index into videos.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
                .getMenuInfo();
        if (menuInfo != null) {
            switch (aItem.getItemId()) {
            case R.id.open:
                openVideo(menuInfo.position);
                return true;
            case R.id.share:
                shareVideo(menuInfo.position);
                return true;
            default:
                // Returning false for other menu items leaves them to other handlers.
                return false;
            }
        }
        return false;
    }

    protected void openVideo(int videoId) {
        try {
            // The vnd.youtube scheme with the bare video id targets an installed YouTube app
            // rather than a web page.
            Intent newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videos.get(videoId).get("id")));
            // FLAG_ACTIVITY_NEW_DOCUMENT replaces the deprecated
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET from Lollipop on, so the flag is chosen by
            // platform level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } else {
                newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            PackageManager packMgmr = getPackageManager();
            if (packMgmr != null) {
                List<ResolveInfo> list = packMgmr.queryIntentActivities(newActivity, PackageManager.MATCH_DEFAULT_ONLY);
                // When nothing handles the vnd.youtube intent, a plain view intent for the watch
                // URL is used instead; the flags added above do not carry over to this new intent.
                if (list.size() == 0) {
                    newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse((String) videos.get(videoId).get("url")));
                }

                // The chooser is shown even when only one activity can handle the intent.
                startActivity(Intent.createChooser(newActivity, context.getString(R.string.open)));
            }
        } catch (Exception e) {
            L1Tracker.trackException(context, e);
        }
    }

    protected void shareVideo(int videoId) {
        try {
            String title = (String) videos.get(videoId).get("title");
            String url = (String) videos.get(videoId).get("url");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            L1Tracker.trackException(context, e);
        }
    }

    @Override
    protected void initContentView() {
        // Cleared before the base initialiser runs, so that setup runs with ads turned off for
        // this screen.
        showAd = false;

        super.initContentView();

        mGrid = (GridView) findViewById(R.id.MAINGRID);

        if (mGrid != null) {
            mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Any scroll state change closes the side menu if it is open.
                    if (mIsMenuOpen) {
                        closeMenu();
                    }
                }
            });

            registerForContextMenu(mGrid);

            // The custom background is applied only when theming is on and a colour has been
            // stored; the cache colour hint is set to the same value so that fading edges while
            // scrolling match the background.
            if (useTheme && prefs.contains("custom_bg_color")) {
                mGrid.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
                mGrid.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
            }
        } else {
            mList = (ListView) findViewById(R.id.MAINLIST);

            mList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mIsMenuOpen) {
                        closeMenu();
                    }
                }
            });

            registerForContextMenu(mList);

            if (useTheme && prefs.contains("custom_bg_color")) {
                mList.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
                mList.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
            }
        }

        Button mButton = (Button) findViewById(R.id.refresh);
        mButton.setOnClickListener(mOnRefresh);

        // Below Jelly Bean, the layout's config, about and home buttons are wired here by hand to
        // the shared home-button listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
            Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
            Button mButtonHome = (Button) findViewById(R.id.main_btn_home);
            mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
            mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
            mButtonHome.setOnClickListener(OnHomeButtonClickListener);
        }

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);

            // Scheme colors: the base color followed by progressively lighter shades.
            int intBaseColor = getResources().getColor(R.color.strong);
            if (useTheme) {
                intBaseColor = prefs.getInt("custom_fg_bold_color", getResources().getColor(R.color.strong));
            }

            int red = Color.red(intBaseColor);
            int green = Color.green(intBaseColor);
            int blue = Color.blue(intBaseColor);

            // Each shade moves every channel this fraction of the way toward 255, and the int cast
            // truncates. For a red channel of 100: 10% gives 115, 20% gives 131 and 40% gives 162.
            float correctionFactor = 10 / 100f;

            int finalR = (int) ((255 - red) * correctionFactor + red);
            int finalG = (int) ((255 - green) * correctionFactor + green);
            int finalB = (int) ((255 - blue) * correctionFactor + blue);
            int intLight1 = Color.rgb(finalR, finalG, finalB);

            correctionFactor = 20 / 100f;

            finalR = (int) ((255 - red) * correctionFactor + red);
            finalG = (int) ((255 - green) * correctionFactor + green);
            finalB = (int) ((255 - blue) * correctionFactor + blue);
            int intLight2 = Color.rgb(finalR, finalG, finalB);

            correctionFactor = 40 / 100f;

            finalR = (int) ((255 - red) * correctionFactor + red);
            finalG = (int) ((255 - green) * correctionFactor + green);
            finalB = (int) ((255 - blue) * correctionFactor + blue);
            int intLight3 = Color.rgb(finalR, finalG, finalB);

            // The spinner cycles through the base colour and the three lighter shades in that
            // order.
            swipeLayout.setColorSchemeColors(intBaseColor, intLight1, intLight2, intLight3);
        }
    }

    @Override
    public void onHomeButtonClick(View v) {
        super.onHomeButtonClick(v);
    }

    @Override
    public void mOnMenuButtonClick(View v) {
        super.mOnMenuButtonClick(v);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reapplies the background so that a colour changed while the activity was stopped takes
        // effect.
        if (useTheme && prefs.contains("custom_bg_color")) {
            if (mGrid != null) {
                mGrid.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
                mGrid.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
            } else {
                mList.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
                mList.setCacheColorHint(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
            }
        }
        // Rebinds from the static videos list without fetching again.
        loadVideos();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebinding recomputes the alternate-layout choice for the new configuration. This is
        // skipped during a fetch, because onPostExecute binds when it finishes.
        if (UPDATING != null && !UPDATING) {
            loadVideos();
        }
    }

    @Override
    public void onRefresh() {
        if (UPDATING != null && !UPDATING) {
            new updateVideosTask().execute();
        }
    }

    /**
     * The same guard as onRefresh: a tap while a fetch is running does nothing.
     */
    View.OnClickListener mOnRefresh = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UPDATING != null && !UPDATING) {
                new updateVideosTask().execute();
            }
        }
    };

    /**
     * Runs one fetch per execute call; UPDATING is set on the UI thread before the background work
     * starts, and cleared only after the results are bound.
     */
    public class updateVideosTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            UPDATING = true;
            startUpdateAnim(R.id.refresh);
            dialog.setMessage(getString(R.string.retrievingMovies));
            // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpRequestFactory requestFactory = setUpRequest();
                // Exceptions are only printed. If the request itself fails, videos keeps its
                // previous contents; if one item fails partway through, the list keeps the items
                // added before it.
                showVideos(requestFactory);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Binding happens before UPDATING is cleared, so a refresh cannot start while the
            // adapter is being rebuilt.
            loadVideos();
            UPDATING = false;
            stopUpdateAnim(R.id.refresh);
        }
    }

    private HttpRequestFactory setUpRequest() {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        // The initializer runs on every request this factory builds. It sets the user agent, the
        // GData-Version header and the JSON parser that GData.executeGet needs for parseAs.
        return transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                YoutubeHeaders headers = new YoutubeHeaders();
                // The user agent is TAG, "-YoutubeBrowser-" and the app version, for example TAG
                // followed by "-YoutubeBrowser-2.4.14".
                headers.setUserAgent(TAG + "-YoutubeBrowser-" + appVersion);
                headers.set("GData-Version", "3");
                request.setHeaders(headers);
                request.setParser(new JsonObjectParser(JSON_FACTORY));
            }
        });
    }

    private GData showVideos(HttpRequestFactory requestFactory) throws IOException {
        // The @Key fields set below become query parameters on ROOT_URL plus "search".
        YouTubeUrl url = YouTubeUrl.relativeToRoot("search");
        url.maxResults = MAX_VIDEOS_TO_SHOW;
        // The search text is the localized query resource followed by fixed terms prefixed with a
        // minus sign, which the search treats as exclusions.
        url.q = context.getString(R.string.youtubeQuery) + " -game -fifa -pes2011 -pc -iphone -ipad";
        url.order = "date";
        // Requesting only the snippet part gives each item its title, description and thumbnails,
        // which showVideo reads.
        url.part = "snippet";
        GData feed = GData.executeGet(requestFactory, url);
        // The new list is created only after the request has succeeded, so a failed request leaves
        // the previous list in place.
        videos = new ArrayList<HashMap<String, Object>>();

        for (Video video : feed.items) {
            if (video.id.videoId != null) showVideo(video); // channels and playlists come too
        }

        return feed;
    }

    private void showVideo(Video video) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", video.id.videoId);
        map.put("title", video.snippet.title);
        try {
            // The medium thumbnail is stored as a URL object. If it is malformed, the exception is
            // tracked and the map has no "thumbnail" entry, so the adapter falls back to the
            // default picture set in loadVideos.
            URL th = new URL(video.snippet.thumbnails.medium.url);
            map.put("thumbnail", th);
        } catch (MalformedURLException e) {
            L1Tracker.trackException(context, e);
        }
        map.put("description", video.snippet.description);
        // Built from the video id; openVideo uses it as the fallback target and shareVideo sends
        // it as the link.
        map.put("url", "https://www.youtube.com/watch?v="+video.id.videoId);
        videos.add(map);
    }

    private void loadVideos() {
        // The alternate layout is only used on small, low-density screens
        boolean alternate = true;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The alternate layout stays on only when both conditions fail. For example, density 0.75
        // on a small screen keeps it, while density 1.5, or any screen larger than small, turns it
        // off.
        if (metrics.density > 1.0
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        != Configuration.SCREENLAYOUT_SIZE_SMALL) {
            alternate = false;
        }

        // Map keys pair by index with view ids. The two null keys leave the Url and checkMark
        // views with no map entry, and the thumbnail URL feeds the picture view.
        IconicAdapter adapter = new IconicAdapter(this, videos, R.layout.list_item_news,
                new String[] { "title", "description", null, null, "thumbnail" },
                new int[] { R.id.Title, R.id.Resume, R.id.Url, R.id.checkMark, R.id.picture }, alternate)
                .setDefaultPic(getResources().getDrawable(R.drawable.nopic));

        if (mGrid != null) {
            mGrid.setAdapter(adapter);
            // A short tap opens the video at the tapped position, the same path as the context
            // menu's open action.
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openVideo(position);
                }
            });
        } else {
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openVideo(position);
                }
            });
        }

        // Stops the pull-to-refresh spinner once the adapter has been rebound.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Only adds the request helper; the parsed fields come from VideoFeed.
     */
    public static class GData extends VideoFeed {

        /**
         * Issues a GET for the given URL and parses the JSON body into a GData instance using the
         * parser set in setUpRequest. HTTP and parse errors surface as IOException.
         */
        static GData executeGet(HttpRequestFactory requestFactory, YouTubeUrl url) throws IOException {
            HttpRequest request = requestFactory.buildGetRequest(url);
            HttpResponse response = request.execute();
            return response.parseAs(GData.class);
        }
    }

    public static class VideoFeed {

        @Key
        public List<Video> items;
        public Feed feed;
    }

    /**
     * One entry of the search response; only id and snippet are read by showVideo.
     */
    public static class Video {

        @Key
        public String kind;

        @Key
        public String etag;

        @Key
        public Id id;

        @Key
        public Snippet snippet;

        @Key
        public List<String>tags;
    }

    public static class Snippet {
        @Key
        public DateTime publishedAt;

        @Key
        public String channelId;

        @Key
        public String title;

        @Key
        public String description;

        @Key
        public Thumbnails thumbnails;

        @Key
        public String channelTitle;

        @Key
        public String liveBroadcastContent;
    }

    public static class Feed {
        @Key
        public String kind;

        @Key
        public String etag;

        @Key
        public int resultsPerPage;

        @Key
        public int totalResults;

        @Key
        public int startIndex;
    }

    public static class Thumbnails {
        /**
         * The JSON key "default" is a Java keyword, so it is mapped onto a field with a different
         * name.
         */
        @Key("default")
        public Thumbnail sqDefault;

        @Key
        public Thumbnail medium;

        @Key
        public Thumbnail high;
    }

    public static class Thumbnail {
        @Key
        public String url;
    }

    /**
     * For channel and playlist results videoId is null, which is why showVideos skips items where
     * it is null.
     */
    public static class Id {

        @Key
        public String kind;

        @Key
        public String videoId;
    }

    public static class YouTubeUrl extends GenericUrl {

        /** Root URL including a trailing slash. */
        public static final String ROOT_URL = System.getProperty("l1info.youtube.root", "https://www.googleapis.com/youtube/v3/");

        /** Constructs from the given encoded URL. */
        public YouTubeUrl(String encodedUrl) {
            super(encodedUrl);
        }

        /**
         * Joins by plain concatenation, which relies on ROOT_URL ending in a slash.
         */
        public static YouTubeUrl relativeToRoot(String relativeUrl) {
            return new YouTubeUrl(ROOT_URL + relativeUrl);
        }

        @Key
        public String key = "YOUR_API_KEY";

        @Key
        public Integer maxResults;

        @Key
        public String order;

        @Key
        public String part;

        @Key
        public String q;

    }

    /**
     * Binds the GData-Version header to a typed field, so headers.set with that name in
     * setUpRequest writes to this field.
     */
    public static class YoutubeHeaders extends HttpHeaders {
        @Key("GData-Version")
        public String gdataVersion;
    }

    /**
     * Shared by the parser that setUpRequest attaches to every request; it is initialised with the
     * class, before any request is made.
     */
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

}
