package com.jalberix.mobile.office.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsTest extends ChatTestCase {

    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** An SMS-DELIVER PDU in UCS-2 from the sender. */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = sender.replace("+", "");
        out.write(0);
        out.write(4);
        out.write(digits.length());
        out.write(0x91);
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0);
        out.write(8);
        out.write(new byte[]{0x62, 0x21, 0x71, 0x12, 0, 0, 0}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void receiveSms(String sender, String text) {
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(sender, text)})
                .putExtra("format", "3gpp")
                .putExtra("subscription", 1));
    }

    @Test
    public void smsModeSendsToTheModemAndTheDeliveryReportMarksItSent() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        login();
        startChat();

        click(R.id.smsModeSwitch);
        assertEquals("SMS to the vehicle", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.attachmentButtonsBar).getVisibility());
        type("Need fuel");
        assertEquals("SMS: 1", ((TextView) activity.findViewById(R.id.smsCounter)).getText().toString());
        click(R.id.sendButton);

        assertEquals("+15550199", lastSms().getDestinationAddress());
        assertTrue(lastSms().getParts().get(0), lastSms().getParts().get(0).matches("Driver \\d\\d:\\d\\d: Need fuel"));
        assertEquals(Arrays.asList("Need fuel"), rows());
        assertFalse(dataManager().getMessageById(1).isSent());
        assertTrue(server.messages(DRIVER_ID).isEmpty());

        PendingIntent delivery = lastSms().getDeliveryIntents().get(0);
        app().sendOrderedBroadcast(shadowOf(delivery).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataManager().getMessageById(1).isSent();
            }
        });
    }

    @Test
    public void textStaysWhenSmsModeFirstAsksForThePermission() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        login();
        startChat();
        click(R.id.smsModeSwitch);
        // taken back in the phone's settings
        shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
        type("Need fuel");

        click(R.id.sendButton);

        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Need fuel", ((TextView) activity.findViewById(R.id.inputEditText)).getText().toString());
        assertNull(lastSms());
    }

    @Test
    public void failedMessageIsResentAsSms() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        login();
        startChat();
        sendWhileUnreachable("Flat tyre");

        row(0).findViewById(R.id.sendSmsTextView).performClick();

        assertTrue(lastSms().getParts().get(0).endsWith(": Flat tyre"));
        assertTrue(dataManager().getMessageById(1).isSms());
    }

    @Test
    public void failedMessageWithFilesIsResentAsSmsWithoutThemAfterConfirming() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        startChat();
        choose(writeFile(new File(app().getCacheDir(), "route.txt"), new byte[]{42}));
        sendWhileUnreachable("Route attached");

        row(0).findViewById(R.id.sendSmsTextView).performClick();
        assertNull(lastSms());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(lastSms().getParts().get(0).endsWith(": Route attached"));
        assertEquals("", dataManager().getMessageById(1).p.files);
        assertNull(dataManager().getMessageById(1).p.ej.fl);
    }

    @Test
    public void smsFromTheModemIsShownAndNotifiedWhenTheChatIsBehind() throws Exception {
        login();
        startChat();

        receiveSms("+15550199", "msg: Road closed at km 12");
        waitForRows(1);
        assertEquals(Arrays.asList("Road closed at km 12"), rows());

        controller.pause();
        receiveSms("+15550199", "msg: Turn back");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("msg: Turn back", shadowOf(notification).getContentText().toString());

        receiveSms("+15550100", "Hello from a friend");
        receiveSms("+15550123", "msg: Leave the truck at km 3");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void missingSmsPermissionIsAskedForAfterThreeSeconds() throws Exception {
        login();
        startChat();

        idleFor(3000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
