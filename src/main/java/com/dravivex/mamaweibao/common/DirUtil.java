/*
 * Builds the app's folder tree on external storage and turns a relative path constant into an
 * absolute path. getStoragePath calls isCreateDir on every use. Each lookup therefore rechecks
 * that storage is mounted and recreates any missing folder before returning a path.
 */
package com.dravivex.mamaweibao.common;

import android.os.Environment;

import java.io.File;

public class DirUtil {
    /**
     * Every path starts with a slash because it is appended straight to the external storage root.
     * All sit under ROOT_PATH except UUID_PATH and UUID_FILE_PATH, which live in a separate hidden
     * folder.
     */
    public static final String ROOT_PATH = "/dravivex/mmq/";
    public static final String PHOTO_PATH = "/dravivex/mmq/photo/";
    public static final String CACHE_PATH = "/dravivex/mmq/cache/";
    public static final String ARTICLE_PATH = "/dravivex/mmq/article/";
    public static final String LOG_PATH = "/dravivex/mmq/log/";
    public static final String UOP_PATH = "/dravivex/mmq/log/uop/";
    public static final String CHANNEL_PATH = "/dravivex/mmq/channel/";
    public static final String TEMP_PATH = "/dravivex/mmq/tmp/";
    public static final String AD_PATH = "/dravivex/mmq/ad/";
    public static final String UUID_PATH = "/.dravivex/";
    /**
     * This names a file, so isCreateDir creates only its parent folder UUID_PATH, never this
     * entry.
     */
    public static final String UUID_FILE_PATH = "/.dravivex/mmq_uuid";
    public static final String SHARE_CONFIG_APTH = "/dravivex/mmq/shareconfig/";

    /**
     * Returns true as soon as storage is mounted, even if a mkdirs call fails, because no mkdirs
     * result is checked. When storage is not mounted it returns false without touching the disk.
     * mkdirs also creates missing parents, so the order of the blocks below does not matter.
     */
    public static boolean isCreateDir() {
        boolean isSDCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSDCardExist) {
            String sdRootPath = Environment.getExternalStorageDirectory().getPath();
            File sdRootFile = new File(sdRootPath + DirUtil.ROOT_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.PHOTO_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.CACHE_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.ARTICLE_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.LOG_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.UOP_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.TEMP_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.CHANNEL_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.AD_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.UUID_PATH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();
            sdRootFile = new File(sdRootPath + DirUtil.SHARE_CONFIG_APTH);
            if (!sdRootFile.exists())
                sdRootFile.mkdirs();

            return true;
        } else {
            return false;
        }
    }

    /**
     * With storage mounted, a root of /sdcard and PHOTO_PATH gives "/sdcard/dravivex/mmq/photo/".
     * When storage is unmounted the suffix is dropped and only the bare root comes back, not the
     * folder asked for.
     */
    public static String getStoragePath(String path) {
        if (DirUtil.isCreateDir())
            return Environment.getExternalStorageDirectory().getPath() + path;
        else
            return Environment.getExternalStorageDirectory().getPath();
    }
}
