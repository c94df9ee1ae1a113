package com.priraro.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priraro.rest.client.impl.RestClientStandInTest;
import com.priraro.async.impl.InMemoryMobileAsyncPersister;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.common.api.SupportedTargets;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.rest.client.impl.ApacheRestConnectionServiceImpl;
import com.priraro.user.api.LoggedInUser;
import com.priraro.user.api.LoggedInUserController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandInServer;

/**
 * Async and reliable calls through an app-written async controller, answered by the stand-in
 * server on a free loopback port.
 */
public class AsyncStandInTest {

    /** What an app writes: the async face of the logged-in user controller. */
    @SupportedTargets(LoggedInUserController.class)
    public interface AsyncLoggedInUserController extends AsyncController<LoggedInUserController> {
        Call<LoggedInUser> getLoggedInUser(Options options);
    }

    /** A constraint the test opens. */
    public static class Gate implements Constraint {
        static volatile boolean open;

        @Override
        public boolean isAllowed() {
            return open;
        }
    }

    private static StandInServer server;
    private static ManagedServices platform;
    private static ApacheRestConnectionServiceImpl connection;
    private static NanoServices services;

    @BeforeClass
    public static void startAndConnect() throws Exception {
        server = StandInServer.start("port=0", "user=alice:secret:alice@example.com:Alice");
        // The async manager takes its persisters and connection manager when made: start a platform
        // of our own even if an earlier test left one running.
        for (ManagedServices left; null != (left = ManagedServices.resume());) {
            left.stop(null);
        }
        platform = ManagedServices.start(null, null);
        services = NanoServices.getGlobalInstance();
        // The plain JVM has no durable store; reliable calls are kept in memory here.
        services.register(new InMemoryMobileAsyncPersister(), Collections.singletonList("durable"),
                Collections.singletonList(MobileAsyncPersister.class.getName()), true, null);
        connection = RestClientStandInTest.connectAsAlice(services, server.getPort());
    }

    @AfterClass
    public static void stop() {
        connection.close();
        platform.stop(null);
        server.stop();
    }

    /** A reliable call's listener, made by class name on each notice. */
    public static class Heard implements StateListener {
        static final List<Call.State> STATES = new CopyOnWriteArrayList<Call.State>();

        @Override
        public void onStateChanged(Call<?> c) {
            STATES.add(c.getState());
        }
    }

    @Test
    public void asyncCallReturnsTheLoggedInUser() throws Exception {
        final List<Call.State> heard = new CopyOnWriteArrayList<Call.State>();
        AsyncLoggedInUserController users = services.lookup(AsyncLoggedInUserController.class, "rest");

        Call<LoggedInUser> call = users.getLoggedInUser(AsyncCallOptions.create().setStateListener(
                new StateListener() {
                    @Override
                    public void onStateChanged(Call<?> c) {
                        heard.add(c.getState());
                    }
                }));

        assertEquals("alice", call.get(10, TimeUnit.SECONDS).getName());
        // The listener is told after the waiters are woken.
        for (int i = 0; i < 50 && heard.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList(Call.State.EXECUTED_HAS_RESULT), heard);
    }

    @Test
    public void reliableCallWaitsForItsConstraintAndItsListenerHearsEachState() throws Exception {
        CallManager calls = services.lookupFirst(CallManager.class);
        AsyncLoggedInUserController users = services.lookup(AsyncLoggedInUserController.class, "rest");

        Call<LoggedInUser> call = users.getLoggedInUser(ReliableCallOptions.create().setQueueName("gated")
                .setCallTimeout(30, TimeUnit.SECONDS).setConstraint(Gate.class).setStateListener(Heard.class));
        for (int i = 0; i < 50 && Heard.STATES.isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertFalse(call.isDone());
        assertEquals(call.getId(), calls.getAllPendingCalls().iterator().next().getId());
        assertEquals(Call.State.QUEUED, calls.getCall(call.getId()).getState());

        Gate.open = true;
        calls.run();
        assertEquals("alice", call.get(10, TimeUnit.SECONDS).getName());
        // The queue lets go of the call once its result is handed on.
        for (int i = 0; i < 50 && !calls.getAllPendingCalls().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(calls.getAllPendingCalls().isEmpty());
        assertEquals(Arrays.asList(Call.State.QUEUED, Call.State.EXECUTED_HAS_RESULT), Heard.STATES);
    }
}
