/*
 * Static helpers that show and open ads. showBannerAd fills an ad bar view from an Ad, sizes its
 * image, and wires taps to adImageClick and the close button to hiding the bar. It also loads the
 * image through the shared ImageLoader, with a spinner running until loading ends. adImageClick
 * sends the tapped ad's link either to an in-app screen or to WeibaoWebBrowser, depending on the
 * link's prefix. Missing input never throws here: a null or empty ad is ignored or hides the bar.
 */
package com.dravivex.widget.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Ad helpers shared by the lists and detail screens.
 */
public class AdUtil {

	/**
	 * Prefix that marks an app link. It is checked against the trimmed link.
	 */
	private static final String APP_SCHEME = "mamaweibao://";

	/**
	 * Private constructor: the class has only static members and is never instantiated.
	 */
	private AdUtil() {
	}

	/**
	 * Opens what a tapped ad points to (its link, JSON key "link"): an app link
	 * ({@code mamaweibao://host/path}) goes to its screen through IntentUriExtract, any other link
	 * opens in WeibaoWebBrowser, the way the web pages' own links are handled. An ad without a
	 * link opens nothing.
	 */
	public static void adImageClick(Ad ad, Context context) {
		if (ad == null || context == null) {
			return;
		}
		String url = ad.getUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Trimmed so leading spaces don't stop the prefix match below.
		url = url.trim();
		if (url.startsWith(APP_SCHEME)) {
			IntentUriExtract.extractIntentUri(context, Uri.parse(url), IntentUriExtract.SOURCE_INSITE);
			return;
		}
		// setClass makes the intent explicit, so it always goes to WeibaoWebBrowser. The action
		// and the parsed link travel with it.
		Intent intent = new Intent("ACTION.MMQ.BROWSER", Uri.parse(url));
		intent.setClass(context, WeibaoWebBrowser.class);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Shows a single line ad in {@code adBar}, an include of layout ad_bar (iv_ad_img, and
	 * optionally ll_ad_close and pb_load): the ad image at the line ad height
	 * ({@link Utility#getLineAdHeight(Context)}), a tap on it opens the ad, and ll_ad_close (shown
	 * only for ads that may be closed) hides the bar. Without an ad, an ad id or an image the bar
	 * is hidden.
	 */
	public static void showBannerAd(final Context context, final Ad ad, final View adBar) {
		if (adBar == null) {
			return;
		}
		// An id of 0 counts as no ad, the same as a missing ad or image.
		if (ad == null || ad.getId() == 0 || TextUtils.isEmpty(ad.getImg())) {
			adBar.setVisibility(View.GONE);
			return;
		}
		ImageView adImage = (ImageView) adBar.findViewById(R.id.iv_ad_img);
		if (adImage == null) {
			adBar.setVisibility(View.GONE);
			return;
		}
		ViewGroup.LayoutParams params = adImage.getLayoutParams();
		int height = Utility.getLineAdHeight(context);
		// An image with no layout params gets full-width params, so the fixed height is applied
		// either way.
		if (params == null) {
			adImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		} else {
			params.height = height;
			adImage.setLayoutParams(params);
		}
		// FIT_XY stretches the image to the bar's width and fixed height, whatever the image's own
		// proportions are.
		adImage.setScaleType(ImageView.ScaleType.FIT_XY);
		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adImageClick(ad, context);
			}
		});

		View close = adBar.findViewById(R.id.ll_ad_close);
		if (close != null) {
			// Closing only hides the bar and nothing remembers it. The next showBannerAd call
			// makes the bar visible again.
			close.setVisibility(ad.isCanClose() ? View.VISIBLE : View.GONE);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adBar.setVisibility(View.GONE);
				}
			});
		}

		// The spinner (optional in the layout) is shown for the duration of the load and is final
		// so the listener below can hide it.
		final View progress = adBar.findViewById(R.id.pb_load);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		// The bar is made visible before the load starts, so the spinner is seen while the image
		// loads.
		adBar.setVisibility(View.VISIBLE);
		// All three outcomes hide the spinner. On failure or cancel the bar stays visible without
		// the ad image.
		ImageLoader.getInstance().displayImage(ad.getImg(), adImage, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				hide(progress);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				hide(progress);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				hide(progress);
			}
		});
	}

	/**
	 * Accepts null because pb_load may be missing from the bar.
	 */
	private static void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
}
