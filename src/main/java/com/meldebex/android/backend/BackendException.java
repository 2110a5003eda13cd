package com.meldebex.android.backend;

import com.meldebex.util.NonNullForAll;

import java.util.Arrays;

/**
 * A backend failure with its reason and any numbers that describe it. No cause is set here, so
 * callers may add one with initCause.
 */
@NonNullForAll
public final class BackendException extends Exception {
    private final Reason reason;
    private final Object[] format;

    public BackendException(final Reason reason, final Object... format) {
        super(reason + (format.length > 0 ? " " + Arrays.toString(format) : ""));
        this.reason = reason;
        this.format = format;
    }

    public Reason getReason() {
        return reason;
    }

    public Object[] getFormat() {
        return format;
    }

    public enum Reason {
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN,
        TUN_CREATION_ERROR,
        GO_ACTIVATION_ERROR_CODE,
        TUNNEL_MISSING_CONFIG
    }
}
