package com.jalberix.mobile.office.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.jalberix.wiachat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    public enum StorageDirectory {
        IMAGES(Environment.DIRECTORY_PICTURES);

        final String type;

        StorageDirectory(String type) {
            this.type = type;
        }
    }

    /**
     * An empty file in the app's external pictures folder, which the FileProvider shares.
     */
    public static File createTempFile(Context context, String prefix, String suffix) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return File.createTempFile(prefix, suffix, dir);
    }

    /**
     * Copies the file into the app's folder of the shared storage directory, where the gallery
     * finds it, and returns the copy.
     */
    public static File copyToAppStorage(Context context, File file, StorageDirectory directory, String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(directory.type),
                context.getString(R.string.app_name));
        dir.mkdirs();
        File outFile = new File(dir, name);
        try {
            copy(new FileInputStream(file), outFile);
        } catch (IOException e) {
            timber.log.Timber.e(e, "Cannot copy %s", file);
        }
        return outFile;
    }

    /**
     * A file Uri gives its path; any other Uri is copied into the cache folder first, under the
     * display name that the provider gives it.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            String name = uri.getLastPathSegment();
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            File outFile = new File(context.getCacheDir(), name);
            copy(context.getContentResolver().openInputStream(uri), outFile);
            return outFile.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            timber.log.Timber.e(e, "Cannot read %s", uri);
            return null;
        }
    }

    public static void copy(InputStream in, File outFile) throws IOException {
        OutputStream out = new FileOutputStream(outFile);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
