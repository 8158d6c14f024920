/*
 * Bridges a launching intent and the DFU service. onCreate opens the device scanner, and the
 * scanner then calls either onDeviceSelected or onDialogCanceled, and both of these end the
 * activity. When a device is picked, the file, type, name and bond extras of the launching intent
 * are copied into a service intent along with the chosen device's address.
 */
package com.raltanex.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.raltanex.scanner.ScannerFragment;
import com.greendrivenew.R;

/**
 * Lets the user pick a device with the {@link ScannerFragment} and then starts the {@link DfuService}
 * with the file passed in the launching intent. Finishes right away if no file path was given.
 */
public class DfuInitiatorActivity extends AppCompatActivity implements ScannerFragment.OnDeviceSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"))
            finish();

        // A fresh start shows the scanner. After recreation the fragment manager brings back the
        // dialog it already holds, so showing it again would stack a second one.
        if (savedInstanceState == null) {
            final ScannerFragment dialog = ScannerFragment.getInstance(null /* uuid */);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onDeviceSelected(final BluetoothDevice device, final String name) {
        final Intent intent = getIntent();
        final String deviceName = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME");

        final String path = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH");
        final String initFilePath = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH");

        final String deviceAddress = device.getAddress();
        // The launching intent's name wins, then the name the scanner reported, then the
        // not_available string. For example, no extra and a null scanner name gives that string.
        final String deviceFinalName = deviceName != null ? deviceName : (name != null ? name : getString(R.string.not_available));
        final int fileType = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
        boolean keepBond = intent.getBooleanExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", false);

        final Intent service = new Intent(this, DfuService.class);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceAddress);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", deviceFinalName);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", fileType);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", path);

        // The init file is forwarded only when the caller supplied that extra, so otherwise the
        // service finds no such key.
        if (intent.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH")) {
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH", initFilePath);
        }

        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", keepBond);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU", true);

        startService(service);

        // The activity has nothing left to do once the service is started.
        finish();
    }

    @Override
    public void onDialogCanceled() {
        finish();
    }
}
