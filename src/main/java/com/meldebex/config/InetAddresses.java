package com.meldebex.config;

import com.meldebex.util.NonNullForAll;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Parses numeric IP literals only, so no name is ever looked up.
 */
@NonNullForAll
public final class InetAddresses {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    private InetAddresses() {
    }

    /**
     * An IPv4 or IPv6 literal (brackets allowed around IPv6); anything else throws.
     */
    public static InetAddress parse(final String address) throws ParseException {
        String text = address.trim();
        if (text.startsWith("[") && text.endsWith("]"))
            text = text.substring(1, text.length() - 1);
        if (!IPV4.matcher(text).matches() && !IPV6.matcher(text).matches())
            throw new ParseException(InetAddress.class, address, "Not an IP address");
        try {
            // A literal that matched one of the patterns is parsed by getByName without a lookup.
            return InetAddress.getByName(text);
        } catch (final UnknownHostException e) {
            throw new ParseException(InetAddress.class, address, e);
        }
    }
}
