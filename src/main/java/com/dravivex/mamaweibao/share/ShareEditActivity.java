/*
 * Runs the share editor: onCreate reads a source kind and a target key from the intent, fills a
 * preview (image, title, abstract) from the matching entity, and takes prefilled text from the
 * ShareUtil share entries. The three platform buttons add or remove ShareSDK platforms in the
 * platforms map, or open ShareBindActivity when a platform is unbound; onResume then brings the
 * map and button images back in line with the binding state. Send goes through addComment for
 * articles, which may post a comment first, and straight to sendShare for every other source;
 * sendShare makes one ShareUtil call per selected platform. SDK callbacks become handler messages,
 * which count outcomes and finish the activity once every selected platform has answered.
 */
package com.dravivex.mamaweibao.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.task.AddCommentTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener; onClick dispatches on view id for the header buttons,
 * the clear-text icon and the three platform toggles.
 */
public class ShareEditActivity extends BaseActivity implements View.OnClickListener {

    private ImageView btnBack;
    private TextView tvTitle;
    private Button btnSend;
    private EditText etComment;
    private TextView tvShareAbstract;
    private TextView tvShareTitle;
    private ImageView ivShareImage;
    private TextView tvWordsCnt;
    private ImageView btnCancelWords;
    private ImageView btnShareSinaWeibo;
    private ImageView btnShareQWeibo;
    private ImageView btnShareQzone;

