/*
 * Loads the uri into the view with Glide, center-cropped to fill the view.
 */
package com.jalberix.mobile.office.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class ImageLoaderHelper {

    public static void displayImage(String uri, ImageView imageView) {
        Glide.with(imageView.getContext()).load(uri).centerCrop().into(imageView);
    }
}
