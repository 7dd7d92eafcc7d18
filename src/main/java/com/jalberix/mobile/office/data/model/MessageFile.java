/*
 * Plain public-field holder for one attachment: bitmap, file, Uri, image flag, name and id.
 */
package com.jalberix.mobile.office.data.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class MessageFile {

    public Bitmap bitmap;
    public File file;
    public Uri uri;
    public boolean isImage;
    public String name;
    public String id;

}
