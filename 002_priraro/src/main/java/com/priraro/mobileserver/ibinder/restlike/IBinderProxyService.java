package com.priraro.mobileserver.ibinder.restlike;

/**
 * Binder interface of the mobile server's REST proxy service, written as the AIDL compiler lays
 * out:
 * <pre>
 * interface IBinderProxyService {
 *   void execute(in DataParcel req, inout DataParcel resp);
 * }
 * </pre>
 */
public interface IBinderProxyService extends android.os.IInterface {
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IBinderProxyService {
    private static final java.lang.String DESCRIPTOR =
        "com.priraro.mobileserver.ibinder.restlike.IBinderProxyService";

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an IBinderProxyService interface, generating a proxy if needed.
     */
    public static IBinderProxyService asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IBinderProxyService))) {
        return ((IBinderProxyService) iin);
      }
      return new IBinderProxyService.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_execute: {
          data.enforceInterface(DESCRIPTOR);
          DataParcel _arg0;
          if ((0 != data.readInt())) {
            _arg0 = DataParcel.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          DataParcel _arg1;
          if ((0 != data.readInt())) {
            _arg1 = DataParcel.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.execute(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1 != null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IBinderProxyService {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void execute(DataParcel req, DataParcel resp) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((req != null)) {
            _data.writeInt(1);
            req.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          if ((resp != null)) {
            _data.writeInt(1);
            resp.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
          _reply.readException();
          if ((0 != _reply.readInt())) {
            resp.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    static final int TRANSACTION_execute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }

  public void execute(DataParcel req, DataParcel resp) throws android.os.RemoteException;
}
