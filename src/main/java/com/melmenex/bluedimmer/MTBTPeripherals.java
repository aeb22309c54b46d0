/*
 * Keeps the app's list of dimmer peripherals in memory and saves it to a private text file. load
 * rebuilds the list from that file. When the file is missing, it seeds four paired demo entries
 * and writes them out. savePaired writes back only paired entries, as a version header followed by
 * eleven lines per entry, in the order load reads them. selectedPeripheral indexes the same list
 * for curPeripheral. comStateCopy and isComStateChanged work as a pair: the first snapshots and
 * resets every communication state, and the second, after the states are updated, reports changes
 * and prunes offline unpaired entries.
 */
package com.melmenex.bluedimmer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.melmenex.bluedimmer.MTBTPeripheral.MTBTComStateTypes;
import com.melmenex.bluedimmer.MTBTPeripheral.MTBTLinkStateTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MTBTPeripherals {

    /**
     * Shared list that load, the index helpers and the com-state pair all change in place; it is
     * public, so outside code can change it too.
     */
    public ArrayList<MTBTPeripheral> peripherals;
    /**
     * Index used by curPeripheral; it starts at 0 and nothing here adjusts it when entries are
     * removed or the list is reloaded.
     */
    public int selectedPeripheral;

    private Context context;
    private static final String FILENAME = "BlueDimmerDB";
    private static final int READ_BLOCK_SIZE = 1024;

    public MTBTPeripherals(Context aContext) {
        peripherals = new ArrayList<MTBTPeripheral>(0);
        context = aContext;
    }

    public void load() {
        // Clearing first makes a reload replace the current list rather than append to it.
        peripherals.clear();
        System.gc();

        String s = "";
        try {
            File file = context.getFileStreamPath(FILENAME);
            if (file == null) {
                Log.d("MT", "File path error !");
            } else if (!file.exists()) {
                Log.d("MT", "File " + FILENAME + " not exist !");

                // No database yet: seed it with demo entries
                MTBTPeripheral per = new MTBTPeripheral();
                per.alias = "Demo - White";
                per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                per.outChannels = 1;
                per.footprint = 49;
                peripherals.add(per);

                per = new MTBTPeripheral();
                per.alias = "Demo - Tunable White";
                per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                per.outChannels = 2;
                per.footprint = 50;
                peripherals.add(per);

                per = new MTBTPeripheral();
                per.alias = "Demo - RGB";
                per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                per.outChannels = 3;
                per.footprint = 19;
                peripherals.add(per);

                per = new MTBTPeripheral();
                per.alias = "Demo - RGBW";
                per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                per.outChannels = 4;
                per.footprint = 19;
                peripherals.add(per);

                // Writes the demo entries out at once, so the next load finds the file and parses
                // them instead of seeding again.
                savePaired();
            } else {
                FileInputStream fin = context.openFileInput(FILENAME);
                InputStreamReader InputRead = new InputStreamReader(fin);
                char[] inputBuffer = new char[READ_BLOCK_SIZE];
                int charRead;

                // Appends up to 1024 chars per pass until read stops returning a positive count at
                // end of stream.
                while ((charRead = InputRead.read(inputBuffer)) > 0) {
                    s += String.copyValueOf(inputBuffer, 0, charRead);
                }
                InputRead.close();

                // Line 0 is the version header, then 11 lines per peripheral
                String[] DB = s.split("\n");
                // split drops trailing empty strings, so the final newline adds no record; a file
                // holding two peripherals has 23 lines and i takes the values 1 and 12. The header
                // line is skipped, not checked.
                for (int i = 1; i < DB.length; i += 11) {
                    MTBTPeripheral per = new MTBTPeripheral();

                    per.address = DB[i + 0];
                    per.alias =  DB[i + 1];
                    per.serialNum = Integer.parseInt(DB[i + 2]);
                    // Any text other than this exact name becomes NOTPAIRED.
                    if (DB[i + 3].equals("MTBT_LINKSTATE_PAIRED"))
                        per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED;
                    else
                        per.linkState = MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED;
                    per.modelType = Integer.parseInt(DB[i + 4]);
                    per.outChannels = Integer.parseInt(DB[i + 5]);
                    per.hwVersion = Integer.parseInt(DB[i + 6]);
                    per.UIDL = Integer.parseInt(DB[i + 7]);
                    per.UIDH = Integer.parseInt(DB[i + 8]);
                    per.dimmingCurve = Integer.parseInt(DB[i + 9]);
                    per.footprint = Integer.parseInt(DB[i + 10]);

                    peripherals.add(per);
                }

                Log.d("MT", "File read success !");
            }
        } catch (Exception e) {
            // Catches I/O failures and bad records alike: a non-numeric field or a record shorter
            // than 11 lines throws, and entries parsed before it stay in the list.
            Log.d("MT", "File read error !");
            e.printStackTrace();
        }
    }

    public void savePaired() {
        String strDB = "";
        strDB += "V1.00\n";

        for (MTBTPeripheral per : peripherals) {
            // Unpaired entries are left out, so they vanish from the file on the next save.
            if (per.linkState == MTBTLinkStateTypes.MTBT_LINKSTATE_PAIRED) {
                strDB += per.address + "\n";
                strDB += per.alias + "\n";
                strDB += per.serialNum + "\n";
                // Written in the enum's string form, which load compares against the text
                // MTBT_LINKSTATE_PAIRED.
                strDB += per.linkState + "\n";
                strDB += per.modelType + "\n";
                strDB += per.outChannels + "\n";
                strDB += per.hwVersion + "\n";
                strDB += per.UIDL + "\n";
                strDB += per.UIDH + "\n";
                strDB += per.dimmingCurve + "\n";
                strDB += per.footprint + "\n";
            }
        }

        try {
            // MODE_PRIVATE replaces the whole file, so the saved set is exactly the paired entries
            // now in the list.
            FileOutputStream fileout = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            outputWriter.write(strDB);
            outputWriter.close();

            Log.d("MT", "File write success !");
        } catch (Exception e) {
            Log.d("MT", "File write error !");
            e.printStackTrace();
        }
    }

    public void addPeripheralWith (BluetoothDevice nPeripheral, int nRSSI, MTBTComStateTypes nComState) {
        peripherals.add(new MTBTPeripheral(nPeripheral, nRSSI, nComState));
    }

    public void replacePeripheralAtIndex (int index, MTBTPeripheral nPeripheral) {
        // Indexes at or past the end are ignored instead of thrown on.
        if (index < peripherals.size())
            peripherals.set(index, nPeripheral);
    }

    public void removePeripheralAtIndex (int index) {
        if (index < peripherals.size())
            peripherals.remove(index);
    }

    public MTBTPeripheral peripheralAtIndex (int index) {
        // Returns null for an index at or past the end.
        if (index < peripherals.size())
            return peripherals.get(index);
        return null;
    }

    public MTBTPeripheral curPeripheral () {
        if (peripherals.size() > 0 && selectedPeripheral >= 0 && selectedPeripheral < peripherals.size()) {

            MTBTPeripheral peripheral = peripherals.get(selectedPeripheral);
            // An entry counts as current only if it has a BluetoothDevice or an empty address, so
            // a stored entry whose device has not been found again gives null.
            if (peripheral != null && (peripheral.peripheral != null || peripheral.address.length() < 1)) {

                return peripheral;
            }
        }
        return null;
    }

    public MTBTPeripheral peripheralWithAddress (String adr) {
        for (MTBTPeripheral peripheral : peripherals) {
            // Returns the first entry in list order whose address matches, or null if none does.
            if (peripheral.address.equals(adr)) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * Call before the states are refreshed: lastComState keeps the old value and every entry
     * starts offline, so only entries that get marked online again stay online.
     */
    public void comStateCopy () {
        for (MTBTPeripheral per : peripherals) {
            per.lastComState = per.comState;
            per.comState = MTBTComStateTypes.MTBT_COMSTATE_OFFLINE;
        }
    }

    public Boolean isComStateChanged () {
        Boolean changed = false;

        // i advances only when nothing is removed, because remove shifts the next entry into slot
        // i. With entries A (offline, unpaired) then B, A is removed and B is then checked at i =
        // 0.
        for (int i = 0; i < peripherals.size(); ) {
            MTBTPeripheral per = peripherals.get(i);

            if (per.lastComState != per.comState)
                changed = true;

            Log.d("MT", "i,com,link:" + i + " " + per.comState + " " + per.linkState);

            // Offline unpaired entries are dropped, and a drop counts as a change even when the
            // state matches the snapshot.
            if (per.comState == MTBTComStateTypes.MTBT_COMSTATE_OFFLINE &&
                    per.linkState == MTBTLinkStateTypes.MTBT_LINKSTATE_NOTPAIRED) {
                peripherals.remove(i);
                changed = true;
            } else {
                i++;
            }
        }

        return changed;
    }

    public int count () {
        return peripherals.size();
    }
}
