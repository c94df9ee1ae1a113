package com.priraro.mobileserver.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priraro.mobileserver.android.utils.logger.Log;

/**
 * Binds to a local service and keeps a reference to it while it is connected.
 * The bound service must return a binder implementing {@link LocalServiceInterface}
 * from its onBind method.<br/>
 * Sample code:<br/>
 * <code>
 * public class MyService extends Service {
 *   public class MyServiceBinder extends Binder implements LocalServiceInterface {
 *     public <T extends Service> T getLocalService() {
 *       return (T)MyService.this;
 *     }
 *   }
 *
 *   private MyServiceBinder mBinder = new MyServiceBinder();
 *
 *   public IBinder onBind(Intent bindIntent) {
 *     return mBinder;
 *   }
 * }
 *
 * AndroidLocalServiceProvider provider =
 *     AndroidLocalServiceProvider.getInstance(context, MyService.class, MyService.MyServiceBinder.class);
 * </code>
 */
public class AndroidLocalServiceProvider {
    private static final String TAG = AndroidLocalServiceProvider.class.getSimpleName();

    private Context mContext;
    private Service mLocalService = null;
    private boolean mBound = false;
    private final Object mLocalServiceLock = new Object();
    private Class<? extends LocalServiceInterface> mBinderClazz;
    private Class<? extends Service> mServiceClazz; 

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName compName, IBinder service) {
            Log.d(TAG, "onServiceConnected; className=" + compName.getClassName());
            if (compName.getClassName().equals(mServiceClazz.getName())) {
                LocalServiceInterface binder = (LocalServiceInterface) service;
                synchronized (mLocalServiceLock) {
                    mLocalService = binder.getLocalService();
                }
            }
        }

        public void onServiceDisconnected(ComponentName compName) {
            if (compName.getClassName().equals(mServiceClazz.getName())) {
                synchronized (mLocalServiceLock) {
                    mLocalService = null;
                }
            }
        }
    };

    /**
     * Private constructor
     */
    private AndroidLocalServiceProvider() {

    }

    private void init() {
        boolean bound = mContext.bindService(new Intent(mContext, this.mServiceClazz), mConnection, Context.BIND_AUTO_CREATE);
        synchronized (mLocalServiceLock) {
            mBound = bound || mBound;
        }
    }

    public void reInit() {
        init();
    }

    /**
     * Creates an AndroidLocalServiceProvider and starts binding to the given service.
     * 
     * @return AndroidLocalServiceProvider instance
     */
    public static AndroidLocalServiceProvider getInstance(
            Context context,
            Class<? extends Service> serviceClazz,
            Class<? extends LocalServiceInterface> binderClazz) {
        AndroidLocalServiceProvider mgr = new AndroidLocalServiceProvider();
        mgr.mContext = context.getApplicationContext();
        mgr.mServiceClazz = serviceClazz;
        mgr.mBinderClazz = binderClazz;
        mgr.init();
        return mgr;
    }

    /**
     * Gets the service managed by ServiceConnection
     * 
     * @return service object of type <T>, or null if it's not bound
     */
    public <T extends Service> T getLocalService() {
        synchronized (mLocalServiceLock) {
            return (T) mLocalService;
        }
    }

    /**
     * Unbind the service.
     * 
     * This should be called in the client's onDestroy method.
     */
    public void unbindLocalService() {
        synchronized (mLocalServiceLock) {
            if ( mBound ) {
                mContext.unbindService(mConnection);
                mBound = false;
            }
            mLocalService = null;
        }
    }
}
