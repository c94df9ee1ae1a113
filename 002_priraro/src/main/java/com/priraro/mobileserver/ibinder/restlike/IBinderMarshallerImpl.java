/*
 * Sends a request that has already been written to a file across Android's binder to a proxy
 * service in the mobile-server app, and returns the file that service writes the response into.
 * The first execute call binds to the service and blocks until onServiceConnected marks the
 * connection live and wakes it. Later calls reuse that binding until onServiceDisconnected clears
 * it. Connect, disconnect and permission-failure events go to each listener in the static
 * sConnListeners list, which all instances share.
 */
package com.priraro.mobileserver.ibinder.restlike;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.Utils;
import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.connection.restlike.AbstractHeader;
import com.priraro.connection.restlike.Response;
import com.priraro.core.NanoServices;
import com.priraro.mobileserver.ibinder.restlike.impl.ConnectionListener;
import com.priraro.rest.client.impl.ApacheRestConnectionServiceImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IBinderMarshallerImpl implements IBinderMarshaller {

  private static final String TAG = IBinderMarshallerImpl.class.getSimpleName();

  /**
   * Copied from the DEBUG entry of Environment on each bind; when true, connection events and
   * every line of each response file are logged.
   */
  private boolean mDebug = false;
  /**
   * Null until bindService looks up the application context; unbindService and the response temp
   * file in execute both need it set.
   */
  private Context mContext;
  private IBinderProxyService mRemoteProxyService = null;
  /**
   * Read by bindService to decide whether to bind and when to stop waiting; it is written on the
   * binder callback thread, so the wait loop rechecks it under the mSvcConn monitor.
   */
  private boolean mIsBound;

  /**
   * Static, so the listeners are shared by every instance and are notified in list order.
   */
  protected static List<ConnectionListener> sConnListeners = new ArrayList<ConnectionListener>();

  public IBinderMarshallerImpl() {
    this.mIsBound = false;
    this.mContext = null;
  }

  @Inject
  protected Reference<ApacheRestConnectionServiceImpl> apacheRestConnectionSvcRef;

  /**
   * Defines callbacks for service binding, passed to bindService()
   */
  private ServiceConnection mSvcConn = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (mDebug) {
        Log.d(TAG, "onServiceConnected() name=" + name + ", binder=" + service);
      }
      // A null binder means this client has no access to the Mobile Server service.
      if (service == null) {
        throw new SecurityException("No access to Mobile Server");
      }

      // asInterface turns the raw binder into the typed proxy, so the later execute calls on it
      // become remote calls.
      IBinderProxyService proxySvc = IBinderProxyService.Stub.asInterface(service);
      try {
        // mIsBound is set before the listeners run, so the waiting bindService loop ends even when
        // a listener throws SecurityException; that failure is then reported through onFailure
        // with NO_PERMISSION, and the binding is dropped.
        mRemoteProxyService = proxySvc;
        mIsBound = true;
        for (ConnectionListener listener : sConnListeners) {
          listener.onConnected(mContext);
        }
      } catch (SecurityException ex) {
        if (mDebug) {
          Log.w(TAG, "Caught SecuityException", ex);
        }
        notifySecurityException(ex);
        unbindService();
      }

      // Inside this anonymous class, this is mSvcConn, the same monitor bindService waits on, so
      // notifyAll wakes the caller blocked in its wait loop.
      synchronized (this) {
        notifyAll();
      }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
      if (mDebug) {
        Log.d(TAG, "onServiceDisconnected() name=" + name + ", mRemoteProxyService=" +
            mRemoteProxyService);
      }
      // Listeners hear of a disconnect only when a service had been connected; clearing mIsBound
      // makes the next execute bind again.
      if (mRemoteProxyService != null) {
        mRemoteProxyService = null;
        mIsBound = false;
        for (ConnectionListener listener : sConnListeners) {
          listener.onDisconnected(mContext);
        }
      }
    }
  };


  /**
   * Request in file:
   * <pre>
   * method
   * url
   * headerCount
   * [headers]
   * content-type
   * content-length
   * [content]
   * </pre>
   *
   *
   */
  @Override
  public File execute(File request) {
    try {
      // Must run first, because it sets mContext and mRemoteProxyService, and both are used below.
      bindService();

      //Wrap the request file in a parcel
      DataParcel requestParcel = new DataParcel(request, "message/http", true);

      //Response out file
      File responseFile = File.createTempFile("ibinder-resp-", null, mContext.getCacheDir());
      // Passing false for ownerOnly makes the file writable by all users, so the proxy service,
      // which runs in another app, can write the response into it.
      responseFile.setWritable(true, false);
      DataParcel responseParcel = new DataParcel(responseFile, false);

      // Blocking binder call that hands the service both parcels; the response is then read back
      // from responseParcel's file.
      mRemoteProxyService.execute(requestParcel, responseParcel);

      //dump the response content
      if (mDebug) {
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new FileReader(responseFile));
          String curLine = null;
          Log.d(TAG, "execute(): reading response: ");
          while ((curLine = reader.readLine()) != null) {
            Log.d(TAG, "execute():   " + curLine);
          }
        } finally {
          if (reader != null) {
            reader.close();
          }
        }
      }
      // The caller owns the returned file; IBinderOutHandler's FileResponse deletes it when
      // closed.
      return responseParcel.getFile();
    } catch (Exception e) {
      Log.e(TAG, "execute(): Exception caught: ", e);
      throw new IllegalStateException(e);
    }
  }


  /**
   * Synchronized on the marshaller so that concurrent callers bind only once; the others block
   * here until the first has seen the connection come up, then find mIsBound true and return.
   */
  private synchronized void bindService() {
    if (!mIsBound) {
      Environment cfg = Environment.getInstance();
      Boolean envDebugValue = (Boolean) cfg.getVal("DEBUG");
      if (envDebugValue != null) {
        mDebug = envDebugValue.booleanValue();
      }

      // Bind to the proxy service
      Intent intent = new Intent(IBinderProxyService.class.getName());
      // a service intent must be explicit (API 21+): the proxy is in the mobile-server app
      intent.setPackage("com.priraro.mobileserver.android");
      // Binding through the application context keeps the binding from being tied to a
      // shorter-lived component context.
      mContext = NanoServices.getGlobalInstance().lookupFirst(Context.class)
          .getApplicationContext();
      final boolean bounded = mContext.bindService(intent, mSvcConn, Context.BIND_AUTO_CREATE);

      Log.d(TAG, "iBinder is bounded? " + bounded + ", mIsBound=" + mIsBound);
      // A false result means the service could not be found or bound; no callback will come, so
      // waiting would hang.
      if (!bounded) {
        throw new IllegalStateException("Unable to bind to " + IBinderProxyService.class.getName());
      }
      // The check and the wait share the mSvcConn monitor that onServiceConnected notifies under,
      // so a connection arriving between them is not missed; the loop repeats after any wake-up
      // that did not set mIsBound.
      do {
        synchronized (mSvcConn) {
          try {
            if (!mIsBound) {
              mSvcConn.wait();
            }
          } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            Log.w(TAG, "bindService() interrupted");
            throw new IllegalStateException(e);
          }
        }
      } while (!mIsBound);
    }
  }

  /**
   * Requires an earlier bindService, which sets mContext.
   */
  protected void unbindService() {
    mContext.unbindService(mSvcConn);
  }

  /*
   * Reports a SecurityException to all registered connection listeners.
   */
  private void notifySecurityException(SecurityException e) {
    // Each listener gets the NO_PERMISSION code and the exception's message, which may be null.
    for (ConnectionListener clistener : sConnListeners) {
      clistener.onFailure(mContext, ConnectionListener.NO_PERMISSION, e.getMessage());
    }
  }


  private class ParcelResponse implements Response {

    private Integer responseCode;
    private String responseLine;
    private List<AbstractHeader> headers;
    private String contentType;
    private FileInputStream fis;
    private final DataParcel mResponse;
    private boolean isInitComplete = false;

    private ParcelResponse(final DataParcel response) {
      super();
      this.mResponse = response;
      initHeaders();

      this.responseCode = response.getMetaData().getInt("status");
      this.responseLine = response.getMetaData().getString("status-msg");
      this.contentType = response.getMimeType();
    }

    private void initHeaders() {
      this.headers = new ArrayList<AbstractHeader>();
      Bundle meta = mResponse.getMetaData();
      Set<String> headerNames = meta.keySet();
      for (String headerName : headerNames) {
        headers.add(new AbstractHeader(headerName, "" + meta.get(headerName)) {
        });
      }
    }

    @Override
    public String toString() {
      return responseLine + " " + responseCode;
    }

    protected synchronized void init() {
      if (!isInitComplete) {
        consumeContent();
        try {

          this.fis = new FileInputStream(mResponse.getFile());
          isInitComplete = true;
        } catch (IOException cause) {
          if (null != this.fis) {
            try {
              this.fis.close();
            } catch (IOException ex2) {
              // ignore exception, original exception is important
            }
          }
          throw new PlatformRuntimeException(cause);
        }
      }
    }

    @Override
    public synchronized void close() throws IOException {
      if (null != fis) {
        fis.close();
        fis = null;
      }
      mResponse.close();
    }

    @Override
    public int getStatusCode() {
      init();
      return responseCode.intValue();
    }

    @Override
    public String getStatusReasonPhrase() {
      init();
      return responseLine;
    }

    @Override
    public List<AbstractHeader> getAllHeaders() {
      return Collections.unmodifiableList(headers);
    }

    @Override
    public String getFirstHeaderAsString(final String name) {
      init();
      for (AbstractHeader h : headers) {
        if (Utils.eq(name, h.getName())) {
          return h.getValue();
        }
      }
      return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(final Class<? extends T> clazz) throws IOException {
      init();
      if (clazz == String.class) {
        InputStream is = getEntityContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        while (-1 != (ch = is.read())) {
          baos.write(ch);
        }
        return (T) baos.toString();
      }

      ApacheRestConnectionServiceImpl apacheRestConnectionSvc =
          apacheRestConnectionSvcRef.get();
      assert null != apacheRestConnectionSvc;

      return apacheRestConnectionSvc
          .unwrap(contentType, getEntityContent(), clazz);
    }

    @Override
    public synchronized void consumeContent() {
      if (null != fis) {
        try {
          fis.close();
        } catch (IOException ex) {
          throw new PlatformRuntimeException(ex);
        } finally {
          this.fis = null;
          this.responseCode = null;
        }
      }
    }

    @Override
    public InputStream getEntityContent() throws IOException {
      init();
      return this.fis;
    }

    @Override
    public boolean hasContent() {
      return fis != null;
    }
  }

  private void dumpFile(final File file) throws IOException {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String line = null;
      while ((line = reader.readLine()) != null) {
        Log.d(TAG, "dumpFile(): " + line);
      }
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

}
