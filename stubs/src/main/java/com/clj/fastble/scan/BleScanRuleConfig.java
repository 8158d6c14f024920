// Stand-in for the FastBle library (com.clj.fastble), which no registry serves; written from the app's calls.
package com.clj.fastble.scan;

/** Scan rule: how long a scan runs before it stops by itself. */
public class BleScanRuleConfig {

    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
