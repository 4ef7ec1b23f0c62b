/*
 * Parses hex strings of EMV TLV data with EmvTags.parseEmvTlv and compares the JSON text of the
 * result. Each primitive tag maps to its value and a description, and a constructed tag such as 70
 * maps to the tags inside it. Unknown tags get ??? as their description.
 */
package ru.talriria.devices.arcus2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talriria.util.Util;

@RunWith(RobolectricTestRunner.class)
public class EmvTagsTest {

    private static String parse(String hex) {
        // Util.hexStringToBytes accepts the spaced hex used in these tests.
        return EmvTags.parseEmvTlv(Util.hexStringToBytes(hex)).toString();
    }

    @Test
    public void parsesNestedTlvWithDescriptions() {
        // 9f02 amount, 70 holding 50 and the cp1251 TEXT 5f20, then the unknown c1
        assertEquals("{\"9f02\":[\"000000012345\",\"Amount, Authorised (Numeric)\"],"
                + "\"70\":{\"50\":[\"VISA\",\"Application Label\"],\"5f20\":[\"ИВАНОВ\",\"Cardholder Name\"]},"
                + "\"c1\":[\"ab\",\"???\"]}",
                parse("9f 02 06 00 00 00 01 23 45 70 0f 50 04 56 49 53 41 5f 20 06 c8 c2 c0 cd ce c2 c1 01 ab"));
    }

    @Test
    public void truncatedValueKeepsEntriesBeforeIt() {
        // 5a declares 8 bytes but only 2 follow, so it is dropped while the 50 before it is kept.
        assertEquals("{\"50\":[\"OK\",\"Application Label\"]}", parse("50 02 4f 4b 5a 08 12 34"));
    }

    @Test
    public void longLengthTakesItsFollowingBytes() {
        // an issuer key certificate of 144 bytes, its length in the two-byte form 81 90, then a PAN
        StringBuilder cert = new StringBuilder();
        // 0x90 is 144. After the certificate the parser goes on to 5a, so the long form took
        // exactly one length byte after 81.
        for (int i = 0; i < 144; i++) {
            cert.append("ab ");
        }
        assertEquals("{\"90\":[\"" + cert.toString().replace(" ", "") + "\",\"Issuer Public Key Certificate\"],"
                + "\"5a\":[\"4111\",\"Application Primary Account Number (PAN)\"]}",
                parse("90 81 90 " + cert + "5a 02 41 11"));
    }
}
