/*
 * Runs the chat screen's drawer through the activity, controller, startChat and click that
 * ChatTestCase provides. The first test changes settings through radio buttons and the gallery
 * checkbox. It then checks that they are stored and applied, and that they are shown again after
 * the activity is destroyed and recreated. The logout tests check what happens on the device,
 * which is immediate, and on the server, which is polled until the session count drops.
 */
package com.jalberix.mobile.office.ui.drawer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalberix.mobile.office.ui.login.LoginActivity;
import com.jalberix.mobile.office.ui.main.ChatTestCase;
import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerFragmentTest extends ChatTestCase {

    /**
     * Options are found by tag, and a tag is the value that gets stored: photo tag 1 becomes image
     * quality 1, and night tag 2 becomes night mode 2, which AttachmentUtils.isNightMode treats as
     * night.
     */
    private RadioButton option(int group, String tag) {
        return (RadioButton) ((RadioGroup) activity.findViewById(group)).findViewWithTag(tag);
    }

    @Test
    public void settingsAreStoredAppliedAndShownAgain() throws Exception {
        login();
        startChat();
        assertEquals("Alex Driver", ((TextView) activity.findViewById(R.id.driverNameTextView)).getText().toString());
        final ImageView avatar = activity.findViewById(R.id.image);
        // The avatar arrives asynchronously and shows as a RoundedBitmapDrawable only once it has
        // loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar.getDrawable() instanceof RoundedBitmapDrawable;
            }
        });
        // The photo option tagged 3 is checked before any change.
        assertTrue(option(R.id.photoGroup, "3").isChecked());

        option(R.id.photoGroup, "1").performClick();
        option(R.id.nightModeGroup, "2").performClick();
        activity.findViewById(R.id.savePhotoToGallery).performClick();
        // Idling the main looper lets work posted by the clicks run before the stored values are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, dataManager().getImageQuality());
        assertEquals(2, dataManager().getNightMode());
        // One click turns save-to-gallery off, which the second start confirms through the
        // checkbox.
        assertFalse(dataManager().isSavePhotoToGallery());
        assertEquals(activity.getResources().getColor(R.color.chat_background_night),
                ((ColorDrawable) activity.findViewById(R.id.chatBackground).getBackground()).getColor());

        // Destroying the activity and starting a new one shows that the settings come from
        // storage, not from kept view state.
        controller.pause().stop().destroy();
        startChat();
        assertTrue(option(R.id.photoGroup, "1").isChecked());
        assertTrue(option(R.id.nightModeGroup, "2").isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.savePhotoToGallery)).isChecked());
        assertEquals(activity.getResources().getColor(R.color.chat_background_night),
                ((ColorDrawable) activity.findViewById(R.id.chatBackground).getBackground()).getColor());
    }

    @Test
    public void logoutRemovesThePushEntryAndOpensLoginWithThePhone() throws Exception {
        // The message is posted before login, so the chat stores it under id 1.
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Shift over", null, null);
        login();
        String token = FirebaseInstanceId.getInstance().getToken();
        // After login, the driver's ej field on the server holds this device's push token.
        assertTrue(server.driver(DRIVER_ID).get("ej").toString().contains(token));
        startChat();
        assertEquals("Shift over", dataManager().getMessageById(1).p.text);

        click(R.id.logoutButton);

        // Logout opens LoginActivity and finishes the chat while clearing the stored login at
        // once; the server session ends later, hence the wait.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(dataManager().hasAuthorizationData());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.sessionCount() == 0;
            }
        });
        assertFalse(server.driver(DRIVER_ID).get("ej").toString().contains(token));
        // Locally stored messages are deleted on logout.
        assertNull(dataManager().getMessageById(1));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The phone number carried by the login intent fills the phone field.
        assertEquals(PHONE, ((TextView) login.findViewById(R.id.phoneEditText)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionWhenThePushEntryIsGone() throws Exception {
        login();
        // With ej removed there is no push entry to take off, and the session must still end.
        server.driver(DRIVER_ID).remove("ej");
        startChat();

        click(R.id.logoutButton);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.sessionCount() == 0;
            }
        });
    }
}
