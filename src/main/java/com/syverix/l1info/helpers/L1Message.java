package com.syverix.l1info.helpers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * One news item read from a feed or from the news table.
 */
public class L1Message {

	private String feed;
	private String feedType;
	private String feedSource;
	private String title;
	private URL link;
	private String description;
	private Date date;
	private URL picture;

	public String getFeed() {
		return feed;
	}

	public void setFeed(String feed) {
		this.feed = feed;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public String getFeedSource() {
		return feedSource;
	}

	public void setFeedSource(String feedSource) {
		this.feedSource = feedSource;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public URL getLink() {
		return link;
	}

	/**
	 * A link that is not a valid URL leaves the previous one.
	 */
	public void setLink(String link) {
		try {
			this.link = new URL(link);
		} catch (MalformedURLException e) {
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getDateObject() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public URL getPicture() {
		return picture;
	}

	/**
	 * A picture that is not a valid URL leaves the previous one.
	 */
	public void setPicture(String picture) {
		try {
			this.picture = new URL(picture);
		} catch (MalformedURLException e) {
		}
	}

	public L1Message copy() {
		L1Message copy = new L1Message();
		copy.feed = feed;
		copy.feedType = feedType;
		copy.feedSource = feedSource;
		copy.title = title;
		copy.link = link;
		copy.description = description;
		copy.date = date == null ? null : new Date(date.getTime());
		copy.picture = picture;
		return copy;
	}
}
