/*
 * Lets the user write text feedback on a product, optionally with a photo, and sends it to the
 * server through SendProductFeedbackTask. A photo comes from the library (request 102) or the
 * camera (101) and then passes through PictureEffectActivity (105); the URI it returns becomes
 * mImageUri, which is uploaded. On a successful send, the listener stores the returned feedback
 * id, and onSendSuccess may then post the text to Sina or Tencent weibo before finishing. For Sina
 * only, the weibo response reaches mRequestListener, goes through handler to the main thread, and
 * is sent back to the server with feedbackId and type by sendWeibaoToSever.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.SendProductFeedbackTask;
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

public class ProductFeedbackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The same values as these constants appear as literals in startActivityForResult,
     * onActivityResult and the thumbnail call.
     */
    private static final int MAX_BITMAP_SIZE = 400;
    private static final int REQUEST_EFFECTPHOTO = 105;
    public static final int REQUEST_EFFECTPHOTO_CANCEL = 106;
    private static final int REQUEST_IMAGE_CAPTURE = 101;
    private static final int REQUEST_PHOTO_LIBRARY = 102;
    private static final String TAG = "ProductFeedbackActivity";
    private ImageView btnBack;
    private Button btnSend;
    private ImageButton cameraIBtn;
    /**
     * Starts on; onClick toggles it, and sendWeibao posts only while it is true and the toggle
     * icon is visible.
     */
    private boolean checkReply2Weibao = true;
    private Context context;
    /**
     * Stays at -1 until a successful send returns a feedback object, and the handler skips the
     * server sync while it is -1.
     */
    private int feedbackId = -1;
    private ProgressDialog dialog;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj holds the raw weibo response string; msg.what is not checked.
            if (feedbackId != -1) {
                //同步微博信息到服务器
                sendWeibaoToSever((String) msg.obj);
            }
        }
    };
    private ImageView ivReply2Weibao;
    private ImageButton libraryIBtn;
    private EditText mEtBlog;
    private File mImageFile;
    private Uri mImageUri;
    private ImageView mIvPic;
    private GenericTask mSendTask;
    private TaskListener mSendTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            onSendBegin();
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The cast holds because mSendTask is only ever assigned a SendProductFeedbackTask
            // that uses this listener.
            SendProductFeedbackTask st = (SendProductFeedbackTask) task;
            // Only OK records the id and leads to the weibo post and finish; every other result
            // calls onSendFailure, which re-enables input so the user can retry.
            if (result == TaskResult.AUTH_ERROR) {
                onSendFailure();
            } else if (result == TaskResult.OK) {
                // If the task returned no feedback object, feedbackId stays -1 and the later weibo
                // sync is skipped.
                if (st.getProductFeedback() != null)
                    feedbackId = st.getProductFeedback().getId();
                onSendSuccess();
            } else if (result == TaskResult.FAILED) {
                onSendFailure();
            } else if (result == TaskResult.OVERTOP) {
                onSendFailure();
            } else if (result == TaskResult.NO_DATA) {
                onSendFailure();
            } else {
                onSendFailure();
            }
            // The server's message is shown for any result, success or failure.
            if (st.getMessage() != null)
                Toast.makeText(getApplicationContext(), st.getMessage().getMsg(),
                        Toast.LENGTH_LONG).show();
        }

        public String getName() {
            return "SendTask";
        }
    };
    private TweetEdit mTweetEdit;
    private Product product;
    /**
     * Passed only to the Sina share call, and the IO and weibo error callbacks take no action.
     */
    RequestListener mRequestListener = new RequestListener() {

        @Override
        public void onIOException(IOException arg0) {

        }

        @Override
        public void onError(WeiboException arg0) {
        }

        @Override
        public void onComplete(String result) {
            // The response string is wrapped in a Message so the handler thread does the sync.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    };
    /**
     * Characters over the 140 limit; a positive value blocks sending.
     */
    private float overtop;
    private TextView title;
    private String type;

    private boolean shareToSina;

    /**
     * Holds the camera output file URI or the URI picked from the library, and is handed to
     * PictureEffectActivity.
     */
    private Uri tempUri;

    /**
     * The extras are read back in initUI; the product is read with getSerializableExtra, and the
     * type picks the weibo topic and is sent to the server.
     */
    public static Intent createProductFeedbackIntent(Context c, String type,
                                                     Product product) {
        Intent intent = new Intent(c, ProductFeedbackActivity.class);
        intent.putExtra("product", product);
        intent.putExtra("type", type);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_feedback_edit);
        context = this;
        initUI();
    }

    private void initUI() {
        title = (TextView) findViewById(R.id.header_title);
        title.setText("反馈");
        libraryIBtn = (ImageButton) findViewById(R.id.ib_insert_library);
        libraryIBtn.setOnClickListener(this);
        cameraIBtn = (ImageButton) findViewById(R.id.ib_insert_camera);
        cameraIBtn.setOnClickListener(this);
        ivReply2Weibao = (ImageView) findViewById(R.id.iv_select_reply2share);
        ivReply2Weibao.setOnClickListener(this);
        findViewById(R.id.marks).setVisibility(View.GONE);
        TextView tvReply2WeibaoTip = (TextView) findViewById(R.id.tv_share_tip);
        tvReply2WeibaoTip.setVisibility(View.VISIBLE);

        // The sync toggle is shown only for Sina or Tencent; hiding the icon otherwise is also
        // what turns off posting in sendWeibao.
        if ("Sina".equals(Preferences.getSnsType())) {
            tvReply2WeibaoTip.setText("同步到新浪微博");
        } else if ("Tencent".equals(Preferences.getSnsType())) {
            tvReply2WeibaoTip.setText("同步到腾讯微博");
        } else {
            tvReply2WeibaoTip.setVisibility(View.GONE);
            ivReply2Weibao.setVisibility(View.GONE);
        }

        btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnSend = (Button) findViewById(R.id.header_btn_second);
        btnSend.setText(R.string.send);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        findViewById(R.id.ll_text_limit_unit).setOnClickListener(this);
        mIvPic = (ImageView) findViewById(R.id.iv_insertpic);
        mIvPic.setOnClickListener(this);
        mEtBlog = (EditText) findViewById(R.id.et_mblog);
        mTweetEdit = new TweetEdit(mEtBlog, (TextView) findViewById(R.id.tv_text_limit));
        // product and type are used later by sendFeedback, sendWeibao and sendWeibaoToSever.
        Intent intent = getIntent();
        product = (Product) intent.getSerializableExtra("product");
        type = intent.getStringExtra("type");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_select_reply2share:
                // select_bg marks the toggle as off and selected marks it as on.
                if (checkReply2Weibao) {
                    checkReply2Weibao = false;
                    ivReply2Weibao.setImageResource(R.drawable.select_bg);
                } else {
                    checkReply2Weibao = true;
                    ivReply2Weibao.setImageResource(R.drawable.selected);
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
                // Connectivity is checked here and again inside sendFeedback, which shows a
                // different message.
                if (!Connectivity.isConnected(this)) {
                    Toast.makeText(this, "无网络，请检查网络后重试！", Toast.LENGTH_LONG).show();
                } else {
                    sendFeedback();
                }
                break;
        }
    }

    private void showPreviewPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.write_label_dialog_title);
        builder.setItems(R.array.edit_items_del,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Clearing mImageUri makes isHavePicture false, so the next send
                                // carries no image.
                                mIvPic.setImageBitmap(null);
                                mImageUri = null;
                                mIvPic.setVisibility(View.GONE);
                                findViewById(R.id.marks).setVisibility(View.GONE);
                                break;
                            case 1:
                                // ZoomActivity gets the URI as a string plus the flag "1".
                                Intent intent = new Intent(ProductFeedbackActivity.this, ZoomActivity.class);
                                intent.putExtra("PhotoUri", mImageUri.toString());
                                intent.putExtra("Flag", "1");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                break;
                            case 2:
                                builder.create().dismiss();
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    protected void openPhotoLibraryMenu() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent, 102);
    }

    protected void openImageCaptureMenu() {
        try {
            // The camera writes to one fixed file in the temp folder, so each capture replaces the
            // last; if no storage path is found, nothing is launched.
            String tmpPath = DirUtil.getStoragePath("/dravivex/mmq/tmp/");
            if (tmpPath != null) {
                mImageFile = new File(tmpPath, "MamaWeibao_upload.jpg");
                tempUri = Uri.fromFile(mImageFile);

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

                startActivityForResult(intent, 101);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK. The camera result data is ignored because EXTRA_OUTPUT already
        // sent the image to tempUri.
        if ((requestCode == 101) && (resultCode == -1)) {
            if (tempUri != null) {
                Intent intent = new Intent(this, PictureEffectActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, this.tempUri);
                startActivityForResult(intent, 105);
            }

        } else if (requestCode == 102 && resultCode == -1) {
            // If the picker returns no data, tempUri keeps its previous value, which may be an
            // earlier camera file.
            if (data != null) {
                tempUri = data.getData();
            }
            if (tempUri != null) {
                Intent intent = new Intent(this, PictureEffectActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, this.tempUri);
                startActivityForResult(intent, 105);
            }
        } else if (requestCode == 105 && resultCode == -1) {
            // The effect screen returns the final image URI in EXTRA_STREAM; the preview is
            // decoded down to about 400 px so a full-size photo isn't loaded.
            Uri uri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);
            if (uri != null) {
                mImageUri = uri;
                mIvPic.setVisibility(View.VISIBLE);
                findViewById(R.id.marks).setVisibility(View.VISIBLE);
                mIvPic.setImageBitmap(createThumbnailBitmap(mImageUri, 400));
            }
        }
    }

    private void clearBlogContent() {
        // An empty field is a no-op; otherwise the user must confirm before the text is cleared.
        if (!mEtBlog.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice_copy);
            builder.setMessage(R.string.write_label_delete_word);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            mEtBlog.setText("");
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    private void onSendBegin() {
        // Disabling the editor and the send button blocks edits and a second tap while the task
        // runs.
        disableEntry();
        dialog = ProgressDialog.show(this, "", getString(R.string.sending), true);
        // No cancel listener is set, so cancelling hides only the dialog while the task keeps
        // running.
        if (dialog != null)
            dialog.setCancelable(true);

    }

    private void onSendSuccess() {
        if (dialog != null)
            dialog.dismiss();
        enableEntry();
        setResult(RESULT_OK);
        // feedbackId has already been set by the task listener, so a Sina response arriving later
        // can be linked to this feedback.
        sendWeibao();
        finish();

        // The keyboard is hidden after finish() is called; the window token is still valid until
        // the activity is actually destroyed.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTweetEdit.getEditText().getWindowToken(), 0);
    }


    private void onSendFailure() {
        if (dialog != null) {
            dialog.setMessage(getString(R.string.page_status_unable_to_update));
            dialog.dismiss();
        }

        // Re-enabling input lets the user edit and send again.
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


    private void sendWeibaoToSever(final String json) {
        // The sync happens only when the user preference allows it, and it runs on a plain
        // background thread so the network call stays off the UI thread; failures are only
        // printed.
        if (Preferences.isSyncPost()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
                    try {
                        // The JSON is encoded by the helper, and the id is sent as a string
                        // together with the feedback type.
                        helper.syncProductFeedbackWeibo(helper.encode(json), feedbackId + "", type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }


    /**
     * 发送微博文本内容
     */
    private void sendWeibao() {
        // A hidden icon means the SNS type is neither Sina nor Tencent, so nothing is posted.
        if (ivReply2Weibao.getVisibility() != View.GONE && checkReply2Weibao) {
            // The same cleanup as sendFeedback, so the weibo text matches the feedback content.
            String status = mTweetEdit.getText().toString().replace("\n", "").trim();

            String topic = "";
            // "product_feedback_trial" selects the trial topic and any other type selects the
            // flash-sale topic. For example, topic + "Great" + link is joined with no separators.
            if (type.equals("product_feedback_trial")) {
                topic = "#新品试用晒反馈#";
            } else {
                topic = "#限时抢购晒反馈#";
            }

            if ("Sina".equals(Preferences.getSnsType())) {
                ShareUtil.sendToSinaWeibo(topic + status + product.getShareLink(), product.getImageUrl(), mRequestListener);
            } else if ("Tencent".equals(Preferences.getSnsType())) {
                // Tencent gets no listener, so only Sina responses are synced back to the server.
                ShareUtil.shareToWeibo(topic + status + product.getShareLink(), product.getImageUrl(), "TencentWeibo", null);
            }
        }
    }

    private void sendFeedback() {
        // Newlines are removed and the ends trimmed; for example, " a\nb " becomes "ab".
        String status = mTweetEdit.getText().toString().replace("\n", "").trim();

        // A send needs text, a picture, or both.
        if ((status.length() == 0) && (!isHavePicture())) {
            showToastCenter(getString(R.string.send_msg_no_content));
            return;
        }

        // The length comes from Utility.charCount; for example, a count of 150 gives overtop 10,
        // which is shown in the limit message.
        overtop = Utility.charCount(status) - 140.0F;//字数控制
        if (overtop > 0) {
            showToastCenter(MessageFormat.format(getString(R.string.overtop_edit_limited), overtop));
            return;
        }

        // Taps while an earlier send is still running are ignored.
        if ((this.mSendTask != null)
                && (this.mSendTask.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }

        if (Connectivity.isConnected(getApplicationContext())) {
            mSendTask = new SendProductFeedbackTask(this);
            mSendTask.setListener(mSendTaskListener);
            TaskParams params = new TaskParams();
            params.put("type", type);
            params.put("id", product.getId() + "");
            params.put("content", status);
            // The image is passed as a URI string for the task to resolve.
            if (isHavePicture())
                params.put("image", mImageUri.toString());

            mSendTask.execute(params);
        } else {
            showToastCenter(getString(R.string.no_network_label));
        }
    }

    private boolean isHavePicture() {
        return mImageUri != null;
    }

    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving its window.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the size, then the image is decoded with a
     * power-of-two inSampleSize. For example, a 1600x1200 image with maxSize 400 tries 1, then 2
     * (800 > 400), then 4 (400x300), which stops the loop. The method returns null if opening or
     * decoding fails.
     */
    private Bitmap createThumbnailBitmap(Uri imageUri, int maxSize) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = getContentResolver().openInputStream(imageUri);

            // check source image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass consumed the stream, so it is closed here and reopened for the real
            // decode.
            in.close();

            // decode image at medium resolution if the image file is large
            int sampleSize = 1;
            // The loop stops once both scaled sides are at most maxSize; a side exactly equal to
            // maxSize is allowed.
            while (options.outWidth / sampleSize > maxSize
                    || options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            in = getContentResolver().openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            // The finally block closes the second stream, or the first if reopening failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }

        return bitmap;
    }
}
