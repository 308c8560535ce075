/*
 * Runs a screen for writing a new post or a comment: text, an optional picture from the gallery or
 * camera, an anonymous toggle and a share-to-weibo toggle, then sending it through a SendTask.
 * initUI reads the extras set by the createPost*Intent factories and shapes the screen by type
 * ("dialog" or "forum") and by whether a thread_id is present. A picture goes from gallery or
 * camera to PictureEffectActivity, and then onActivityResult stores mImageUri and shows a
 * thumbnail. sendThread starts the task, whose listener calls onSendBegin and then onSendSuccess
 * or onSendFailure; on success sendWeibao may post to Sina or Tencent, and a Sina completion is
 * passed through the handler to sendWeibaoToSever along with the syncId taken from the task.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.SendTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.TweetEdit;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

public class EditActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG                      = "EditActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult matches each one and acts only on
     * RESULT_OK.
     */
    private static final int    REQUEST_IMAGE_CAPTURE    = 0x65;
    private static final int    REQUEST_PHOTO_LIBRARY    = 0x66;
    private static final int    REQUEST_EFFECTPHOTO      = 0x69;             //前后的提交照片页面
    public static final int REQUEST_EFFECTPHOTO_CANCEL   = 0x6A;   //点击提交页面的返回键 作的处理
    /**
     * Longest edge in pixels for the preview; createThumbnailBitmap doubles its sample size until
     * both width and height fit within this.
     */
    private static final int    MAX_BITMAP_SIZE          = 400;

    /**
     * Camera output file, written under a fixed name so each capture replaces the last one.
     */
    private File mImageFile;
    /**
     * Holds the camera file Uri or the picked gallery Uri until it is handed to
     * PictureEffectActivity.
     */
    private Uri  tempUri;
    /**
     * Final picture Uri from the effect page; non-null means the post carries an image
     * (isHavePicture), and it is sent as the "image" param.
     */
    private Uri  mImageUri;  //传回提交页面的Uri

    private EditText  mEtBlog;
    private ImageView mIvPic;
    private TweetEdit mTweetEdit;
    private Context context;
    private String  type;
    private Forum   forum;

    private Button       btnSend;
    private ImageView    btnBack;
    private TextView     tvNoNameTip;
    private TextView     tvReply2WeibaoTip;
    private TextView     title;
    private ImageView    ivNoNameSend;
    private ImageView    ivReply2Weibao;
    private ProgressDialog dialog;
    private ImageButton  libraryIBtn;
    private ImageButton  cameraIBtn;
    private LinearLayout layoutSynchronous;
    /**
     * How many characters the tagged text is over 140, shown in the over-limit toast.
     */
    private float overtop;
    private int refId;
    /**
     * Set from the finished SendTask and passed as text to syncThreadWeibo once the Sina share
     * completes.
     */
    private int syncId;
    /**
     * Zero means a new post; any other value means a comment, which sends thread_id and never an
     * image.
     */
    private int threadId = 0;

    /**
     * Sent as the "anonymous" param; switching it on also forces checkReply2Weibao off.
     */
    private boolean checkNoNameSend   = false;
    /**
     * Starts checked; initUI clears it for Tencent and sets it again for the forum type.
     */
    private boolean checkReply2Weibao = true;
    private GenericTask mSendTask;
    private TaskListener mSendTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            onSendBegin();
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The cast holds because sendThread attaches this listener only to SendTask instances.
            SendTask st = (SendTask) task;
            if (result == TaskResult.AUTH_ERROR) {
            } else if (result == TaskResult.OK) {
                // A failure to play the sound is swallowed so it cannot stop the success path.
                try {
                    Utility.ring(EditActivity.this, "sendmessage.mp3");//发送声音提示
                } catch (Exception e) {
                }
                // Must be stored before onSendSuccess, because that call starts the share whose
                // completion later reads syncId.
                syncId = st.getSyncId();
                onSendSuccess();
            } else if (result == TaskResult.IO_ERROR) {
                onSendFailure();
            } else if (result == TaskResult.OVERTOP) {
                onSendFailure();
            } else if (result == TaskResult.NO_DATA) {
                onSendFailure();
            } else {
                onSendFailure();
            }

            // The server's message is shown for any result, success included, whenever the task
            // has one.
            if (st.getMessage() != null) {
                Toast.makeText(getApplicationContext(), st.getMessage().getMsg(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public String getName() {
            return "SendTask";
        }
    };

    /**
     * Builds a new-post intent for an interview; it has no thread_id, so initUI keeps the picture
     * buttons.
     */
    public static Intent createPostStatusIntent(Context c, String type, int refid, Interview interview, boolean anonymousPost) {
        Intent intent = new Intent(c, EditActivity.class);
        intent.putExtra("id", refid);
        intent.putExtra("type", type);
        intent.putExtra("thread_interview", interview);
        intent.putExtra("anonymous_post", anonymousPost);
        return intent;
    }

    /**
     * Forum variant; the forum extra drives the "#title#" prefix and the shortened text limit.
     */
    public static Intent createPostStatusIntent(Context c, String type, int refid, Forum forum, boolean anonymousPost) {
        Intent intent = new Intent(c, EditActivity.class);
        intent.putExtra("id", refid);
        intent.putExtra("type", type);
        intent.putExtra("forum", forum);
        intent.putExtra("anonymous_post", anonymousPost);
        return intent;
    }

    //评论
    public static Intent createPostCommentIntent(Context c, String type, int refid, int threadid) {
        Intent intent = new Intent(c, EditActivity.class);
        intent.putExtra("id", refid);
        intent.putExtra("thread_id", threadid);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        // Kept for the background sync thread, which needs a Context for HttpRequestHelper.
        context = this;
        initUI();
    }


    @SuppressWarnings("deprecation")
    private void initUI() {
        title = (TextView) findViewById(R.id.header_title);
        ivNoNameSend = (ImageView) findViewById(R.id.iv_select_no_name);
        ivReply2Weibao = (ImageView) findViewById(R.id.iv_select_reply2share);
        tvReply2WeibaoTip = (TextView) findViewById(R.id.tv_share_tip);
        tvNoNameTip = (TextView) findViewById(R.id.tv_no_name);
        tvReply2WeibaoTip.setVisibility(View.VISIBLE);
        ivReply2Weibao.setVisibility(View.VISIBLE);
        // Sina keeps the share box checked, Tencent starts it unchecked, and any other type hides
        // the row, which also makes sendWeibao skip sharing because it checks for GONE.
        if ("Sina".equals(Preferences.getSnsType())) {
            tvReply2WeibaoTip.setText("同步到新浪微博");
        } else if ("Tencent".equals(Preferences.getSnsType())) {
            tvReply2WeibaoTip.setText("同步到腾讯微博");
            checkReply2Weibao = false;
            ivReply2Weibao.setImageResource(R.drawable.select_bg);
        } else {
            tvReply2WeibaoTip.setVisibility(View.GONE);
            ivReply2Weibao.setVisibility(View.GONE);
        }
        ivNoNameSend.setOnClickListener(this);
        ivReply2Weibao.setOnClickListener(this);


        libraryIBtn = (ImageButton) findViewById(R.id.ib_insert_library);
        libraryIBtn.setOnClickListener(this);
        cameraIBtn = (ImageButton) findViewById(R.id.ib_insert_camera);
        cameraIBtn.setOnClickListener(this);


        btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnSend = (Button) findViewById(R.id.header_btn_second);
        btnSend.setText(R.string.send);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        findViewById(R.id.ll_text_limit_unit).setOnClickListener(this);
        layoutSynchronous = (LinearLayout) findViewById(R.id.ll_synchronous);
        // 封面图片(Preview view)
        mIvPic = (ImageView) findViewById(R.id.iv_insertpic);
        mIvPic.setOnClickListener(this);
        findViewById(R.id.marks).setVisibility(View.GONE);
        mEtBlog = (EditText) findViewById(R.id.et_mblog);
        mTweetEdit = new TweetEdit(mEtBlog, (TextView) findViewById(R.id.tv_text_limit));
        // 各个参数初始化
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            type = extras.getString("type");
            refId = extras.getInt("id");
            // Comment mode: picture buttons become INVISIBLE, so they keep their space, while both
            // toggles are removed with GONE.
            if (extras.containsKey("thread_id")) {
                title.setText("评论");
                threadId = extras.getInt("thread_id");
                libraryIBtn.setVisibility(View.INVISIBLE);
                cameraIBtn.setVisibility(View.INVISIBLE);
                tvReply2WeibaoTip.setVisibility(View.GONE);
                ivReply2Weibao.setVisibility(View.GONE);
                ivNoNameSend.setVisibility(View.GONE);
                tvNoNameTip.setVisibility(View.GONE);
            }
            if ("dialog".equals(type)) {
                title.setText("发言");
                Interview interview = (Interview) extras.getSerializable("thread_interview");
                if (interview != null) {
                    // Prefills the interview's default text plus one space and puts the cursor
                    // after that space, at length + 1.
                    mTweetEdit.setText(interview.getDefaultContentNewpost() + " ");
                    mEtBlog.setSelection(interview.getDefaultContentNewpost().length() + 1);
                }
            } else if ("forum".equals(type)) {
                title.setText("参与话题");
                TextView tvForumName = (TextView) findViewById(R.id.tv_forum_name);
                forum = (Forum) extras.getSerializable("forum");
                if (forum != null) {
                    tvForumName.setText("#" + forum.getTitle() + "#");
                    tvForumName.setVisibility(View.VISIBLE);
                    // sendThread prefixes the body with "#title#", so the body limit is 140 minus
                    // that tag's count; if charCount gives 5 for "#abc#", the body may use 135.
                    int length = (int) mTweetEdit.charCount("#" + forum.getTitle() + "#");//获取"#title#"的长度
                    mTweetEdit.setMax_tweet_length(140 - length);
                    mTweetEdit.updateCharsRemain();
                }


                mEtBlog.setHint("");
                // Forum posts turn sharing on, overriding the Tencent default set above.
                checkReply2Weibao = true;
                ivReply2Weibao.setImageResource(R.drawable.selected);
            }

            // Defaults to true when the extra is absent; false hides the anonymous toggle but
            // keeps its space.
            boolean anonymousPost = extras.getBoolean("anonymous_post", true);
            if (!anonymousPost) {
                ivNoNameSend.setVisibility(View.INVISIBLE);
                tvNoNameTip.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_select_reply2share:
                if (checkReply2Weibao) {
                    checkReply2Weibao = false;
                    ivReply2Weibao.setImageResource(R.drawable.select_bg);
                } else {
                    checkReply2Weibao = true;
                    ivReply2Weibao.setImageResource(R.drawable.selected);
                }

                break;
            case R.id.iv_select_no_name:
                // Turning anonymous off re-enables the share box but leaves it unchecked; turning
                // it on greys out and clears sharing.
                if (checkNoNameSend) {
                    checkNoNameSend = false;
                    ivNoNameSend.setImageResource(R.drawable.select_bg);
                    ivReply2Weibao.setEnabled(true);
                    tvReply2WeibaoTip.setTextColor(getResources().getColor(R.color.black));
                } else {
                    checkNoNameSend = true;
                    ivNoNameSend.setImageResource(R.drawable.selected);
                    ivReply2Weibao.setImageResource(R.drawable.select_bg);
                    tvReply2WeibaoTip.setTextColor(getResources().getColor(R.color.gray));
                    ivReply2Weibao.setEnabled(false);
                    checkReply2Weibao = false;
                }
                break;
            case R.id.iv_insertpic:
                showPreviewPhotoDialog();
                break;
            case R.id.ib_insert_library:
                openPhotoLibraryMenu();
                break;
            case R.id.ib_insert_camera:
                openImageCaptureMenu();
                break;
            case R.id.ll_text_limit_unit:
                clearBlogContent();
                break;
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.header_btn_second:
                // Connectivity is checked here and again inside sendThread before a task starts.
                if (!Connectivity.isConnected(this)) {
                    Toast.makeText(this, "无网络，请检查网络后重试！", Toast.LENGTH_LONG).show();
                } else {
                    sendThread();//发帖向服务器请求
                    // The button is re-enabled by message 1000 one second later, which also
                    // restores it when sendThread rejects the text without starting a task.
                    btnSend.setEnabled(false);
                    handler.sendEmptyMessageDelayed(1000, 1000);
                }
                break;
        }
    }


    /**
     * 处理图片
     */
    private void showPreviewPhotoDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
        builder.setTitle(R.string.write_label_dialog_title);
        // Item 0 removes the picture, so isHavePicture turns false, and item 1 opens ZoomActivity
        // with the picture Uri as a string.
        builder.setItems(R.array.edit_items_del, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mIvPic.setImageBitmap(null);
                        mImageUri = null;
                        mIvPic.setVisibility(View.GONE);
                        findViewById(R.id.marks).setVisibility(View.GONE);
                        break;
                    case 1:
                        Intent intent = new Intent(EditActivity.this, ZoomActivity.class);
                        intent.putExtra("PhotoUri", mImageUri.toString());
                        intent.putExtra("Flag", "1");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        EditActivity.this.startActivity(intent);
                        break;
                    case 2:
                        builder.create().dismiss();
                        break;
                }
            }
        });
        builder.create().show();
    }


    /**
     * 从图库选择图片/
     */
    protected void openPhotoLibraryMenu() {
        // The chosen item comes back in onActivityResult under REQUEST_PHOTO_LIBRARY.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
    }

    /**
     * 用相机取图上传
     */
    protected void openImageCaptureMenu() {
        try {
            // If no storage path is returned, nothing is launched; any exception is only logged.
            String tmpPath = DirUtil.getStoragePath("/dravivex/mmq/tmp/");
            if (tmpPath != null) {
                mImageFile = new File(tmpPath, "MamaWeibao_upload.jpg");
                tempUri = Uri.fromFile(mImageFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results both go through PictureEffectActivity before anything is
        // shown or sent.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The camera was given EXTRA_OUTPUT, so the Uri prepared before launch is used rather
            // than the returned data.
            if (tempUri != null) {
                Intent intent = new Intent(this, PictureEffectActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, tempUri);
                startActivityForResult(intent, REQUEST_EFFECTPHOTO);
            }
        } else if (requestCode == REQUEST_PHOTO_LIBRARY && resultCode == RESULT_OK) {
            if (data != null) {
                // If data is null, the previous tempUri is left unchanged and is what gets
                // forwarded.
                tempUri = data.getData();
            }
            if (tempUri != null) {
                Intent intent = new Intent(this, PictureEffectActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, tempUri);
                startActivityForResult(intent, REQUEST_EFFECTPHOTO);
            }
        } else if (requestCode == REQUEST_EFFECTPHOTO && resultCode == RESULT_OK) {
            // The effect page returns the final Uri in EXTRA_STREAM; only this result makes the
            // preview and marks visible.
            Uri uri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);
            if (uri != null) {
                mImageUri = uri;
                mIvPic.setVisibility(View.VISIBLE);
                findViewById(R.id.marks).setVisibility(View.VISIBLE);
                mIvPic.setImageBitmap(createThumbnailBitmap(mImageUri, MAX_BITMAP_SIZE));
            }
        }
    }

    private void clearBlogContent() {
        // The clear dialog appears only when there is text to clear.
        if (!mEtBlog.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice_copy);
            builder.setMessage(R.string.write_label_delete_word);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mEtBlog.setText("");
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    private void onSendBegin() {
        disableEntry();
        // The dialog is cancelable, so back can close it while the task keeps running.
        dialog = ProgressDialog.show(EditActivity.this, // context
                "", // title
                getString(R.string.sending), // message
                true); // indeterminate
        if (dialog != null)
            dialog.setCancelable(true);
    }

    private void onSendSuccess() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The share runs before finish, while the text, type and picture fields still hold the
        // sent content.
        sendWeibao();
        enableEntry();
        setResult(RESULT_OK);
        finish();
        // Hides the keyboard using the editor's window token after finish has been requested.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTweetEdit.getEditText().getWindowToken(), 0);
    }

    @SuppressWarnings("static-access")
    private void onSendFailure() {
        // Sets the failure message on the dialog and then dismisses it, then re-enables typing and
        // sending.
        dialog.setMessage(getString(R.string.page_status_unable_to_update));
        dialog.dismiss();
        enableEntry();
    }

    private void enableEntry() {
        mTweetEdit.setEnabled(true);
        btnSend.setEnabled(true);
    }

    private void disableEntry() {
        mTweetEdit.setEnabled(false);
        btnSend.setEnabled(false);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                btnSend.setEnabled(true);
            } else {
                sendWeibaoToSever((String) msg.obj);
            }
        }

    };

    private void sendWeibaoToSever(final String json) {

        // Syncing happens only when the preference is on, and runs on a new thread so the network
        // call stays off the main thread; errors are only printed.
        if (Preferences.isSyncPost()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
                    try {
                        helper.syncThreadWeibo(helper.encode(json), syncId + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Only onComplete acts, passing the JSON to the handler as what 1; IO and weibo errors are
     * ignored.
     */
    RequestListener mRequestListener = new RequestListener() {
        @Override
        public void onIOException(IOException arg0) {
        }

        @Override
        public void onError(WeiboException arg0) {
        }

        @Override
        public void onComplete(final String json) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = json;
            handler.sendMessage(msg);
        }
    };

    private void sendWeibao() {
        // Shares only when the row is not GONE and the box is checked; hidden rows cover comments
        // and unknown SNS types.
        if (ivReply2Weibao.getVisibility() != View.GONE && checkReply2Weibao) {
            // Uses the same normalising as sendThread: newlines removed, trimmed, and the forum
            // tag added in front.
            String status = mTweetEdit.getText().toString().replace("\n", "").trim();
            if (type.equals("forum")) {
                status = "#" + forum.getTitle() + "#" + status;
            }
            if ("Sina".equals(Preferences.getSnsType())) {
                if (isHavePicture()) {
                    ShareUtil.sendToSinaWeibo(status, mImageUri, mRequestListener);
                } else {
                    // Without a picture, Sina gets an empty string where the image would go.
                    ShareUtil.sendToSinaWeibo(status, "", mRequestListener);
                }
            } else if ("Tencent".equals(Preferences.getSnsType())) {
                // Tencent gets mImageUri, which may be null, and no listener, so no sync step
                // follows.
                ShareUtil.shareToWeibo(status, mImageUri, "TencentWeibo", null);
            }
        }
    }

    private void sendThread() {
        // text is the body alone and decides emptiness; status adds the forum tag and is what gets
        // counted and sent.
        String text = mTweetEdit.getText().toString().replace("\n", "").trim();
        String status = text;

        if (type.equals("forum") && forum != null) {
            status = "#" + forum.getTitle() + "#" + status;
        }

        if (text.length() == 0 && !isHavePicture()) {
            showToastCenter(getString(R.string.send_msg_no_content));
        } else {
            // For example, a count of 150 gives overtop 10 and a toast, while any count of 140 or
            // less goes on.
            if ((overtop = Utility.charCount(status) - 140) > 0) {
                showToastCenter(MessageFormat.format(getString(R.string.overtop_edit_limited), overtop));
            } else if (mSendTask == null || mSendTask.getStatus() != AsyncTask.Status.RUNNING) {
                if (Connectivity.isConnected(getApplicationContext())) {
                    mSendTask = new SendTask(EditActivity.this);
                    mSendTask.setListener(mSendTaskListener);
                    TaskParams params = new TaskParams();
                    params.put("anonymous", checkNoNameSend);
                    params.put("id", refId);
                    params.put("type", type);
                    params.put("user_name", Preferences.getUserName());
                    params.put("content", status);
                    // Comments send thread_id and never an image; new posts send the image Uri as
                    // a string when present.
                    if (threadId != 0) {//说明是评论 评论没有图片
                        params.put("thread_id", threadId);
                    } else if (isHavePicture()) {
                        params.put("image", mImageUri.toString());
                    }
                    mSendTask.execute(params);
                } else {
                    showToastCenter(getString(R.string.no_network_label));
                }
            }
        }
    }

    private boolean isHavePicture() {
        return mImageUri != null;
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing so it does not outlive the activity's
        // window.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes with a
     * power-of-two sample size.
     */
    private Bitmap createThumbnailBitmap(Uri uri, int maxSize) {
        InputStream input = null;
        try {

            input = getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            // The bounds pass used up the stream, so it is closed here and reopened for the real
            // decode.
            input.close();

            int originalSize = options.outWidth;

            int sampleSize = 1;
            // Example with maxSize 400 and a 1600x1200 image: 1600 gives 2, 800 gives 4, then 400
            // and 300 both fit, so it decodes at about 400x300.
            while (originalSize / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            input = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        } finally {
            // Closes whichever stream is open last, on both the normal and the error path.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

}
