package com.priraro.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.ManagedServices;
import com.priraro.inject.Dynamic;

/**
 * A handler thread that starts managed services once its looper is prepared.
 */
@Dynamic
public class MagnetHandlerThread extends HandlerThread {

    private Context mContext;
    private Handler mHandler;

    private Handler.Callback mCallback;
    private ManagedServices mServices;
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    /**
     * Constructs a MagnetHandlerThread.
     *
     * @param context  The calling context
     * @param name     The thread's name
     * @param callback Implementation of the handleMessage method
     */
    public MagnetHandlerThread(Context context, String name, Handler.Callback callback) {
        super(name);
        // Only the application context is kept, so the thread never holds on to the caller's
        // shorter-lived context; a null context fails here.
        this.mContext = context.getApplicationContext();
        this.mCallback = callback;
        Integration.init();
    }

    /**
     * Constructs a MagnetHandlerThread.
     *
     * @param context  The calling context
     * @param name     The thread's name
     * @param priority The thread's priority
     * @param callback Implementation of the handleMessage method
     */
    public MagnetHandlerThread(Context context, String name, int priority, Handler.Callback callback) {
        super(name, priority);
        this.mContext = context.getApplicationContext();
        this.mCallback = callback;
        Integration.init();
    }

    /**
     * Access to the start-thread managed {@link Handler} instance (blocking)
     *
     * @return The {@link Handler} instance.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            // mCallback is the monitor shared with onLooperPrepared, so it must be non-null. The
            // caller blocks until the looper thread publishes the handler. An interrupt does not
            // end the wait; the thread's interrupt status is restored once the handler exists.
            synchronized (mCallback) {
                boolean interrupted = false;
                while (mHandler == null) {
                    try {
                        mCallback.wait();
                    } catch (InterruptedException ie) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return mHandler;
    }

    @Override
    public boolean quit() {
        // Services are stopped on the calling thread before the looper is asked to quit.
        if (mServices != null) {
            Integration.stop(mServices, mContext, selfReg);
            mServices = null;
        }

        return super.quit();
    }

    @Override
    protected void onLooperPrepared() {
        if (mContext != null) {
            assert null == mServices;
            // Services start on this thread once its looper exists, before the handler is
            // published to waiters.
            mServices = Integration.start(this, mContext, null, selfReg,
                    true);
        }
        // Creating the handler here binds it to this thread's looper; waiters are woken only after
        // it is assigned.
        mHandler = new Handler(mCallback);
        synchronized (mCallback) {
            mCallback.notifyAll();
        }
    }
}
