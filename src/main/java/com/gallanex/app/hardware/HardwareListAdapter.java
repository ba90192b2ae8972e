/*
 * Binds Hardware entries to rows of the hardware_item layout, putting each entry's name and
 * description into the row's two text views. A click on a row passes only that entry's id to the
 * HardwareView given at construction, through onHardwareItemClick.
 */
package com.gallanex.app.hardware;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallanex.app.camera360.R;
import com.gallanex.app.hardware.model.Hardware;

import java.util.List;

/**
 * Shows one hardware entry per row; a tap on a row hands the entry's id to the view.
 */
public class HardwareListAdapter extends ArrayAdapter<Hardware> {
    private HardwareView hardwareView;

    public HardwareListAdapter(Context context, List<Hardware> items, HardwareView hardwareView) {
        super(context, R.layout.hardware_item, items);
        this.hardwareView = hardwareView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.hardware_item, parent, false);
        }
        final Hardware hardware = getItem(position);
        ((TextView) convertView.findViewById(R.id.hardwareTitleText)).setText(hardware.getName());
        ((TextView) convertView.findViewById(R.id.hardwareDescText)).setText(hardware.getDescription());
        // The listener is set again on every bind because a recycled row still carries the
        // listener of the entry it showed before. The final hardware captured here decides which
        // id a click reports.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hardwareView.onHardwareItemClick(hardware.getId());
            }
        });
        return convertView;
    }
}
