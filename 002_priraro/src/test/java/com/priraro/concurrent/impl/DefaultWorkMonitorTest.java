package com.priraro.concurrent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.priraro.concurrent.CompletedWorkListener;
import com.priraro.concurrent.Work;
import com.priraro.concurrent.WorkMonitor;
import com.priraro.concurrent.WorkOwner;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DefaultWorkMonitorTest {

    @Test
    public void completedWorkIsReportedToListeners() throws Exception {
        final BlockingQueue<List<Work>> batches = new LinkedBlockingQueue<List<Work>>();
        CompletedWorkListener listener = new CompletedWorkListener() {
            @Override
            public void onCompleted(List<Work> completed) {
                batches.add(completed);
            }
        };
        // the kernel makes the monitor, enabled by its system property, and injects the listeners
        System.setProperty(WorkMonitorProvider.ENABLED_TAG, "true");
        ManagedServices platform = ManagedServices.start(null, null);
        try {
            NanoServices.getGlobalInstance().register(listener);
            WorkMonitor monitor = NanoServices.getGlobalInstance().lookupFirst(WorkMonitor.class);

            Runnable target = new Runnable() {
                @Override
                public void run() {
                }
            };
            Thread me = Thread.currentThread();
            WorkOwner owner = monitor.spawningWork("exec", me, target, null, false);
            assertEquals(1, monitor.getActiveWorkQueue(false).size());

            owner.started(me).completed(null);

            List<Work> batch = batches.poll(5, TimeUnit.SECONDS);
            assertEquals(1, batch.size());
            assertSame(target, batch.get(0).getWorkTarget());
            assertTrue(batch.get(0).isCompleted());
            assertTrue(monitor.getActiveWorkQueue(true).isEmpty());
        } finally {
            platform.stop(null);
            System.clearProperty(WorkMonitorProvider.ENABLED_TAG);
        }
    }

    @Test
    public void invokeAllOnAMonitoredExecutorReturnsFinishedWork() throws Exception {
        System.setProperty(WorkMonitorProvider.ENABLED_TAG, "true");
        ManagedServices platform = ManagedServices.start(null, null);
        try {
            ExecutorService es = NanoServices.getGlobalInstance().lookup(ExecutorService.class, "multi");
            Callable<Integer> slow = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    Thread.sleep(200);
                    return 7;
                }
            };

            List<Future<Integer>> results = es.invokeAll(Arrays.asList(slow, slow));

            assertEquals(2, results.size());
            for (Future<Integer> f : results) {
                assertTrue(f.isDone());
                assertEquals(Integer.valueOf(7), f.get(0, TimeUnit.SECONDS));
            }
        } finally {
            platform.stop(null);
            System.clearProperty(WorkMonitorProvider.ENABLED_TAG);
        }
    }
}
