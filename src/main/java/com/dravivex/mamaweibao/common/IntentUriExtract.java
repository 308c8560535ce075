/*
 * Turns an in-app link URI into a started screen. A static UriMatcher registers each link shape by
 * authority and path pattern and maps it to a numeric code. extractIntentUri matches the URI,
 * picks the activity for that code and parses the numeric ids from the path segments into extras.
 * It then tags the Intent with the caller's source value and starts it. Matching looks only at
 * authority and path, so the URI's scheme does not change the route.
 */
package com.dravivex.mamaweibao.common;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.dravivex.mamaweibao.expo.ExpoNewsActivity;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.AuthorActivity;
import com.dravivex.mamaweibao.ui.ForumActivity;
import com.dravivex.mamaweibao.ui.InterviewActivity;
import com.dravivex.mamaweibao.ui.NewsActivity;
import com.dravivex.mamaweibao.ui.ProductFeedbackListActivity;
import com.dravivex.mamaweibao.ui.ShopProductActivity;
import com.dravivex.mamaweibao.ui.SpecialActivity;
import com.dravivex.mamaweibao.ui.StatusActivity;
import com.dravivex.mamaweibao.ui.TrialProductActivity;

public class IntentUriExtract {
    private static final String AUTHPRITY_WEIBAO = "weibao";
    private static final String AUTHPRITY_ARTICLE = "article";
    private static final String AUTHPRITY_AUTHOR = "author";
    private static final String AUTHPRITY_EXPO = "exponews";
    private static final String AUTHPRITY_DIALOG = "dialog";
    private static final String AUTHPRITY_FORUM = "forum";
    private static final String AUTHPRITY_SHOP_ITEM = "shopitem";
    private static final String AUTHPRITY_TRIAL_PRODUCT = "trialproduct";
    /**
     * Match codes returned by the UriMatcher. They only need to differ from each other and from
     * UriMatcher.NO_MATCH (-1), which falls through to the default case.
     */
    private static final int ARTICLE_ID = 1;
    private static final int GROUP_ID = 2;
    private static final int AUTHOR_ID = 3;
    private static final int EXPO_ID = 4;
    private static final int WEIBAO_ID = 5;
    private static final int DIALOG_ID = 6;
    private static final int FORUM_ID = 7;
    private static final int SHOP_ITEM_ID = 8;
    private static final int TRIAL_PRODUCT_ID = 9;
    private static final int DIALOG_THREAD_ID = 10;
    private static final int FORUM_THREAD_ID = 11;
    private static final int SHOP_ITEM_FEEDBACK_ID = 12;
    private static final int TRIAL_PRODUCT_FEEDBACK_ID = 13;

    /**
     * Key for the caller's source value. SOURCE_INSITE and SOURCE_OUTSITE are the two codes
     * defined for it, but extractIntentUri copies whatever int it receives.
     */
    public static final String EXTRA_SOURCE = "source";
    public static final int SOURCE_INSITE = 100;
    public static final int SOURCE_OUTSITE = 101;
    // 1.定义主UriMatcher类，此类充当了调度员的作用
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // 2.向构造的UriMatcher类里注册各类URI地址
    static {
        // Registration runs once when the class loads, before any match. In a pattern, # matches
        // one all-digit segment, so "g/#" cannot collide with "#" because g is not a number. "#"
        // and "#/thread/#" differ in segment count, and a URI such as article/abc matches nothing.
        uriMatcher.addURI(AUTHPRITY_ARTICLE, "#", ARTICLE_ID);
        uriMatcher.addURI(AUTHPRITY_ARTICLE, "g/#", GROUP_ID);
        uriMatcher.addURI(AUTHPRITY_AUTHOR, "#", AUTHOR_ID);
        uriMatcher.addURI(AUTHPRITY_EXPO, "#", EXPO_ID);
        uriMatcher.addURI(AUTHPRITY_WEIBAO, "#", WEIBAO_ID);
        uriMatcher.addURI(AUTHPRITY_DIALOG, "#", DIALOG_ID);
        uriMatcher.addURI(AUTHPRITY_FORUM,  "#", FORUM_ID);
        uriMatcher.addURI(AUTHPRITY_SHOP_ITEM,  "#", SHOP_ITEM_ID);
        uriMatcher.addURI(AUTHPRITY_TRIAL_PRODUCT,  "#", TRIAL_PRODUCT_ID);
        // For dialog/5/thread/88 the segments are [5, thread, 88]. That is why the thread cases
        // read index 0 for the parent id and index 2 for the thread id.
        uriMatcher.addURI(AUTHPRITY_DIALOG, "#/thread/#", DIALOG_THREAD_ID);
        uriMatcher.addURI(AUTHPRITY_FORUM,  "#/thread/#", FORUM_THREAD_ID);
        uriMatcher.addURI(AUTHPRITY_SHOP_ITEM,  "#/feedbacklist", SHOP_ITEM_FEEDBACK_ID);
        uriMatcher.addURI(AUTHPRITY_TRIAL_PRODUCT,  "#/feedbacklist", TRIAL_PRODUCT_FEEDBACK_ID);
    }

