/*
 * Caches bitmaps in two layers: a map of soft references in memory, and one file per key under a
 * storage cache folder, named by the lowercase hex MD5 of the key. Keys are remote URLs or local
 * file paths. put downloads or decodes an image, stores a soft reference and writes the file. get
 * checks memory first, falls back to decoding the file, and puts a disk hit back in memory. The
 * map is guarded by the instance lock, and the digest by its own lock.
 */
package com.dravivex.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dravivex.mamaweibao.common.DirUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 图片缓存管理器</br>
 * 内存缓存采用SoftReference实现,本地文件缓存采用文件存储形式,文件名为源地址的MD5值.</br>
 */
public class ImageManager implements ImageCache {

    /**
     * Shared instance, created by the first getInstanceOfImageManager call and never reset in this
     * class.
     */
    private static ImageManager imageManager;
    // 图片大小限制
    public static final int MAX_WIDTH = 496;
    public static final int MAX_HEIGHT = 992;
    /** 默认图片压缩率 **/
    public static final int DEFAULT_COMPRESS_QUALITY = 100;

    /**
     * Only the context passed on the first call is kept. Later calls return the same instance and
     * ignore their argument, so setContext is the way to replace it.
     */
    public static ImageManager getInstanceOfImageManager(Context context) {
        if (imageManager == null) {
            imageManager = new ImageManager(context);
        }
        return imageManager;
    }

    private static final String TAG = "ImageManager";

    private Context mContext;
    /**
     * Keyed by the exact URL or file path string. The garbage collector may drop a softly
     * referenced bitmap under memory pressure, and get then reloads it from disk.
     */
    private Map<String, SoftReference<Bitmap>> mCache;
    private HttpClient mClient;
    /**
     * One MessageDigest serves every key. It holds state between update and digest, so getMd5
     * holds its lock for each call.
     */
    private MessageDigest mDigest;

    private static final int CONNECTION_TIMEOUT_MS = 10000;
    private static final int SOCKET_TIMEOUT_MS = 10000;

    /**
     * A missing MD5 provider becomes an unchecked exception, so construction either yields a
     * usable digest or throws.
     */
    private ImageManager(Context context) {
        mContext = context;
        mCache = new HashMap<String, SoftReference<Bitmap>>();
        mClient = new DefaultHttpClient();
        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No MD5 algorithm.");
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * digest() returns the hash and resets the object for the next key. Each byte becomes two hex
     * digits, high nibble first. Masking with 0xf after the shift drops sign extension, so byte -1
     * (0xff) gives 15 twice, "ff", and 0x0a gives "0a". The 16 MD5 bytes give 32 characters.
     */
    private String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();

        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }

