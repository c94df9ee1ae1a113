package com.priraro.android.propagator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.priraro.android.mms.ConnectionConfig;
import com.priraro.android.mms.ControllerManager;
import com.priraro.android.mms.LoginManager;
import com.priraro.android.mms.MagnetMobileClient;
import com.priraro.user.api.LoggedInUserController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * The client's GeolocationPropagator, added as the SDK starts, puts the device location into each
 * request's context, and so into the request the server sees.
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocationPropagatorTest {

    private StandInServer server;
    private Application app;
    private MagnetMobileClient client;

    @Before
    public void start() throws Exception {
        server = StandInServer.start("port=0", "user=alice:secret:alice@example.com:Alice");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        // The SDK client of the process has no public stop: give back its kernel and forget it.
        if (client != null) {
            Method stopKernel = MagnetMobileClient.class.getDeclaredMethod("stopKernel");
            stopKernel.setAccessible(true);
            stopKernel.invoke(client);
        }
        Field instance = MagnetMobileClient.class.getDeclaredField("sGlobalInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onTerminate();
        server.stop();
    }

    @Test
    public void theDeviceLocationGoesWithEachRequest() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(-122.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        client = MagnetMobileClient.getInstance(app);
        LoginManager login = client.getManager(MagnetMobileClient.CLASS_LOGIN_MANAGER, app);
        assertTrue(login.authenticate(new ConnectionConfig().protocol("http")
            .hostName(InetAddress.getLoopbackAddress().getHostAddress()).port(server.getPort())
            .authority("local").username("alice").password("secret".getBytes())));
        ControllerManager controllers = client.getManager(MagnetMobileClient.CLASS_CONTROLLER_MANAGER, app);
        for (int i = 0; i < 100 && !login.getConnectionServiceExt(com.priraro.connection.ConnectionService.class)
                .isAuthenticated(); i++) {
            Thread.sleep(100);
        }
        assertEquals("alice", controllers.lookupControllerProxy(LoggedInUserController.class).getLoggedInUser().getName());
        assertEquals("37.5,-122.25", server.getLastRequestHeaders().get(GeolocationPropagator.GEOLOCATION).get(0));
    }
}
