package com.meldebex.android.backend;

import com.meldebex.android.model.ConnectStatus;
import com.meldebex.android.model.ErrorCode;

/**
 * Callbacks for login, connection, traffic, order, account and message events; each outcome
 * arrives through its own method, failures carrying an ErrorCode.
 */
public interface LoginResultListener {
    void LoginSuccessCallback(String clientIp,int p,int s,int t,int f);
    void LoginFailedCallback(ErrorCode errorCode);

    void ConnectSuccessCallback(String serverIp);
    void ConnectFailedCallback(ErrorCode errorCode);

    void FlowChangedCallback(String myInfo);
    void FlowUpDownChangedCallback(String up,String down);
    void StateChangedCallback(ConnectStatus state, String msg);
    void UpdateOrderCallback(int orderNumber);
    void CreateOrderCallback(int errorCode,int orderid,String msg);
    void ChangePassCallback(int retCode);
    void RegisterCallback(int retCode);

    void RecvMessageCallback(int level, int recvId, String message);
}
