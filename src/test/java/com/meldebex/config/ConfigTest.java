/*
 * Tests feed in-memory text to Config.parse. They check that a valid login interface survives a
 * round trip through toQuickString. They also check that malformed text raises BadConfigException
 * with the expected section, location, reason, offending text and cause. A third test calls
 * Attribute, InetAddresses and InetNetwork parsing directly. The two helpers encode text as UTF-8
 * and wrap assertThrows, so each test only supplies config text.
 */
package com.meldebex.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meldebex.config.BadConfigException.Location;
import com.meldebex.config.BadConfigException.Reason;
import com.meldebex.config.BadConfigException.Section;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class ConfigTest {
    /**
     * A minimal valid Interface section that other tests append lines to; the space before
     * UserType shows indentation is accepted, and the test expects IncludedApplications = appempty
     * to give an empty list.
     */
    private static final String LOGIN_TEXT = "[Interface]\n UserType = 0\nUserName = demo\nUserPassword = demo123\n"
            + "CountryCode = 86\nIncludedApplications = appempty\nEnableIncluded = 1\n";

    private static Config parse(String text) throws Exception {
        return Config.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static BadConfigException parseFails(String text) {
        return assertThrows(BadConfigException.class, () -> parse(text));
    }

    @Test
    public void loginTextWithAddressDnsAndMtuRoundTrips() throws Exception {
        // MTU has a trailing "# tunnel" comment, so the test passes only if the comment is
        // stripped before the number is read.
        Config config = parse(LOGIN_TEXT + "Address = 10.8.0.2/24, fd00::2\nDNS = 8.8.8.8, 2001:4860::8888\nMTU = 1392 # tunnel\n");
        Interface iface = config.getInterface();
        assertEquals("demo", iface.getUserName());
        assertEquals("demo123", iface.getUserPassword());
        assertEquals(86, (int) iface.getCountryCode());
        assertEquals(1392, (int) iface.getMtu().get());
        assertTrue(iface.getIncludedApplications().isEmpty());
        // A bare IPv6 address is stored as a /128 network, so it matches parse("fd00::2/128").
        assertTrue(iface.getAddresses().contains(InetNetwork.parse("fd00::2/128")));
        assertEquals(2, iface.getDnsServers().size());
        assertTrue(iface.getDnsSearchDomains().isEmpty());
        // Reparsing the toQuickString output must give an equal Config, which shows serialization
        // keeps every parsed field.
        assertEquals(config, parse(config.toQuickString()));
    }

    @Test
    public void badInputNamesSectionLocationAndReason() {
        BadConfigException e = parseFails("[Peer]\nUserName = demo\n");
        assertEquals(Section.CONFIG, e.getSection());
        assertEquals(Reason.UNKNOWN_SECTION, e.getReason());
        assertEquals("[Peer]", e.getText().toString());
        // An attribute before any section header is reported as an unknown section, not a missing
        // one.
        assertEquals(Reason.UNKNOWN_SECTION, parseFails("UserName = demo\n[Interface]\n").getReason());
        assertEquals(Reason.MISSING_SECTION, parseFails("# nothing\n").getReason());

        // A line with no '=' fails as a syntax error at top level, not as an unknown attribute.
        e = parseFails(LOGIN_TEXT + "UserName demo\n");
        assertEquals(Section.INTERFACE, e.getSection());
        assertEquals(Location.TOP_LEVEL, e.getLocation());
        assertEquals(Reason.SYNTAX_ERROR, e.getReason());

        e = parseFails(LOGIN_TEXT + "Server = x\n");
        assertEquals(Reason.UNKNOWN_ATTRIBUTE, e.getReason());
        assertEquals("Server", e.getText().toString());

        e = parseFails(LOGIN_TEXT + "Address = 10.8.0.300/24\n");
        assertEquals(Location.ADDRESS, e.getLocation());
        assertEquals(Reason.INVALID_VALUE, e.getReason());
        assertTrue(e.getCause() instanceof ParseException);
        assertEquals(Location.DNS, parseFails(LOGIN_TEXT + "DNS = dns.example\n").getLocation());

        e = parseFails(LOGIN_TEXT + "MTU = big\n");
        assertEquals(Location.MTU, e.getLocation());
        assertEquals("big", e.getText().toString());
        assertTrue(e.getCause() instanceof NumberFormatException);

        // UserName is left out, so the error points to USER_NAME with MISSING_ATTRIBUTE.
        e = parseFails("[Interface]\nUserType = 0\nUserPassword = demo123\n");
        assertEquals(Location.USER_NAME, e.getLocation());
        assertEquals(Reason.MISSING_ATTRIBUTE, e.getReason());
    }

    @Test
    public void attributesAndAddresses() throws Exception {
        // Only the first '=' splits the key from the value, and both are trimmed, so " Key = a = b
        // " gives "Key" and "a = b".
        Attribute attribute = Attribute.parse(" Key = a = b ").get();
        assertEquals("Key", attribute.getKey());
        assertEquals("a = b", attribute.getValue());
        assertFalse(Attribute.parse("no equals").isPresent());
        // split trims each piece and drops empty ones, so " a, ,b ," yields only a and b.
        assertArrayEquals(new String[]{"a", "b"}, Attribute.split(" a, ,b ,"));

        assertEquals("10.0.0.1", InetAddresses.parse("10.0.0.1").getHostAddress());
        // Hostnames are rejected rather than resolved.
        assertThrows(ParseException.class, () -> InetAddresses.parse("localhost"));
        assertThrows(ParseException.class, () -> InetAddresses.parse(""));

        // With no prefix, an IPv4 address gets mask 32; a prefix above 32 or one that is not a
        // number fails.
        assertEquals(32, InetNetwork.parse("10.0.0.1").getMask());
        assertEquals(64, InetNetwork.parse("fd00::/64").getMask());
        assertThrows(ParseException.class, () -> InetNetwork.parse("10.0.0.0/33"));
        assertThrows(ParseException.class, () -> InetNetwork.parse("10.0.0.0/x"));
    }
}