    /**
     * Each matched case builds a fresh Intent, sets an explicit target class, fills in the ids and
     * the source, and starts it from the given context. Nothing is returned. An unmatched URI only
     * prints a line to standard output and starts no screen.
     */
    public static void extractIntentUri(Context context, Uri uri,int source) {
        Intent intent = new Intent();
        switch (uriMatcher.match(uri)) {

            case ARTICLE_ID:
                intent.setClass(context, ArticleActivity.class);
                intent.setAction(IntentAction.INTENT_ARTICLE);
                // Because # admits only digits, parseInt sees only digits here, but a digit run
                // beyond int range still throws NumberFormatException out of this method.
                intent.putExtra(Constants.PARAM_ARTICLE_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            // The dialog, forum, shop and trial cases set no action and pass the id under the
            // generic PARAM_ID key, so only the receiving activity determines what the id refers
            // to.
            case DIALOG_ID:
                intent.setClass(context, InterviewActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            case FORUM_ID:
                intent.setClass(context, ForumActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            case SHOP_ITEM_ID:
                intent.setClass(context, ShopProductActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            case TRIAL_PRODUCT_ID:
                intent.setClass(context, TrialProductActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            // Dialog and forum threads share StatusActivity. The PARAM_TYPE extra (TYPE_DIALOG
            // here, TYPE_FORUM below) tells it which parent kind PARAM_ID belongs to.
            case DIALOG_THREAD_ID:
                intent.setClass(context, StatusActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(Constants.PARAM_THREAD_ID, Integer.parseInt(uri.getPathSegments()
                        .get(2))); // 注意/thread/#的路径
                intent.putExtra(Constants.PARAM_TYPE, Constants.TYPE_DIALOG);
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            case FORUM_THREAD_ID:
                intent.setClass(context, StatusActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(Constants.PARAM_THREAD_ID, Integer.parseInt(uri.getPathSegments()
                        .get(2))); // 注意/thread/#的路径
                intent.putExtra(Constants.PARAM_TYPE, Constants.TYPE_FORUM);
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            case EXPO_ID:
                intent.setClass(context, ExpoNewsActivity.class);
                intent.setAction(IntentAction.INTENT_EXPO_NEWS);
                intent.putExtra(Constants.PARAM_EXPO_NEWS_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            // For article/g/7 the segments are [g, 7], so index 1 yields 7. It is sent under
            // PARAM_ARTICLE_ID, the same key the plain article case uses, but to SpecialActivity
            // with the INTENT_SPECIAL action.
            case GROUP_ID:
                intent.setClass(context, SpecialActivity.class);
                intent.setAction(IntentAction.INTENT_SPECIAL);
                intent.putExtra(Constants.PARAM_ARTICLE_ID, Integer.parseInt(uri.getPathSegments()
                        .get(1)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);
                break;
            case AUTHOR_ID:
                intent.setClass(context, AuthorActivity.class);
                intent.setAction(IntentAction.INTENT_AUTHOR);
                intent.putExtra(Constants.PARAM_AUTHOR_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);

                break;
            // Links with the weibao authority open NewsActivity, with the number under
            // PARAM_NEWS_ID.
            case WEIBAO_ID:
                intent.setClass(context, NewsActivity.class);
                intent.setAction(IntentAction.INTENT_NEWS);
                intent.putExtra(Constants.PARAM_NEWS_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);

                break;
            // Both feedback list routes open ProductFeedbackListActivity and differ only in the
            // PARAM_TYPE string: shop here, trial in the next case.
            case SHOP_ITEM_FEEDBACK_ID:
                intent.setClass(context, ProductFeedbackListActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(Constants.PARAM_TYPE, Constants.TYPE_PRODUCT_FEEDBACK_SHOP);
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);

                break;
            case TRIAL_PRODUCT_FEEDBACK_ID:
                intent.setClass(context, ProductFeedbackListActivity.class);
                intent.putExtra(Constants.PARAM_ID, Integer.parseInt(uri.getPathSegments()
                        .get(0)));
                intent.putExtra(Constants.PARAM_TYPE, Constants.TYPE_PRODUCT_FEEDBACK_TRIAL);
                intent.putExtra(EXTRA_SOURCE,source);
                context.startActivity(intent);

                break;
            // Reached by every URI whose authority or path shape is not registered, such as
            // forum/12/extra.
            default:
                System.out.println("Unknown URI " + uri);
        }
    }

}
