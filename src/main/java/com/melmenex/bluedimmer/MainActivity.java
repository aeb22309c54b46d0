/*
 * Lists saved and scanned dimmers and shows the rotary knob's angle as a percentage for the
 * selected one. onCreate loads the stored entries, wires the list's tap and long-press handlers
 * and the knob listener, then asks for the Bluetooth permissions. Only when both are granted does
 * onRequestPermissionsResult start a BLE scan and the repeating scan period. The adapter is built
 * over the same list that MTBTPeripherals holds, so every add, remove or state change is followed
 * by notifyDataSetChanged.
 */
package com.melmenex.bluedimmer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.bluedimmer.MTBTPeripheral.MTBTComStateTypes;
import com.melmenex.bluedimmer.MTBTPeripheral.MTBTLinkStateTypes;

public class MainActivity extends Activity implements RotaryView.RotaryViewListener {

    /**
     * Milliseconds between the ends of scan periods, passed to postDelayed.
     */
    private static final int SCAN_PERIOD = 4000;
    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private MTBTPeripherals peripherals;
    private MTBTScanListAdapter scanListAdapter;
    private TextView textViewLevel;
    /**
     * Main-looper handler that reposts scanPeriod, so each period runs on the UI thread alongside
     * the adapter updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        peripherals = new MTBTPeripherals(this);
        peripherals.load();

        // The adapter gets the list reference itself, so entries added or removed through
        // peripherals show up after notifyDataSetChanged without building a new adapter.
        scanListAdapter = new MTBTScanListAdapter(this, R.layout.scan_list_row, peripherals.peripherals);
        ListView listView = findViewById(R.id.listViewScan);
        listView.setAdapter(scanListAdapter);

        // A tap selects the dimmer that the knob drives and pairs it; a long press forgets it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                peripherals.selectedPeripheral = position;
                MTBTPeripheral per = peripherals.peripheralAtIndex(position);
                // Only an entry not yet paired triggers a save, so repeat taps on a paired entry
                // skip savePaired.
                if (per.linkState != MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED) {
                    per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                    peripherals.savePaired();
                }
                scanListAdapter.notifyDataSetChanged();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes by list position, then saves; returning true consumes the long press, so
                // no click follows it.
                peripherals.removePeripheralAtIndex(position);
                peripherals.savePaired();
                scanListAdapter.notifyDataSetChanged();
                return true;
            }
        });

        textViewLevel = findViewById(R.id.textViewLevel);
        ((RotaryView) findViewById(R.id.rotaryView)).setKnobListener(this);

        // Request code 0; the result handler ignores the code and grantResults and rechecks each
        // permission itself.
        requestPermissions(PERMISSIONS, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single missing permission returns without scanning, and nothing here asks again.
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        manager.getAdapter().getBluetoothLeScanner().startScan(scanCallback);
        // Runs the first period at once rather than posting it, so it fires at scan start and then
        // every SCAN_PERIOD.
        scanPeriod.run();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Matching is by address: a known entry keeps its alias and saved fields and only gets
            // the fresh device, RSSI and online state, while an unknown address becomes a new
            // entry.
            MTBTPeripheral per = peripherals.peripheralWithAddress(result.getDevice().getAddress());
            if (per != null) {
                // A saved entry may have no device until a scan sees it, and onKnobChanged reads
                // the name from this device.
                per.peripheral = result.getDevice();
                per.rssi = result.getRssi();
                per.comState = MTBTComStateTypes.MTBT_COMSTATE_ONLINE;
            } else {
                peripherals.addPeripheralWith(result.getDevice(), result.getRssi(), MTBTComStateTypes.MTBT_COMSTATE_ONLINE);
            }
            scanListAdapter.notifyDataSetChanged();
        }
    };

    // Ends a scan period: entries not seen in it go offline, then the next period starts.
    private final Runnable scanPeriod = new Runnable() {
        @Override
        public void run() {
            // The list is redrawn only when isComStateChanged reports a change, and this check
            // must come before comStateCopy.
            if (peripherals.isComStateChanged())
                scanListAdapter.notifyDataSetChanged();
            peripherals.comStateCopy();
            // Reposts itself, so the period repeats every SCAN_PERIOD ms.
            handler.postDelayed(this, SCAN_PERIOD);
        }
    };

    @Override
    public void onKnobChanged(float angleDegree, boolean touched) {
        // With no current dimmer the label is left as it was.
        MTBTPeripheral per = peripherals.curPeripheral();
        if (per != null) {
            // An empty alias falls back to the device name, which needs per.peripheral to have
            // been set by a scan.
            String name = per.alias.length() > 0 ? per.alias : per.peripheral.getName();
            // Percentage of ANGLE_MAX, rounded; a quarter of ANGLE_MAX gives 25 %, three quarters
            // gives 75 %.
            textViewLevel.setText(name + ": " + Math.round(angleDegree / RotaryView.ANGLE_MAX * 100) + " %");
        }
    }
}
