/*
 * Shared date patterns used to parse feed timestamps written in several layouts and to show dates
 * in French. Each pattern is a single static instance used by every caller.
 */
package com.syverix.l1info.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTimeFormatters {
	public static final SimpleDateFormat US_FROM_FR = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
	public static final SimpleDateFormat TO_FRENCH_STRING = new SimpleDateFormat("EEEE dd MMM yyyy", Locale.FRANCE);
	/**
	 * Formatters 1 to 6 each match one timestamp layout. Number 4 takes a two-digit year, number 5
	 * expects two spaces after the day, and number 6 reads French abbreviations followed by a dot
	 * and has no time zone.
	 */
	public static final SimpleDateFormat FEED_FORMATTER1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	public static final SimpleDateFormat FEED_FORMATTER2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	public static final SimpleDateFormat FEED_FORMATTER3 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	public static final SimpleDateFormat FEED_FORMATTER4 = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss zzz", Locale.US);
	public static final SimpleDateFormat FEED_FORMATTER5 = new SimpleDateFormat("EEE, dd  MMM yyyy HH:mm:ss zzz", Locale.US);
	public static final SimpleDateFormat FEED_FORMATTER6 = new SimpleDateFormat("EEE., dd MMM. yyyy HH:mm:ss", Locale.FRANCE);
	public static final SimpleDateFormat EVENT_FORMATTER = new SimpleDateFormat("dd MMMM yyyy 'à' HH:mm", Locale.FRANCE);
	/**
	 * The quoted h is literal text, so 20:45 prints as 20h45.
	 */
	public static final SimpleDateFormat HOUR_MINUTE = new SimpleDateFormat("HH'h'mm", Locale.FRANCE);
}
