// Stand-in for the FastBle library (com.clj.fastble), which no registry serves; written from the app's calls.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Notification events of one characteristic, on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
