package com.jalberix.mobile.office.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.a.a.g_2;
import com.a.a.h.a.c_2;
import com.a.a.h.b.h;
import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.MessageFile;
import com.jalberix.mobile.office.ui.support.SupportUtils;
import com.jalberix.wiachat.R;

import g.a.a.a.d_2;

public class ZoomImageActivity extends Activity {

    /**
     * The key starts with the class's toString, so it begins with "class ". start and onCreate
     * must both use this field.
     */
    private static String extraUrlKey = ZoomImageActivity.class +".extra_url";

    private Uri imageUri;
    d_2 attacher;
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
        // Without the extra the activity finishes and imageUri stays null.
        if (!getIntent().hasExtra(extraUrlKey)) finish();
        else imageUri = getIntent().getParcelableExtra(extraUrlKey);
    }

    private ImageView imageView;
    @Override
    protected void onResume() {
        super.onResume();
        imageView = (ImageView) findViewById(R.id.imageView);
        attacher = new d_2(imageView);

        // Loading runs on every resume with a fresh attacher, because onPause clears the bitmap.
        OfficeApp.get(this).getFileLoader().b(imageUri).a(new h<ImageView,MessageFile>(imageView) {
            @Override
            public void a(MessageFile messageFile, c_2<? super MessageFile> transition) {
                a.setImageBitmap(messageFile.bitmap);
                attacher.j();
                // The progress bar is hidden only after a bitmap has arrived.
                SupportUtils.setVisible(false,progressBar);
                g_2.a(this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the bitmap frees it while the activity is hidden. onResume loads it again.
        imageView.setImageBitmap(null);
    }

}
