/*
 * Fetches the full article behind one feed item and shows it in a WebView, keeping a disk cache
 * keyed by the article link. load runs first on the UI thread: it starts the refresh button
 * spinning, reads the app version for the User-Agent and loads the cache. execute then passes the
 * message list, a row index and the WebView. doInBackground returns the cached HTML, or downloads
 * the page with Jsoup and tries a fixed series of selectors, storing the first match.
 * onPostExecute wraps that result in a page, filters it through a tag whitelist, loads it and
 * stops the spinner.
 */
package com.syverix.l1info.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;

import com.syverix.l1info.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class FullFeedParserTask extends AsyncTask<Object, Void, String>{
	Button animatedButton;
	protected Context context;
	private int rowId;
	List<L1Message> msgs;
    private WebView wb;
    /**
     * Stays as the User-Agent version when the package lookup in load fails.
     */
    private String appVersion = "2.4.14";
	/**
	 * Maps an article link to its extracted HTML. It is replaced by the on-disk copy in load, so
	 * without load the task only sees entries it stores itself.
	 */
	private HashMap<String, Serializable> feedCache = new HashMap<String, Serializable>();
	private static String TAG;

	/**
	 * Starts from jsoup's relaxed list and also keeps link and style tags, plus class and style
	 * attributes on every tag. This lets the stylesheets gathered for facebook.com pages and
	 * inline formatting survive Jsoup.clean.
	 */
	private static Whitelist articleWhitelist() {
		return Whitelist.relaxed()
				.addTags("link", "style")
				.addAttributes("link", "rel", "href", "type", "media")
				.addAttributes("style", "type", "media")
				.addAttributes(":all", "class", "style");
	}

    public void load(Context context, Button b) {
    	this.context = context;
    	this.animatedButton = b;
        if (animatedButton != null) {
                        	
        	// On releases whose version string starts with "1.5" the button is left as it is.
        	// Elsewhere the rotation repeats without end until onPostExecute clears it.
        	if (!Build.VERSION.RELEASE.startsWith("1.5")) {
	        	animatedButton.setCompoundDrawables(null, null, null, null);
	        	animatedButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.refresh));
	        	
	            Animation myRotation = AnimationUtils.loadAnimation(context, R.anim.rotate_cw);
	            if (myRotation != null) {
	                myRotation.setRepeatMode(Animation.RESTART);
	                myRotation.setRepeatCount(Animation.INFINITE);
	                animatedButton.startAnimation(myRotation);
	            }
        	}
        } 
    	TAG = context.getString(R.string.app_name) + "/FFP";

    	PackageManager manager = context.getPackageManager();
        if (manager != null) {
	        PackageInfo info;
			try {
				info = manager.getPackageInfo(context.getPackageName(), 0);
				// If the lookup throws, the exception is reported and the default appVersion is
				// kept.
				appVersion = info.versionName;
			} catch (Exception e) {
	    		L1Tracker.trackException(context, e);
			}
        }
        feedCache = FullFeedParserTask.getFullFeedCache(context);
	}
    
	/**
	 * Returns an empty map when the file is absent, cannot be read or does not hold a HashMap, so
	 * callers always get a map.
	 */
	public static HashMap<String, Serializable> getFullFeedCache(Context context) {
    	HashMap<String, Serializable> feedCache = new HashMap<String, Serializable>();
        File cacheFile = new File(context.getDir("data", Context.MODE_PRIVATE), "feedCache");
        if (cacheFile.exists()) {
	        try {
		        ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile));
		        feedCache = (HashMap<String, Serializable>) in.readObject();
		        in.close();
	        } catch (Exception e) {
	    		L1Tracker.trackException(context, e);
	        }
        }
        return feedCache;
	}
	
	/**
	 * Adds the entry in memory, then rewrites the whole map to the file, so each store serializes
	 * every cached article. A failed write is only reported, and the entry stays in memory.
	 */
	protected void store(String articleLink, String articleText) {
   		feedCache.put(articleLink, articleText);
        try {
        	File cacheFile = new File(context.getDir("data", Context.MODE_PRIVATE), "feedCache");
	        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile));
	        out.writeObject(feedCache);
	        out.flush();
	        out.close();
        } catch (Exception e) {
    		L1Tracker.trackException(context, e);
        }		
	}
	
	/**
	 * args must be, in this order, a List of L1Message, an Integer index into it and the WebView.
	 * They are cast before the try, so wrong types throw here.
	 */
	protected String doInBackground(Object... args) {
		msgs = (List<L1Message>) args[0];
		rowId = (Integer) args[1];
		wb = (WebView) args[2];
		
	    String ret = "";
	    String articleLink = msgs.get(rowId).getLink().toString();
	    if (feedCache.containsKey(articleLink)) {
	    	ret = (String) feedCache.get(msgs.get(rowId).getLink().toString());
	    } else {	
	    	try {
	    		// Only the fetched host is swapped; the original link stays the cache key.
	    		String urlToParse = articleLink.replace("www.facebook.com", "m.facebook.com");
				Connection connection = Jsoup.connect(urlToParse);
				// Both TAG and appVersion are set in load.
				connection.header("User-Agent", TAG + " (" + appVersion + "/RSSReader)");
				Document doc = connection.get();
	    		
	    		Elements elements = doc.getElementsByClass("post-content");
	    		Elements videos = doc.getElementsByClass("video");
	    		// Video blocks are emptied before any extraction. After this, selectors are tried
	    		// in order and the first with text wins, so reordering them changes which part of
	    		// a page is shown.
	    		for (Element video:videos) video.html("");
	    		if (!elements.isEmpty()) {
	    			final Element article = elements.first();
	    			if (article.hasText()) {
	    				ret = article.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}		    		

	    		Element article = doc.getElementById("main-content");
	    		if (article != null) {
		    		if (article.hasText()) {
		    			ret = article.html();
		    			store(articleLink, ret);
		    			return ret;
		    		}
	    		}
	    		article = doc.getElementById("content");
	    		if (article != null) {
		    		// The content id only counts when the element also carries the class the_post.
		    		if (article.hasText() && article.hasClass("the_post")) {
		    			ret = article.html();
		    			store(articleLink, ret);
		    			return ret;
		    		}
	    		}	    		
		    	
		    	elements = doc.getElementsByTag("descactu");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}	
		    	
		    	// Facebook
		    	if (articleLink.contains("facebook.com")) {
		    		// For facebook.com links, the head's link and style tags are copied ahead of
		    		// the root element's outer HTML so that the page keeps its styling.
		    		article = doc.getElementById("root");
		    		if (article.hasText()) {
			    		Element head = doc.head();
			    		Elements styles = head.getElementsByTag("style");
			    		Elements styleSheets = head.getElementsByTag("link");
			    		// Matches the whole class attribute string, not one class among several.
			    		Elements toStrip = article.getElementsByAttributeValue("class", "aclb apm abb");
			    		for (final Element el:toStrip) {
			    			el.html("");
			    		}
			    		for (final Element stylesheet:styleSheets) {
			    			ret += stylesheet.outerHtml();
			    		}
			    		for (final Element style:styles) {
			    			ret += style.outerHtml();
			    		}
			    		ret += article.outerHtml();
			    		store(articleLink, ret);
			    		return ret;
		    		}
		    	}
		    	
	    		// Generic
		    	elements = doc.getElementsByTag("article");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}
		    	elements = doc.getElementsByClass("entry-content");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}
	    		
	    		elements = doc.getElementsByClass("single-page");
	    		if (!elements.isEmpty()) {
	    			// Joins the image, title and body blocks. Unlike the other branches, the
	    			// result is logged and stored without a text check.
	    			Element photo = elements.first().getElementsByClass("single-image").first();
	    			Element title = elements.first().getElementsByClass("single-title").first();
	    			Element content = elements.first().getElementsByClass("single-content").first();
	    			
	    			String articleHtml = "";
	    			articleHtml+= photo.outerHtml();
	    			articleHtml+= title.outerHtml();
	    			articleHtml+= content.outerHtml();
	    			
	    			if (!articleHtml.equals("")) {
	    				Log.d(TAG, articleHtml);
	    	    		store(articleLink, articleHtml);
	    				return articleHtml;
	    			}
	    		}
		    	
	    		elements = doc.getElementsByClass("col-460");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}
		    	
	    		elements = doc.getElementsByClass("corps");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}
		    	
	    		elements = doc.getElementsByClass("node-content");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}
		    	
	    		elements = doc.getElementsByClass("the_post_content");
	    		if (!elements.isEmpty()) {
	    			final Element article2 = elements.first();
	    			if (article2.hasText()) {
	    				ret = article2.html();
	    	    		store(articleLink, ret);
	    				return ret;
	    			}
	    		}
		    	
	    		article = doc.getElementById("article");
	    		if (article != null) {
		    		if (article.hasText()) {
		    	    	// Iframes and the article_pub element are emptied first. Then a texte
		    	    	// element is tried, then the leading paragraphs, then the whole article
		    	    	// element.
		    	    	Elements toStrip = article.getElementsByTag("iframe");
		    	    	Element pub = article.getElementById("article_pub");
		    	    	if (pub != null) toStrip.add(pub);
		    			for (final Element el:toStrip) {
		    				el.html("");
		    			}
			    		Element t = doc.getElementById("texte");
			    		if (t != null) {
				    		if (t.hasText()) {
				    			ret = t.html();
				    			store(articleLink, ret);
				    			return ret;
				    		}
			    		}
		    			elements = article.getElementsByTag("p");
			    		if (!elements.isEmpty()) {
			    			final Element article2 = elements.first();
			    			// For this feed the third paragraph, when there is one, is taken and
			    			// stored without any length check.
			    			if (msgs.get(rowId).getFeed().equals("La Provence.com") && elements.size() > 2) {
			    				ret = elements.get(2).html();
			    				store(articleLink, ret);
			    				return ret;
			    			}
			    			if (article2.hasText()) {
			    				ret = article2.html();
			    				// Joins the first paragraph with the second, wrapped in p. The
			    				// pair is kept only if it is longer than the feed description. For
			    				// example, 120 characters against a 150-character description
			    				// falls through to the whole article below.
			    				if (elements.size() > 1) {
			    					ret += "<p>" + elements.get(1).html() + "</p>";
			    				}
			    				if (ret.length() > msgs.get(rowId).getDescription().length()) {
					    			store(articleLink, ret);
					    			return ret;
			    				}
			    			}
			    		}
			    		if (article.hasText()) {
			    			ret = article.html();
			    			store(articleLink, ret);
			    			return ret;
			    		}
		    		}
	    		}
		    	
	    		article = doc.getElementById("scanner");
	    		if (article != null) {
		    		if (article.hasText()) {
		    			elements = article.getElementsByTag("p");
			    		if (!elements.isEmpty()) {
			    			final Element article2 = elements.first();
			    			if (article2.hasText()) {
			    				ret = article2.html();
			    	    		store(articleLink, ret);
			    				return ret;
			    			}
			    		}
		    		}
	    		}
		    	
	    		// These last three ids fall through to the single return. If none has text, or the
	    		// fetch or parsing threw, the empty string is returned and nothing is cached, so
	    		// the next run tries the network again.
	    		article = doc.getElementById("corps");
	    		if (article != null && article.hasText()) {
	    			ret = article.html();
		    		store(articleLink, ret);
	    		} else {
		    		article = doc.getElementById("news");
		    		if (article != null && article.hasText()) {
		    			ret = article.html();
			    		store(articleLink, ret);
		    		} else {
			    		article = doc.getElementById("content-area");
			    		if (article != null) {
				    		if (article.hasText()) {
				    			ret = article.html();
					    		store(articleLink, ret);
				    		}
			    		}
			    	}
	    		}
			} catch (Exception e) {
			}
	    }
		return ret;
	}

	/**
	 * Runs on the UI thread after doInBackground.
	 */
	protected void onPostExecute(String result) {
		if (wb != null) {
			String h = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"fr\">" +
					   "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />" +
					   "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
					   "<style>img{max-width:90%;}</style>" +
					   "<body>";
			String body = "";
			// The item picture is floated left and kept at most 128 pixels wide, ahead of the
			// text.
			if (msgs.get(rowId).getPicture() != null) {
				body += "<img src=\"" + msgs.get(rowId).getPicture().toString() + "\" style=\"margin:4px;float:left;max-width:128px;\" />";
			}
			// Uses the extracted HTML, then the description, then the title, whichever comes first
			// and is non-empty.
			if (result != null && !result.equals("")) {
				body += result;
			} else {
				String desc = msgs.get(rowId).getDescription();
				if (desc != null && !desc.equals("")) body += desc;
				else {
					body += msgs.get(rowId).getTitle();
				}
			}
			String baseUri = msgs.get(rowId).getFeedSource();
			// Relative links resolve against the feed source, or against an empty string when it
			// is null. Only the body goes through clean, so the viewport meta and the img rule
			// above are not filtered.
			h += Jsoup.clean(body, baseUri != null ? baseUri : "", articleWhitelist());
			h += "</body></html>";
			// The feed source is the base URL, so relative image paths resolve; about:blank is the
			// history entry.
			wb.loadDataWithBaseURL(msgs.get(rowId).getFeedSource(), h , "text/html", "utf-8", "about:blank"); 
		}
		if (animatedButton != null) {
       	
			// Mirrors the version check in load and puts back the share icon.
			if (!Build.VERSION.RELEASE.startsWith("1.5")) {
	        	animatedButton.clearAnimation();
	        	animatedButton.setBackgroundResource((R.drawable.btnshare));
			}
		}
    }
}
