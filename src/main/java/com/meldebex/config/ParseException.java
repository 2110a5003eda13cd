/*
 * Checked exception for text that could not be parsed; it records the type being parsed and the
 * offending text alongside the usual message and cause.
 */
package com.meldebex.config;

import com.meldebex.util.NonNullForAll;

@NonNullForAll
public class ParseException extends Exception {//自定义异常


    private final Class<?> parsingClass;
    private final CharSequence text;


    /**
     * The shorter constructors pass null for whichever of message and cause they omit.
     * InetNetwork.parse, for instance, reports a non-numeric prefix with Integer.class and that
     * text only.
     */
    public ParseException(final Class<?> parsingClass, final CharSequence text, final String message, final Throwable cause) {
        super(message, cause);
        this.parsingClass = parsingClass;
        this.text = text;
    }


    public ParseException(final Class<?> parsingClass, final CharSequence text, final String message) {
        this(parsingClass, text, message, null);
    }


    public ParseException(final Class<?> parsingClass, final CharSequence text, final Throwable cause) {
        this(parsingClass, text, null, cause);
    }


    public ParseException(final Class<?> parsingClass, final CharSequence text) {
        this(parsingClass, text, null, null);
    }


    public Class<?> getParsingClass() {
        return parsingClass;
    }


    public CharSequence getText() {
        return text;
    }
}
