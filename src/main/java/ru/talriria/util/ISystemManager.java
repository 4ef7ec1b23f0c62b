/*
 * Defines a single-call Binder interface that reports whether a manager is active, using the same
 * Stub and Proxy layout. asInterface hands back the local Stub when the binder is in this process
 * and a Proxy otherwise. The Proxy's isActive sends TRANSACTION_isActive and reads the Stub's int
 * reply as a boolean.
 */
package ru.talriria.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Module interface definition which informs about activity status
 */
public interface ISystemManager extends IInterface {
    public static abstract class Stub extends Binder implements ISystemManager {

        /**
         * Used as the interface token on both sides; enforceInterface in onTransact rejects a
         * Parcel whose token differs.
         */
        private static String DESCRIPTOR = "ru.talriria.util.ISystemManager";

        static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISystemManager interface,
         * generating a proxy if needed.
         */
        public static ISystemManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local match skips parceling and calls isActive on the object directly.
            if (((iin != null) && (iin instanceof ISystemManager))) {
                return ((ISystemManager) iin);
            }
            return new ISystemManager.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Lets a remote caller ask which interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isActive();
                    reply.writeNoException();
                    // Encoded as 1 or 0; the Proxy reads any non-zero int as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISystemManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean isActive() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the remote isActive returns, since flag 0 requests a two-way
                    // call.
                    mRemote.transact(Stub.TRANSACTION_isActive, _data, _reply, 0);
                    // Throws if the remote side recorded an exception, so the int is read only
                    // after a normal reply.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    // Recycled in finally so the pooled Parcels are returned on every path.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * @return true if the manager is active
     */
    public boolean isActive() throws RemoteException;
}
