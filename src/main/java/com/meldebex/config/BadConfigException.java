/*
 * Describes a config parse failure by section, location and reason, plus the offending text when
 * there is one. Every public constructor passes its values to the private one. The private
 * constructor builds the message from those values and keeps any cause for chaining.
 */
package com.meldebex.config;

import com.meldebex.util.NonNullForAll;

import androidx.annotation.Nullable;

/**
 * A config that fails to parse: which section and setting, why, and the offending text.
 */
@NonNullForAll
public class BadConfigException extends Exception {
    private final Section section;
    private final Location location;
    private final Reason reason;
    @Nullable private final CharSequence text;

    private BadConfigException(final Section section, final Location location, final Reason reason,
                               @Nullable final CharSequence text, @Nullable final Throwable cause) {
        // For example, section INTERFACE, location MTU, reason INVALID_NUMBER and text abc give
        // the message INTERFACE MTU: INVALID_NUMBER 'abc'; a null text drops the quoted part.
        super(section + " " + location + ": " + reason + (text != null ? " '" + text + "'" : ""), cause);
        this.section = section;
        this.location = location;
        this.reason = reason;
        this.text = text;
    }

    public BadConfigException(final Section section, final Location location, final Reason reason,
                              @Nullable final CharSequence text) {
        this(section, location, reason, text, null);
    }

    /**
     * Maps any ParseException to INVALID_VALUE, taking the text from the exception and keeping the
     * exception as the cause.
     */
    public BadConfigException(final Section section, final Location location, final ParseException cause) {
        this(section, location, Reason.INVALID_VALUE, cause.getText(), cause);
    }

    /**
     * Number failures become INVALID_NUMBER with the caller's raw text, and the
     * NumberFormatException is kept as the cause.
     */
    public BadConfigException(final Section section, final Location location, final String text,
                              final NumberFormatException cause) {
        this(section, location, Reason.INVALID_NUMBER, text, cause);
    }

    public Section getSection() {
        return section;
    }

    public Location getLocation() {
        return location;
    }

    public Reason getReason() {
        return reason;
    }

    @Nullable
    public CharSequence getText() {
        return text;
    }

    public enum Section {
        CONFIG, INTERFACE
    }

    public enum Location {
        TOP_LEVEL, USER_TYPE, USER_NAME, USER_PASSWORD, INCLUDED_APPLICATIONS, ADDRESS, ALLOWED_IPS,
        DNS, COUNTRY_CODE, ENABLE_INCLUDED, MTU
    }

    public enum Reason {
        UNKNOWN_SECTION, MISSING_SECTION, SYNTAX_ERROR, UNKNOWN_ATTRIBUTE, MISSING_ATTRIBUTE,
        INVALID_KEY, INVALID_VALUE, INVALID_NUMBER
    }
}