        return builder.toString();
    }

    public String getMd5(String imageUrl) {
        synchronized (mDigest) {
            // getBytes uses the platform default charset, so a non-ASCII URL maps to the same file
            // name only where that charset is the same.
            mDigest.update(imageUrl.getBytes());
            return getHashString(mDigest);
        }
    }

    private Bitmap lookupFile(String imageUrl) {
        String file;
        // Builds the same path writeFile uses: the storage cache folder plus the hash, or the bare
        // hash as a relative path when no storage path is available.
        String rootpath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
        if (rootpath != null) {
            file = rootpath + getMd5(imageUrl);
        } else {
            file = getMd5(imageUrl);
        }
        boolean exists = new File(file).exists();
        // decodeFile returns null for data it can't decode, so an unreadable cache file counts as
        // a miss.
        return exists ? BitmapFactory.decodeFile(file) : null;
    }

    /**
     * 返回 图片键值
     * 
     * @param imageUrl 远程图片地址
     * @return 缓存文件路径,无存储路径时为null
     */
    public String lookFile(String imageUrl) {
        String rootpath = null;
        rootpath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
        if (rootpath != null) {
            return rootpath + getMd5(imageUrl);
        }
        return rootpath;
    }

    /**
     * Reads the response through an 8 KB buffer and decodes it in one pass. An IOException while
     * connecting or reading is logged and yields null instead of propagating. An opened connection
     * is disconnected in finally.
     */
    public Bitmap fetchImage(String url, String type) throws IOException {
        HttpURLConnection urlConnection = null;
        long start = 0;
        Bitmap bitmap = null;
        try {
            start = System.currentTimeMillis();
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            if (urlConnection != null) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
                bitmap = BitmapFactory.decodeStream(in);
                long end = System.currentTimeMillis();
                long fileSize = urlConnection.getContentLength();

                in.close();
            }
        } catch (final IOException e) {
            Log.e("ImageManager", "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * 加入缓存
     * 
     * @param imageUrl
     * @param quality
     * @param overWrite
     * @param type
     * @throws IOException
     */
    public void put(String imageUrl, int quality, boolean overWrite, String type) throws IOException {
        // An empty URL or the literal text "null" returns before any network call.
        if (TextUtils.isEmpty(imageUrl) || "null".equals(imageUrl)) {
            return;
        }
        Bitmap bitmap = fetchImage(imageUrl, type);
        if (bitmap == null) {
            Log.w(TAG, "Retrieved bitmap is null. 下载远程图片.");
        } else {
            put(imageUrl, bitmap, quality);
        }
    }

    /**
     * 加入缓存 默认压缩率100
     * 
     * @param imageUrl 源地址
     */
    public void put(String imageUrl, String type) throws IOException {
        put(imageUrl, DEFAULT_COMPRESS_QUALITY, false, type);
    }

    /**
     * 将本地图片加入缓存
     * 
     * @param imageFile 本地图片
     * @param quality 压缩率
     * @param overWrite 是否覆盖
     * @throws IOException
     */
    public void put(File imageFile, int quality, boolean overWrite) throws IOException {
        if (!imageFile.exists()) {
            Log.w(TAG, imageFile.getName() + " is not exists.");
            return;
        }
        // contains goes through get, so this check also finds a file on disk and loads it into
        // memory.
        if (!overWrite && contains(imageFile.getPath())) {
            Log.i(TAG, imageFile.getName() + " is exists");
            return;
        }
        // The key is the file's path, the same key get(File) builds. A decoded image is scaled
        // down before caching.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        if (bitmap != null) {
            bitmap = resizeBitmap(bitmap, MAX_WIDTH, MAX_HEIGHT);
        }

        if (bitmap == null) {
            Log.w(TAG, "Retrieved bitmap is null. 本地File -> 转换为Bitmap -> 写入缓存器.");
        } else {
            put(imageFile.getPath(), bitmap, quality);
        }
    }

    /**
     * 压缩分辨率
     * 
     * @param bitmap 图片
     * @param maxW 最大宽度
     * @param maxH 最大高度
     * @return
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int maxW, int maxH) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = width;
        int newHeight = height;
        // Scaling happens only when the width exceeds maxW. The height is divided by the same
        // width ratio, which keeps the aspect ratio. For example, 992x1500 with maxW 496 gives
        // scale 2.0 and a 496x750 result.
        if (width >= maxW || height >= maxH) {
            double scale = width * 1.0 / maxW;
            if (newWidth > maxW) {
                newWidth = maxW;
                newHeight = (int) Math.floor(newHeight / scale);
                try {
                    // If allocating the scaled copy runs out of memory, defaultWeibaoBitmap is
                    // returned in place of the source.
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);// 根据计算的尺寸压缩图片,防止OOM
                } catch (OutOfMemoryError error) {
                    bitmap = defaultWeibaoBitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * 写入缓存
     * 
     * @param imageUrl
     * @param bitmap
     * @param quality
     */
    public void put(String imageUrl, Bitmap bitmap, int quality) {
        // Only the map update holds the lock. The slower file write runs after it, so other
        // threads wait only for the map.
        synchronized (this) {
            mCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
        }
        writeFile(imageUrl, bitmap, quality);
    }

    @Override
    public void put(String imageUrl, Bitmap bitmap) {
        put(imageUrl, bitmap, DEFAULT_COMPRESS_QUALITY);
    }

    /**
     * 缓存图片文件
     * 
     * @param imageUrl 缓存键值
     * @param bitmap 需要缓存的图片
     * @param quality 压缩率
     */
    private void writeFile(String imageUrl, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            Log.w(TAG, "Can't write file. Bitmap is null.");
        } else {
            String file;
            String rootpath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
            if (rootpath != null) {
                file = rootpath + getMd5(imageUrl);
            } else {
                file = getMd5(imageUrl);
            }

            File mFile = new File(file);
            // Any old file for the key is removed first, so each write replaces the cached file.
            if (mFile.exists()) {
                mFile.delete();
            }

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(mFile);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Error creating file.");
                return;
            }

            // Images under 100 pixels in both dimensions are always written at full quality,
            // whatever the caller asked for.
            if (bitmap.getWidth() < 100 && bitmap.getHeight() < 100) {
                quality = 100;// 如果图片太小,则不压缩
            }

            // The format comes from the key's last path segment. Text from "!" on is cut, then
            // everything after the first dot is kept. Example: "photo.png!thumb" gives
            // "photo.png", then "png", so the file is PNG. "photo.jpg" gives "jpg" and falls to
            // JPEG. A name with no dot keeps the whole name, since indexOf returns -1.
            String format = new File(imageUrl).getName();
            if (format.contains("!")) {// 去掉"!"之后的后缀
                format = format.substring(0, format.indexOf("!"));
            }
            format = format.substring(format.indexOf(".") + 1);
            if ("png".equalsIgnoreCase(format)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            } else if ("jpeg".equalsIgnoreCase(format)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            }

            try {
                fos.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close file.");
            }
        }
    }

    public Bitmap get(File imageFile) {
        return get(imageFile.getPath(), "0");
    }

    @Override
    public Bitmap get(String imageUrl) {
        return get(imageUrl, "0");
    }

    /**
     * Memory comes first. A missing entry or a cleared soft reference falls through to the disk
     * file, and a disk hit is cached again so the next call skips decoding. Returns null when
     * neither layer has the image.
     */
    public Bitmap get(String imageUrl, String type) {
        SoftReference<Bitmap> rBitmap;
        synchronized (this) {
            rBitmap = mCache.get(imageUrl);
        }
        Bitmap bitmap = null;
        if (rBitmap != null) {
            bitmap = rBitmap.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        bitmap = lookupFile(imageUrl);
        if (bitmap != null) {
            synchronized (this) {
                mCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
            }
        }
        return bitmap;
    }

    /**
     * 是否已经缓存
     * 
     * @param imageUrl
     * @return
     */
    public boolean contains(String imageUrl) {
        // Answers by loading the image, so a true result also fills the memory cache.
        return get(imageUrl) != null;
    }

    public void clear() {
        // The app's private files go, and so do the files in the storage cache folder, where
        // writeFile puts the images. Without that folder the storage path is the bare storage
        // root, which is not listed.
        String[] files = mContext.fileList();
        for (String file : files) {
            mContext.deleteFile(file);
        }
        String rootpath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
        File[] cached = rootpath.endsWith("/dravivex/mmq/cache/") ? new File(rootpath).listFiles() : null;
        if (cached != null) {
            for (File file : cached) {
                file.delete();
            }
        }
        synchronized (this) {
            mCache.clear();
        }
    }

    /**
     * Works on the app's private file list only. Each keeper URL or path becomes its hash name,
     * and every private file whose name is not among those hashes is deleted. An empty keepers set
     * deletes all private files. The memory map is not touched.
     */
    public void cleanup(HashSet<String> keepers) {
        String[] files = mContext.fileList();
        HashSet<String> cleaned = new HashSet<String>();

        // Remove all images that are not in the keepers set.
        for (String imageUrl : keepers) {
            cleaned.add(getMd5(imageUrl));
        }
        for (String file : files) {
            if (!cleaned.contains(file)) {
                Log.i(TAG, "Deleting unused file: " + file);
                mContext.deleteFile(file);
            }
        }
    }

    /**
     * 压缩图片质量
     * 
     * @param sourceFile 源文件
     * @return
     * @throws IOException
     */
    public File compressImage(File sourceFile, int quality) throws IOException {
        // Overwrites the cached copy, resized and compressed at the given quality. The returned
        // File points into the app's private file directory, named by the hash of the source path.
        // Its existence is not checked.
        put(sourceFile, quality, true);
        String fileName = getMd5(sourceFile.getPath());
        File f = mContext.getFileStreamPath(fileName);
        return f;
    }
}
