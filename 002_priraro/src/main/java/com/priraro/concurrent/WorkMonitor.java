package com.priraro.concurrent;

import com.priraro.inject.Contract;

import java.util.Map;
import java.util.Queue;

/**
 * Tracks work spawned from threads and which work is active or running.
 */
@Contract
public interface WorkMonitor {

    /**
     * new String makes a distinct instance, so this marker can be compared by identity without
     * matching an equal string passed as an executor.
     */
    static final Object NO_EXECUTOR = new String("<no-executor>");

    /**
     * Informs the work monitor that we are about to spawn one (or other) work
     * items from the existing/spawning thread
     *
     * @param executor
     * @param spawningThread
     * @param workTarget
     * @param workTargetDelegate
     */
    WorkOwner spawningWork(Object executor, Thread spawningThread, Object workTarget, Object workTargetDelegate, boolean repeatable);

    /**
     * Informs the work monitor that we are about to spawn one (or other) work
     * items from the existing/spawning thread
     *
     * @param thread
     * @param workTarget
     * @param executor
     */
    void spawningThread(Thread thread, Object workTarget, Object executor);

    Queue<Work> getActiveWorkQueue(boolean includeCompleted);

    Queue<Work> getActiveRunningWorkQueue();

    Map<Thread, Object> getActiveWorkers();

}
