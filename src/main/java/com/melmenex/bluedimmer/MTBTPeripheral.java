/*
 * Holds one dimmer entry as a mutable record: the scanned BluetoothDevice, its address, a user
 * alias, saved hardware fields, pairing state, signal strength and two com-state fields. Every
 * field is public, and the activity and scan code read and write them directly; both com states
 * start offline and the link state starts not paired.
 */
package com.melmenex.bluedimmer;

import android.bluetooth.BluetoothDevice;

public class MTBTPeripheral {

    public enum MTBTComStateTypes {
        MTBT_COMSTATE_OFFLINE,
        MTBT_COMSTATE_ONLINE
    }

    public enum MTBTLinkStateTypes {
        MTBT_LINKSTATE_NOTPAIRED,
        MTBT_LINKSTATE_PAIRED
    }

    public BluetoothDevice peripheral;
    public String address = "";
    public String alias = "";
    public int serialNum;
    public MTBTLinkStateTypes linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED;
    public int modelType;
    public int outChannels;
    public int hwVersion;
    public int UIDL;
    public int UIDH;
    public int dimmingCurve;
    public int footprint;
    public int rssi;
    public MTBTComStateTypes comState = MTBTComStateTypes.MTBT_COMSTATE_OFFLINE;
    public MTBTComStateTypes lastComState = MTBTComStateTypes.MTBT_COMSTATE_OFFLINE;

    public MTBTPeripheral() {
    }

    /**
     * Reads the address from the device, so nPeripheral must not be null; alias stays empty and
     * linkState stays not paired.
     */
    public MTBTPeripheral(BluetoothDevice nPeripheral, int nRSSI, MTBTComStateTypes nComState) {
        peripheral = nPeripheral;
        address = nPeripheral.getAddress();
        rssi = nRSSI;
        comState = nComState;
    }
}
