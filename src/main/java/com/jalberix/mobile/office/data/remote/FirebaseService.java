/*
 * Turns incoming push messages into system notifications while the main screen is not in the
 * foreground. It also exposes sendNotification, which the SMS receiver calls too. Tapping a
 * notification opens LoginActivity in a fresh task.
 */
package com.jalberix.mobile.office.data.remote;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalberix.mobile.office.ui.login.LoginActivity;
import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.wiachat.R;

import java.util.Map;

public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("FirebaseService", "new message received " + remoteMessage.toString());
        // The payload is parsed only when MainActivity.resumed is false. A message that arrives
        // while it is true produces no notification.
        if (!MainActivity.resumed)
        {
            String message = null;
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                // Each data value is parsed as JSON and its string under key t is kept. When
                // several entries carry t, the last one iterated wins. For example {"t":"Hello"}
                // yields Hello.
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    String pushNotificationData = entry.getValue();
                    if (pushNotificationData != null)
                    {
                        JsonElement json = new JsonParser().parse(pushNotificationData);
                        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("t"))
                        {
                            message = json.getAsJsonObject().get("t").getAsString();
                        }
                    }
                }
            }
            // A payload without any entry holding t leaves message null, so nothing is posted.
            if (message != null)
            {
                sendNotification(message, this);
            }
        }
    }
    public static void sendNotification(String messageBody, Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Clearing the task makes a tap start LoginActivity afresh instead of returning to the
        // screen left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager;
        NotificationCompat.Builder notificationBuilder;
        // From Android O a channel is required. Registering the same channel id again on later
        // calls keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("com.jalberix.mobile.office", "Wiachat", importance);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder = new NotificationCompat.Builder(context, "com.jalberix.mobile.office");
        } else {
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        // The fixed id 0 makes each new notification replace the previous one, so at most one is
        // visible at a time.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
