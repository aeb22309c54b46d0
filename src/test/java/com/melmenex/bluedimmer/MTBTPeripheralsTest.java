/*
 * Checks MTBTPeripherals' file round trip under Robolectric. After one loaded entry is unmarked
 * and the rest are saved, a reload keeps only the paired ones. A file whose last record is cut
 * short loads only the complete record before it.
 */
package com.melmenex.bluedimmer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melmenex.bluedimmer.MTBTPeripheral.MTBTLinkStateTypes;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MTBTPeripheralsTest {

    @Test
    public void fileKeepsPairedEntriesAndWholeRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MTBTPeripherals peripherals = new MTBTPeripherals(context);
        peripherals.load();
        // Unmarking index 1 of the four loaded entries should leave three after the reload, with
        // the alias that was at index 2 now at index 1.
        peripherals.peripheralAtIndex(1).linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED;
        peripherals.savePaired();

        peripherals.load();
        assertEquals(3, peripherals.count());
        assertEquals("Demo - RGB", peripherals.peripheralAtIndex(1).alias);

        // The last record is cut short after its alias
        FileOutputStream out = context.openFileOutput("BlueDimmerDB", Context.MODE_PRIVATE);
        // After the version line comes one complete eleven-line record whose first line is empty,
        // then a second record that stops right after its alias.
        out.write("V1.00\n\nOne\n0\nMTBT_LINKSTATE_PAIRED\n0\n1\n0\n0\n0\n0\n49\n\nTwo\n".getBytes());
        out.close();
        peripherals.load();
        assertEquals(1, peripherals.count());
        assertEquals("One", peripherals.peripheralAtIndex(0).alias);
    }
}
