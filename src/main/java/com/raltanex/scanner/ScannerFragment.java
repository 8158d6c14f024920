/*
 * Dialog that runs a BLE scan from onStart until onStop or a pick, and lists each device found.
 * getInstance stores an optional service UUID, which onStart turns into a scan filter. Scan
 * results fill the parallel lists mDevices and mNames, and the adapter is rebuilt from them. A tap
 * uses the same index. Both a pick and a cancel are reported to the host activity taken in
 * onAttach.
 */
package com.raltanex.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Dialog that scans while it is shown and lists the devices found by name and address. A pick goes
 * to the host activity's {@link OnDeviceSelectedListener} and closes the dialog.
 */
public class ScannerFragment extends DialogFragment {

    private final static String PARAM_UUID = "param_uuid";

    /** Implemented by the activity that shows the dialog. */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device, String name);

        void onDialogCanceled();
    }

    private OnDeviceSelectedListener mListener;
    private ArrayAdapter<String> mAdapter;
    /**
     * mDevices and mNames keep the same length and order, so index i of each, and adapter row i,
     * refer to one device. A name may be null.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private final List<String> mNames = new ArrayList<>();
    private BluetoothLeScanner mScanner;

    /** @param uuid only devices advertising this service are listed; null lists every device. */
    public static ScannerFragment getInstance(UUID uuid) {
        final ScannerFragment fragment = new ScannerFragment();
        final Bundle args = new Bundle();
        if (uuid != null) args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity has to implement OnDeviceSelectedListener, or this cast throws on
        // attach.
        mListener = (OnDeviceSelectedListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.scanner_title)
                .setAdapter(mAdapter, (dialog, which) -> {
                    stopScan();
                    mListener.onDeviceSelected(mDevices.get(which), mNames.get(which));
                    dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or with Bluetooth off, mScanner stays null, nothing is scanned and the
        // list stays empty.
        mScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (mScanner == null) return;
        final ParcelUuid uuid = requireArguments().getParcelable(PARAM_UUID);
        // A null filter list scans every advertising device.
        final List<ScanFilter> filters = uuid == null ? null
                : Collections.singletonList(new ScanFilter.Builder().setServiceUuid(uuid).build());
        mScanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
    }

    @Override
    public void onStop() {
        stopScan();
        super.onStop();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onDialogCanceled();
    }

    private void stopScan() {
        if (mScanner == null) return;
        mScanner.stopScan(mScanCallback);
        // Clearing the field makes the later call from onStop, after a pick, do nothing.
        mScanner = null;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            final String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                    ? result.getScanRecord().getDeviceName() : device.getName();
            final int index = mDevices.indexOf(device);
            if (index >= 0) {
                // A device seen again changes its row only when it now has a different non-null
                // name; otherwise the list is not rebuilt.
                if (name == null || name.equals(mNames.get(index))) return;
                mNames.set(index, name);
            } else {
                mDevices.add(device);
                mNames.add(name);
            }
            // The rows are refilled from both lists in mDevices order. A null name shows as
            // not_available above the address.
            mAdapter.clear();
            for (int i = 0; i < mDevices.size(); i++) {
                mAdapter.add((mNames.get(i) != null ? mNames.get(i) : getString(R.string.not_available))
                        + "\n" + mDevices.get(i).getAddress());
            }
        }
    };
}
