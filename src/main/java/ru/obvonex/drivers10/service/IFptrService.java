/*
 * Declares a Binder contract of ten calls: eight return strings, two return booleans, and only
 * processJson takes an argument. A caller turns an IBinder into the interface through
 * Stub.asInterface and gets either the in-process object or a Proxy. Each Proxy method writes the
 * descriptor token and any argument into a Parcel and sends it under a fixed transaction code. It
 * then reads back an exception marker followed by the result. On the receiving side
 * Stub.onTransact matches the code, checks the token and calls the method a concrete subclass
 * supplies, writing the outcome in the order the Proxy reads it.
 */
package ru.obvonex.drivers10.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFptrService extends IInterface
{
  public String getServiceVersion()
    throws RemoteException;

  public String getDriverVersion()
    throws RemoteException;

  /**
   * The only call with an argument: the proxy writes json as a string after the token, and the
   * stub reads it back before calling the implementation.
   */
  public String processJson(String json)
    throws RemoteException;

  public String flashInternalFirmware()
    throws RemoteException;

  public String getInternalFirmwareConfigurationVersion()
    throws RemoteException;

  public String getInternalFirmwareVersion()
    throws RemoteException;

  public String getInternalFirmwareBootloaderVersion()
    throws RemoteException;

  public String getInternalFirmwareScriptsVersion()
    throws RemoteException;

  /**
   * Booleans travel as an int, 1 for true and 0 for false, and the proxy reads any non-zero value
   * as true.
   */
  public boolean isInBoot()
    throws RemoteException;

  public boolean isUpdating()
    throws RemoteException;

  /**
   * Server base: a subclass implements the ten methods, and onTransact turns incoming Parcels into
   * calls on them.
   */
  public static abstract class Stub extends Binder
    implements IFptrService
  {
    /**
     * Written as the interface token by every proxy call and checked by enforceInterface on the
     * stub side.
     */
    private static final String DESCRIPTOR = "ru.obvonex.drivers10.service.IFptrService";
    /**
     * Both ends must use identical codes, since onTransact dispatches purely on this number;
     * processJson holds 1 and the rest run 2 to 10, so renumbering any of them breaks callers that
     * use other numbers.
     */
    static final int TRANSACTION_getServiceVersion = 2;
    static final int TRANSACTION_getDriverVersion = 3;
    static final int TRANSACTION_processJson = 1;
    static final int TRANSACTION_flashInternalFirmware = 4;
    static final int TRANSACTION_getInternalFirmwareConfigurationVersion = 5;
    static final int TRANSACTION_getInternalFirmwareVersion = 6;
    static final int TRANSACTION_getInternalFirmwareBootloaderVersion = 7;
    static final int TRANSACTION_getInternalFirmwareScriptsVersion = 8;
    static final int TRANSACTION_isInBoot = 9;
    static final int TRANSACTION_isUpdating = 10;

    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can find
      // it when caller and service share a process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IFptrService asInterface(IBinder obj)
    {
      // A null binder yields null rather than a Proxy wrapping nothing.
      if (obj == null)
        return null;
      // In the same process the binder returns the Stub itself, so calls go straight to the
      // implementation with no Parcel marshalling; otherwise a Proxy wraps the remote binder.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IFptrService)))
        return (IFptrService)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Every case returns except isUpdating, which leaves the switch and is handled by the code
      // after it.
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // Answers the framework's descriptor query, with no token check.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_processJson:
        // enforceInterface throws SecurityException when the caller's token does not match
        // DESCRIPTOR, so mismatched clients never reach the implementation.
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _result = processJson(_arg0);
        // writeNoException must come before the result, because the proxy calls readException
        // first and only then reads the value.
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      case TRANSACTION_getServiceVersion:
        data.enforceInterface(DESCRIPTOR);
        String _result2 = getServiceVersion();
        reply.writeNoException();
        reply.writeString(_result2);
        return true;
      case TRANSACTION_getDriverVersion:
        data.enforceInterface(DESCRIPTOR);
        String _result3 = getDriverVersion();
        reply.writeNoException();
        reply.writeString(_result3);
        return true;
      case TRANSACTION_flashInternalFirmware:
        data.enforceInterface(DESCRIPTOR);
        String _result4 = flashInternalFirmware();
        reply.writeNoException();
        reply.writeString(_result4);
        return true;
      case TRANSACTION_getInternalFirmwareConfigurationVersion:
        data.enforceInterface(DESCRIPTOR);
        String _result5 = getInternalFirmwareConfigurationVersion();
        reply.writeNoException();
        reply.writeString(_result5);
        return true;
      case TRANSACTION_getInternalFirmwareVersion:
        data.enforceInterface(DESCRIPTOR);
        String _result6 = getInternalFirmwareVersion();
        reply.writeNoException();
        reply.writeString(_result6);
        return true;
      case TRANSACTION_getInternalFirmwareBootloaderVersion:
        data.enforceInterface(DESCRIPTOR);
        String _result7 = getInternalFirmwareBootloaderVersion();
        reply.writeNoException();
        reply.writeString(_result7);
        return true;
      case TRANSACTION_getInternalFirmwareScriptsVersion:
        data.enforceInterface(DESCRIPTOR);
        String _result8 = getInternalFirmwareScriptsVersion();
        reply.writeNoException();
        reply.writeString(_result8);
        return true;
      case TRANSACTION_isInBoot:
        data.enforceInterface(DESCRIPTOR);
        boolean _result9 = isInBoot();
        reply.writeNoException();
        // Encodes true as 1 and false as 0, matching the proxy's readInt() != 0.
        reply.writeInt(_result9 ? 1 : 0);
        return true;
      case TRANSACTION_isUpdating:
      }
      // Reached only for code 10, since every other path through the switch has already returned.
      data.enforceInterface(DESCRIPTOR);
      boolean _result10 = isUpdating();
      reply.writeNoException();
      reply.writeInt(_result10 ? 1 : 0);
      return true;
    }

    /**
     * Client side: each method packs one call into a Parcel, sends it to the remote binder and
     * unpacks the reply.
     */
    private static class Proxy
      implements IFptrService
    {
      /**
       * Receives every transaction; asBinder returns it, so the proxy can be handed on as a
       * binder.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public String processJson(String json)
        throws RemoteException
      {
        // Both Parcels come from the platform pool and are recycled in finally, so they go back
        // even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(json);
          // Flags 0 make this a blocking two-way call: the thread waits until the service has
          // filled _reply.
          this.mRemote.transact(TRANSACTION_processJson, _data, _reply, 0);
          // Rethrows an exception the service side recorded before any result is read; on success
          // it consumes the marker written by writeNoException.
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getServiceVersion()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getServiceVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getDriverVersion()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getDriverVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String flashInternalFirmware()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_flashInternalFirmware, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getInternalFirmwareConfigurationVersion()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getInternalFirmwareConfigurationVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getInternalFirmwareVersion()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getInternalFirmwareVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getInternalFirmwareBootloaderVersion()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getInternalFirmwareBootloaderVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getInternalFirmwareScriptsVersion()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getInternalFirmwareScriptsVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public boolean isInBoot()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isInBoot, _data, _reply, 0);
          _reply.readException();
          // Any non-zero int is read as true, matching the 1 or 0 written by onTransact.
          return _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }

      public boolean isUpdating()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_isUpdating, _data, _reply, 0);
          _reply.readException();
          return _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
