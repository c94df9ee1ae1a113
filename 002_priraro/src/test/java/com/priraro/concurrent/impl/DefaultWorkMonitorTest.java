package com.priraro.concurrent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.concurrent.CompletedWorkListener;
import com.priraro.concurrent.Work;
import com.priraro.concurrent.WorkOwner;

import java.lang.reflect.Field;
import java.util.Collections;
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
        DefaultWorkMonitor monitor = new DefaultWorkMonitor();
        // stands in for the kernel's field injection
        Field f = DefaultWorkMonitor.class.getDeclaredField("listeners");
        f.setAccessible(true);
        f.set(monitor, Collections.<Reference<CompletedWorkListener>>singletonList(
                new SimpleReference<CompletedWorkListener>(listener)));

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
    }
}
