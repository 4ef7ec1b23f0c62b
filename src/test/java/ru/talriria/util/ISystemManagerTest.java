/*
 * Checks that ISystemManager.isActive reaches a Stub server both in process and through a proxy
 * built on IModuleTest.remote.
 */
package ru.talriria.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISystemManagerTest {

    /**
     * The server reads this on each call, so changing it between calls shows that every answer is
     * fetched again.
     */
    private boolean mActive;

    @Test
    public void isActiveReachesServerInProcessAndThroughProxy() throws RemoteException {
        ISystemManager.Stub server = new ISystemManager.Stub() {
            public boolean isActive() {
                return mActive;
            }
        };
        assertSame(server, ISystemManager.Stub.asInterface(server));
        ISystemManager client = ISystemManager.Stub.asInterface(IModuleTest.remote(server));
        mActive = true;
        assertTrue(client.isActive());
        mActive = false;
        assertFalse(client.isActive());
    }
}
