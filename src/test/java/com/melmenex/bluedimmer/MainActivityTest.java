/*
 * Drives MainActivity under Robolectric. Helpers start the activity, grant the permissions and
 * fetch the registered scan callback, feed it a fake result, read rows through the adapter, tap
 * entries and drag the knob. The tests cover the four demo dimmers seeded on first start, row
 * colours by state, adding and updating scanned entries and dropping unseen unpaired ones, pairing
 * and forgetting with the saved file, and the level label. A file written by one start in a test
 * is read back by later starts and by fresh MTBTPeripherals objects.
 */
package com.melmenex.bluedimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.bluedimmer.MTBTPeripheral.MTBTComStateTypes;
import com.melmenex.bluedimmer.MTBTPeripheral.MTBTLinkStateTypes;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Colour expected for an offline row's name and for the RSSI text of an unpaired online row.
     */
    private static final int GREY = Color.rgb(140, 140, 140);

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Grants the Bluetooth permissions and answers the request as the system would.
    private ScanCallback startScan(MainActivity activity) {
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // The activity rechecks checkSelfPermission rather than reading grantResults, so the grant
        // above is what lets the scan start.
        activity.onRequestPermissionsResult(0, permissions, new int[] {0, 0});
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The activity calls startScan once, so the first registered callback is its scanCallback.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private void scan(ScanCallback callback, int rssi) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Every call reports the same address, so a second call updates that entry instead of
        // adding another.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Hall dimmer");
        callback.onScanResult(0, new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    private ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listViewScan);
    }

    private TextView row(MainActivity activity, int position, int id) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private void tap(MainActivity activity, int position) {
        // A null view still reaches the activity's click listener, which uses only the position.
        list(activity).performItemClick(null, position, position);
    }

    private void dragRightOfCentre(MainActivity activity) {
        View knob = activity.findViewById(R.id.rotaryView);
        // A single move 40 px right of the centre at its height; the tests expect this to read as
        // 75 %.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                knob.getWidth() / 2f + 40, knob.getHeight() / 2f, 0));
    }

    private String level(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewLevel)).getText().toString();
    }

    @Test
    public void startShowsTheDemoDimmersAndTheKnob() {
        MainActivity activity = start();

        // Four demo entries are listed, and the level text stays empty until the knob moves with a
        // selection.
        assertEquals(4, list(activity).getCount());
        assertEquals("Demo - White", row(activity, 0, R.id.textViewName).getText().toString());
        assertTrue(activity.findViewById(R.id.rotaryView) instanceof RotaryView);
        assertEquals("", level(activity));
    }

    @Test
    public void firstStartSeedsTheFileThatLaterStartsReadBack() {
        start();
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("BlueDimmerDB").exists());

        MTBTPeripherals later = new MTBTPeripherals(RuntimeEnvironment.getApplication());
        later.load();

        String[] aliases = {"Demo - White", "Demo - Tunable White", "Demo - RGB", "Demo - RGBW"};
        int[] footprints = {49, 50, 19, 19};
        assertEquals(4, later.count());
        for (int i = 0; i < 4; i++) {
            MTBTPeripheral per = later.peripheralAtIndex(i);
            assertEquals(aliases[i], per.alias);
            assertEquals(i + 1, per.outChannels);
            assertEquals(footprints[i], per.footprint);
            assertEquals(MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED, per.linkState);
        }
    }

    @Test
    public void rowsShowNameAndRssiColouredByState() {
        MainActivity activity = start();
        // Loaded entries start offline, so the first name is grey before any scan.
        assertEquals(GREY, row(activity, 0, R.id.textViewName).getCurrentTextColor());

        scan(startScan(activity), -55);
        // The scanned dimmer is appended after the four demo entries, at position 4.
        TextView name = row(activity, 4, R.id.textViewName);
        assertEquals("Hall dimmer", name.getText().toString());
        assertEquals(Color.BLACK, name.getCurrentTextColor());
        TextView rssi = row(activity, 4, R.id.textViewNumber);
        assertEquals("-55", rssi.getText().toString());
        // While unpaired its name is black and its RSSI grey; the tap below pairs it and turns the
        // name blue.
        assertEquals(GREY, rssi.getCurrentTextColor());

        tap(activity, 4);
        assertEquals(Color.BLUE, row(activity, 4, R.id.textViewName).getCurrentTextColor());
    }

    @Test
    public void scanAddsUpdatesAndDropsUnseenUnpairedEntries() {
        MainActivity activity = start();
        ScanCallback callback = startScan(activity);

        scan(callback, -55);
        assertEquals(5, list(activity).getCount());
        scan(callback, -40);
        assertEquals(5, list(activity).getCount());
        assertEquals("-40", row(activity, 4, R.id.textViewNumber).getText().toString());

        // One period with the result, then one without it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Idling ten seconds fires the periods due at four and eight seconds: the unpaired scanned
        // entry is dropped, while the paired demo entries stay listed but offline.
        assertEquals(4, list(activity).getCount());
        MTBTPeripheral demo = (MTBTPeripheral) list(activity).getItemAtPosition(0);
        assertEquals(MTBTComStateTypes.MTBT_COMSTATE_OFFLINE, demo.comState);
    }

    @Test
    public void tapPairsSelectsAndSavesAndLongPressForgets() {
        MainActivity activity = start();
        scan(startScan(activity), -55);

        tap(activity, 4);
        dragRightOfCentre(activity);
        assertEquals("Hall dimmer: 75 %", level(activity));
        // A fresh MTBTPeripherals reads the file, showing that the tap saved the newly paired
        // scanned entry at index 4.
        MTBTPeripherals saved = new MTBTPeripherals(activity);
        saved.load();
        assertEquals(ADDRESS, saved.peripheralAtIndex(4).address);

        ListView list = list(activity);
        // A long press at position 0 removes the first demo entry and resaves, so the list goes
        // from five to four and the file's first alias becomes the second demo's.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(4, list.getCount());
        saved.load();
        assertEquals(4, saved.count());
        assertEquals("Demo - Tunable White", saved.peripheralAtIndex(0).alias);
    }

    @Test
    public void knobShowsTheSelectedDimmersLevel() {
        MainActivity activity = start();
        // Tapping a demo entry that is already paired only selects it.
        tap(activity, 0);
        dragRightOfCentre(activity);
        assertEquals("Demo - White: 75 %", level(activity));
        ((RotaryView) activity.findViewById(R.id.rotaryView)).setAngle(90);
        // The label also changes after setAngle, so a set angle reaches the listener as well as a
        // drag.
        assertEquals("Demo - White: 25 %", level(activity));

        // A saved dimmer that this scan has not seen has no device: nothing is shown for it.
        scan(startScan(activity), -55);
        tap(activity, 4);
        // The restart reads the file saved by the tap on the first activity, so position 4 is the
        // same dimmer, but no scan has seen it in this start.
        MainActivity restarted = start();
        tap(restarted, 4);
        dragRightOfCentre(restarted);
        assertEquals("", level(restarted));
    }
}
