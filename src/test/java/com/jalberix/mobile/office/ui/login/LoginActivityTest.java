/*
 * Drives LoginActivity through its views and checks the outcome through the next started activity
 * or the dialog shown. enter builds a fresh activity, fills both fields and taps login.
 * waitForStart and waitForDialogText run the main looper until the asynchronous login gives a
 * result. The error test repeats enter and waitForDialogText in order, so each dialog has to be
 * dismissed before the next case.
 */
package com.jalberix.mobile.office.ui.login;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalberix.mobile.office.AppTestCase;
import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity enter(String phone, String code) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.phoneEditText)).setText(phone);
        ((TextView) activity.findViewById(R.id.codeEditText)).setText(code);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    private static Intent waitForStart(final LoginActivity activity) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent back, since it can only
        // capture final locals.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept here rather
                // than read a second time.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static String waitForDialogText() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Dismissing the dialog makes the next waitForDialogText wait for a new dialog instead of
        // finding this one still showing.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    @Test
    public void loginOpensChatAndRegistersPushEntry() throws Exception {
        LoginActivity activity = enter(PHONE, CODE);

        assertEquals(MainActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String apps = server.driver(DRIVER_ID).get("ej").toString();
        assertTrue(apps, apps.contains(FirebaseInstanceId.getInstance().getToken()));
        // Login also stores the modem number that the server gives for the account.
        assertEquals("+15550199", dataManager().getModemNumber());
    }

    @Test
    public void loginErrorsShowTheirDialogs() throws Exception {
        // The cases are an empty phone, a wrong code, an account the server refuses, and an
        // unreachable server, each with its own message.
        enter("", CODE);
        assertEquals("Enter the phone number and the code", waitForDialogText());

        enter(PHONE, "0000");
        assertEquals("Wrong phone number or code", waitForDialogText());

        enter("+15550200", "5678");
        assertEquals("Access denied", waitForDialogText());

        // The server stays unreachable only until the next test's reset.
        server.setReachable(false);
        enter(PHONE, CODE);
        assertEquals("No connection to the server", waitForDialogText());
    }

    @Test
    public void storedCredentialsLogInAtStart() throws Exception {
        // Logging in first stores the credentials, so a new LoginActivity opens the chat with no
        // input.
        login();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
    }

    @Test
    public void helpOpensThePageInTheDeviceLanguage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.helpButton).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page path takes the device language, which here is English.
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("/en/chat.html"));
    }
}
