/*
 * Static helpers used across the app's screens, grouped as dialogs, date text, pixel sizes, post
 * text, objects in files, bitmaps, and app and device facts. The only shared state is the
 * TWEET_MARK pattern and WeibaoApplication.mContext, which getBitmapResources reads. The file and
 * asset helpers catch their failures, log some of them, and return null or "" or simply do
 * nothing. Callers therefore check for those empty results rather than catch exceptions.
 */
package com.dravivex.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: dialogs, dates, sizes, object files, bitmaps, device and app facts.
 */
public class Utility {

    private static final String TAG = "Utility";
    /** The asset holding the share configuration used until the server's has been fetched. */
    public static final String SHARE_CONFIG_ASSET = "share_config.json";
    private static final Pattern TWEET_MARK = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+|#[^#]+#");

    // ---- dialogs ----

    /** A dialog with the loading layout and the given text; the caller shows it. */
    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.process_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_context)).setText(msg);
        dialog.setContentView(view);
        // Only a touch outside is blocked; the cancelable flag is left alone.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** Shows a question with OK (runs okListener) and Cancel (closes). */
    public static Dialog createConfirmDialog(Context context, String msg, View.OnClickListener okListener) {
        Dialog dialog = confirm(context, R.layout.confirm_dialog, msg, okListener, true);
        dialog.show();
        return dialog;
    }

    /** A notice with a single OK button (runs okListener); the caller shows it. */
    public static Dialog createConfirmDialog3(Context context, String msg, View.OnClickListener okListener) {
        return confirm(context, R.layout.confirm_dialog_new, msg, okListener, false);
    }

    /**
     * Builds the dialog without showing it. Both layouts need views with the ids dialog_context,
     * btn_ok and btn_cancel, or findViewById returns null and the calls below throw. OK does not
     * dismiss by itself; okListener must close the dialog when needed.
     */
    private static Dialog confirm(Context context, int layout, String msg, View.OnClickListener okListener,
                                  boolean withCancel) {
        final Dialog dialog = new Dialog(context, R.style.confirm_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(R.id.dialog_context)).setText(msg);
        view.findViewById(R.id.btn_ok).setOnClickListener(okListener);
        View cancel = view.findViewById(R.id.btn_cancel);
        if (withCancel) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            // Hidden rather than removed, so the single-button layout still has to contain
            // btn_cancel.
            cancel.setVisibility(View.GONE);
        }
        dialog.setContentView(view);
        return dialog;
    }

    // ---- dates ----

    /** "刚刚", "N分钟前", "N小时前", "昨天 HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd". */
    public static String getRelativeDate(Context context, Date date) {
        if (date == null) return "";
        // The checks go from the shortest span to the longest and divide with truncation: 150 s
        // gives 2分钟前, and 5 h 59 min gives 5小时前. A future date has a negative diff and shows as
        // 刚刚.
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < 60 * 1000L) return "刚刚";
        if (diff < 60 * 60 * 1000L) return (diff / (60 * 1000L)) + "分钟前";
        if (diff < 24 * 60 * 60 * 1000L) return (diff / (60 * 60 * 1000L)) + "小时前";
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Yesterday is tested by calendar day, after the 24-hour cut. At 05:00, something from
        // 23:00 two days earlier is 30 hours old but not on yesterday's date, so it gets the MM-dd
        // form; something 20 hours old has already returned as hours.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        // A date from last year that was not yesterday falls through to the full yyyy-MM-dd form.
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** yyyy-MM-dd, or "" for no date. */
    public static String parseArticleDateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    // ---- sizes ----

    public static int dip2px(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive input: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dip * scale + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /** Height of a carousel banner ad: 640x200 scaled to the screen width. */
    public static int getBannerAdHeight(Context context) {
        // Multiplying before dividing keeps integer precision: a width of 1080 gives 216000 / 640
        // = 337 (337.5 truncated).
        return context.getResources().getDisplayMetrics().widthPixels * 200 / 640;
    }

    /** Height of a one-line list ad: 640x100 scaled to the screen width. */
    public static int getLineAdHeight(Context context) {
        // A width of 1080 gives 108000 / 640 = 168 (168.75 truncated).
        return context.getResources().getDisplayMetrics().widthPixels * 100 / 640;
    }

    // ---- text ----

    /**
     * Weibo-style length: a CJK or other non-ASCII character counts 1, two ASCII characters count
     * 1, rounded up.
     */
    public static long charCount(String text) {
        // Null counts 0. Example: "ab中" is 0.5 + 0.5 + 1 = 2, and "abc" is 1.5, rounded up to 2; a
        // character outside the BMP is two chars of 128 or more, so it counts 2.
        if (text == null) return 0;
        double len = 0;
        for (int i = 0; i < text.length(); i++) {
            len += text.charAt(i) < 128 ? 0.5 : 1;
        }
        return (long) Math.ceil(len);
    }

    /** Strips HTML tags and unescapes the common entities of a weibo text. */
    public static String getSimpleTweetText(String text) {
        if (text == null) return "";
        // Tags are removed before entities are decoded, so "&lt;b&gt;" survives as literal "<b>".
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** Sets the text, colouring @names and #topics#. */
    public static void setSimpleTweetText(TextView textView, String text, Context context) {
        // Null shows as empty text. Each match gets a new span object, because one span instance
        // can be attached at only one place.
        SpannableString s = new SpannableString(text == null ? "" : text);
        Matcher m = TWEET_MARK.matcher(s);
        while (m.find()) {
            s.setSpan(new ForegroundColorSpan(Color.rgb(0x2b, 0x7c, 0xc8)), m.start(), m.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(s);
    }

    /** Replaces the text's link spans with ones drawn without an underline. */
    public static void NoUnderlineforTextView(TextView textView) {
        // Only text already held as a Spannable can be changed in place; any other text is left as
        // it is.
        if (!(textView.getText() instanceof Spannable)) return;
        Spannable s = (Spannable) textView.getText();
        for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
            // Start and end are read before removeSpan, because once the span is removed its
            // positions can no longer be queried.
            int start = s.getSpanStart(span), end = s.getSpanEnd(span);
            s.removeSpan(span);
            s.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Set again so that the view takes up the swapped spans.
        textView.setText(s);
    }

    /** 11-digit mainland mobile number starting with 1. */
    public static boolean isPhoneNumberValid(String phone) {
        // Trimmed first, so " 13812345678 " passes; the second digit must be 3 to 9, so a number
        // starting with 12 fails.
        return phone != null && phone.trim().matches("^1[3-9]\\d{9}$");
    }

    /** The decoded query and fragment parameters of a URL (an OAuth redirect). */
    public static Bundle parseUrl(String url) {
        Bundle b = new Bundle();
        if (url == null) return b;
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0) b.putAll(decodeParams(url.substring(q + 1, h > q ? h : url.length())));
        if (h >= 0) b.putAll(decodeParams(url.substring(h + 1)));
        return b;
    }

    private static Bundle decodeParams(String s) {
        Bundle b = new Bundle();
        for (String pair : s.split("&")) {
            // Empty pieces from "&&" or a trailing "&" are skipped; a piece without '=' maps its
            // key to "".
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                // URLDecoder also turns '+' into a space.
                b.putString(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                // A malformed escape such as "%zz" makes URLDecoder throw, so that pair is kept
                // undecoded.
                b.putString(k, v);
            }
        }
        return b;
    }

    // ---- objects in files ----

    /** Writes a Serializable object to file; failures are logged. */
    public static void serializationOfObject(Object obj, File file) {
        // obj must be Serializable. If writing fails part way, the file can be left truncated, and
        // deserializationOfObject then returns null for it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(obj);
        } catch (Exception e) {
            Log.w(TAG, "Could not write " + file + ": " + e);
        }
    }

    /** The object in file, or null when it is missing or unreadable. */
    public static Object deserializationOfObject(File file) {
        if (file == null || !file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The caller casts the result. A missing class or an incompatible class version is
            // caught here and gives null.
            return in.readObject();
        } catch (Exception e) {
            Log.w(TAG, "Could not read " + file + ": " + e);
            return null;
        }
    }

    /** Stores a Serializable object in the app's files under name. */
    public static void saveObj(Object obj, String name, Context context) {
        // Stored in the app's internal files folder under the same name loadObj reads; saving
        // again overwrites the old object.
        serializationOfObject(obj, new File(context.getFilesDir(), name));
    }

    /** The object stored by saveObj under name, or null. */
    public static Object loadObj(String name, Context context) {
        return deserializationOfObject(new File(context.getFilesDir(), name));
    }

    // ---- bitmaps ----

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // Radius is an eighth of the shorter side: a 200x120 bitmap gets 15 px corners.
        return rounded(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f);
    }

    /** Rounded to a circle (for avatars). */
    public static Bitmap getBigRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // Half the shorter side makes a square a circle; a 200x120 bitmap with radius 60 becomes a
        // pill shape.
        return rounded(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
    }

    private static Bitmap rounded(Bitmap bitmap, float radius) {
        // The output is ARGB_8888 so the cut corners can be transparent whatever the source's
        // config.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // The opaque rounded mask is drawn first. SRC_IN then keeps the bitmap's pixels only where
        // the mask is, leaving the corners transparent; in the other order nothing would be
        // clipped.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }

    /**
     * The drawable as a bitmap (image or drawn XML drawable); a 1x1 transparent bitmap when it
     * cannot be had, so callers always get a bitmap.
     */
    public static Bitmap getBitmapResources(int resId) {
        Context context = WeibaoApplication.mContext;
        if (context != null) {
            try {
                // decodeResource returns null for drawables that are not images, such as XML
                // shapes, so those are drawn onto a canvas; a drawable with no intrinsic size,
                // such as a colour, gets 96x96.
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
                if (bm != null) return bm;
                Drawable d = context.getResources().getDrawable(resId);
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 96;
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 96;
                bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                d.setBounds(0, 0, w, h);
                d.draw(c);
                return bm;
            } catch (Exception e) {
                Log.w(TAG, "No bitmap for resource " + Integer.toHexString(resId) + ": " + e);
            }
        }
        // Reached when mContext is unset or the resource cannot be loaded.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    // ---- app and device ----

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The manifest may have no versionName, which is mapped to "".
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** True when an app with this package name is installed. */
    public static boolean validateApp(Context context, String packageName) {
        try {
            // Only NameNotFoundException means "not installed"; any other exception reaches the
            // caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This install's id: kept in the preferences and in DirUtil.UUID_FILE_PATH on external
     * storage, so that a reinstall keeps it; made once when neither has one.
     */
    public static String getUUID(Context context) {
        // Order: the preferences first, where empty and "none" count as missing, then the external
        // file, then a new random id written to that file when storage is mounted. The id always
        // ends up in the preferences, so later calls return at the first check.
        String uuid = Preferences.getUUID();
        if (!TextUtils.isEmpty(uuid) && !"none".equals(uuid)) return uuid;
        File file = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = new File(Environment.getExternalStorageDirectory().getPath() + DirUtil.UUID_FILE_PATH);
        }
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // trim drops surrounding whitespace; a read failure leaves uuid null, so a new id
                // is made.
                uuid = readAll(in).trim();
            } catch (Exception e) {
                uuid = null;
            }
        }
        if (TextUtils.isEmpty(uuid) || "none".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            if (file != null) {
                // The mkdirs result is not checked; if the write fails it is logged and the id is
                // kept only in the preferences.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(uuid.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.w(TAG, "Could not store the uuid: " + e);
                }
            }
        }
        Preferences.saveUUID(uuid);
        return uuid;
    }

    /** Plays a sound from the assets when the voice setting is on. */
    public static void ring(Context context, String assetName) {
        // With the setting off, it returns before any asset is opened.
        if (!Preferences.isVoiceOpen()) return;
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetName);
            final MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Closed once setDataSource has read the descriptor's range.
            fd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player after the sound has played through.
                    mp.release();
                }
            });
            // prepare is synchronous, so the calling thread waits while the player gets ready.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "Could not play " + assetName + ": " + e);
        }
    }

    /** The bundled share configuration (JSON text), or "" when the app has none. */
    public static String getFromAssets(Context context) {
        // Any failure, including a missing asset, gives "".
        try (InputStream in = context.getAssets().open(SHARE_CONFIG_ASSET)) {
            return readAll(in);
        } catch (Exception e) {
            return "";
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
        // 4 KB reads still decodes correctly.
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
