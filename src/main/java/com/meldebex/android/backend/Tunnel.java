package com.meldebex.android.backend;

import com.meldebex.util.NonNullForAll;

/**
 * The tunnel's run state as GoBackend reports it.
 */
@NonNullForAll
public interface Tunnel {
    enum State {
        DOWN, TOGGLE, UP
    }
}
