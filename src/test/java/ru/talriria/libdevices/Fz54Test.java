/*
 * Checks the name-to-code lookups in Fz54 for bill, bill payment, item and item payment types. A
 * name not in the list, or null, gives -1. cash comes first among the keys of
 * CLOSE_BILL_PAY_TYPES.
 */
package ru.talriria.libdevices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Fz54Test {

    @Test
    public void resolvesNamesOfTheLawsLists() {
        assertEquals(0, Fz54.resolveBillType("income"));
        assertEquals(5, Fz54.resolveBillType("outcome_correction"));
        assertEquals(1, Fz54.resolveBillPayType("card"));
        assertEquals("cash", Fz54.CLOSE_BILL_PAY_TYPES.keySet().iterator().next());
        assertEquals(1, Fz54.resolveItemType("goods"));
        assertEquals(13, Fz54.resolveItemType("other"));
        assertEquals(4, Fz54.resolveItemPayType("complete"));
        // gift is not an item payment type, so -1 comes back.
        assertEquals(-1, Fz54.resolveItemPayType("gift"));
        assertEquals(-1, Fz54.resolveBillType(null));
    }
}
