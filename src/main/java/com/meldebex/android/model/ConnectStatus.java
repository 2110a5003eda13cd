/*
 * Enumerates VPN connection states, each carrying a fixed integer code, and converts codes back
 * into states.
 */
package com.meldebex.android.model;

public enum ConnectStatus {
    VPN_STATUS_NONE(-1),
	VPN_STATUS_STOP(0),
    VPN_STATUS_INIT(1),
	VPN_STATUS_LOGIN(2),
    VPN_STATUS_CONNECT(3),
	VPN_STATUS_CONNECTED(4),
	VPN_STATUS_DISCONNECTED(5),
	VPN_STATUS_EXIT(6);

	private int m_value = 0;

	ConnectStatus(int value)
	{
		m_value = value;
	}

	public int GetintValue()
	{
		return this.m_value;
	}

	/**
	 * Only codes 0 to 6 are accepted; any other value, including -1, throws
	 * IllegalArgumentException, so VPN_STATUS_NONE is never returned from here.
	 */
	public static ConnectStatus StatusValueOf(int StatusValue)
	{
		switch (StatusValue)
		{
			case 0:
				return ConnectStatus.VPN_STATUS_STOP;
            case 1:
                return ConnectStatus.VPN_STATUS_INIT;
			case 2:
				return ConnectStatus.VPN_STATUS_LOGIN;
			case 3:
				return ConnectStatus.VPN_STATUS_CONNECT;
			case 4:
				return ConnectStatus.VPN_STATUS_CONNECTED;
			case 5:
				return ConnectStatus.VPN_STATUS_DISCONNECTED;
			case 6:
				return ConnectStatus.VPN_STATUS_EXIT;
			default:
				throw new IllegalArgumentException("ConnectStatus invalid valueof ,int is " + StatusValue);

		}
	}
}
