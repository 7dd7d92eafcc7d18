package com.jalberix.mobile.office.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.jalberix.mobile.office.data.model.MessageFile;
import com.jalberix.wiachat.R;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class AttachmentUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    /**
     * Night mode values, as the drawer's radio button tags give them; day (1) is any other value.
     */
    private static final int NIGHT_MODE_AUTO = 0;
    private static final int NIGHT_MODE_NIGHT = 2;

    /**
     * The text is Base64 of the UTF-8 bytes, each XOR-ed with the key's bytes in turn.
     */
    public static String decodeXor(String text, String key) {
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        byte[] keyBytes = key.getBytes(UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return new String(data, UTF_8);
    }

    /**
     * The prefix of an SMS that the driver sends, with the time (in seconds) as hours and minutes.
     */
    public static String getOnRoadPrefix(long time, Context context) {
        String formattedTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time * 1000L));
        return context.getString(R.string.sms_on_road_prefix, formattedTime);
    }

    public static String getOnRoadPrefixPattern(Context context) {
        String[] parts = context.getString(R.string.sms_on_road_prefix).split("%1\\$s", -1);
        return "^" + Pattern.quote(parts[0]) + "\\d{2}:\\d{2}" + Pattern.quote(parts[1]);
    }

    /**
     * The prefix of an SMS that the vehicle's on-board modem sends.
     */
    public static String getOnBoardPrefixPattern() {
        return "^(?i)msg:\\s*";
    }

    public static boolean isNightMode(Resources resources, int mode) {
        if (mode == NIGHT_MODE_AUTO) {
            return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }
        return mode == NIGHT_MODE_NIGHT;
    }

    public static boolean isImageFile(String path) {
        return IMAGE_EXTENSIONS.contains(getFileExtension(path));
    }

    /**
     * The lower-case text after the last dot, or "" when there is none.
     */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 || name.indexOf('/', dot) >= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static Intent createOpenFileIntent(Context context, MessageFile file) {
        Uri uri = FileProvider.getUriForFile(context, "com.jalberix.wiachat.provider", file.file);
        String name = file.name != null ? file.name : file.file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(name));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
