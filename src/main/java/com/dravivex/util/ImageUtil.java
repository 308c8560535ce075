/*
 * Prepares photos for upload: one method picks the size limit from the network mode, the other
 * encodes a bitmap into a JPEG file that the upload can read.
 */
package com.dravivex.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.dravivex.imgcache.ImageManager;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Preparing photos for upload.
 */
public class ImageUtil {

    /**
     * Passed to Bitmap.compress, on its 0 to 100 scale.
     */
    public static final int QUALITY = 85;

    /**
     * The largest width (which 1) or height (which 2) of an uploaded photo: ImageManager's limits
     * in 2G mode (off wifi), twice as large otherwise.
     */
    public static int getUploadPhotoSize(int which, Context context) {
        // Scale 1 in 2G mode and 2 otherwise; any value of which other than 2, including 1, gives
        // the width limit.
        int scale = Preferences.isG2Mode(context) ? 1 : 2;
        return (which == 2 ? ImageManager.MAX_HEIGHT : ImageManager.MAX_WIDTH) * scale;
    }

    /** Writes the bitmap as a JPEG named fileName in the temp folder (or the app cache) and returns it. */
    public static File bitmapToFile(Bitmap bitmap, String fileName) throws IOException {
        // Uses the app's cache folder when DirUtil reports the external folder cannot be made. The
        // mkdirs result is not checked, so a missing folder shows up as the FileOutputStream's
        // exception, and an existing file with the same name is overwritten.
        File dir = DirUtil.isCreateDir() ? new File(DirUtil.getStoragePath(DirUtil.TEMP_PATH))
                : WeibaoApplication.mContext.getCacheDir();
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // compress reports failure by returning false rather than by throwing, so it is turned
            // into an IOException; the partly written file is left in place.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw new IOException("Could not encode " + fileName);
            }
        }
        return file;
    }
}
