/*
 * Downloads a configured list of news feeds, caches each one as a file, parses the cached XML into
 * L1Message objects, stores them in the news database and returns them newest first. The
 * constructor loads the feed URLs, names, types and sources from resources into static parallel
 * arrays indexed by feed position, optionally appends a custom feed, and reads the update period
 * and the daylight-saving state. parse drives the rest: for each enabled feed it calls getUrl,
 * which downloads only when the cache is stale and sets the feed field that getInputStream opens.
 * It then walks the DOM according to the feed type and fills each message through storeNodeValue.
 */
package com.syverix.l1info.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.syverix.l1info.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BaseFeedParser {

    static final private String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    static final private String RSS_NAMESPACE = "";
    static final private String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    static final private String CHANNEL = "channel";
    static final private String ENTRY = "entry";
    static final private String ENCLOSURE = "enclosure";
    static final private String MEDIA = "media:content";

    static final private String ITEM = "item";
    static final private String PUB_DATE = "pubDate";
    static final private String DESCRIPTION = "description";
    static final private String LINK = "link";
    static final private String TITLE = "title";

    /**
     * The value is in milliseconds: 30 * 60 * 1000 = 1800000.
     */
    static final private int MIN_UPDATE_PERIOD = 30 * 60 * 1000; // 30 minutes by
    // default

    // The application context
    private final Context context;

    // a TAG for the logs
    private final String TAG;

    // feeds data
    static private File CACHE_DIR;
    /**
     * These are parallel arrays: index i of each one describes the same feed. Because they are
     * static, all instances share them and every constructor call replaces them; parse can also
     * rewrite a source or name entry while it reads an rss channel.
     */
    static private String[] feedsUrls;
    static private String[] feedsNames;
    static private String[] feedsTypes;
    static private String[] feedsSources;
    /**
     * The cache lifetime in milliseconds, read from the update_period preference as a string.
     */
    static private int UPDATE_PERIOD;
    /**
     * The cached file chosen by the last getUrl call; getInputStream reads it, so getUrl must run
     * first.
     */
    private File feed;

    // shared preferences
    private final SharedPreferences prefs;

    // System infos
    private boolean hasGetTextContent = false;
    /**
     * The version sent in the User-Agent header when the package info cannot be read.
     */
    private String appVersion = "2.4.14";

    // Timezone
    private String dst = "1";

    public BaseFeedParser(Context c) {
        // Context
        context = c;
        TAG = context.getString(R.string.app_name) + "/BaseFeedParser";

        // Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // app version
        final PackageManager manager = context.getPackageManager();
        if (manager != null) {
            try {
                final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // keep the default version
            }
        }

        // Is it summer time ?
        TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
        // Paris is at UTC+2 in summer and UTC+1 otherwise. The digit is later used to build a GMT
        // offset for pubDate values that carry no zone, and it reflects the moment of
        // construction, not the date being parsed.
        dst = tz.inDaylightTime(new Date()) ? "2" : "1";

        // Minimum update period for the feeds
        UPDATE_PERIOD = Integer.parseInt(prefs.getString("update_period",
                String.valueOf(MIN_UPDATE_PERIOD)));

        hasGetTextContent = true;

        // Local storage for the files
        CACHE_DIR = context.getCacheDir();

        final Resources res = context.getResources();
        feedsUrls = res.getStringArray(R.array.feedsURLS);
        feedsNames = res.getStringArray(R.array.feedsNames);
        feedsTypes = res.getStringArray(R.array.feedsTypes);
        feedsSources = res.getStringArray(R.array.feedsSources);

        // Check custom feed preference
        String customFeed = prefs.getString("customFeed", "");
        // A non-empty custom URL is appended to all four arrays, so they stay the same length and
        // index-aligned; the custom feed always gets the last index.
        if (customFeed != null && !customFeed.equals("")) {
            // Add the url to the array
            List<String> tmpUrls = new ArrayList<>();
            Collections.addAll(tmpUrls, feedsUrls);
            tmpUrls.add(customFeed);
            feedsUrls = tmpUrls.toArray(new String[tmpUrls.size()]);

            // Default name
            List<String> tmpNames = new ArrayList<>();
            Collections.addAll(tmpNames, feedsNames);
            // parse replaces the placeholder name perso with the channel title when it reads this
            // feed as rss.
            tmpNames.add("perso");
            feedsNames = tmpNames.toArray(new String[tmpNames.size()]);

            // Assume the feeds are RSS
            List<String> tmpTypes = new ArrayList<>();
            Collections.addAll(tmpTypes, feedsTypes);
            tmpTypes.add("rss");
            feedsTypes = tmpTypes.toArray(new String[tmpTypes.size()]);

            // Source is set to empty mark and will be set by parser
            List<String> tmpSources = new ArrayList<>();
            Collections.addAll(tmpSources, feedsSources);
            // An empty source tells parse to take the channel link element as the source.
            tmpSources.add("");
            feedsSources = tmpSources.toArray(new String[tmpSources.size()]);
        }
    }

    /**
     * Download the url source if the cached copy is outdated
     *
     * @param pos The index of the source entry array
     */
    void getUrl(final int pos) {

        try {
            // Filename : /dataDir/cache/feedXX.rss
            File fileOutput = new File(CACHE_DIR + "/feed" + pos + ".rss");

            // Oldest accepted date for the cached file
            Calendar cal = Calendar.getInstance();
            // The cutoff is now minus the update period. With 1800000 ms, a file written 40
            // minutes ago is older than the cutoff and is downloaded again, while one written 10
            // minutes ago is reused.
            cal.add(Calendar.MILLISECOND, -UPDATE_PERIOD);

            if (!fileOutput.exists()
                    || new Date(fileOutput.lastModified()).compareTo(cal.getTime()) < 0) {
                // get the feed XML page content
                download(feedsUrls[pos], fileOutput.getPath());
            }
            // The field is set even when no download happened, so an existing cached file is still
            // read; if the file was never created, opening it in getInputStream fails.
            feed = fileOutput;
        } catch (Exception e) {
            // Any failure reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Download a content from a url & store it in a file
     *
     * @param params String url, String destination
     */
    void download(String... params) {
        // params[0] is the URL and params[1] the destination path. Exceptions from the request or
        // the copy are caught in this method and not rethrown, so the caller receives no failure
        // signal.
        HttpTransport transport;
        InputStream data = null;
        FileOutputStream output = null;
        try {
            transport = AndroidHttp.newCompatibleTransport();
            HttpRequestFactory factory = transport.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                    HttpHeaders headers = new HttpHeaders();
                    // Each request carries a User-Agent built from the log tag and the app
                    // version.
                    headers.setUserAgent(TAG + " (" + appVersion + "/RSSReader)");
                    request.setHeaders(headers);
                }
            });
            GenericUrl uri = new GenericUrl(params[0]);
            HttpRequest request = factory.buildGetRequest(uri);
            HttpResponse response = request.execute();
            data = response.getContent();

            File fileOutput = new File(params[1]);

            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case; the file is written only when its parent directory is present.
            if (fileOutput.getParentFile().mkdirs()
                    || fileOutput.getParentFile().isDirectory()) {
                output = new FileOutputStream(fileOutput.getPath());
                final byte[] buffer = new byte[512];
                final BufferedInputStream bis = new BufferedInputStream(data);
                int read;
                // read returns -1 at the end of the stream. Only positive counts are written, so a
                // zero-length read writes nothing and the loop continues.
                do {
                    read = bis.read(buffer);
                    if (read > 0)
                        output.write(buffer, 0, read);
                } while (read != -1);
                output.close();
            }
        } catch (Exception e) {
        } finally {
            // Both streams are closed whether the download succeeded or failed.
            try {
                if (output != null)
                    output.close();
                if (data != null)
                    data.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get an InputStream from a local file
     *
     * @return InputStream
     */
    InputStream getInputStream() {
        try {
            // This opens the file chosen by the last getUrl call. A missing file raises
            // FileNotFoundException, which is rethrown unchecked.
            return new FileInputStream(feed);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the text content of a node
     *
     * @param n the given node
     * @return String The output
     */
    private String getStringValue(final Node n) {
        String str;
        if (hasGetTextContent)
            str = MyWrapper.getTextContent(n);
        else {
            final NodeList childList = n.getChildNodes();
            final StringBuilder buffer = new StringBuilder();
            for (int z = 0; z < childList.getLength(); z++) {
                final Node child = childList.item(z);
                if (child.getNodeType() == Node.TEXT_NODE
                        || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    buffer.append(child.getNodeValue());
                }
            }
            str = buffer.toString();
        }
        return str;
    }

    /**
     * Fill the L1Message object
     *
     * @param message the L1Message object
     * @param node    the given node
     * @return L1Message the L1Message object updated
     */
    private L1Message storeNodeValue(L1Message message, final Node node) {
        // Each check below is independent, and a node sets only the fields tied to its name. When
        // an item holds several nodes of the same name, the last one overwrites the earlier
        // values.
        final String name = node.getNodeName().trim();
        if (name.equals(TITLE)) {
            message.setTitle(getStringValue(node));
        }
        if (name.equals(LINK)) {
            String s = "";
            // Atom links keep the URL in the href attribute; other feed types keep it in the
            // element text.
            if (message.getFeedType().equals("atom")) {
                final Node n = node.getAttributes().getNamedItem("href");
                if (n != null) {
                    s = n.getNodeValue();
                }
            } else {
                s = getStringValue(node);
            }
            // All spaces, tabs and line breaks are removed before the scheme test, including those
            // inside the URL.
            s = s.replaceAll("[ \n\t\r]", "");
            if (s.startsWith("http://") || s.startsWith("https://")) {
                message.setLink(s);
                // Try to extract date info from the link
                Pattern p = Pattern.compile("[0-9]{8}_[0-9]{6}");
                Matcher m = p.matcher(s);
                while (m.find()) {
                    try {
                        message.setDate(DateTimeFormatters.FEED_FORMATTER3.parse(m.group()));
                    } catch (ParseException pe) {
                    }
                }
            } else {
                message.setLink(message.getFeedSource() + "/" + s);
            }
        }
        if (name.equals(DESCRIPTION)) {
            message.setDescription(getStringValue(node));
        }
        // In atom entries both content and description fill the description, so whichever comes
        // later in the entry wins.
        if (name.equals("content") && message.getFeedType().equals("atom")) {
            message.setDescription(getStringValue(node));
        }
        if (name.equals("dc:date")) {
            final String date = getStringValue(node);
            try {
                message.setDate(DateTimeFormatters.FEED_FORMATTER1.parse(date));
            } catch (ParseException pe) {
            }
        }
        if (name.equals("published") && message.getFeedType().equals("atom")) {
            final String date = getStringValue(node);
            try {
                message.setDate(DateTimeFormatters.FEED_FORMATTER2.parse(date));
            } catch (ParseException pe) {
            }
        }
        // The feed-name checks come before the format checks, so those feeds always use their own
        // formatter whatever the string looks like. A parse failure in any branch leaves the date
        // unchanged.
        if (name.equals(PUB_DATE)) {
            final String date = getStringValue(node).trim();
            try {
                if (message.getFeed().contains("Phoceen")) {
                    // French day and month abbreviations are installed on the shared
                    // FEED_FORMATTER6 itself, so they remain in effect for later uses of that
                    // formatter. The empty first weekday entry exists because Calendar.SUNDAY is
                    // 1.
                    DateFormatSymbols monDFS = new DateFormatSymbols(Locale.FRANCE);

                    String[] joursCourts = {"", "dim", "lun", "mar", "mer", "jeu", "ven", "sam"};
                    monDFS.setShortWeekdays(joursCourts);

                    String[] moisCourts = {"janv", "fev", "mar", "avr", "mai", "jun", "jul", "aou", "sep",
                            "oct", "nov", "d\u00e9c"};
                    monDFS.setShortMonths(moisCourts);

                    SimpleDateFormat f = DateTimeFormatters.FEED_FORMATTER6;
                    f.setDateFormatSymbols(monDFS);
                    // The literal " GMT" suffix is removed before parsing.
                    String date1 = date.replaceAll(" GMT", "");
                    message.setDate(f.parse(date1));
                } else if (message.getFeed().contains("\u00e9quipe.fr")) {
                    message.setDate(DateTimeFormatters.FEED_FORMATTER5.parse(date));
                } else if (message.getFeed().contains("AllezTFC.com")) {
                    message.setDate(DateTimeFormatters.FEED_FORMATTER4.parse(date));
                } else if (date
                        .matches("^[A-Z][a-z]{2}, [0-9]{2} [A-Z][a-z]{2} [0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2} \\+[0-9]{4}$")) {
                    // e.g. Mon, 04 Mar 13 00:34:00 +0100
                    message.setDate(DateTimeFormatters.FEED_FORMATTER4.parse(date));
                } else {
                    // Without a trailing three-letter zone, an offset is appended. In summer,
                    // "Mon, 04 Mar 2013 00:34:00" becomes "Mon, 04 Mar 2013 00:34:00 GMT+02:00"
                    // before parsing with FEED_FORMATTER1.
                    if (!date.matches(".* [A-Z]{3}$")) {
                        final String date1 = date + " GMT+0" + dst + ":00";
                        message.setDate(DateTimeFormatters.FEED_FORMATTER1.parse(date1));
                    } else {
                        message.setDate(DateTimeFormatters.FEED_FORMATTER1.parse(date));
                    }
                }
            } catch (ParseException pe) {
            }
        }
        // Only enclosure or media:content nodes whose type starts with image/ set the picture,
        // taken from their url attribute; a later matching node replaces an earlier one.
        if (name.equals(ENCLOSURE) || name.equals(MEDIA)) {
            final NamedNodeMap al = node.getAttributes();
            final Node n = al.getNamedItem("type");
            if (n != null && n.getNodeValue().matches("^image/.*")) {
                message.setPicture(al.getNamedItem("url").getNodeValue());
            }
        }
        return message;
    }

    /**
     * A new message of the feed at the given index, for each item
     */
    private L1Message newMessage(final int i) {
        // A fresh message per item carries the name, type and source stored at index i at the time
        // of the call, so nothing from a previous item carries over.
        L1Message currentMessage = new L1Message();
        currentMessage.setFeed(feedsNames[i]);
        currentMessage.setFeedType(feedsTypes[i]);
        currentMessage.setFeedSource(feedsSources[i]);
        return currentMessage;
    }

    /**
     * The parse method for the RSS feed
     *
     * @return List<L1Message> the list of messages
     */
    public List<L1Message> parse() {
        final List<L1Message> messages = new ArrayList<>();
        // Every index is visited, including a custom feed appended by the constructor.
        int l = feedsUrls.length;

        // clear news database
        DataBase DB = new DataBase(context);
        // The news table is cleared before any feed is read, so after parse it holds only the rows
        // added by this call.
        DB.clearNews();
        DB.close();

        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setCoalescing(true); // convert CDATANode to TextNode
        dbfactory.setNamespaceAware(true);

        try {
            DocumentBuilder domparser = dbfactory.newDocumentBuilder();

            // For all the RSS feed
            for (int i = 0; i < l; i++) {
                // by default all feeds are requested
                // but the user may have unset them
                if (prefs.getBoolean(feedsNames[i], true)) {
                    // getUrl sets the feed field that getInputStream reads. It runs outside the
                    // per-feed try, so an exception from it reaches the outer handler and ends the
                    // loop for all remaining feeds.
                    getUrl(i);
                    L1Message currentMessage = newMessage(i);

                    try {
                        // A parse error in one feed is reported to the tracker by the inner catch,
                        // and the loop moves on to the next feed.
                        Document doc = domparser
                                .parse(new InputSource(getInputStream()));

                        NodeList nl;
                        Node n;
                        // A type other than atom, RDF or rss matches no case, and that feed yields
                        // no messages.
                        switch (feedsTypes[i]) {

                            case "atom":
                                // Step 1
                                nl = doc.getElementsByTagName(ENTRY);
                                int l1 = nl.getLength();
                                for (int j = 0; j < l1; j++) {
                                    n = nl.item(j);
                                    currentMessage = newMessage(i);
                                    // Step 2
                                    NodeList nl2 = n.getChildNodes();
                                    int l2 = nl2.getLength();
                                    for (int k = 0; k < l2; k++) {
                                        Node n2 = nl2.item(k);
                                        // Step 3
                                        storeNodeValue(currentMessage, n2);
                                    }
                                    // The returned list gets a copy, while the database receives
                                    // the message itself.
                                    messages.add(currentMessage.copy());
                                    addNews(currentMessage);
                                }
                                break;
                            case "RDF":
                                // Step 1
                                nl = doc.getElementsByTagName(ITEM);
                                int l3 = nl.getLength();
                                for (int j = 0; j < l3; j++) {
                                    n = nl.item(j);
                                    currentMessage = newMessage(i);
                                    // Step 2
                                    NodeList nl2 = n.getChildNodes();
                                    int l2 = nl2.getLength();
                                    for (int k = 0; k < l2; k++) {
                                        Node n2 = nl2.item(k);
                                        // Step 3
                                        storeNodeValue(currentMessage, n2);
                                    }
                                    messages.add(currentMessage.copy());
                                    addNews(currentMessage);
                                }

                                break;
                            case "rss":
                                // Step 0 /fetch channel node
                                nl = doc.getElementsByTagName("channel");
                                // Only the first channel is read. A document without one leaves n
                                // null, and the resulting exception is reported by the per-feed
                                // catch.
                                n = nl.item(0);

                                // Step 1
                                nl = n.getChildNodes();
                                int l4 = nl.getLength();
                                for (int j = 0; j < l4; j++) {
                                    n = nl.item(j);
                                    // Channel-level link and title values are taken as they are
                                    // met. Items read after them get the new values through
                                    // newMessage, while items read earlier keep the old ones.
                                    if (feedsSources[i].equals("")
                                            && n.getNodeName()
                                            .equals("link")) {
                                        // The write goes into the static array, so later messages
                                        // for this index use the channel link as their source.
                                        feedsSources[i] = n
                                                .getTextContent();
                                        currentMessage
                                                .setFeedSource(feedsSources[i]);
                                    }

                                    // The perso placeholder is swapped for the channel title,
                                    // which becomes the feed name of the items that follow.
                                    if (feedsNames[i].equals("perso")
                                            && n.getNodeName()
                                            .equals("title")) {
                                        feedsNames[i] = n.getTextContent();
                                        currentMessage
                                                .setFeed(feedsNames[i]);
                                    }

                                    if (n.getNodeName().equals(ITEM)) {
                                        currentMessage = newMessage(i);

                                        // Step 2.5
                                        NodeList nl2 = n.getChildNodes();
                                        int l5 = nl2.getLength();
                                        for (int k = 0; k < l5; k++) {
                                            Node n2 = nl2.item(k);
                                            // Step 3
                                            storeNodeValue(currentMessage, n2);
                                        }

                                        // special handling for OMfans.fr:
                                        // picture taken from the description
                                        if (feedsNames[i].equals("OMfans.fr")) {
                                            // The last image URL matched in the description
                                            // becomes the picture, replacing any picture taken
                                            // from an enclosure.
                                            Pattern p = Pattern
                                                    .compile("http://www.omfans.fr//img/[0-9a-zA-Z_/]+.jpg");
                                            Matcher m = p
                                                    .matcher(currentMessage
                                                            .getDescription());
                                            while (m.find()) {
                                                String pic = m.group();
                                                currentMessage.setPicture(pic);
                                            }
                                        }

                                        // special handling for OMfans.fr titles
                                        String ntitle = currentMessage.getTitle();
                                        // Titles from this feed get the "Photo OMFans.fr " prefix
                                        // after the picture step.
                                        if (feedsNames[i].equals("OMfans.fr")) {
                                            currentMessage
                                                    .setTitle("Photo OMFans.fr "
                                                            + ntitle);
                                        }

                                        // Step 4
                                        messages.add(currentMessage.copy());
                                        addNews(currentMessage);
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        L1Tracker.trackException(context, e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // sort
        try {
            // Creating the comparator
            class Comp implements Comparator<L1Message> {

                @Override
                public int compare(final L1Message msg1, final L1Message msg2) {
                    // Dated messages sort before undated ones, and among dated messages the later
                    // date comes first because d2 is compared to d1. If msg1 has no date the
                    // result is 1, placing it after msg2; if only msg2 lacks one, the result stays
                    // -1.
                    int i = -1;
                    Date d1, d2;
                    if ((d1 = msg1.getDateObject()) == null) {
                        i = 1;
                    } else if ((d2 = msg2.getDateObject()) == null) {
                    } else
                        try {
                            i = d2.compareTo(d1);
                        } catch (Exception e) {
                            L1Tracker.trackException(context, e);
                        }
                    return i;
                }

            }
            // Any exception raised by the sort is reported, and the list is returned in whatever
            // order it holds at that point.
            Collections.sort(messages, new Comp());
        } catch (Exception e) {
            L1Tracker.trackException(context, e);
        }
        return messages;
    }

    /**
     * Add a news in the news database
     *
     * @param l1Message the L1Message object
     */
    private void addNews(final L1Message l1Message) {

        // A separate database connection is opened and closed for each message. A null picture is
        // stored as an empty string.
        DataBase DB = new DataBase(context);
        String pic = "";
        if (l1Message.getPicture() != null) {
            pic = l1Message.getPicture().toString();
        }

        try {
            // getLink() is converted with toString, so a message without a link throws here; the
            // exception is printed and that message is not stored.
            DB.addNews(l1Message.getFeed(), l1Message.getFeedSource(),
                    l1Message.getFeedType(), l1Message.getTitle(), l1Message
                            .getLink().toString(), l1Message.getDescription(),
                    l1Message.getDateObject(), pic);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close sits after the try, so the connection is released whether or not the insert
        // failed.
        DB.close();

    }
}
