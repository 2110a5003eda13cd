/*
 * Callback contract through which a backend reports results to its caller: login outcome with
 * account details, connect outcome, traffic figures, connection state changes, order,
 * password-change and registration return codes, and raw received protocol messages.
 */
package com.meldebex.android.backend;

import com.meldebex.android.model.ConnectStatus;
import com.meldebex.android.model.ErrorCode;

public interface LoginResultListener {
    void LoginSuccessCallback(String vipCode,int validDay,int score,int region,int userType);
    void LoginFailedCallback(ErrorCode errorCode);

    void ConnectSuccessCallback(String serverIp);
    void ConnectFailedCallback(ErrorCode errorCode);

    void FlowChangedCallback(String curFlow);
    void FlowUpDownChangedCallback(String download,String upload);
    /**
     * State arrives as a ConnectStatus constant, with a free-text message alongside.
     */
    void StateChangedCallback(ConnectStatus state, String msg);
    void UpdateOrderCallback(int code);
    void CreateOrderCallback(int code,int msgLen,String orderId);
    void ChangePassCallback(int retCode);
    void RegisterCallback(int retCode);

    void RecvMessageCallback(int protocolType, int msgLen, String msg);
}
