/*
 * Handles SMS traffic with the vehicle modem through three broadcast receivers. ReceiveSmsReceiver
 * rebuilds incoming messages and keeps only those from the stored modem number whose text matches
 * the on-board prefix pattern. It syncs each kept message through the data manager, posts a
 * MessageAddedEvent and shows a notification when MainActivity is not resumed. DeliverySmsReceiver
 * reads the message id extra and, on a successful result, marks that message sent and posts a
 * MessageRetryEvent.
 */
package com.jalberix.mobile.office.data.remote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.util.Pair;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.mobile.office.util.AppEvents;
import com.jalberix.mobile.office.util.AttachmentUtils;

import java.util.HashMap;
import java.util.Map;

public class SmsService {


    public static final String SMS_SEND_ACTION = "com.jalberix.wiachat.SMS_SEND_ACTION";
    public static final String SMS_DELIVERY_ACTION = "com.jalberix.wiachat.SMS_DELIVERY_ACTION";
    public static final String KEY_MESSAGE_ID = "key_message_id";

    public static class ReceiveSmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                SmsMessage[] messages;
                // KitKat and later provide a parser for the received intent. Older versions fall
                // back to decoding the raw PDUs here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                } else {
                    messages = getSmsMessagesFromIntent(intent);
                }

                if (messages != null && messages.length > 0) {
                    // Joins the parts of multipart messages per sender
                    Map<String, Pair<String, Long>> serviceMessages = new HashMap<>();
                    // Parts are concatenated in array order, and the seconds value comes from the
                    // last part seen for that sender. For example, 12345 ms becomes 12.
                    for (SmsMessage message : messages) {
                        String sender = message.getOriginatingAddress();
                        if (serviceMessages.containsKey(sender)) {
                            String text = serviceMessages.get(sender).first + message.getMessageBody();
                            serviceMessages.put(sender, new Pair<>(text, message.getTimestampMillis() / 1000));
                        } else {
                            serviceMessages.put(sender, new Pair<>(message.getMessageBody(), message.getTimestampMillis() / 1000));
                        }
                    }

                    for (Map.Entry<String, Pair<String, Long>> element : serviceMessages.entrySet()) {
                        String text = element.getValue().first;
                        // only the vehicle's modem sends these
                        if (text.matches(AttachmentUtils.getOnBoardPrefixPattern() + "(.+)") && PhoneNumberUtils.compare(element.getKey(),
                                OfficeApp.get(context).getComponent().dataManager().getModemNumber())) {
                            Message messageToAdd = new Message();
                            messageToAdd.p.text = element.getValue().first;
                            messageToAdd.p.flags = 2;
                            messageToAdd.t = element.getValue().second;
                            OfficeApp.get(context).getComponent().dataManager().syncMessage(messageToAdd, 0);
                            OfficeApp.get(context).getComponent().eventBus().post(new AppEvents.MessageAddedEvent(messageToAdd));
                            // Uses the same notification path as push messages, and likewise only
                            // while MainActivity is not in the foreground.
                            if (messageToAdd.p.text != null &&
                                    !MainActivity.resumed)
                            {
                                FirebaseService.sendNotification(messageToAdd.p.text, context);
                            }
                        }
                    }

                }
            }
        }

        private SmsMessage[] getSmsMessagesFromIntent(Intent intent) {
            // Stays null when the intent has no extras or no pdus entry, and the caller's null
            // check then does nothing.
            SmsMessage[] messages = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("pdus")) {
                Object[] pdusObjects = (Object[]) bundle.get("pdus");
                if (pdusObjects != null) {
                    messages = new SmsMessage[pdusObjects.length];
                    for (int i = 0; i < pdusObjects.length; i++) {
                        // From Android M the format extra is passed along, so each PDU is decoded
                        // in the encoding the system reported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String format = intent.getStringExtra("format");
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdusObjects[i], format);
                        } else {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdusObjects[i]);
                        }
                    }
                }
            }
            return messages;
        }
    }

    public static class SendSmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getLongExtra(KEY_MESSAGE_ID, 0);
        }
    }

    public static class DeliverySmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields id 0.
            long messageId = intent.getLongExtra(KEY_MESSAGE_ID, 0);
            // Only RESULT_OK is handled. Any other result code leaves the message untouched and
            // posts no event.
            switch (getResultCode()) {
                case Activity.RESULT_OK: {
                    OfficeApp.get(context).getComponent().dataManager().markSmsMessageAsSent(messageId);
                    OfficeApp.get(context).getComponent().eventBus().post(new AppEvents.MessageRetryEvent(messageId));
                    break;
                }
            }
        }
    }
}
