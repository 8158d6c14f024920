/*
 * Shows Bluetooth LE devices in a RecyclerView, one row per device with its name, MAC address and
 * signal strength, and hands a tapped device to a registered listener. The adapter owns its own
 * list. Every add and clear method changes that list and then calls notifyDataSetChanged, which
 * rebinds all visible rows instead of animating single changes.
 */
package com.raltanex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.clj.fastble.data.BleDevice;
import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MainViewHolder> {
    private List<BleDevice> list = new ArrayList<>();
    private OnItemClickListener listener;
    private Context context;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false gives the row the parent's layout params and leaves
        // attaching the row to RecyclerView.
        return new MainViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_ble_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MainViewHolder holder, int position) {
        final BleDevice device = list.get(position);
        holder.tvName.setText(device.getName());
        holder.tvAddress.setText(device.getMac());
        // The int is turned into text first because setText(int) would read it as a string
        // resource id.
        holder.tvStrength.setText(String.valueOf(device.getRssi()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still gets taps;
                // with none set, taps do nothing.
                if (listener != null) {
                    listener.onItemClick(device);
                }
            }
        });
    }

    public void clearDevices() {
        list.clear();
        notifyDataSetChanged();
    }

    public void addDevice(BleDevice bleDevice) {
        // Nothing checks whether the device is already in the list, so adding the same one twice
        // shows two rows.
        list.add(bleDevice);
        notifyDataSetChanged();
    }

    public void clearData() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces rather than appends: the list is emptied and then filled from the argument, so
     * later changes to the caller's list do not change what is shown. A null argument throws.
     */
    public void addDevice(List<BleDevice>scanResultList){
        list.clear();
        list.addAll(scanResultList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MainViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAddress;
        TextView tvStrength;

        public MainViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvStrength = itemView.findViewById(R.id.tvStrength);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(BleDevice device);
    }
}
