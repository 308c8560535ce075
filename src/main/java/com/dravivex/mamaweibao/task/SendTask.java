/*
 * Publishes a post or comment in the background and records the id the server assigns. With an
 * "image" param, it gets an upload token, uploads the file, retrying once, and posts a status with
 * the token's key and host. Without an image, "dialog" and "forum" post a status, and
 * "dialog_comment" and "forum_comment" post a comment under thread_id. The id in the response data
 * is stored as syncId next to the full response Message. getUploadFile decodes and resizes the
 * picture at mImageUri.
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
import com.dravivex.qiniu.QiNiuResult;
import com.dravivex.qiniu.QiNiuToken;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.ImageUtil;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class SendTask extends GenericTask {

    private Context mContext;
    private Message message;
    /**
     * Filled from the "id" in the response data; it keeps its earlier value, 0 on a fresh task,
     * when the response has no id.
     */
    private int syncId;
    private Uri mImageUri = null;

    public SendTask(Context c) {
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
            String id = params[0].getString("id");
            String content = params[0].getString("content");
            String user_name = params[0].getString("user_name");
            boolean anonymous = params[0].getBoolean("anonymous");

            // The thread_id param is sent as the comment id for the two comment types; it stays
            // null when absent.
            String comment_id = null;
            if (params[0].has("thread_id")) {
                comment_id = params[0].getString("thread_id");
            }
            if (params[0].has("image")) {
                mImageUri = Uri.parse(params[0].getString("image"));
            }
            
            // With an image, postStatus is used whatever the type, so a comment type with a
            // picture goes through the status call rather than postComment.
            if (mImageUri != null) {
                File imgfile = new File(mImageUri.getPath());
                String fileName = imgfile.getName();

                QiNiuToken qiNiuToken = helper.getUploadToken(fileName, 1);
                String Host = qiNiuToken.getHost();
                String resKey = qiNiuToken.getResKey();

                QiNiuResult uploadResult = helper.uploadPicture(Host, resKey,imgfile, qiNiuToken.getUploadToken());
                if(uploadResult.isResult()){
                    message = helper.postStatus(type, id, content, user_name,
                    		resKey, Host, anonymous);
                } else {
                	// A failed upload is retried once with the same token and key; a second
                	// failure returns FAILED before anything is posted.
                	uploadResult = helper.uploadPicture(Host, resKey,imgfile, qiNiuToken.getUploadToken());
                	if(uploadResult.isResult()) {
                		message = helper.postStatus(type, id, content, user_name,
                        		resKey, Host, anonymous);
                    } else {
	                    return TaskResult.FAILED;
                    }
                }

            } else {
            	// A type matching none of the four names sends nothing; message keeps its previous
            	// value, and the task still returns OK.
            	if ("dialog".equals(type) || "forum".equals(type)) {
                    message = helper.postStatus(type, id, content, user_name,
                            anonymous);                    
                } else if ("dialog_comment".equals(type) || "forum_comment".equals(type)) {
                    message = helper.postComment(type, id, comment_id, content, user_name);
                }
            }            

            JSONObject obj = null;
            // This guard covers the path where no request was made, so getData is not called on a
            // null message.
            if (message != null) {
                obj = message.getData();
            }

            // get the newest id
            if ((obj != null) && obj.has("id")) {
                // JSONObject.getInt accepts a number or a numeric string; any other value throws,
                // and the catch reports FAILED.
                syncId = obj.getInt("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    /**
     * Reads the image behind mImageUri, through the content resolver for a "content" scheme and
     * from the path otherwise. It resizes the image to the sizes ImageUtil.getUploadPhotoSize
     * gives for 1 and 2, then writes it under the given file's name. mImageUri must be set first.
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

    public int getSyncId() {
        return syncId;
    }

    public void setSyncId(int syncId) {
        this.syncId = syncId;
    }
}
