/*
 * Tests the location button. With both providers off it opens the system location settings and
 * adds no row; with GPS on it shows a row with a placeholder at once, sends the position once a
 * fix arrives, shows the coordinates, and opens them as a geo URI on click. locationManager grants
 * both location permissions before handing back the shadow, so each test has them before logging
 * in.
 */
package com.jalberix.mobile.office.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends ChatTestCase {

    private ShadowLocationManager locationManager() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void locationOffOpensTheLocationSettings() throws Exception {
        ShadowLocationManager locations = locationManager();
        // Both GPS and network providers are off, leaving no source for a fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        login();
        startChat();

        click(R.id.locationButton);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No message row is created when location is off.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void positionIsShownWhileDeterminedThenSentAndOpensAMap() throws Exception {
        ShadowLocationManager locations = locationManager();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        login();
        startChat();

        click(R.id.locationButton);
        final TextView position = row(0).findViewById(R.id.messagePosition);
        // The row appears right after the click with placeholder text, before any fix exists.
        assertEquals("Determining location…", position.getText().toString());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(53.9);
        location.setLongitude(27.5);
        // Time in milliseconds; the server must get seconds, 1700000000000 / 1000 = 1700000000.
        location.setTime(1700000000000L);
        locations.simulateLocation(location);
        // Idling two seconds lets the location callback run on the main thread and start the send.
        idleFor(2000);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.messages(DRIVER_ID).size() == 1;
            }
        });
        // The position travels under p.ej.pos, with latitude as "y" and longitude as "x".
        JsonObject pos = server.messages(DRIVER_ID).get(0).getAsJsonObject("p").getAsJsonObject("ej").getAsJsonObject("pos");
        assertEquals(53.9, pos.get("y").getAsDouble(), 0);
        assertEquals(27.5, pos.get("x").getAsDouble(), 0);
        assertEquals(1700000000L, pos.get("t").getAsLong());

        TextView shown = row(0).findViewById(R.id.messagePosition);
        assertEquals("53.9 27.5", shown.getText().toString());
        shown.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The geo URI holds latitude then longitude, and its query repeats them with the label
        // "53.9 27.5".
        assertEquals("geo:53.9,27.5?q=53.9,27.5(53.9 27.5)", map.getDataString());
        // The click starts only the map intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
