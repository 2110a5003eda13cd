/*
 * Enumerates login and connection error conditions, each carrying a numeric value, and translates
 * raw short codes into these constants.
 */
package com.meldebex.android.model;

public enum ErrorCode {
    UNKNOWN_ERROR(-1),

    SUCCESS(0),
    MSG_NO_INIT(1),

    MSG_NO_NETWORK_ERR(1004),
    MSG_START_VPN_ERR(1005),

    MSG_PASW_ERR(1006),

    MSG_SETDNS_ERR(1007),
    MSG_SETROUTE_ERR(1008),
    MSG_GETIP_ERR(1009),
    MSG_USER_INVALID_ERR(1010),
    MSG_OTP_LOCK_ERR(1011),

    MSG_OTP_INVALID_ERR(1013),

    MSG_USER_REPEAT_ERR(1014),
    MSG_AUTH_METHOD_ERR(1015),

    MSG_LICENCE_EXPIRE_ERR(1016),
    MSG_LICENCE_MAX_ERR(1018),
    MSG_USER_EXPIRE_ERR(1019),

    MSG_USER_TYPE_ERR(1020),
    MSG_NOSERVICE_ERR(1021);


    private int m_value = 0;

    ErrorCode(int value)
    {
        m_value = value;
    }

    public int GetintValue()
    {
        return this.m_value;
    }

    /**
     * Takes a short code rather than the stored value: from 4 upward, the returned constant's
     * value is the input plus 1000, e.g. 6 yields MSG_PASW_ERR whose value is 1006, while 0 and 1
     * map to equal values. Any code without a case, such as 7, yields UNKNOWN_ERROR instead of
     * throwing.
     */
    public static ErrorCode CodeValueOf(int CodeValue)
    {
        switch (CodeValue)
        {
        case 0:
             return ErrorCode.SUCCESS;
        case 1:
             return ErrorCode.MSG_NO_INIT;
        case 4:
             return ErrorCode.MSG_NO_NETWORK_ERR;
        case 5:
            return ErrorCode.MSG_START_VPN_ERR;
        case 6:
            return ErrorCode.MSG_PASW_ERR;

        case 9:
            return ErrorCode.MSG_GETIP_ERR;
        case 10:
            return ErrorCode.MSG_USER_INVALID_ERR;
        case 14:
            return ErrorCode.MSG_USER_REPEAT_ERR;
        case 18:
            return ErrorCode.MSG_LICENCE_MAX_ERR;
        case 21:
            return ErrorCode.MSG_NOSERVICE_ERR;
        default:
             return ErrorCode.UNKNOWN_ERROR;
        }
    }
}