    /**
     * Holds this activity so that anonymous listeners and background threads can pass it to
     * ShareSDK, HttpRequestHelper and the dialog helpers.
     */
    private Context context;
    /**
     * Kept in a field so the confirm dialog's own click listener can dismiss it.
     */
    Dialog dialog = null;
    private Product product;
    private Interview interview;
    private Forum forum;
    private Article article;
    /**
     * Decides which entity extra is read, which limit the word counter uses and which server share
     * counter is hit: "article", "trialproduct", "shopitem", "dialog" or "forum".
     */
    private String source;
    /**
     * Key into shares and the platform to preselect: "sinaweibo", "qweibo" or "qzone".
     */
    private String target;
    /**
     * ShareSDK name of the platform whose bind screen was opened last; onResume checks it when the
     * user comes back.
     */
    private String bindPlatform;
    /**
     * Share entries from ShareUtil.getShareInfo, keyed by the lower-case target keys; sendShare
     * reads the body, subject, link and image of each.
     */
    Map<String, Share> shares;
    private Dialog loadingDialog;
    /**
     * Called by the image cache when a requested bitmap arrives, replacing whatever get returned
     * in onCreate.
     */
    ImageCacheCallback imageCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            ivShareImage.setImageBitmap(bitmap);
        }
    };
    /**
     * Selected platforms, keyed by ShareSDK name ("SinaWeibo", "TencentWeibo", "QZone"); its size
     * is the number of replies the handler waits for before closing.
     */
    private Map<String, Platform> platforms;
    boolean hasTip = false;
    boolean isSuccess = false;
    /**
     * Only the handler increments these, so they keep growing across every send made while the
     * activity is open.
     */
    int successCount = 0;
    int errorCount = 0;

    /**
     * Created by a field initializer, so it is bound to the thread that builds the activity, the
     * main thread. SDK callbacks arriving on any thread are therefore counted, toasted and
     * finished on the UI thread. Example: two platforms selected, one replies 0 and one replies 1;
     * after the second message 1 + 1 == 2, and since successCount is 1 the success toast is shown.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // what 0 is one platform reporting completion.
                    successCount++;
                    break;
                case 1:
                    // what 1 carries the SDK's Throwable in obj; it is only printed.
                    errorCount++;
                    Throwable throwable = (Throwable) msg.obj;
                    throwable.printStackTrace();
                    break;
                case 2:
                    // Posted by onCancel; a cancelled share is counted with the errors.
                    errorCount++;
                    break;
            }
            // The activity closes only once every selected platform has reported back; success and
            // error messages must together reach platforms.size(). onCancel posts its own message,
            // which is counted with the errors.
            if (successCount + errorCount == platforms.size()) {
                // A single success is enough for the success toast, even if other platforms
                // failed.
                if (successCount != 0)
                    showToastCenter("发布成功!");
                else showToastCenter("发布失败!");

                // Dismiss errors are swallowed so that finish still runs.
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                ShareEditActivity.this.finish();
            }
        }

        ;
    };

    /**
     * Turns each ShareSDK outcome into a handler message code (0 complete, 1 error, 2 cancel), so
     * all counting happens on the handler's thread.
     */
    PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = arg2;
            handler.sendMessage(msg);
        }

        @Override
        public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            handler.sendEmptyMessage(2);
        }
    };

    /**
     * Only completion reaches the handler, counted as a success; the IO and Weibo failure
     * callbacks post nothing.
     */
    RequestListener sinaWeiboUpdateListener = new RequestListener() {
        @Override
        public void onIOException(IOException arg0) {

        }

        @Override
        public void onError(WeiboException arg0) {

        }

        @Override
        public void onComplete(String arg0) {
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * The "source" extra must be present, since equals is called on it directly. The matching
     * entity extra must also be present, because each branch dereferences it at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_article_edit);
        context = this;
        findViews();
        initNightModel();
        platforms = new HashMap<String, Platform>();

        target = getIntent().getStringExtra("target");
        source = getIntent().getStringExtra("source");

        // Articles fill only the preview; unlike the other sources, the comment box starts empty.
        if (source.equals("article")) {//来自文章
            article = (Article) getIntent().getSerializableExtra("article");
            shares = ShareUtil.getShareInfo("article", article);
            if (!TextUtils.isEmpty(article.getImgUrl())) {
                ivShareImage.setVisibility(View.VISIBLE);
                // The bitmap set here is whatever the cache returns right now; imageCallback sets
                // the fetched bitmap once it is delivered.
                ivShareImage.setImageBitmap(WeibaoApplication.mImageCacheManager.get(article.getImgUrl(),
                        imageCallback));
            } else {
                ivShareImage.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(article.getTitle())) {
                tvShareTitle.setText(article.getTitle());
                tvShareAbstract.setText(article.getShareAbstract());
                tvShareAbstract.setVisibility(View.VISIBLE);
            } else {
                // Only the title view is hidden; the abstract keeps its layout visibility.
                tvShareTitle.setVisibility(View.GONE);
            }
        } else if (source.equals("trialproduct") || source.equals("shopitem")) {
            product = (Product) getIntent().getSerializableExtra("product");
            shares = ShareUtil.getShareInfo(source, product);
            String imageUrl = product.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                ivShareImage.setVisibility(View.VISIBLE);
                ivShareImage.setImageBitmap(WeibaoApplication.mImageCacheManager.get(imageUrl,
                        imageCallback));
            } else {
                ivShareImage.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(product.getName())) {
                tvShareTitle.setText(product.getName());
                tvShareAbstract.setText(product.getIntro());
                tvShareAbstract.setVisibility(View.VISIBLE);
            } else {
                tvShareTitle.setVisibility(View.GONE);
            }
            // The target extra must match a key in shares, or getBody fails on null. A trailing
            // space is appended so the user's words stay apart from the prefilled body, and
            // setSelection puts the cursor after it.
            Share share = shares.get(target);
            etComment.setText(share.getBody() + " ");
            etComment.setSelection(etComment.getText().toString().length());
        } else if (source.equals("dialog")) {
            interview = (Interview) getIntent().getSerializableExtra("interview");
            shares = ShareUtil.getShareInfo(source, interview);
            ivShareImage.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(interview.getTitle())) {
                tvShareTitle.setText(interview.getTitle());
                tvShareAbstract.setText(interview.getDescription());
                tvShareAbstract.setVisibility(View.VISIBLE);
            } else {
                tvShareTitle.setVisibility(View.GONE);
            }
            Share share = shares.get(target);
            etComment.setText(share.getBody() + " ");
            etComment.setSelection(etComment.getText().toString().length());
        } else if (source.equals("forum")) {
            forum = (Forum) getIntent().getSerializableExtra("forum");
            shares = ShareUtil.getShareInfo(source, forum);
            String imageUrl = forum.getImgUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                ivShareImage.setVisibility(View.VISIBLE);
                ivShareImage.setImageBitmap(WeibaoApplication.mImageCacheManager.get(imageUrl,
                        imageCallback));
            } else {
                ivShareImage.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(forum.getTitle())) {
                tvShareTitle.setText(forum.getTitle());
                tvShareAbstract.setText(forum.getDescription());
                tvShareAbstract.setVisibility(View.VISIBLE);
            } else {
                tvShareTitle.setVisibility(View.GONE);
            }

            Share share = shares.get(target);
            etComment.setText(share.getBody() + " ");
            etComment.setSelection(etComment.getText().toString().length());
        }


        // Only the target platform is preselected, and only if ShareSDK already reports it as
        // bound; otherwise its button shows unclicked and platforms stays empty until the user
        // taps a button.
        if ("sinaweibo".equals(target)) {
            Platform platform = ShareSDK.getPlatform(context, "SinaWeibo");
            if (platform.isValid()) {
                btnShareSinaWeibo.setImageResource(R.drawable.share_sinaweibo_clicked);
                platforms.put("SinaWeibo", platform);
            } else {
                btnShareSinaWeibo.setImageResource(R.drawable.share_sinaweibo_unclicked);
            }
        } else if ("qweibo".equals(target)) {
            Platform platform = ShareSDK.getPlatform(context, "TencentWeibo");
            if (platform.isValid()) {
                btnShareQWeibo.setImageResource(R.drawable.share_qweibo_clicked);
                platforms.put("TencentWeibo", platform);
            } else {
                btnShareQWeibo.setImageResource(R.drawable.share_qweibo_unclicked);
            }
        } else if ("qzone".equals(target)) {
            Platform platform = ShareSDK.getPlatform(context, "QZone");
            if (platform.isValid()) {
                btnShareQzone.setImageResource(R.drawable.share_qzone_clicked);
                platforms.put("QZone", platform);
            } else {
                btnShareQzone.setImageResource(R.drawable.share_qzone_unclicked);
            }
        }
    }

    /**
     * Must run before initNightModel and before the source branches in onCreate, since both use
     * the view fields it assigns.
     */
    private void findViews() {

        tvTitle = (TextView) findViewById(R.id.header_title);
        tvTitle.setText("分享");
        btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnSend = (Button) findViewById(R.id.header_btn_second);


        btnBack.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setText(getString(R.string.send));

        tvShareAbstract = (TextView) findViewById(R.id.tv_share_abstract);
        tvShareTitle = (TextView) findViewById(R.id.tv_share_title);
        etComment = (EditText) findViewById(R.id.et_comment);
        ivShareImage = (ImageView) findViewById(R.id.iv_share_img);
        tvWordsCnt = (TextView) findViewById(R.id.tv_words_count);
        btnCancelWords = (ImageView) findViewById(R.id.iv_cancel_words);
        btnShareSinaWeibo = (ImageView) findViewById(R.id.btn_share_sinaweibo);
        btnShareQWeibo = (ImageView) findViewById(R.id.btn_share_qweibo);
        btnShareQzone = (ImageView) findViewById(R.id.btn_share_qzone);

        btnCancelWords.setOnClickListener(this);
        btnShareSinaWeibo.setOnClickListener(this);
        btnShareQWeibo.setOnClickListener(this);
        btnShareQzone.setOnClickListener(this);


        btnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);


        // Counts down from 80 for articles and 140 otherwise, using Utility.charCount. Example: a
        // forum share whose text counts 150 shows -10 in red; at 140 or below the count is gray.
        etComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int remain;
                if (source.equals("article")) {
                    remain = (int) (80 - Utility.charCount(etComment.getText().toString()));
                } else {
                    remain = (int) (140 - Utility.charCount(etComment.getText().toString()));
                }
                tvWordsCnt.setText(String.valueOf(remain));
                if (remain < 0)
                    tvWordsCnt.setTextColor(getResources().getColor(R.color.red));
                else
                    tvWordsCnt.setTextColor(getResources().getColor(R.color.gray));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Reads the night-mode preference once, at creation, and recolours the bar, background,
     * editor, title, tip and send button to match.
     */
    private void initNightModel() {
        TextView tip = (TextView) findViewById(R.id.tv_share_edit_tip);

        Resources res = getResources();
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.share_edit_layout).setBackgroundColor(res.getColor(R.color.night_bg));

            etComment.setBackgroundColor(res.getColor(R.color.night_edit_bg));
            etComment.setTextColor(res.getColor(R.color.night_title));
            tvShareTitle.setTextColor(res.getColor(R.color.night_title));
            tip.setTextColor(res.getColor(R.color.night_title));

            btnSend.setBackgroundResource(R.drawable.selector_btn_ok_night);
            btnSend.setTextColor(getResources().getColor(R.color.white));
            btnSend.setTextSize(15);
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.share_edit_layout).setBackgroundResource(R.drawable.bg);

            etComment.setBackgroundColor(res.getColor(R.color.white));
            etComment.setTextColor(res.getColor(R.color.black));
            tvShareTitle.setTextColor(res.getColor(R.color.black));
            tip.setTextColor(res.getColor(R.color.black));

            btnSend.setBackgroundResource(R.drawable.selector_btn_more);
            btnSend.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
            btnSend.setTextSize(15);
        }

    }

    /**
     * Fire-and-forget report of one share to the server, on its own thread so network work stays
     * off the UI thread; failures are only printed. Callers pass 1 for Sina Weibo and 2 for
     * Tencent Weibo. The final else covers "trialproduct" and any other source.
     */
    private void doShareCount(final int shareTo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (source.equals("article")) {
                        HttpRequestHelper.getInstance(context).shareArticle(shareTo,
                                article.getArticleId());
                    } else if (source.equals("dialog")) {
                        HttpRequestHelper.getInstance(context).shareDialog(shareTo, interview.getId());
                    } else if (source.equals("forum")) {
                        HttpRequestHelper.getInstance(context).shareForum(shareTo, forum.getId());
                    } else if (source.equals("shopitem")) {
                        HttpRequestHelper.getInstance(context).shareShopItem(shareTo, product.getId());
                    } else {
                        HttpRequestHelper.getInstance(context).shareTrialProduct(shareTo, product.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With an empty editor, the {article_abstract} placeholder is filled from the article abstract
     * within 140 units; otherwise the placeholder is dropped and the user's text is merged into
     * the body within 140. setBody rewrites the stored entry, so later calls no longer see the
     * placeholder. Both branches use the "sinaweibo" entry, whichever target is passed.
     */
    private String getArticleShareContent(String target) {
        String content;
        Share share = shares.get("sinaweibo");
        if (TextUtils.isEmpty(etComment.getText().toString())) {
            if (share.getBody().contains("{article_abstract}")) {
                share.setBody(ShareUtil.getShareAbsBody(article.getShareAbstract(), share.getBody(), 140));
            }
            content = share.getBody();
        } else {
            if (share.getBody().contains("{article_abstract}")) {
                share.setBody(share.getBody().replace("{article_abstract}", ""));
            }
            content = ShareUtil.getShareBody(etComment.getText().toString(), share.getBody(), 140);
        }

        return content;
    }

    private void sendShare() {
        // The dialog is created once and reused. It is shown before validation, so the two early
        // toasts below dismiss it again.
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Checked after the dialog is shown, so each failed check dismisses it again; the limit
        // here is 140 for every source.
        if (platforms.isEmpty()) {
            loadingDialog.dismiss();
            showToastCenter("请至少选择一个分享平台！");
        } else if (Utility.charCount(etComment.getText().toString()) > 140) {
            loadingDialog.dismiss();
            showToastCenter("输入的文字太长！");
        } else {
            // Iterates over a copy of the selected platforms, each of which will later call
            // platformActionListener.
            List<Platform> ps = new ArrayList<Platform>(platforms.values());
            for (Platform platform : ps) {
                if (platform.getName().equals("SinaWeibo")) {
                    Share share = shares.get("sinaweibo");
                    String content;
                    if (source.equals("article")) {
                        content = getArticleShareContent("sinaweibo");
                        // For articles, Sina Weibo falls back to title followed directly by the
                        // share link when the built text or the abstract is empty.
                        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(article.getShareAbstract())) {
                            content = article.getTitle() + article.getShareLink();
                        }
                    } else {
                        content = etComment.getText().toString();
                    }
                    ShareUtil.shareToWeibo(content, share.getImageUrl(), platform
                            .getName(), platformActionListener);
                    // Counted as soon as the share is dispatched, before the platform has replied.
                    doShareCount(1);
                } else if (platform.getName().equals("TencentWeibo")) {
                    Share share = shares.get("qweibo");
                    String content;
                    if (source.equals("article")) {
                        content = getArticleShareContent("qweibo");
                    } else {
                        content = etComment.getText().toString();
                    }
                    ShareUtil.shareToWeibo(content, share.getImageUrl(), platform
                            .getName(), platformActionListener);
                    doShareCount(2);
                } else if (platform.getName().equals("QZone")) {
                    Share share = shares.get("qzone");
                    // Fills the placeholder in the stored QZone body with the article abstract, so
                    // later sends reuse the filled body.
                    if (share.getBody().contains("{article_abstract}")) {
                        share.setBody(share.getBody().replace("{article_abstract}", article.getShareAbstract()));
                    }
                    // The user's text goes in as its own argument, separate from the entry's body;
                    // an empty editor sends "".
                    if (!TextUtils.isEmpty(etComment.getText().toString())) {
                        ShareUtil.shareToQzone(share.getSubject(),
                                share.getShareLink(), etComment.getText()
                                        .toString(), share.getBody(), share
                                        .getImageUrl(), platformActionListener);

                    } else {
                        ShareUtil.shareToQzone(share.getSubject(),
                                share.getShareLink(), "", share.getBody(), share
                                        .getImageUrl(), platformActionListener);
                    }

                }
            }
        }
    }

    //发布评论
    AddCommentTask mAddCommentTask = null;
    /**
     * After the comment task finishes, a successful add goes on to sendShare with the loading
     * dialog still showing. A failed add dismisses the dialog, shows a failure toast and sends no
     * share.
     */
    private TaskListener mCommentTaskListener = new TaskAdapter() {
        public void onPostExecute(GenericTask task, TaskResult result) {
            AddCommentTask at = ((AddCommentTask) task);
            if (at.isAdd()) {
                sendShare();
            } else {
                loadingDialog.dismiss();
                showToastCenter("发布失败!");
            }
        }

        @Override
        public String getName() {
            return "CommentTask";
        }
    };

    /**
     * Article-only path with a stricter 80-unit check, made before the dialog is shown; sendShare
     * then applies its own 140 check. The comment is skipped, and sharing starts at once, when no
     * SNS type is stored or the editor is empty. While a comment task is still running, a second
     * tap only shows the dialog.
     */
    private void addComment() {

        if (platforms.isEmpty()) {
            showToastCenter("请至少选择一个分享平台！");
        } else if (Utility.charCount(etComment.getText().toString()) > 80) {
            showToastCenter("输入的文字太长！");
        } else {
            if (loadingDialog == null) {
                loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            if (Preferences.getSnsType() == null || TextUtils.isEmpty(etComment.getText().toString())) {
                sendShare();
                return;
            }

            if (mAddCommentTask == null
                    || mAddCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
                JSONObject obj = new JSONObject();
                try {
                    String content = etComment.getText().toString();

                    // The text and the user name are encoded by HttpRequestHelper before being
                    // placed in the JSON. A JSONException is only printed, and the task is still
                    // sent with whatever the object holds.
                    obj.put("id", article.getArticleId());
                    obj.put("content", HttpRequestHelper.getInstance(context).encode(content));
                    obj.put("username", HttpRequestHelper.getInstance(context).encode(Preferences.getSnsUserName()));
                    obj.put("avatar", Preferences.getUserAvatar());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TaskParams params = new TaskParams();
                params.put("type", "article");
                params.put("param_json", obj.toString());
                params.put("comment_id", article.getArticleId());

                mAddCommentTask = new AddCommentTask(context);
                mAddCommentTask.setListener(mCommentTaskListener);
                mAddCommentTask.execute(params);
            }
        }
    }

    /**
     * Routes clicks by view id; all three platform cases follow the same toggle-or-bind pattern.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.header_btn_second:
                if (source.equals("article")) {
                    addComment();
                } else {
                    sendShare();
                }
                break;
            case R.id.iv_cancel_words:
                if (!TextUtils.isEmpty(etComment.getText().toString())) {
                    // The confirm dialog is offered only when there is text. Clearing it fires the
                    // TextWatcher, which resets the counter to the full limit.
                    dialog = Utility.createConfirmDialog(context, "确认删除内容?", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            etComment.setText("");
                        }
                    });
                }
                break;
            case R.id.btn_share_sinaweibo:
                // A bound platform toggles in or out of platforms and flips its button image. An
                // unbound one opens ShareBindActivity and records its name in bindPlatform, so
                // onResume can select it on return.
                Platform platformSinaWeibo = ShareSDK.getPlatform(context, "SinaWeibo");
                if (platformSinaWeibo.isValid()) {
                    if (platforms.get("SinaWeibo") != null) {
                        btnShareSinaWeibo.setImageResource(R.drawable.share_sinaweibo_unclicked);
                        platforms.remove("SinaWeibo");
                    } else {
                        btnShareSinaWeibo.setImageResource(R.drawable.share_sinaweibo_clicked);
                        platforms.put("SinaWeibo", platformSinaWeibo);
                    }
                } else if (!platformSinaWeibo.isValid()) {
                    Intent intent = new Intent(context, ShareBindActivity.class);
                    bindPlatform = "SinaWeibo";
                    startActivity(intent);
                }
                break;
            case R.id.btn_share_qweibo:
                Platform platformQweibo = ShareSDK.getPlatform(context, "TencentWeibo");
                if (platformQweibo.isValid()) {
                    if (platforms.get("TencentWeibo") != null) {
                        btnShareQWeibo.setImageResource(R.drawable.share_qweibo_unclicked);
                        platforms.remove("TencentWeibo");
                    } else {
                        btnShareQWeibo.setImageResource(R.drawable.share_qweibo_clicked);
                        platforms.put("TencentWeibo", platformQweibo);
                    }
                } else if (!platformQweibo.isValid()) {
                    Intent intent = new Intent(context, ShareBindActivity.class);
                    bindPlatform = "TencentWeibo";
                    startActivity(intent);
                }
                break;
            case R.id.btn_share_qzone:
                Platform platformQzone = ShareSDK.getPlatform(context, "QZone");
                if (platformQzone.isValid()) {
                    if (platforms.get("QZone") != null) {
                        btnShareQzone.setImageResource(R.drawable.share_qzone_unclicked);
                        platforms.remove("QZone");
                    } else {
                        btnShareQzone.setImageResource(R.drawable.share_qzone_clicked);
                        platforms.put("QZone", platformQzone);
                    }
                } else if (!platformQzone.isValid()) {
                    Intent intent = new Intent(context, ShareBindActivity.class);
                    bindPlatform = "QZone";
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Also runs right after onCreate, when bindPlatform is still null and the first block is
     * skipped. After a bind screen closes, a now-valid platform is selected and its button marked;
     * a still-unbound one clears bindPlatform.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(bindPlatform)) {
            Platform platform = ShareSDK.getPlatform(context, bindPlatform);
            if (platform.isValid()) {
                if (bindPlatform.equals("SinaWeibo")) {
                    btnShareSinaWeibo.setImageResource(R.drawable.share_sinaweibo_clicked);
                } else if (bindPlatform.equals("TencentWeibo")) {
                    btnShareQWeibo.setImageResource(R.drawable.share_qweibo_clicked);
                } else if (bindPlatform.equals("QZone")) {
                    btnShareQzone.setImageResource(R.drawable.share_qzone_clicked);
                }
                platforms.put(bindPlatform, platform);
            } else {
                bindPlatform = "";
            }
        }

        // Drops any selected platform whose binding is no longer valid and resets its button. It
        // iterates over a copy so that removing from the map doesn't disturb the loop.
        if (platforms != null) {
            List<Platform> ps = new ArrayList<Platform>(platforms.values());
            for (Platform p : ps) {
                if (!p.isValid()) {
                    platforms.remove(p.getName());
                    if (p.getName().equals("SinaWeibo")) {
                        btnShareSinaWeibo.setImageResource(R.drawable.share_sinaweibo_unclicked);
                    } else if (p.getName().equals("TencentWeibo")) {
                        btnShareQWeibo.setImageResource(R.drawable.share_qweibo_unclicked);
                    } else if (p.getName().equals("QZone")) {
                        btnShareQzone.setImageResource(R.drawable.share_qzone_unclicked);
                    }
                }
            }
        }
    }

}
