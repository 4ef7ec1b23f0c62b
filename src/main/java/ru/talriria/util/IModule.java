/*
 * Defines a four-call Binder interface for a module, with hand-written marshalling. Stub is the
 * service side: asInterface gives a local caller the Stub object itself, and gives a caller in
 * another process a Proxy. The Proxy packs the interface token and arguments into a Parcel, sends
 * them with the matching transaction code and unpacks the reply. onTransact on the Stub reverses
 * each step and calls the real method. Both sides must keep the same transaction codes, argument
 * order and value encoding for the calls to line up.
 */
package ru.talriria.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Module interface definition which provides mechanism for calling remote module services, such as AIDL
 */
public interface IModule extends IInterface {
    public static abstract class Stub extends Binder implements IModule {

        /**
         * The Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same value.
         */
        private static String DESCRIPTOR = "ru.talriria.util.IModule";

        /**
         * The Proxy and onTransact share these constants, so a peer in another process must use
         * the same numbering from FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getCategories = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_status = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getActions = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_command = FIRST_CALL_TRANSACTION + 3;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ...IModule interface,
         * generating a proxy if needed.
         */
        public static IModule asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IModule))) {
                return ((IModule) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Replies to a descriptor query with the descriptor, before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getCategories: {
                    data.enforceInterface(DESCRIPTOR);
                    List _result = this.getCategories();
                    // writeNoException must come before the result, because the Proxy calls
                    // readException first and reads the value only afterwards.
                    reply.writeNoException();
                    reply.writeList(_result);
                    return true;
                }
                case TRANSACTION_status: {
                    data.enforceInterface(DESCRIPTOR);
                    Map _result = this.status();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getActions: {
                    data.enforceInterface(DESCRIPTOR);
                    Map _result = this.getActions();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_command: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Arguments are read in the order the Proxy wrote them: the action string
                    // first, then the list, whose elements are loaded with this class's class
                    // loader.
                    _arg0 = data.readString();
                    List _arg1;
                    _arg1 = data.readArrayList(getClass().getClassLoader());
                    boolean _result = this.command(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IModule {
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

            public List getCategories() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so the reply Parcel is filled when
                    // transact returns.
                    mRemote.transact(Stub.TRANSACTION_getCategories, _data, _reply, 0);
                    // Throws if the reply carries an exception header instead of the no-exception
                    // marker, so the result is read only after a normal reply.
                    _reply.readException();
                    _result = _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    // Both Parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public Map status() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_status, _data, _reply, 0);
                    _reply.readException();
                    // The map the Stub wrote with writeMap is read back as a HashMap.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public Map getActions() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getActions, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean command(String _arg0, List _arg1) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(_arg0);
                    // The list is written after the string to match the read order in onTransact.
                    _data.writeList(_arg1);
                    mRemote.transact(Stub.TRANSACTION_command, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public List getCategories() throws RemoteException;

    public Map status() throws RemoteException;

    public Map getActions() throws RemoteException;

    /**
     * Execute the specified command
     */
    public boolean command(String action, List parms) throws RemoteException;
}
