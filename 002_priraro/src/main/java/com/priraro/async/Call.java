/*
 * A Future handle for one asynchronous call that adds an id, a token, a lifecycle state, a result
 * time, a cache flag and the failure throwable.
 */
package com.priraro.async;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface Call<R> extends Future<R> {

    enum State { QUEUED, TIMEDOUT, EXECUTING_NO_RESPONSE, EXECUTED_HAS_RESULT, CANCELLED, FAILED }

    String getId();

    String getToken();

    State getState();

    Date getResultTime();

    boolean isResultFromCache();

    Throwable getThrowable() throws InterruptedException, ExecutionException;

}
