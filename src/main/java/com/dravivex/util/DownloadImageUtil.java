/*
 * Checks for ad images and downloads them. writeImageAdFile streams a URL into a ".part" file next
 * to the target, then renames it into place only when the download completed and was not empty.
 * isImageAdExit lets callers check for the result later by its path.
 */
package com.dravivex.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dravivex.mamaweibao.common.DirUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Start-screen ad images, kept as files in DirUtil's cache folder.
 */
public class DownloadImageUtil {

    private static final String TAG = "DownloadImageUtil";

    /** True when the file at path exists and is not empty. */
    public static boolean isImageAdExit(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    /**
     * Downloads imageUrl into the cache folder as fileName (written to a temporary file first, so a
     * failed download leaves no partial image). Returns whether the file is there.
     */
    public static boolean writeImageAdFile(String imageUrl, Context context, String fileName) {
        // Fails early when the URL or file name is empty, or when DirUtil reports that its folder
        // could not be made.
        if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(fileName) || !DirUtil.isCreateDir()) return false;
        // The name is appended directly to the cache path, so fileName must be a bare file name.
        File target = new File(DirUtil.getStoragePath(DirUtil.CACHE_PATH) + fileName);
        File tmp = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(15000);
            // 15 s are allowed to connect and 30 s between reads; a longer stall throws and ends
            // in the catch.
            conn.setReadTimeout(30000);
            // Only 200 counts; any other code, including 204, returns false before anything is
            // written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            // An empty body leaves a zero-length temporary file, which is rejected so no empty
            // image is ever put in place.
            if (tmp.length() == 0) return false;
            // The old image is removed first so the rename can take its name; if the rename then
            // fails, the method returns false.
            target.delete();
            return tmp.renameTo(target);
        } catch (Exception e) {
            Log.w(TAG, "Could not download " + imageUrl + ": " + e);
            return false;
        } finally {
            // After a successful rename the temporary file is gone, so this only removes what a
            // failed or partial download left behind.
            tmp.delete();
            if (conn != null) conn.disconnect();
        }
    }
}
