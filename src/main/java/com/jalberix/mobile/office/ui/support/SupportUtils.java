/*
 * Holds stateless helpers for view visibility, inflation, the soft keyboard, and starting the
 * image picker and the camera. The picker and camera helpers start an activity for a result, using
 * the request code the caller passes in, so the caller's onActivityResult must check that same
 * code. captureImage returns the path of the file that the camera app is asked to write into, and
 * returns an empty string when nothing was started.
 */
package com.jalberix.mobile.office.ui.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.mobile.office.util.FileUtils;
import com.jalberix.wiachat.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class SupportUtils {

    private static final String TAG = SupportUtils.class.getName();

    public static void setViewsVisible(boolean visible, View... views) {
        // GONE rather than INVISIBLE, so hidden views take no layout space; null entries in the
        // varargs are skipped.
        int visibility = visible ? View.VISIBLE : View.GONE;
        for (View view : views) {
            if (view != null) view.setVisibility(visibility);
        }
    }

    /**
     * The parent only supplies layout params (attach is false), so the caller adds the view
     * itself; the cast is unchecked, so a wrong T fails with ClassCastException at the caller.
     */
    public static <T extends View> T inflateWithParent(Context context,
            int layoutRes, ViewGroup parent) {
        return (T) LayoutInflater.from(context).inflate(layoutRes, parent, false);
    }

    public static <T extends View> T inflateDetached(Context context, int layoutRes) {
        // With a null root, the root element's layout_ attributes are dropped, so the caller must
        // give layout params when it adds the view.
        return (T) LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The decor view's window token targets the whole activity window, so the keyboard closes
        // whichever view has focus; flag 0 sets no hide options.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void openFileChooser(Activity activity, int inputAttachRequest) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // Only image MIME types are offered, and CATEGORY_OPENABLE limits results to content that
        // can be opened as a stream.
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(i,
                    activity.getString(R.string.select_file_to_upload)), inputAttachRequest);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "The file chooser not found", ex);
            // The snackbar is shown only from MainActivity; in any other activity the failure is
            // only logged.
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).showSnackBar(activity.getString(
                        R.string.no_app_for_file_choose), false);
            }
        }
    }

    /**
     * The returned path must be kept by the caller, because the camera writes into this file
     * rather than returning the image in the result intent.
     */
    public static String captureImage(Activity activity, int cameraRequest) {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
                // An empty string signals that no camera app can handle the intent, so no activity
                // was started.
                return "";
            }
            // Continue only if the File was successfully created
            File photoFile = FileUtils.createTempFile(activity,
                    "omn_" +
                            (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()) + "_",
                    ".jpg");
            // The authority string must match a FileProvider declared in the manifest, or
            // getUriForFile throws IllegalArgumentException, which the IOException catch below
            // does not handle.
            Uri photoURI = FileProvider.getUriForFile(activity,
                    "com.jalberix.wiachat.provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The camera app needs write access to the content URI; the way that access is granted
            // depends on the platform version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On Jelly Bean up to KitKat the URI is also put in ClipData so that the grant
                // flag covers it.
                takePictureIntent.setClipData(ClipData.newUri(
                        activity.getContentResolver(), "A photo", photoURI));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                // On older versions the flag alone is not used, so write permission is granted
                // directly to every package that can handle the capture intent.
                List<ResolveInfo> resInfoList =
                        activity.getPackageManager()
                                .queryIntentActivities(takePictureIntent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(
                            packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            activity.startActivityForResult(takePictureIntent, cameraRequest);
            return photoFile.getAbsolutePath();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.e(TAG, "Error occurred while creating the File", ex);
            // A failure while creating the temp file gives the same empty result as having no
            // camera.
            return "";
        }
    }
}
