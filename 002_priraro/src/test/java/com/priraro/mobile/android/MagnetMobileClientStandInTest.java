package com.priraro.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.user.api.LoggedInUserController;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * The older client facade under Robolectric: connects over HTTP to the stand-in server on a free
 * loopback port and calls a controller.
 */
@RunWith(RobolectricTestRunner.class)
public class MagnetMobileClientStandInTest {

    private StandInServer server;
    private MagnetApplication app;
    private MagnetMobileClient client;
    private final BlockingQueue<ConnectionServiceListener.Event> events =
            new LinkedBlockingQueue<ConnectionServiceListener.Event>();

    // the client holds its listener weakly
    private final ConnectionServiceListener listener = new ConnectionServiceListener() {
        @Override
        public boolean onConnectionEvent(ConnectionService connectionService, Event event) {
            events.add(event);
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start("port=0", "user=alice:secret:alice@example.com:Alice");
        app = (MagnetApplication) RuntimeEnvironment.getApplication();
        client = MagnetMobileClient.getInstance(app);
        client.startKernel(this, null);
    }

    @After
    public void tearDown() {
        client.stopKernel();
        app.onTerminate();
        server.stop();
    }

    @Test
    public void connectsCallsControllerAndDisconnects() throws Exception {
        client.registerConnectionListener(listener);
        ConnectionPreferences prefs = MagnetMobileClient.obtainPreferences().protocol("http")
                .hostName(InetAddress.getLoopbackAddress().getHostAddress())
                .port(String.valueOf(server.getPort())).username("alice")
                .password("secret".getBytes()).authority("local");
        assertTrue(client.connect(prefs));
        ConnectionServiceListener.Event event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no authenticated event", event);
        } while (ConnectionServiceListener.Event.AUTHENTICATED != event);
        assertEquals(MagnetMobileClient.ConnectionState.CONNECTED, client.getConnectionState());

        assertEquals("alice", client.lookupControllerProxy(LoggedInUserController.class).getLoggedInUser().getName());
        assertTrue(client.disconnect());
        assertEquals(MagnetMobileClient.ConnectionState.NOT_CONNECTED, client.getConnectionState());
    }

    @Test
    public void connectWithoutPortUsesStoredPort() throws Exception {
        String port = String.valueOf(server.getPort());
        client.getConnectionPreferences().port(port).commit();
        client.registerConnectionListener(listener);
        assertTrue(client.connect(MagnetMobileClient.obtainPreferences().protocol("http")
                .hostName(InetAddress.getLoopbackAddress().getHostAddress()).username("alice")
                .password("secret".getBytes()).authority("local")));
        ConnectionServiceListener.Event event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no authenticated event", event);
        } while (ConnectionServiceListener.Event.AUTHENTICATED != event);
        assertEquals(port, client.getConnectionPreferences().getPort());
    }
}
