/*
 * Handle that reports a Work item's start thread and its completion outcome.
 */
package com.priraro.concurrent;

public interface WorkOwner {
    Work getWorkContext();
    WorkOwner started(Thread t);
    void completed(Throwable error);
}
