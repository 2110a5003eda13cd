package com.meldebex.config;

import com.meldebex.util.NonNullForAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One "Key = Value" line of a config section, and the comma lists its values use.
 */
@NonNullForAll
public final class Attribute {
    private final String key;
    private final String value;

    private Attribute(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Splits at the first '='; key and value are trimmed. A line without '=' gives empty.
     */
    public static Optional<Attribute> parse(final CharSequence line) {
        final String text = line.toString();
        final int equals = text.indexOf('=');
        if (equals < 0)
            return Optional.empty();
        return Optional.of(new Attribute(text.substring(0, equals).trim(), text.substring(equals + 1).trim()));
    }

    public static String join(final Iterable<?> values) {
        final StringBuilder sb = new StringBuilder();
        for (final Object value : values) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * A comma list with blanks trimmed and empty entries dropped.
     */
    public static String[] split(final CharSequence value) {
        final List<String> parts = new ArrayList<>();
        for (final String part : value.toString().split(",")) {
            final String trimmed = part.trim();
            if (!trimmed.isEmpty())
                parts.add(trimmed);
        }
        return parts.toArray(new String[0]);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
