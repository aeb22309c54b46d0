/*
 * Binds peripherals to list rows that show a name and an RSSI number, coloured by communication
 * and pairing state. getView hands off to getViewOptimize. That method inflates a row only when no
 * recycled view is given, and caches the row's two TextViews in a ViewHolder stored as the view's
 * tag.
 */
package com.melmenex.bluedimmer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MTBTScanListAdapter extends ArrayAdapter<MTBTPeripheral> {
    private int tvResourceId = 0;

    public MTBTScanListAdapter(Context context, int textViewResourceId, List<MTBTPeripheral> objects) {
        super(context, textViewResourceId, objects);
        // The same id is inflated as the row layout, so it must name a layout that contains
        // textViewName and textViewNumber.
        tvResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewOptimize(position, convertView, parent);
    }

    public View getViewOptimize(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(tvResourceId, null);

            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.textViewName);
            viewHolder.rssi = view.findViewById(R.id.textViewNumber);
            view.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder, which saves the findViewById lookups.
            viewHolder = (ViewHolder) view.getTag();
        }

        MTBTPeripheral item = getItem(position);

        // The name falls back from the alias to the Bluetooth device name, and then to the fixed
        // text bluedimm when no device is set.
        if (item.alias.length() > 0) {
            viewHolder.name.setText(item.alias);
        } else {
            if (item.peripheral != null) {
                viewHolder.name.setText(item.peripheral.getName());
            } else {
                viewHolder.name.setText("bluedimm");
            }
        }

        viewHolder.rssi.setText(Integer.toString(item.rssi));

        // Offline greys both fields. Online unpaired shows a black name and online paired a blue
        // one. Other states set only the RSSI colour, so the name keeps whatever colour the view
        // last had.
        switch (item.comState) {
            case MTBT_COMSTATE_OFFLINE:
                viewHolder.name.setTextColor(Color.rgb(140, 140, 140));
                viewHolder.rssi.setTextColor(Color.rgb(140, 140, 140));
                break;
            case MTBT_COMSTATE_ONLINE:
                switch (item.linkState) {
                    case MTBT_LINKSTATE_NOTPAIRED:
                        viewHolder.name.setTextColor(Color.BLACK);
                        viewHolder.rssi.setTextColor(Color.rgb(140, 140, 140));
                        break;
                    case MTBT_LINKSTATE_PAIRED:
                        viewHolder.name.setTextColor(Color.BLUE);
                        viewHolder.rssi.setTextColor(Color.rgb(140, 140, 140));
                        break;
                    default:
                        viewHolder.rssi.setTextColor(Color.rgb(140, 140, 140));
                        break;
                }
                break;
            default:
                viewHolder.rssi.setTextColor(Color.rgb(140, 140, 140));
                break;
        }

        return view;
    }

    private class ViewHolder {
        public TextView name;
        public TextView rssi;
    }
}
