/*
 * Checks that IFptrService calls return each method's value in two cases. In the first, the caller
 * holds the Stub itself. In the second, the calls cross a Binder through the Proxy. One Stub with
 * fixed answers is the server, and a second Binder forwards every transaction to it, so arguments
 * and results are written to and read from Parcels. Every method is called once, covering the
 * string argument of processJson and both boolean results.
 */
package ru.obvonex.drivers10.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IFptrServiceTest {

    @Test
    public void callsReachServerInProcessAndThroughProxy() throws RemoteException {
        // Each method returns its own fixed string or boolean, so a reply taken from the wrong
        // transaction shows up as a wrong value below.
        IFptrService.Stub server = new IFptrService.Stub() {
            public String getServiceVersion() { return "service"; }
            public String getDriverVersion() { return "driver"; }
            public String processJson(String json) { return "done:" + json; }
            public String flashInternalFirmware() { return "flash"; }
            public String getInternalFirmwareConfigurationVersion() { return "config"; }
            public String getInternalFirmwareVersion() { return "firmware"; }
            public String getInternalFirmwareBootloaderVersion() { return "boot"; }
            public String getInternalFirmwareScriptsVersion() { return "scripts"; }
            public boolean isInBoot() { return true; }
            public boolean isUpdating() { return false; }
        };
        // Given the Stub itself, asInterface finds its local interface and returns that same
        // object, so in-process calls skip the Parcels.
        assertSame(server, IFptrService.Stub.asInterface(server));
        // No local interface, so asInterface gives the Proxy and every call goes through transact.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passes the code and the argument and reply Parcels unchanged to the Stub's
                // transact, which dispatches by code to the methods above and writes the result
                // into reply.
                return server.transact(code, data, reply, flags);
            }
        };
        IFptrService client = IFptrService.Stub.asInterface(remote);
        // The JSON text must come through the Parcel round trip unchanged; the server only
        // prefixes it with done:.
        assertEquals("done:{\"type\":\"openShift\"}", client.processJson("{\"type\":\"openShift\"}"));
        // Joining the seven string results in call order checks that each transaction code reaches
        // its own method.
        assertEquals("service driver flash config firmware boot scripts",
                String.join(" ", client.getServiceVersion(), client.getDriverVersion(),
                        client.flashInternalFirmware(), client.getInternalFirmwareConfigurationVersion(),
                        client.getInternalFirmwareVersion(), client.getInternalFirmwareBootloaderVersion(),
                        client.getInternalFirmwareScriptsVersion()));
        // The server gives true and false here, so each boolean result is told apart from the
        // other.
        assertTrue(client.isInBoot());
        assertFalse(client.isUpdating());
    }
}
