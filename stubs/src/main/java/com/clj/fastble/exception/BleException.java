// Stand-in for the FastBle library (com.clj.fastble), which no registry serves; written from the app's calls.
package com.clj.fastble.exception;

/** Why a connect, notify or write failed; handed to the failure callbacks. */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
