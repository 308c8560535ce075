/*
 * Turns short-link URLs in a TextView into links routed through the app's browser scheme: each
 * match is kept unchanged by the transform filter and prefixed with that scheme and its url
 * parameter name.
 */
package com.dravivex.util;

import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusTextHelper {

	public static final String BROWSER_SCHEMA = "mmq://browser";
	public static final String PARAM_URL = "url";

	public static void extractLink(TextView v) {
		// Clears auto-linking so only the pattern's matches become links.
		v.setAutoLinkMask(0);
		Pattern pat = Pattern.compile("http://t.cn/+[A-Za-z0-9]{5,10}");
		String urlScheme = String.format("%s/?%s=", BROWSER_SCHEMA, PARAM_URL);
		Linkify.addLinks(v, pat, urlScheme, null, new TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				final String value = match.group(0);
				return value;
			}
		});
	}

}
