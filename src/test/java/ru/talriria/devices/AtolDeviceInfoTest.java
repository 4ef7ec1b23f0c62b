/*
 * Looks up device descriptions by model code through AtolDeviceInfo.getDeviceInfo and checks
 * fields of models 87 and 76. A code with no entry, here 1, gives null.
 */
package ru.talriria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtolDeviceInfoTest {

    @Test
    public void readsModelsFromAtolDevicesXml() {
        // Model 87 has bigFont 2, a cutter, stepsMm 8 and ofdLink 0, while 76 has ofdLink 1.
        AtolDeviceInfo info = AtolDeviceInfo.getDeviceInfo(87);
        assertEquals(2, info.bigFont);
        assertTrue(info.cutter);
        assertEquals(8, info.stepsMm);
        assertEquals(0, info.ofdLink);
        assertEquals(1, AtolDeviceInfo.getDeviceInfo(76).ofdLink);
        assertNull(AtolDeviceInfo.getDeviceInfo(1));
    }
}
