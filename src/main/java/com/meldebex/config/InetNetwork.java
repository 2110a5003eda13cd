package com.meldebex.config;

import com.meldebex.util.NonNullForAll;

import java.net.Inet4Address;
import java.net.InetAddress;

@NonNullForAll
public final class InetNetwork {
    private InetAddress address;//地址
    private int mask;//掩码位

    /**
     * An empty address leaves the network unchanged. Otherwise the address is replaced and the
     * mask is stored as given, with no range check. A parse failure leaves both fields untouched,
     * because it is thrown before either assignment.
     */
    public void replaceInetNetwork(final String address, final int mask) throws ParseException {
        if (address.isEmpty())//输空IP地址返回
            return;
        try {
            this.address = InetAddresses.parse(address);
        } catch (final IllegalArgumentException e) {
            throw new ParseException(InetNetwork.class, address, e);
        }
        this.mask = mask;
        return;
    }

    private InetNetwork(final InetAddress address, final int mask) {
        this.address = address;
        this.mask = mask;
    }


    public static InetNetwork parse(final String cidr) throws ParseException {
        final int maskDelimiter = cidr.lastIndexOf('/');
        String addrStr;
        int mask;
        String origMask;
        if (maskDelimiter >= 0) {
            origMask = cidr.substring(maskDelimiter + 1);
            try {
                mask = Integer.parseInt(origMask, 10);
            } catch (final NumberFormatException e) {
                throw new ParseException(Integer.class, origMask);
            }
            addrStr = cidr.substring(0, maskDelimiter);
        } else {
            addrStr = cidr;
            // -1 marks an absent prefix, so the check below can tell it apart from an explicit
            // negative one.
            mask = -1;
            origMask = "";
        }
        final InetAddress address = InetAddresses.parse(addrStr);
        final int maxMask = address instanceof Inet4Address ? 32 : 128;
        // The upper bound depends on the address family, so "/64" is rejected for IPv4 but
        // accepted for IPv6. A negative prefix is rejected; no prefix means a host prefix.
        if (mask > maxMask || (mask < 0 && maskDelimiter >= 0))
            throw new ParseException(InetNetwork.class, origMask, "Invalid network mask");
        else if (mask < 0)
            mask = maxMask;
        return new InetNetwork(address, mask);
    }


    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof InetNetwork))
            return false;
        final InetNetwork other = (InetNetwork) obj;
        return address.equals(other.address) && mask == other.mask;
    }


    public InetAddress getAddress() {
        return address;
    }


    public int getMask() {
        return mask;
    }


    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal networks hash alike.
        return address.hashCode() ^ mask;
    }


    @Override
    public String toString() {
        return address.getHostAddress() + '/' + mask;
    }
}
