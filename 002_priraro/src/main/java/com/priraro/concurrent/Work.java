/*
 * Read-only view of a tracked unit of work: its threads, executor, target, timing, running or
 * completed state, repeat count and throwable.
 */
package com.priraro.concurrent;

import java.util.concurrent.Executor;

public interface Work {

	Long getWorkId();

	Executor getExecutor();	
	
	Thread getSpawningThread();
	
	Thread getWorkThread();

	Object getWorkTarget();

	Object getWorkTargetDelegate();
	
	long getSpawnTime();
	
	Long getStartTime();

	Long getEndTime();

	boolean isCompleted();

	boolean isRunning();
	
	boolean isRepeatable();

	Long getRepeatCount();
	
	Throwable getThrowable();

}
