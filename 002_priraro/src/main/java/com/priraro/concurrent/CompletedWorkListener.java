package com.priraro.concurrent;

import com.priraro.inject.Contract;

import java.util.List;

/**
 * Interface to be implemented by those interested in completed threads
 */
@Contract
public interface CompletedWorkListener {
	/**
	 * Receives a batch of Work items that have finished.
	 */
	void onCompleted( List<Work> completedThreads ); 
}
