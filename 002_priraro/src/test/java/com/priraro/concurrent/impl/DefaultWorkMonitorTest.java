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

import java.util.List;
import java.util.concurrent.BlockingQueue;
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
}
