// Stand-in for the FastBle library (com.clj.fastble), which no registry serves; written from the app's calls.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Scan progress, on the main thread: start, each new device once, then all devices found. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
