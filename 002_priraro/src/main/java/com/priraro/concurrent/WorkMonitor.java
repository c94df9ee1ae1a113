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
     * @param workTarget
     * @param spawningThread
     * @param workTargetDelegate
     */
    WorkOwner spawningWork(Object workTarget, Thread spawningThread, Object workTargetDelegate, Object executor, boolean repeatable);

    /**
     * Informs the work monitor that we are about to spawn one (or other) work
     * items from the existing/spawning thread
     *
     * @param thread
     * @param workTarget
     * @param workTargetDelegate
     */
    void spawningThread(Thread thread, Object workTarget, Object workTargetDelegate);

    Queue<Work> getActiveWorkQueue(boolean includeCompleted);

    Queue<Work> getActiveRunningWorkQueue();

    Map<Thread, Object> getActiveWorkers();

}
