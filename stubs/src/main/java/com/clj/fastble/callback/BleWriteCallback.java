// Stand-in for the FastBle library (com.clj.fastble), which no registry serves; written from the app's calls.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Write progress, on the main thread: one success per packet sent (current counts from 1 to total). */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
