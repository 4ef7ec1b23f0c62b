/*
 * Checks that an IModule server built from its Stub answers getCategories, status, getActions and
 * command in the same way whether it is called directly or over a binder. The remote helper wraps
 * the server in a plain Binder that has no local interface. That makes asInterface return a proxy,
 * which marshals each call through Parcels. The test then compares what the client receives with
 * what the server returned and recorded.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IModuleTest {

    /** A binder with no local interface that passes each call on to stub.transact. */
    static IBinder remote(Binder stub) {
        // The outer Binder never has an interface attached, so queryLocalInterface on it finds
        // nothing and callers are pushed onto the proxy path; ISystemManagerTest reuses this
        // helper.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsReachServerInProcessAndThroughProxy() throws RemoteException {
        Map<String, Object> status = new HashMap<>();
        status.put("state", "ready");
        status.put("count", 2);
        Map<String, Object> actions = Collections.singletonMap("openDay", "Open day");
        // A fixed-size list of two nulls that the server overwrites with the last action and its
        // parameters, so the test can see what arrived after unmarshalling.
        List<Object> got = Arrays.asList(new Object[2]);
        IModule.Stub server = new IModule.Stub() {
            public List getCategories() {
                return Arrays.asList("fiscal", "printer");
            }
            public Map status() {
                return status;
            }
            public Map getActions() {
                return actions;
            }
            public boolean command(String action, List parms) {
                got.set(0, action);
                got.set(1, parms);
                return "openDay".equals(action);
            }
        };
        // An in-process lookup must hand back the very same object, not a proxy.
        assertSame(server, IModule.Stub.asInterface(server));
        IModule client = IModule.Stub.asInterface(remote(server));
        assertNotSame(server, client);
        assertEquals(Arrays.asList("fiscal", "printer"), client.getCategories());
        assertEquals(status, client.status());
        assertEquals(actions, client.getActions());
        assertTrue(client.command("openDay", Arrays.asList(1, "x")));
        // The parameter list must come back equal, with its mixed Integer and String items.
        assertEquals(Arrays.asList("openDay", Arrays.asList(1, "x")), got);
        // An unknown action gives false but still reaches the server, as the recorded name shows.
        assertFalse(client.command("closeDay", Collections.emptyList()));
        assertEquals("closeDay", got.get(0));
    }
}
