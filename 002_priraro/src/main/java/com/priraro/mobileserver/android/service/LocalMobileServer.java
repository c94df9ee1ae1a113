/*
 * Runs a local service that, on creation, starts a separate remote service if one resolves as an
 * enabled default in a specific package, and starts a background handler thread. Only a bind
 * naming this class gets a binder, which returns this service object. Start commands wait briefly
 * for init to finish, then are logged.
 */
package com.priraro.mobileserver.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;

import com.priraro.mobile.android.MagnetAndroidService;
import com.priraro.mobileserver.android.utils.logger.Log;

/**
 * Local mobile server service. Can be bound directly by its component name
 * and processes messages on a background handler thread.
 */
public class LocalMobileServer extends MagnetAndroidService {
    private static final String TAG = "LocalMobileServer";
    private static final boolean DO_LOG = true;
    
    private static final String HANDLER_THR_0 = "thr-handler-0";
    
    /**
     * Guards init and is the monitor onStartCommand waits on; mInitDone is set under it once init
     * ends, even if init threw.
     */
    private final Object mInitLock = new Object();
    private boolean mInitDone = false;
    
    private class ThreadMsgHandler extends Handler {
        public ThreadMsgHandler(Looper looper) {
            super(looper);
            // Registers on the queue of the thread constructing this handler, not the given
            // looper; returning false removes the idle handler after one call.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    Log.d(TAG, "queueIdle called");
                    return false;
                }
            });
        }
        
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage what=" + msg.what+ "arg1=" + msg.arg1 + ";" + "arg2=" + msg.arg2);
            try {
                switch(msg.what) {
                
                default: super.handleMessage(msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "exception when handling message. Message not processed; what=" + msg.what, e);
                stopSelf();
            } finally {
                // A positive arg1 is treated as a start id, so stopSelf(int) stops the service
                // only if that id is the latest start; the foreground notification is removed
                // after every message.
                if(msg.arg1 > 0) {
                    LocalMobileServer.this.stopSelf(msg.arg1);
                }
                LocalMobileServer.this.stopForeground(true);
            }
        }
    }

    /**
     * Returned from onBind so a caller in the same process can reach this service instance
     * directly.
     */
    public class LocalMobileDeviceBinder extends Binder implements LocalServiceInterface {
        public <T extends Service> T getLocalService() {
            return (T) LocalMobileServer.this;
        }
    }

    private final LocalMobileDeviceBinder mLocalInterface = new LocalMobileDeviceBinder();

    
    private HandlerThread mHandlerThread;
    private ThreadMsgHandler mMessageHandler;
    
    public IBinder onBind(Intent bindIntent) {
        Log.d(TAG, "onBind received");
        IBinder result = null;
        /*
         * Only a direct bind with a component naming this service gets the
         * local binder; any other bind intent gets null.
         */
        if ( null != bindIntent.getComponent()
                && getClass().getName().equals(bindIntent.getComponent().getClassName())) {
            Log.d(TAG, "direct bind with component");
            result = mLocalInterface;
        } else {
            Log.w(TAG, "ignoring unknonw bind intent:" + bindIntent);
        }
        return result;
    }

    private void init() {
        synchronized(mInitLock) {
            try {
                PackageManager pm= getPackageManager();
                Intent msIntent = new Intent("com.priraro.mobileserver.ACTION_REMOTE");
                IntentFilter filter = new IntentFilter();
                filter.addCategory("com.priraro.mobileserver.CATEGORY_REMOTE");
                ResolveInfo info = pm.resolveService(msIntent, 0);
                // The remote service is started only if the resolved match is the default, comes
                // from the named package and is enabled; a null match skips it.
                if ((null != info) && info.isDefault
                        && info.serviceInfo.packageName.equalsIgnoreCase("com.priraro.mobileserver.android")
                        && info.serviceInfo.enabled) {
                    startService(msIntent);
                }
                mHandlerThread = new HandlerThread(HANDLER_THR_0, Process.THREAD_PRIORITY_BACKGROUND);
                mHandlerThread.start();
                // getLooper blocks until the handler thread has created its looper, so the handler
                // can be built right after start.
                mMessageHandler = new ThreadMsgHandler(mHandlerThread.getLooper());
            } finally {
                // Set in finally so a failure above still marks init as done, letting
                // onStartCommand proceed.
                mInitDone = true;
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        if (null != mHandlerThread) {
            // quit stops the looper and drops messages still queued.
            mHandlerThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand intent=" + intent + ";flags=" + flags
                + ";startId=" + startId);
        if (!mInitDone) {
            synchronized (mInitLock) {
                try {
                    // Waits at most 5000 ms; the flag is rechecked below because the wait can end
                    // by timeout or interruption.
                    mInitLock.wait(5000);
                } catch (InterruptedException e) {
                    Log.w(TAG, "unexpected wait interrupted for init lock", e);
                }
            }            
        }
        if (!mInitDone) {
            Log.w(TAG, "initialization never finished; not handling commands");
        } else {
            handleCommand(intent, flags, startId);
        }
        // Asks the system to restart the service and redeliver the intent if the process is killed
        // first.
        return START_REDELIVER_INTENT;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "unbind; intent=" + intent);
        
        return super.onUnbind(intent);
    }
    
    /**
     * Only logs; a null intent is logged as a warning.
     */
    private void handleCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            Log.d(TAG, "intent=" + intent.getAction()+";startId=" + startId);
        } else {
            Log.w(TAG, "intent is null");
        }
    }
}
