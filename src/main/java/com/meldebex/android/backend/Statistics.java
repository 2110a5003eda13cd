/*
 * Records its creation time on the elapsed-realtime clock; isStale reports true once more than 900
 * milliseconds have passed.
 */
package com.meldebex.android.backend;

import android.os.SystemClock;

import com.meldebex.util.NonNullForAll;

@NonNullForAll
public class Statistics {
    private long lastTouched = SystemClock.elapsedRealtime();

    Statistics() {
    }

    public boolean isStale() {
        return (SystemClock.elapsedRealtime() - lastTouched) > 900;
    }

}
