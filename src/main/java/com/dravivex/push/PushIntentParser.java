/*
 * Turns a received PushMessage into the Intent that opens the matching screen. handlePushMessage
 * switches on the message's uxid. Known values target a specific activity with its own action and
 * pass the message's ref as an extra. Value 0 opens the in-app browser on the message URL. Every
 * other value, including -1 and the listed multiples of ten, falls back to defaultIntent, which
 * opens HomeActivity carrying the whole message.
 */
package com.dravivex.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.AuthorActivity;
import com.dravivex.mamaweibao.ui.ForumActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.InterviewActivity;
import com.dravivex.mamaweibao.ui.NewsActivity;
import com.dravivex.mamaweibao.ui.ShopProductActivity;
import com.dravivex.mamaweibao.ui.SpecialActivity;
import com.dravivex.mamaweibao.ui.TrialProductActivity;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;

public class PushIntentParser {

    /**
     * Returns a new Intent on every call and never null. For example, uxid 3 with ref 42 gives an
     * AuthorActivity intent with action ACTION.MMQ.PUSH.AUTHOR and int extra autid = 42. The extra
     * key differs per target (artid, autid, newsid, id), so each receiving screen must read the
     * key its case sets.
     */
    public static Intent handlePushMessage(Context context, PushMessage msg) {
        Intent intent = new Intent();
        int uxid = msg.getUxid();
        int refid = msg.getRef();
        switch (uxid) {
            case -1:
                intent = defaultIntent(context, msg);
                break;
            case 0:
                // A browser push with no URL has nothing to load, so it is handled like an unknown
                // type and opens the home screen.
                if (TextUtils.isEmpty(msg.getUrl())) {
                    intent = defaultIntent(context, msg);
                } else {
                    intent.setAction("ACTION.MMQ.PUSH.BROWSER");
                    intent.setClass(context, WeibaoWebBrowser.class);
                    intent.setData(Uri.parse(msg.getUrl()));
                }
                break;
            case 1:
                // Only the fallback intent gets the NEW_TASK and CLEAR_TOP flags and the full
                // message. These specific intents carry just the ref id, so a caller starting them
                // from a non-activity context must add FLAG_ACTIVITY_NEW_TASK itself.
                intent.setClass(context, ArticleActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.ARTICLE");
                intent.putExtra("artid", refid);
                break;
            case 2:
                intent.setClass(context, SpecialActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.SPECIAL");
                intent.putExtra("artid", refid);
                break;
            case 3:
                intent.setClass(context, AuthorActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.AUTHOR");
                intent.putExtra("autid", refid);
                break;
            case 4:
                intent.setClass(context, NewsActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.NEWS");
                intent.putExtra("newsid", refid);
                break;
            case 5:
                intent.setClass(context, ShopProductActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.SHOP");
                intent.putExtra("id", refid);
                break;
            case 6:
                intent.setClass(context, TrialProductActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.TRAIL");
                intent.putExtra("id", refid);
                break;
            case 10:
                intent = defaultIntent(context, msg);
                break;
            case 20:
                intent = defaultIntent(context, msg);
                break;
            case 30:
                intent = defaultIntent(context, msg);
                break;
            case 40:
                intent = defaultIntent(context, msg);
                break;
            case 50:
                intent = defaultIntent(context, msg);
                break;
            case 201:
                intent.setClass(context, InterviewActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.DIALOG");
                intent.putExtra("id", refid);
                break;
            case 401:
                intent.setClass(context, ForumActivity.class);
                intent.setAction("ACTION.MMQ.PUSH.FORUM");
                intent.putExtra("id", refid);
                break;
            default:
                intent = defaultIntent(context, msg);
                break;
        }

        return intent;
    }

    /**
     * Packs the entire message under the extra key push, so the receiving screen gets every field.
     * CLEAR_TOP brings an existing HomeActivity forward instead of stacking another, and NEW_TASK
     * lets it start from a service or receiver.
     */
    private static Intent defaultIntent(Context context, PushMessage msg) {
        Intent intent = new Intent();
        intent.setAction("ACTION.MMQ.PUSH");
        intent.setClass(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("push", msg);
        return intent;
    }
}
