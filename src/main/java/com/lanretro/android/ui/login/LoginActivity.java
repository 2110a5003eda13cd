/*
 * Runs one login screen for the VPN backend held in mMeldebex. onCreate binds the views, sets up
 * the backend once, registers this activity as its LoginResultListener and fills the fields from
 * the saved config. Login and disconnect run on worker threads and report back through mHandler on
 * the main looper, which locks or unlocks the credential fields. A second handler polls
 * checkConnectStatus every five seconds until onDestroy. The backend callbacks write status and
 * error text into two EditText fields, and a successful login goes straight on to request the
 * tunnel connection.
 */
package com.lanretro.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.android.backend.GoBackend;
import com.meldebex.android.backend.LoginResultListener;
import com.meldebex.android.configStore.FileConfigStore;
import com.meldebex.android.configStore.Installation;
import com.meldebex.android.model.ConnectStatus;
import com.meldebex.android.model.ErrorCode;
import com.meldebex.config.Config;
import com.lanretro.android.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class LoginActivity extends AppCompatActivity implements LoginResultListener {
    /**
     * TAG is also the key under which configStore saves and loads the config, so the save in the
     * login handler and the load in initEditText must use the same value.
     */
    private static String TAG = "Lanretro";

    //运行时配置文件，存储用户登录信息
    private FileConfigStore configStore = null;
    /**
     * Holds the parsed login config. initEditText sets it from the store, and the login handler
     * replaces it only when the typed credentials differ from the cached ones. Login refuses to
     * start while it is null.
     */
    private Config config = null;

    //MeldebexJni后台管理类，用于管理VPN服务及进程内通信
    private GoBackend mMeldebex = null;

    //服务连接状态
    private ConnectStatus mConnectStatus;

    //用户登陆信息
    private int mCountryCode = 0;
    /**
     * Days of validity taken from LoginSuccessCallback and used there to compute the expiry date
     * shown to the user.
     */
    private int mValidDate = 1;
    /**
     * Flipped rather than assigned by mHandler on each message with arg1 1 or 2.
     */
    private Boolean isConnected = false;
    /**
     * mHandler carries results from the login and disconnect threads back to the main looper.
     * mHandlerStatus and mRunnable together drive the status poll.
     */
    private Handler mHandler, mHandlerStatus;
    private Runnable mRunnable;

    //用户登陆信息
    private String mUserName = "";
    /**
     * Cache of the credentials last loaded or saved. The login handler compares typed text against
     * these to decide whether the config must be rebuilt.
     */
    private String mUserPassword = "";

    //设备的唯一ID
    private static String uniqueID = null;

    //定义用户界面组件
    EditText connectStatusEditText;
    EditText errorInfoEditText;
    EditText paypalidEditText;
    EditText emailEditText;
    EditText usernameEditText;
    EditText passwordEditText;
    Button loginButton;
    Button disconnectButton;

    private SharedPreferences userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化用户界面
        setContentView(R.layout.activity_login);

        //绑定用户界面组件
        connectStatusEditText = findViewById(R.id.connectstatus);
        errorInfoEditText = findViewById(R.id.errorinfo);
        paypalidEditText = findViewById(R.id.paypalid);
        emailEditText = findViewById(R.id.email);
        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        loginButton = findViewById(R.id.login_button);
        disconnectButton = findViewById(R.id.disconnect_button);

        //初始化不冻结主用户界面，使用handler 方式
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // arg1 1 comes from a finished login and locks the credential fields. arg1 2 comes
                // from a finished disconnect and unlocks them. Any other value is ignored.
                if(msg.arg1 == 1){
                    usernameEditText.setEnabled(false);
                    passwordEditText.setEnabled(false);
                    isConnected = !isConnected;
                } else if(msg.arg1 == 2){
                    usernameEditText.setEnabled(true);
                    passwordEditText.setEnabled(true);
                    isConnected = !isConnected;
                }
            }
        };

        // Status poll: each message checks the state and then schedules the runnable again, so
        // once started it repeats every 5 s until onDestroy removes it.
        mHandlerStatus = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                checkLanretroState();
                // The delay is counted from after checkLanretroState returns, so the checks never
                // overlap on the main looper.
                mHandlerStatus.postDelayed(mRunnable, 5000);
            }
        };

        // mRunnable only posts message 0. The handler above does the check and reposts this same
        // runnable, so removing either one ends the loop.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mHandlerStatus.sendEmptyMessage(0);
            }
        };

        // 加速客户端初始化VPN服务
        initVpnServiceManagerParms();
        //初始化用户界面
        initEditText();

        //启动状态定时监测
        mHandlerStatus.postDelayed(mRunnable, 5000);

        //登录按钮响应事件
        loginButton.setOnClickListener(new View.OnClickListener() {
            // By the time this runs, the init calls above have set mMeldebex, configStore and
            // config, and the handler reads all three.
            @Override
            public void onClick(View view) {
                String usertmp = usernameEditText.getText().toString();
                String pswtmp = passwordEditText.getText().toString();
                // An empty field falls back to the cached value. For example, with u1/p1 cached,
                // typing nothing and p1 reuses the stored config. Typing u2 with an empty password
                // goes to the else branch, which rebuilds the config for u2/p1.
                if ((usertmp.isEmpty() || usertmp.equals(mUserName))
                        && (pswtmp.isEmpty() || pswtmp.equals(mUserPassword))) {
                    //帐号、密码未变情况下，直接发起登陆
                } else {
                    //保存用户登录信息
                    if (usertmp.isEmpty())
                        usertmp = mUserName;
                    if (pswtmp.isEmpty())
                        pswtmp = mUserPassword;
                    // Only the user name and password come from input. The country code is written
                    // as 86 here, whatever mCountryCode was loaded as.
                    String configText = "[Interface]\n UserType = 0\n" +
                            "UserName = " + usertmp + "\n" +
                            "UserPassword = " + pswtmp + "\n" +
                            "CountryCode = 86\n" +
                            "IncludedApplications = appempty\n" +
                            "EnableIncluded = 1";

                    ByteArrayInputStream inputStream = new ByteArrayInputStream(configText.getBytes(StandardCharsets.UTF_8));
                    try {
                        // The cached credentials change only if parsing succeeds; otherwise
                        // nothing is saved and no login starts.
                        config = Config.parse(inputStream);
                        mUserName = usertmp;
                        mUserPassword = pswtmp;
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoginFailed(R.string.login_failed);
                        return;
                    }
                    // A failed save is only logged. The config just parsed is still used for this
                    // login.
                    try {
                        configStore.save(TAG, config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // config can be null here only when nothing was loaded at start and the fields
                // were left empty or unchanged, so the user sees the failure toast instead of a
                // login with no config.
                if (config == null) {
                    showLoginFailed(R.string.login_failed);
                    return;
                }
                //使用新线程注册用户，以无阻塞方式执行
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Login runs off the main thread. If doLoginMeldebex throws, no message is
                        // sent and the credential fields stay enabled.
                        try {
                            //执行登陆代码
                            mMeldebex.doLoginMeldebex(config);
                            // 更新用户界面状态
                            Message message = Message.obtain();
                            message.arg1 = 1;
                            mHandler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                //启动新线程，注册用户
                thread.start();
                // The button is disabled as soon as the thread starts, before any result. Only the
                // disconnect button enables it again, so a login that throws leaves it disabled
                // until disconnect is pressed.
                loginButton.setEnabled(false);
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //使用新线程执行用户断开连接请求
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If doDisconnectMeldebex throws, no arg1 2 message is sent and the
                        // credential fields stay disabled.
                        try {
                            //断开连接
                            mMeldebex.doDisconnectMeldebex();
                            // 更新用户界面状态
                            Message message = Message.obtain();
                            message.arg1 = 2;
                            mHandler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                // Re-enabled at once, without waiting for the disconnect result.
                loginButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the status poll, which would otherwise go on for this screen after it is gone.
        mHandlerStatus.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 获取当前设备的唯一UID
    public String getDeviceUniqueID(Context context) {
        // The ID is kept in a static field, so it is computed once per process and shared by every
        // instance of this activity.
        if (uniqueID == null) {
            //使用Android系统提供的ID
            String androidId = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            //使用序列号
            String serial = Build.SERIAL;
            //系统读不到UID时拿Installation生成
            String installationId = Installation.id(context);
            if(!androidId.isEmpty()&&!"9774d56d682e549c".equals(androidId)){
                uniqueID = androidId;
            }
            if(!serial.isEmpty()&&!"unknown".equals(serial)){
                uniqueID = serial;
            }
            if(!installationId.isEmpty()){
                uniqueID = installationId;
            } else {
                // 无法获得UID扩展，使用预设ID
                uniqueID = "24a8f97c-e924-4a3f-ba5d-c9f5e9b23f39";
            }
        }
        return uniqueID;
    }

    private void initEditText() {
        //初始化用户配置对象
        if(configStore==null){
            // Created once per activity, with the application context.
            configStore = new FileConfigStore(getApplicationContext());
        }
        try {
            // A failed load is only logged and leaves config null. The else branch below then sets
            // the cached credentials to empty strings.
            config = configStore.load(TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (config != null) {
            mUserName = config.getInterface().getUserName();
            mUserPassword = config.getInterface().getUserPassword();
            mCountryCode = config.getInterface().getCountryCode();
        } else {
            mUserName = "";
            mUserPassword = "";
        }
        // Empty cached values leave a field as the layout defines it.
        if(!"".equals(mUserName))
            usernameEditText.setText(mUserName);
        if(!"".equals(mUserPassword))
            passwordEditText.setText(mUserPassword);
    }

    private void initVpnServiceManagerParms() {
        //系统询问用户是否提供VPN权限
        Intent intent = GoBackend.VpnService.prepare(getApplicationContext());
        // The returned Intent is started only when non-null, and setup below goes on without
        // waiting for the user's answer.
        if (intent != null) {
            startActivityForResult(intent, 0);
        }
        //最早获取应用实例
        if(mMeldebex==null){
            // Runs once per activity instance, since mMeldebex starts null on each one. Every new
            // instance registers itself as the listener.
            mMeldebex = GoBackend.getInstance();
            //初始化FengniaoJni，在VPN服务类GoBackend中使用
            mMeldebex.init(getApplicationContext());
            //注册接口
            try {
                // Registration happens only on the instance that finds mMeldebex null. A failure
                // is logged and leaves this activity without backend callbacks.
                mMeldebex.setLoginResultListener(this);
            } catch (Exception e) {
                Log.e(TAG, "Exception:%s", e);
            }
        }
        //获取当前状态
        mConnectStatus =mMeldebex.getConnectStatus();
    }

    //监测VPN状态
    private void checkLanretroState() {
        String connStatus = "";

        int status = mMeldebex.checkConnectStatus();
        // Only the low four bits of the backend value select the state. For example, 0x23 & 0xF
        // gives 3, so higher bits never affect the text.
        mConnectStatus = ConnectStatus.StatusValueOf(status & 0xF);

        switch (mConnectStatus) {
            case VPN_STATUS_INIT:
                connStatus = "未开始";
                break;
            case VPN_STATUS_LOGIN:
                connStatus = "未连接";
                break;
            case VPN_STATUS_CONNECT:
                connStatus = "已登录";
                break;
            case VPN_STATUS_CONNECTED:
                connStatus = "已连接";
                break;
            case VPN_STATUS_DISCONNECTED:
                connStatus = "已断开";
                break;
            case VPN_STATUS_EXIT:
                connStatus = "已退出";
                break;
            default:
                connStatus = "未知状态";
                break;
        }
        // While connected, the poll leaves the field alone, so the traffic text written by the
        // flow callbacks is not replaced by a plain status.
        if(mConnectStatus!=ConnectStatus.VPN_STATUS_CONNECTED)
            connectStatusEditText.setText(connStatus);
    }

    @Override
    public void RecvMessageCallback(int protocolType, int msgLen, String msg) {
        // A protocolType of 0 is only logged as having no message. Any other type has its length
        // and text logged.
        if (protocolType == 0) {
            Log.i(TAG, "没消息");
        } else {
            Log.i(TAG, "消息类型：" + protocolType + "消息长度: " + msgLen);
            Log.i(TAG, "消息正文：" + msg);
        }
    }

    @Override
    public void CreateOrderCallback(int code, int msgLen, String orderId) {
        // Only when code is 0 and msgLen is positive is orderId passed on to
        // doUpdateOrderMeldebex. Every other case is only logged.
        if (code != 0) {
            Log.i(TAG, "订单创建失败, 错误码: " + code);
        } else {
            if(msgLen>0) {
                Log.i(TAG, "返回订单号：" + orderId);
                mMeldebex.doUpdateOrderMeldebex(orderId);
            } else {
                Log.i(TAG, "返回订单号异常");
            }
        }
    }

    @Override
    public void UpdateOrderCallback(int code) {
        // The result is only logged and does not change the UI.
        if(code==0){
            Log.i(TAG, "更新订单成功");
        } else {
            Log.i(TAG, "返回订单失败, 错误码：" + code);
        }
    }

    @Override
    public void RegisterCallback(int code) {
        // Codes 0, 1 and 2 have fixed texts. Any other code is shown with its raw number.
        switch (code) {
            case 0:
                errorInfoEditText.setText("登记成功");
                break;
            case 1:
                errorInfoEditText.setText("登记失败：交易号已登记");
                break;
            case 2:
                errorInfoEditText.setText("登记失败：无可用代金券");
                break;
            default:
                errorInfoEditText.setText("登记失败：" + code);
        }
    }

    @Override
    public void ChangePassCallback(int code) {
        if(code==0){
            Log.i(TAG, "修改口令成功");
        } else {
            Log.i(TAG, "修改口令失败返回：" + code);
        }
    }

    @Override
    public void LoginFailedCallback(ErrorCode code) {
        String errInfo = "";
        // Any ErrorCode not listed falls to the generic text. The chosen text is both logged and
        // shown in the error field.
        switch (code) {
            case SUCCESS:
                errInfo = "剩余";
                break;
            case MSG_NO_INIT:
                errInfo = "未初始化";
                break;
            case MSG_NO_NETWORK_ERR:
                errInfo = "网络未启用";
                break;
            case MSG_START_VPN_ERR:
                errInfo = "启动加速隧道服务失败";
                break;
            case MSG_PASW_ERR:
                errInfo = "账户或口令错误";
                break;
            case MSG_SETDNS_ERR:
                errInfo = "设置DNS失败";
                break;
            case MSG_SETROUTE_ERR:
                errInfo = "设置路由失败";
                break;
            case MSG_GETIP_ERR:
                errInfo = "未获取到动态IP";
                break;
            case MSG_USER_INVALID_ERR:
                errInfo = "账户未启用";
                break;
            case MSG_USER_REPEAT_ERR:
                errInfo = "帐号重复登录";
                break;
            case MSG_LICENCE_EXPIRE_ERR:
                errInfo = "系统服务器已过期";
                break;
            case MSG_LICENCE_MAX_ERR:
                errInfo = "连接数已达上限";
                break;
            case MSG_NOSERVICE_ERR:
                errInfo = "系统服务已关闭";
                break;
            default:
                errInfo = "未知错误";
        }
        Log.i(TAG, "错误信息：" + errInfo);
        errorInfoEditText.setText("错误信息：" + errInfo);
    }

    @Override
    public void ConnectFailedCallback(ErrorCode code) {
        // Connect failures reuse the login mapping, so both kinds show the same messages.
        LoginFailedCallback(code);
    }

    @Override
    public void LoginSuccessCallback(String vipCode, int validDay, int score, int region, int userType) {
        Log.i(TAG, "Login Success");
        Log.i(TAG, "VipCode:" + vipCode);
        Log.i(TAG, "ValidDay:" + validDay);
        Log.i(TAG, "Score:" + score);
        Log.i(TAG, "Region:" + region);
        Log.i(TAG, "UserType:" + userType);
        mValidDate = validDay;
        mConnectStatus =mMeldebex.getConnectStatus();
        // The product is computed in int, so it stays correct for validDay up to 24855. For
        // example, validDay 30 adds 30*24*3600 = 2,592,000 s to now. The result is formatted as
        // yyyy-MM-dd in the system zone.
        long expTime = System.currentTimeMillis()/1000+mValidDate*24*3600;
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(expTime), ZoneId.systemDefault());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String exptime = dateTime.format(formatter);
        errorInfoEditText.setText("有效期：" + exptime);
        connectStatusEditText.setText("连接状态：已登陆");
        // mConnectStatus is refreshed from the backend just above. The connect request is skipped
        // only when the backend already reports a connected state.
        if(mConnectStatus!=ConnectStatus.VPN_STATUS_CONNECTED){
            //登陆后直接调用隧道建立，连接成功会返回回调消息
            mMeldebex.doConnectMeldebex();
        }
    }

    @Override
    public void ConnectSuccessCallback(String lstIpConnected) {
        Log.i(TAG, "Tunnel Connect Success");
        Log.i(TAG, "Server address: " + lstIpConnected);
        // The connected state is set here without asking the backend. The next poll replaces it
        // with whatever checkConnectStatus returns.
        mConnectStatus = ConnectStatus.VPN_STATUS_CONNECTED;
        connectStatusEditText.setText("连接状态：已连接");
    }

    @Override
    public void StateChangedCallback(ConnectStatus connectStatus, String state) {
        // The state string is shown as traffic text only in the connected case. In every other
        // case it is only logged.
        mConnectStatus = connectStatus;
        Log.i(TAG, "状态改变："+state);
        String curInfo = "";
        switch (mConnectStatus) {
            case VPN_STATUS_INIT:
            case VPN_STATUS_LOGIN:
                curInfo = "未连接";
                break;
            case VPN_STATUS_CONNECT:
                curInfo = "已登录";
                break;
            case VPN_STATUS_CONNECTED:
                curInfo = "已连接, 流量：" + state;
                break;
            case VPN_STATUS_DISCONNECTED:
                curInfo = "已断开";
                break;
            case VPN_STATUS_EXIT:
                curInfo = "已退出";
                break;
            default:
                curInfo = "未知状态";
                break;
        }
        connectStatusEditText.setText("连接状态：" + curInfo);
    }

    @Override
    public void FlowChangedCallback(String curFlow) {
        Log.i(TAG, "当前流量(flow)：" + curFlow);
        String curInfo = "";
        // The text depends on the mConnectStatus last stored by the poll or a callback, because
        // this callback carries no status of its own.
        switch (mConnectStatus) {
            case VPN_STATUS_INIT:
            case VPN_STATUS_LOGIN:
                curInfo = "未连接";
                break;
            case VPN_STATUS_CONNECT:
                curInfo = "已登录";
                break;
            case VPN_STATUS_CONNECTED:
                curInfo = "已连接, 流量：" + curFlow;
                break;
            case VPN_STATUS_DISCONNECTED:
                curInfo = "已断开";
                break;
            case VPN_STATUS_EXIT:
                curInfo = "已退出";
                break;
            default:
                curInfo = "未知状态";
                break;
        }
        connectStatusEditText.setText("连接状态：" + curInfo);
    }

    @Override
    public void FlowUpDownChangedCallback(String download, String upload) {
        Log.i(TAG, "下载流量："+download);
        Log.i(TAG, "上传流量："+upload);
        String curInfo = "";
        // When connected, the field shows only the two rates, with no status prefix. For example,
        // download 1.2 and upload 0.3 appear as those numbers, each followed by Mb/s.
        switch (mConnectStatus) {
            case VPN_STATUS_INIT:
            case VPN_STATUS_LOGIN:
                curInfo = "未连接";
                connectStatusEditText.setText("连接状态：" + curInfo);
                break;
            case VPN_STATUS_CONNECT:
                curInfo = "已登录";
                connectStatusEditText.setText("连接状态：" + curInfo);
                break;
            case VPN_STATUS_CONNECTED:
                String curFlow = "下载: " + download + "Mb/s 上传: " + upload + "Mb/s";
                connectStatusEditText.setText(curFlow);
                break;
            case VPN_STATUS_DISCONNECTED:
                curInfo = "已断开";
                connectStatusEditText.setText("连接状态：" + curInfo);
                break;
            case VPN_STATUS_EXIT:
                curInfo = "已退出";
                connectStatusEditText.setText("连接状态：" + curInfo);
                break;
            default:
                curInfo = "未知状态";
                connectStatusEditText.setText("连接状态：" + curInfo);
        }
    }

    private void updateUiWithUser(LoggedInUserView model) {
        String welcome = getString(R.string.welcome) + model.getDisplayName();
        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();
    }

    /**
     * errorString is a string resource id, and the toast resolves it to text.
     */
    private void showLoginFailed(@StringRes Integer errorString) {
        Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
    }
}
