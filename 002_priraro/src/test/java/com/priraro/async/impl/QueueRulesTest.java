package com.priraro.async.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priraro.async.AsyncCallOptions;
import com.priraro.async.AsyncController;
import com.priraro.async.Call;
import com.priraro.async.CallManager;
import com.priraro.async.Constraint;
import com.priraro.async.Options;
import com.priraro.async.spi.AsyncManager;
import com.priraro.async.spi.AsyncRequest;
import com.priraro.common.PlatformRuntimeIOException;
import com.priraro.common.api.SupportedTargets;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.spi.Controller;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queue rules of the async manager, with a local controller started by the kernel.
 */
public class QueueRulesTest {

    public interface EchoController extends Controller {
        String echo(String s);
    }

    /** The async face of the echo controller, as an app writes one. */
    @SupportedTargets(EchoController.class)
    public interface AsyncEchoController extends AsyncController<EchoController> {
        Call<String> echo(String s, Options options);
    }

    /** Fails with a local I/O error as many times as asked, then echoes; counts its invocations. */
    public static class EchoImpl implements EchoController {
        static final AtomicInteger localFailures = new AtomicInteger();
        static final AtomicInteger invocations = new AtomicInteger();

        @Override
        public String echo(String s) {
            invocations.incrementAndGet();
            if (localFailures.getAndDecrement() > 0) {
                throw new PlatformRuntimeIOException("no network", null, true);
            }
            return "echo:" + s;
        }
    }

    /** Adds no method of its own: echo is inherited. */
    public interface LoudEchoController extends EchoController {
    }

    public static class LoudEchoImpl implements LoudEchoController {
        @Override
        public String echo(String s) {
            return "loud:" + s;
        }
    }

    /** A constraint the test opens and closes. */
    public static class Gate implements Constraint {
        static volatile boolean open;

        @Override
        public boolean isAllowed() {
            return open;
        }
    }

    private static ManagedServices platform;
    private static AsyncManager mgr;
    private static CallManager calls;

    @BeforeClass
    public static void startKernel() {
        // The async manager takes its persisters and connection manager when made: start a platform
        // of our own even if an earlier test left one running.
        for (ManagedServices left; null != (left = ManagedServices.resume());) {
            left.stop(null);
        }
        platform = ManagedServices.start(null, null);
        NanoServices services = NanoServices.getGlobalInstance();
        services.register(new EchoImpl(), Collections.singletonList("local"),
                Collections.singletonList(EchoController.class.getName()), true, null);
        services.register(new LoudEchoImpl(), Collections.singletonList("local"),
                Collections.singletonList(LoudEchoController.class.getName()), true, null);
        // Online: the echo controller is local, no connection service is involved.
        services.register(new ConnectionManager() {
            @Override
            public boolean isOnline() {
                return true;
            }
        }, null, null, Collections.singleton(ConnectionManager.class.getName()), null, true, 10, false, null);
        mgr = services.lookupFirst(AsyncManager.class);
        calls = services.lookupFirst(CallManager.class);
    }

    @AfterClass
    public static void stopKernel() {
        platform.stop(null);
    }

    @Before
    public void setUp() {
        Gate.open = false;
        EchoImpl.localFailures.set(0);
    }

    private AsyncRequest echo(String arg, String queue, AsyncManager.Options opts) {
        EchoController rec = mgr.prepare(EchoController.class, "local");
        rec.echo(arg);
        return mgr.enqueue(rec, opts.queueName(queue).constraint(Gate.class)
                .reliableCaching(false).acceptCachedValue(false));
    }

    private AsyncRequest echo(String arg, String queue) {
        return echo(arg, queue, mgr.createOptions());
    }

    /** Waits until the queue has no pending calls, waking its loop each time. */
    private void awaitDrained(String queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!calls.getAllPendingCalls(queue).isEmpty() && System.currentTimeMillis() < end) {
            calls.run();
            Thread.sleep(100);
        }
    }

    @Test
    public void blockedQueueRunsInOrderOnceTheConstraintAllows() throws Exception {
        AsyncRequest a = echo("a", "blocked");
        AsyncRequest b = echo("b", "blocked");
        Thread.sleep(300);

        assertEquals(2, calls.getAllPendingCalls("blocked").size());
        assertFalse(a.isDone());

        Gate.open = true;
        awaitDrained("blocked");
        assertEquals("echo:a", a.get(5, TimeUnit.SECONDS));
        assertEquals("echo:b", b.get(5, TimeUnit.SECONDS));
        assertTrue(a.getResultTime().getTime() <= b.getResultTime().getTime());
    }

    @Test(timeout = 5000)
    public void waitShorterThanAMillisecondTimesOut() throws Exception {
        AsyncRequest w = echo("w", "waiting");
        try {
            w.get(500, TimeUnit.MICROSECONDS);
            fail("the call is still queued");
        } catch (TimeoutException expected) {
        } finally {
            calls.cancelAllPendingCalls("waiting");
        }
    }

    @Test
    public void inheritedMethodIsRecordedAndPlayedBack() throws Exception {
        Gate.open = true;
        EchoController rec = mgr.prepare(LoudEchoController.class, "local");
        rec.echo("i");
        AsyncRequest r = mgr.enqueue(rec, mgr.createOptions().queueName("inherited").constraint(Gate.class)
                .reliableCaching(false).acceptCachedValue(false));

        assertEquals("loud:i", r.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledCallsLeaveTheQueue() throws Exception {
        AsyncRequest c = echo("c", "cancelled");

        calls.cancelAllPendingCalls("cancelled");

        assertTrue(c.isCancelled());
        assertEquals(Call.State.CANCELLED, c.getState());
        assertTrue(calls.getAllPendingCalls("cancelled").isEmpty());
    }

    @Test
    public void expiredCallTimesOutWithoutRunning() throws Exception {
        AsyncRequest t = echo("t", "expiring",
                mgr.createOptions().requestTimeout(200L, TimeUnit.MILLISECONDS));
        Thread.sleep(400);
        Gate.open = true;

        awaitDrained("expiring");
        assertTrue(calls.getAllPendingCalls("expiring").isEmpty());
        assertEquals(Call.State.TIMEDOUT, t.getState());
    }

    @Test
    public void localFailureIsRetried() throws Exception {
        EchoImpl.localFailures.set(1);
        Gate.open = true;

        AsyncRequest r = echo("r", "retrying");

        awaitDrained("retrying");
        assertEquals("echo:r", r.get(5, TimeUnit.SECONDS));
        assertEquals(-1, EchoImpl.localFailures.get());
    }

    @Test
    public void cachedResultIsServedWithinItsAgeUntilTheCacheIsCleared() throws Exception {
        AsyncEchoController async = NanoServices.getGlobalInstance().lookup(AsyncEchoController.class, "local");
        EchoImpl.invocations.set(0);

        assertEquals("echo:k", async.echo("k", cacheForAMinute()).get(5, TimeUnit.SECONDS));
        assertEquals("echo:k", async.echo("k", cacheForAMinute()).get(5, TimeUnit.SECONDS));
        assertEquals(1, EchoImpl.invocations.get());

        calls.clearCache();
        assertEquals("echo:k", async.echo("k", cacheForAMinute()).get(5, TimeUnit.SECONDS));
        assertEquals(2, EchoImpl.invocations.get());
    }

    private static AsyncCallOptions cacheForAMinute() {
        return AsyncCallOptions.create().setCacheAge(1, TimeUnit.MINUTES, false);
    }
}
