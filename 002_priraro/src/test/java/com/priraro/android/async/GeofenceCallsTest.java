package com.priraro.android.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.priraro.android.async.GeoStore.GeofenceEntry;
import com.priraro.async.CallManager;
import com.priraro.async.spi.AsyncManager;
import com.priraro.async.spi.AsyncRequest;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.spi.Controller;
import com.priraro.core.NanoServices;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls queued under GeoConstraint, run once the device is inside a fence of the default store.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceCallsTest {

    public interface EchoController extends Controller {
        String echo(String s);
    }

    public static class EchoImpl implements EchoController {
        @Override
        public String echo(String s) {
            return "echo:" + s;
        }
    }

    private Application app;
    private AsyncManager mgr;
    private CallManager calls;

    @Before
    public void storeAFence() {
        app = RuntimeEnvironment.getApplication();
        NanoServices services = NanoServices.getGlobalInstance();
        services.register(new EchoImpl(), Collections.singletonList("local"),
            Collections.singletonList(EchoController.class.getName()), true, null);
        // Online: the echo controller is local, connectivity is not what is tested here.
        services.register(new ConnectionManager() {
            @Override
            public boolean isOnline() {
                return true;
            }
        }, null, null, Collections.singleton(ConnectionManager.class.getName()), null, true, 10, false, null);
        mgr = services.lookupFirst(AsyncManager.class);
        calls = services.lookupFirst(CallManager.class);
        moveTo(52.5300, 13.3777);
        GeoStore.removeInstance(GeoStore.DEFAULT_STORE);
        GeoStore store = GeoStoreTest.connectedStore(app, GeoStore.DEFAULT_STORE);
        assertTrue(store.add(new GeofenceEntry[] {new GeofenceEntry("gate", null,
            GeoStoreTest.at(52.5163, 13.3777), 300f, -1, true, true)}, true));
    }

    private void moveTo(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AsyncRequest queueEcho(String arg, String queue) throws Exception {
        EchoController rec = mgr.prepare(EchoController.class, "local");
        rec.echo(arg);
        AsyncRequest r = mgr.enqueue(rec, mgr.createOptions().queueName(queue)
            .constraint(GeoConstraint.class).reliableCaching(false).acceptCachedValue(false));
        calls.run();
        Thread.sleep(300);
        assertFalse(r.isDone());
        assertEquals(1, calls.getAllPendingCalls(queue).size());
        return r;
    }

    @Test
    public void aGeoConstrainedCallWaitsUntilTheDeviceIsInsideAFence() throws Exception {
        AsyncRequest r = queueEcho("a", "geo-a");
        moveTo(52.5170, 13.3780);
        calls.run();
        assertEquals("echo:a", r.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aTransitionIntoAStoredFenceMakesTheReceiverRunTheQueuedCalls() throws Exception {
        AsyncRequest r = queueEcho("b", "geo-b");
        // A new process: the store is on disk only.
        GeoStore.removeInstance(GeoStore.DEFAULT_STORE);
        moveTo(52.5170, 13.3780);
        assertEquals("echo:b", r.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aDisabledLocationProviderLeavesTheQueuedCallsWaiting() throws Exception {
        AsyncRequest r = queueEcho("c", "geo-c");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(r.isDone());
    }
}
