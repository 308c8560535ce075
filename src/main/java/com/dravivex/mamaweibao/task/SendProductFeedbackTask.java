/*
 * Sends feedback on a product in the background, optionally with one picture. Without an "image"
 * param, the text goes out in a single request. With one, the task first requests an upload token
 * for the file name and uploads the file to the host the token names, retrying once. It then posts
 * the feedback with the token's resource key and host. The response Message, and a ProductFeedback
 * built from its data, are kept for the caller. getUploadFile decodes and resizes the picture at
 * mImageUri into a new file.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dravivex.imgcache.ImageManager;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.ProductFeedback;
import com.dravivex.qiniu.QiNiuResult;
import com.dravivex.qiniu.QiNiuToken;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.ImageUtil;

import java.io.File;
import java.io.InputStream;

public class SendProductFeedbackTask extends GenericTask{
	/**
	 * Set only from the "image" param; while it is null, the text-only request path is taken.
	 */
	private Uri mImageUri = null;
    private Context mContext;
    private Message message;
    private ProductFeedback productFeedback;

    public SendProductFeedbackTask(Context c) {
        mContext = c;
    }

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);

        try {
            String type = params[0].getString("type");
            String productId = params[0].getString("id");
            String content = params[0].getString("content");

            if (params[0].has("image")) {
                mImageUri = Uri.parse(params[0].getString("image"));
            }

            if (mImageUri != null) {

                // Only the path part of the URI is used, so the upload reads a local file at that
                // path; its name is also sent with the token request.
                File imgfile = new File(mImageUri.getPath());
                String fileName = imgfile.getName();

                QiNiuToken qiNiuToken = helper.getUploadToken(fileName, 0);
                String Host = qiNiuToken.getHost();
                // The same host and resource key are sent to the upload and then to
                // postProductFeedback, tying the feedback to the uploaded picture.
                String resKey = qiNiuToken.getResKey();

                QiNiuResult uploadresult = helper.uploadPicture(Host, resKey,imgfile, qiNiuToken.getUploadToken());

                boolean isok = uploadresult.isResult();

                if(isok) {
                    message = helper.postProductFeedback(type, productId, content,
                            resKey, Host);

                } else {
                    // A failed upload is retried once with the same token and key; if the second
                    // attempt also fails, FAILED is returned and no feedback is posted.
                    uploadresult = helper.uploadPicture(Host, resKey,imgfile, qiNiuToken.getUploadToken());
                    isok = uploadresult.isResult();

                    if(isok) {
                        message = helper.postProductFeedback(type, productId, content,
                                resKey, Host);
                    } else {
                        return TaskResult.FAILED;
                    }
                }
            } else {
                message = helper.postProductFeedback(type, productId, content);
            }

            // If the helper returns no message, getData throws; the catch returns FAILED without
            // printing the exception.
            productFeedback = new ProductFeedback(message.getData());

        } catch (Exception e) {
            return TaskResult.FAILED;
        }

		return TaskResult.OK;
	}
	
	/**
	 * Reads the image behind mImageUri, through the content resolver for a "content" scheme and
	 * from the file path otherwise. It resizes the image to the two sizes
	 * ImageUtil.getUploadPhotoSize gives for 1 and 2, then writes it out under the given file's
	 * name. mImageUri must be set, or getScheme throws.
	 */
	private File getUploadFile(File file) throws Exception {
        Bitmap bitmap;
        if (mImageUri.getScheme().equals("content")) {
            InputStream is = mContext.getContentResolver().openInputStream(mImageUri);
            bitmap = BitmapFactory.decodeStream(is);
        } else {
            String filePath = mImageUri.getPath();
            bitmap = BitmapFactory.decodeFile(filePath);
        }
        ImageManager imageManager = WeibaoApplication.mImageCacheManager.getImageManager();
        bitmap = imageManager.resizeBitmap(bitmap,
                ImageUtil.getUploadPhotoSize(1, mContext),
                ImageUtil.getUploadPhotoSize(2, mContext));

        return ImageUtil.bitmapToFile(bitmap, file.getName());
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

	public ProductFeedback getProductFeedback() {
		return productFeedback;
	}

	public void setProductFeedback(ProductFeedback productFeedback) {
		this.productFeedback = productFeedback;
	}

}
