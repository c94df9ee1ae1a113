package com.priraro.android.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Address;
import android.os.Looper;

import com.priraro.android.async.GeoStore.GeofenceEntry;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A geofence store written to its file, read back by a new instance and matched against points.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoStoreTest {

    static Address at(double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    static GeoStore connectedStore(Application app, String name) {
        GeoStore store = GeoStore.getInstance(app, name);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isReady());
        return store;
    }

    @Test
    public void savedEntriesLoadInANewInstanceAndMatchInsideOnly() {
        Application app = RuntimeEnvironment.getApplication();
        GeoStore store = connectedStore(app, "office");
        assertTrue(store.add(new GeofenceEntry[] {
            new GeofenceEntry("paris", null, at(48.8584, 2.2945), 200f, -1, true, true),
            new GeofenceEntry("berlin", null, at(52.5163, 13.3777), 300f, -1, true, true)}, true));
        assertTrue(app.getFileStreamPath("geostore.office.props").isFile());

        GeoStore.removeInstance("office");
        GeoStore again = connectedStore(app, "office");
        assertEquals(2, again.load().size());
        assertEquals("berlin", again.matchGeofence(at(52.5170, 13.3780)).getId());
        assertNull(again.matchGeofence(at(52.5300, 13.3777)));
    }

    @Test
    public void anEntryAtAnUnknownCurrentLocationIsSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        GeoStore store = connectedStore(app, "home");
        // No location fix yet, so there is no entry for "here".
        GeofenceEntry here = store.createMyLocation("here", 100f, -1, true);
        assertNull(here);
        assertTrue(store.add(new GeofenceEntry[] {here,
            new GeofenceEntry("paris", null, at(48.8584, 2.2945), 200f, -1, true, true)}, true));
        assertEquals("paris", store.matchGeofence(at(48.8585, 2.2946)).getId());
    }
}
