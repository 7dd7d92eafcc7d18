/*
 * Shows one image full screen with pinch zoom. start puts the image Uri into an intent extra;
 * onCreate reads it back, or finishes when it is absent. onResume loads the Uri through the app's
 * file request builder into an ImageView wrapped by a PhotoViewAttacher, then hides the progress
 * bar once the bitmap arrives. onPause clears the bitmap from the view, so every resume loads the
 * image again.
 */
package com.jalberix.mobile.office.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.MessageFile;
import com.jalberix.mobile.office.ui.support.SupportUtils;
import com.jalberix.wiachat.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomImageActivity extends Activity {

    /**
     * Class.toString() prefixes "class ", so the key reads "class
     * com.jalberix...ZoomImageActivity.extra_url"; it only has to match between start and
     * onCreate.
     */
    private static String extraUrlKey = ZoomImageActivity.class +".extra_url";

    private Uri imageUri;
    PhotoViewAttacher attacher;
    private View progressBar;

    public static void start(Context context, Uri imageUrl){

        Intent intent = new Intent(context, ZoomImageActivity.class);
        intent.putExtra(extraUrlKey,imageUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);
        progressBar = findViewById(R.id.progressBar);
        if (!getIntent().hasExtra(extraUrlKey)) finish();
        else imageUri = getIntent().getParcelableExtra(extraUrlKey);
    }

    private ImageView imageView;
    @Override
    protected void onResume() {
        super.onResume();
        imageView = (ImageView) findViewById(R.id.imageView);
        attacher = new PhotoViewAttacher(imageView);

        OfficeApp.get(this).getFileRequestBuilder().load(imageUri).into(new ViewTarget<ImageView,MessageFile>(imageView) {
            @Override
            public void onResourceReady(MessageFile messageFile, GlideAnimation<? super MessageFile> transition) {
                view.setImageBitmap(messageFile.bitmap);
                // The attacher recalculates its zoom matrix for the new bitmap's size; without
                // this it keeps the bounds of the previous drawable.
                attacher.update();
                SupportUtils.setViewsVisible(false,progressBar);
                // Ends the request tied to this one-off target once its single result is shown.
                Glide.clear(this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        imageView.setImageBitmap(null);
    }

}
