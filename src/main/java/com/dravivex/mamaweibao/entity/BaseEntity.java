/*
 * Supplies date parsers for the entity subclasses. Each returns null for null or empty text and
 * otherwise parses with a fixed pattern, throwing on text that does not match.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1171659689025509451L;
	protected static String sinaDateformat = "EEE MMM d HH:mm:ss z yyyy";

	protected static String jsonDateformat = "yyyy-MM-dd'T'HH:mm:ss";

	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	protected static Date parseDate(String str) throws ParseException {
		// Parsing stops after the day, so text with a trailing time still yields midnight of that
		// day in the default time zone.
		Date date = str != null && !"".equals(str) ? DATE_FORMATTER.parse(str) : null;
		return date;
	}

	protected static Date parseSinaDate(String str) throws Exception {
		Date date = null;
		if (str != null && !"".equals(str)) {
			// The English locale lets day and month names parse whatever the device language is.
			SimpleDateFormat sdf = new SimpleDateFormat(sinaDateformat, Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = sdf.parse(str);
		}
		return date;
	}

	protected static Date parseCommentDate(String str) throws Exception {
		Date date = null;
		if (str != null && !"".equals(str)) {
			SimpleDateFormat sdf = new SimpleDateFormat(jsonDateformat);
			date = sdf.parse(str);
		}
		return date;
	}

}
