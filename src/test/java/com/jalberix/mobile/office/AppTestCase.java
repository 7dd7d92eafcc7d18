package com.jalberix.mobile.office;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;

import com.jalberix.mobile.office.data.ConnectivityService;
import com.jalberix.mobile.office.data.DataManager;
import com.jalberix.mobile.office.ui.main.MainActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.DriverMessagingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the driver-messaging stand-in, which every test shares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String PHONE = "+15550100";
    protected static final String CODE = "1234";
    protected static final long DRIVER_ID = 17;
    protected static final long NOW = System.currentTimeMillis() / 1000;

    protected static final DriverMessagingServer server;

    static {
        try {
            server = new DriverMessagingServer("stubs/server/accounts.json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("wialon.endpoint", server.url());
        System.setProperty("ribots.endpoint", server.url());
    }

    @Before
    public void resetServer() {
        server.reset();
        setConnected(true);
        // the device's SMS subscription, which Robolectric's SmsManager would ask a missing service for
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // bytes that are no image decode to no bitmap, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // library state that a real process would not carry from an earlier test
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        MainActivity.resumed = false;
    }

    protected static OfficeApp app() {
        return (OfficeApp) RuntimeEnvironment.getApplication();
    }

    protected static DataManager dataManager() {
        return app().getComponent().dataManager();
    }

    /** Logs in as the app does, so the credentials are stored and a session is open. */
    protected static void login() {
        dataManager().login(PHONE, CODE, "app").toBlocking().last();
    }

    /** The service that the app starts, created as the system would create it. */
    protected static void startConnectivityService() {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ConnectivityService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ConnectivityService.class, started).create().startCommand(0, 1);
    }

    protected static void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting");
    }
}
