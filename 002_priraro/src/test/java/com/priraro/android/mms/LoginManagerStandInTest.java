package com.priraro.android.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.priraro.android.mms.LoginManager.AuthEventListener;
import com.priraro.android.propagator.DeviceIdService;
import com.priraro.common.api.IterableResource;
import com.priraro.core.NanoServices;
import com.priraro.mobile.android.MagnetApplication;
import com.priraro.mobile.android.ResourceNodeCursor;
import com.priraro.model.api.ResourceManager;
import com.priraro.user.api.LoggedInUserController;
import com.priraro.user.api.User;
import com.priraro.user.api.UserBuilderImpl;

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
 * The app-facing client under Robolectric: the manifest's MagnetApplication starts the kernel, the
 * managers log in to the stand-in server on a free loopback port and call it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerStandInTest {

    private StandInServer server;
    private MagnetApplication app;
    private final BlockingQueue<AuthEventListener.Event> events = new LinkedBlockingQueue<AuthEventListener.Event>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start("port=0", "user=alice:secret:alice@example.com:Alice");
        app = (MagnetApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        app.onTerminate();
        server.stop();
    }

    private ConnectionConfig config(String password) {
        return new ConnectionConfig().protocol("http")
                .hostName(InetAddress.getLoopbackAddress().getHostAddress()).port(server.getPort())
                .authority("local").username("alice").password(password.getBytes());
    }

    private LoginManager loginManager(MagnetMobileClient client) {
        LoginManager login = client.getManager(MagnetMobileClient.CLASS_LOGIN_MANAGER, app);
        login.registerAuthEventListener(new AuthEventListener() {
            @Override
            public boolean onAuthEvent(Event event, String exMsg) {
                events.add(event);
                return false;
            }
        });
        return login;
    }

    private AuthEventListener.Event nextEvent() throws InterruptedException {
        AuthEventListener.Event event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no auth event", event);
        return event;
    }

    @Test
    public void logsInCallsControllerAndSendsDeviceId() throws Exception {
        MagnetMobileClient client = new MagnetMobileClient(app);
        LoginManager login = loginManager(client);
        assertTrue(login.authenticate(config("secret")));
        assertEquals(AuthEventListener.Event.SUCCESS, nextEvent());
        assertTrue(login.getConnectionServiceExt(com.priraro.connection.ConnectionService.class).isAuthenticated());

        ControllerManager controllers = client.getManager(MagnetMobileClient.CLASS_CONTROLLER_MANAGER, app);
        assertEquals("alice", controllers.lookupControllerProxy(LoggedInUserController.class).getLoggedInUser().getName());
        String deviceId = NanoServices.getGlobalInstance().lookupFirst(DeviceIdService.class).getUniqueDeviceId();
        assertNotNull(deviceId);
        assertEquals(deviceId, server.getLastRequestHeaders().get("X-Magnet-Device-Id").get(0));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginManager login = loginManager(new MagnetMobileClient(app));
        login.authenticate(config("wrong"));
        assertEquals(AuthEventListener.Event.FAILED_INVALID_CREDENTIALS, nextEvent());
        assertEquals(null, events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void savedCredentialsAreFoundAfterRestart() throws Exception {
        loginManager(new MagnetMobileClient(app)).authenticate(config("secret"));
        assertEquals(AuthEventListener.Event.SUCCESS, nextEvent());

        app.onTerminate();
        app.onCreate();
        LoginManager login = loginManager(new MagnetMobileClient(app));
        assertEquals(server.getPort(), login.getConnectionConfig().getPort());
        assertTrue(login.loginWithSavedCredentials());
        assertEquals(AuthEventListener.Event.SUCCESS, nextEvent());
    }

    @Test
    public void queriedUsersAreCursorRows() throws Exception {
        loginManager(new MagnetMobileClient(app)).authenticate(config("secret"));
        assertEquals(AuthEventListener.Event.SUCCESS, nextEvent());
        ResourceManager resources = NanoServices.getGlobalInstance().lookup(ResourceManager.class, "rest");
        resources.persist(new UserBuilderImpl("MAGNET").name("bob").primaryEmailAddress("bob@example.com").build());
        resources.persist(new UserBuilderImpl("MAGNET").name("carol").primaryEmailAddress("carol@example.com").build());

        IterableResource<User> users = resources.query(User.class, resources.getQueryBuilder(User.class).build());
        Cursor cursor = new ResourceNodeCursor(users);
        assertEquals(2, cursor.getCount());
        int name = cursor.getColumnIndexOrThrow("name");
        int email = cursor.getColumnIndexOrThrow("primaryEmailAddress");
        assertTrue(cursor.moveToNext());
        assertEquals("bob", cursor.getString(name));
        assertTrue(cursor.moveToNext());
        assertEquals("carol@example.com", cursor.getString(email));
        assertEquals(1, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        cursor.close();
    }

    @Test
    public void emptyQueryIsAnEmptyCursor() throws Exception {
        loginManager(new MagnetMobileClient(app)).authenticate(config("secret"));
        assertEquals(AuthEventListener.Event.SUCCESS, nextEvent());
        ResourceManager resources = NanoServices.getGlobalInstance().lookup(ResourceManager.class, "rest");

        Cursor cursor = new ResourceNodeCursor(resources.query(User.class, resources.getQueryBuilder(User.class).build()));
        assertEquals(0, cursor.getCount());
        assertFalse(cursor.moveToNext());
        cursor.close();
    }
}
