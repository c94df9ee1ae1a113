package com.priraro.rest.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.ComparisonOperator;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.login.api.LoginController;
import com.priraro.model.api.ResourceDoesNotExistException;
import com.priraro.model.api.ResourceManager;
import com.priraro.notification.registration.DeviceRegistrationController;
import com.priraro.serialization.SerializableComponent;
import com.priraro.user.api.LoggedInUser;
import com.priraro.user.api.LoggedInUserController;
import com.priraro.user.api.User;
import com.priraro.user.api.UserBuilderImpl;
import com.priraro.user.api.UserWriteable;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandInServer;

/**
 * The REST client against the stand-in server on a free loopback port: login, whoami, a
 * controller error, resource create/read/query, a query paged through a cursor, a posted query.
 */
public class RestClientStandInTest {

    private static StandInServer server;
    private static ManagedServices platform;
    private static ApacheRestConnectionServiceImpl connection;
    private static NanoServices services;

    @BeforeClass
    public static void startAndConnect() throws Exception {
        server = StandInServer.start("port=0", "user=alice:secret:alice@example.com:Alice");
        platform = ManagedServices.start(null, null);
        services = NanoServices.getGlobalInstance();
        connection = connectAsAlice(services, server.getPort());
    }

    /** A connection service to the stand-in on the given port, made by its provider, registered and logged in. */
    public static ApacheRestConnectionServiceImpl connectAsAlice(NanoServices services, final int port) {
        ApacheRestConnectionServiceImpl connection = (ApacheRestConnectionServiceImpl)
                new ApacheRestConnectionServiceProviderImpl()
                .createConnectionService(new ApacheRestConnectionServiceImpl.DefaultConfigBean() {
                    @Override public boolean isActive() { return true; }
                    @Override public String getHostname() { return "127.0.0.1"; }
                    @Override public Integer getPort() { return port; }
                    @Override public String getAuthority() { return "local"; }
                    @Override public String getUsername() { return "alice"; }
                    @Override public String getCredential() { return "secret"; }
                });
        services.register(connection);
        services.initialize(connection);
        assertTrue(connection.connect());
        return connection;
    }

    @AfterClass
    public static void stop() {
        connection.close();
        platform.stop(null);
        server.stop();
    }

    @Test
    public void logsInAndTellsWhoIsLoggedIn() throws Exception {
        assertTrue(connection.isAuthenticated());
        LoggedInUser me = services.lookup(LoggedInUserController.class, "rest").getLoggedInUser();
        assertEquals("alice", me.getName());
        assertEquals("alice@example.com", me.getPrimaryEmailAddress());

        LoginController login = services.lookup(LoginController.class, "rest");
        assertEquals(LoginController.LOGIN_STATUS.INCORRECT_USERNAME_PASSWORD.name(),
                login.login("local", "alice", "wrong"));
    }

    @Test
    public void rebuildsControllerErrorFromItsJson() {
        DeviceRegistrationController devices = services.lookup(DeviceRegistrationController.class, "rest");
        devices.registerDevice("app", "device-1", "android", "token");
        devices.unregisterDevice("device-1");
        try {
            devices.unregisterDevice("device-1");
            fail("unregistering twice must fail");
        } catch (PlatformRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("device not registered: device-1"));
        }
    }

    @Test
    public void createsReadsAndQueriesResources() throws Exception {
        ResourceManager resources = services.lookup(ResourceManager.class, "rest");
        User bob = new UserBuilderImpl("MAGNET").name("bob").primaryEmailAddress("bob@example.com").build();
        MagnetUri bobUri = resources.persist(bob);
        resources.persist(new UserBuilderImpl("MAGNET").name("carol").build());

        User read = resources.read(bobUri);
        assertEquals("bob@example.com", read.getPrimaryEmailAddress());

        IterableResource<User> found = resources.query(User.class,
                resources.getQueryBuilder(User.class).where("name", ComparisonOperator.EQUAL, "bob").build());
        List<String> names = new ArrayList<String>();
        for (User u : found) {
            names.add(u.getName());
        }
        assertEquals(1, names.size());
        assertEquals("bob", names.get(0));
        assertFalse(names.contains("carol"));
    }

    @Test
    public void updatesAndDeletesAResource() throws Exception {
        ResourceManager resources = services.lookup(ResourceManager.class, "rest");
        MagnetUri uri = resources.persist(new UserBuilderImpl("MAGNET").name("gina").build());
        UserWriteable gina = resources.read(uri);
        gina.setPrimaryEmailAddress("gina@example.com");
        resources.update(gina);
        assertEquals("gina@example.com", ((User) resources.read(uri)).getPrimaryEmailAddress());

        resources.delete(uri);
        try {
            resources.read(uri);
            fail("a deleted resource must be gone");
        } catch (ResourceDoesNotExistException e) {
            // gone
        }
    }

    @Test
    public void pagesThroughAQueryWithACursor() throws Exception {
        ResourceManager resources = services.lookup(ResourceManager.class, "rest");
        for (String name : new String[] { "dave", "erin", "frank" }) {
            resources.persist(new UserBuilderImpl("MAGNET").name(name).locale("xx_PAGED").build());
        }
        IterableResource<User> found = resources.query(User.class, resources.getQueryBuilder(User.class)
                .where("locale", ComparisonOperator.EQUAL, "xx_PAGED").pageSize(2).build());
        assertEquals(Integer.valueOf(2), found.pageSize());
        assertEquals(Integer.valueOf(3), found.getSize());
        assertEquals("[dave, erin, frank]", names(found.iterator()).toString());
        assertEquals("a second walk starts again", "[dave, erin, frank]", names(found.iterator()).toString());
        assertEquals("[frank]", names(found.getPage(1)).toString());
        assertEquals("[dave, erin]", names(found.getPage(0)).toString());

        found.close();
        try {
            found.getPage(0);
            fail("a closed result's cursor must be gone from the server");
        } catch (PlatformRuntimeException expected) {
        }
    }

    @Test
    public void postsAQueryWithAnOperatorAGetCannotCarry() throws Exception {
        ResourceManager resources = services.lookup(ResourceManager.class, "rest");
        for (String name : new String[] { "kim", "lee", "max" }) {
            resources.persist(new UserBuilderImpl("MAGNET").name(name).locale("xx_POSTED").build());
        }
        IterableResource<User> found = resources.query(User.class, resources.getQueryBuilder(User.class)
                .where("locale", ComparisonOperator.EQUAL, "xx_POSTED").where("name", ComparisonOperator.GREATER_THAN, "kim")
                .build());
        assertEquals("[lee, max]", names(found.iterator()).toString());
    }

    @Test
    public void readsASerializedResultOnlyAsTheExpectedType() throws Exception {
        String type = SerializableComponent.MIME_TYPE;
        assertEquals(new Date(42), connection.unwrap(type, new SerializableComponent(new Date(42)).getInputStream(), Date.class));
        try {
            connection.unwrap(type, new SerializableComponent(new URI("http://example.com/")).getInputStream(), Date.class);
            fail("a URI is no Date");
        } catch (IOException expected) {
        }
    }

    private static List<String> names(Iterator<User> users) {
        List<String> names = new ArrayList<String>();
        while (users.hasNext()) {
            names.add(users.next().getName());
        }
        return names;
    }
}
