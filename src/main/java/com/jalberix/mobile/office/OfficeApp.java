package com.jalberix.mobile.office;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.jalberix.mobile.office.data.BgSyncService;
import com.jalberix.mobile.office.data.ConnectivityService;
import com.jalberix.mobile.office.data.model.MessageFile;
import com.jalberix.mobile.office.di.component.AppComponent;
import com.jalberix.mobile.office.di.component.AppComponentBuilder;
import com.jalberix.mobile.office.di.module.AppModule;
import com.jalberix.mobile.office.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class OfficeApp extends Application {

    private AppComponent component;

    public static OfficeApp get(Context context) {
        return (OfficeApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        component = AppComponentBuilder.builder()
                .appModule(new AppModule(this))
                .build();

        // Sends unsent messages whenever the connection changes, for as long as the app lives
        startService(ConnectivityService.getStartIntent(this));
        BgSyncService.scheduleServiceStartStop(this, true);
    }

    public AppComponent getComponent() {
        return component;
    }

    /**
     * A request that loads a message file's Uri, a server file URL or a local file, into a
     * MessageFile: the bytes kept in a local file, and the bitmap decoded for images.
     */
    public GenericRequestBuilder<Uri, InputStream, MessageFile, MessageFile> getFileRequestBuilder() {
        return Glide.with(this)
                .using(Glide.buildStreamModelLoader(Uri.class, this), InputStream.class)
                .from(Uri.class)
                .as(MessageFile.class)
                .decoder(new MessageFileDecoder())
                // the chat recycles a file's bitmap when its row is bound again, so none is reused
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    private class MessageFileDecoder implements ResourceDecoder<InputStream, MessageFile> {

        @Override
        public Resource<MessageFile> decode(InputStream source, int width, int height) throws IOException {
            MessageFile messageFile = new MessageFile();
            messageFile.file = File.createTempFile("file", null, getCacheDir());
            FileUtils.copy(source, messageFile.file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(messageFile.file.getPath(), options);
            messageFile.isImage = options.outWidth > 0 && options.outHeight > 0;
            if (messageFile.isImage) {
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // Halves the size while it stays at least the target's, as far as the target tells it
                while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                        && options.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
                messageFile.bitmap = BitmapFactory.decodeFile(messageFile.file.getPath(), options);
            }
            return new SimpleResource<>(messageFile);
        }

        @Override
        public String getId() {
            return MessageFileDecoder.class.getName();
        }
    }
}
