/*
 * Bridges an Android app to a native library that handles login, orders, accounts and the tunnel,
 * and hosts the platform VPN service that carries that tunnel. One GoBackend instance loads the
 * library and passes itself to initMeldebex. The do* methods then call native functions, while the
 * protected methods take raw byte arrays and int codes in the shape of calls coming back from that
 * side. doLoginMeldebex stores the Config in shared static state, the add*VpnService methods
 * rewrite its interface entries, and establishVpnService turns that config into a tun interface
 * and returns its raw descriptor. Results go back through callbacks that post to the main thread
 * and reach the app through a weakly held LoginResultListener.
 */
package com.meldebex.android.backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;

import com.meldebex.android.configStore.Installation;
import com.meldebex.android.model.ConnectStatus;
import com.meldebex.android.model.ErrorCode;
import com.meldebex.android.util.SharedLibraryLoader;
import com.meldebex.config.Config;
import com.meldebex.config.InetNetwork;
import com.meldebex.util.NonNullForAll;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

@NonNullForAll
public final class GoBackend {

    /**
     * Serves both as the log tag and as the session name given to the VPN builder in
     * establishVpnService.
     */
    private static String TAG = "LanretroSDK";
    /**
     * Static, so it is shared with the nested service. It fires when the service is started by an
     * intent that did not come from this app's own package.
     */
    private static AlwaysOnCallback alwaysOnCallback;
    /**
     * Completed by the service in onCreate or onStartCommand. onDestroy swaps in a fresh,
     * incomplete future, so the next establishVpnService waits for the new service instance
     * instead of reusing a destroyed one.
     */
    private static GhettoCompletableFuture<VpnService> vpnService = new GhettoCompletableFuture<>();
    /**
     * Cached after the first getDeviceUniqueID call. Being static, it outlives any one context.
     */
    private static String uniqueID;

    /**
     * Set by doLoginMeldebex. While it is null, establishVpnService and the add*VpnService methods
     * return -9 without touching anything.
     */
    private static Config currentConfig = null;

    /**
     * Raw tun descriptor taken with detachFd in establishVpnService. -1 means none is held. It is
     * closed in onDestroy and before a rebuild. reportLogIndexID and doDisconnectMeldebex set it
     * to -1 without closing it.
     */
    private static int currentTunnelHandle = -1;
    /**
     * Filled lazily by init or getMeldebex_log, whichever runs first. The same path goes to the
     * native side and is used as the base name for log files.
     */
    private static String logpath = "";

    /**
     * Holds 0, 1 or -1 after reportLogIndexID, and is appended as a suffix to the log file name.
     */
    private static int log_index_id = 0;
    /**
     * Every listener callback is posted here, so the app's listener always runs on the main
     * thread, whatever thread the native side called from.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so the backend does not keep the listener alive. Once it is collected, each
     * callback logs a warning and drops its event.
     */
    private WeakReference<LoginResultListener> mLoginResultListener = null;

    private boolean mIsCallBacked = false;

    /**
     * Recomputed on every establishVpnService call. It decides whether IPv4 is explicitly allowed.
     */
    private boolean sawDefaultRoute = false;

    private int mValidDate = 1;
    /**
     * Written by loginSuccessCallback, even when no listener is present.
     */
    private int mUserType = 0;

    private Context mAppContext = null;
    /**
     * True only after a successful initMeldebex. init sets it early and clears it again on
     * failure.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);

    /**
     * The status fields below are cached copies. onDestroy resets all three to their starting
     * values when an owner and an open handle exist.
     */
    private ConnectStatus mConnectStatus = ConnectStatus.VPN_STATUS_NONE;
    private ErrorCode mErrorCode = ErrorCode.SUCCESS;
    private Tunnel.State mVpnStatus = Tunnel.State.DOWN;
    /*隧道接口的 MTU*/
    private static final int VPN_MTU = 1392;

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    /**
     * The platform VpnService subclass that the system creates. It links back to the backend
     * through owner, which establishVpnService sets.
     */
    public static class VpnService extends android.net.VpnService {
        private GoBackend owner;

        /**
         * Builder is an inner class of the platform VpnService, so it needs a service instance.
         * This lets the backend create one.
         */
        public Builder getBuilder() {
            return new Builder();
        }

        @Override
        public void onCreate() {
            // Completing a future that is already completed returns false and keeps the first
            // value, so repeated creations are harmless.
            vpnService.complete(this);
            super.onCreate();
        }

        /**
         * Native shutdown and descriptor cleanup run only once establishVpnService has set an
         * owner. The future is renewed in every case.
         */
        @Override
        public void onDestroy() {
            if (owner != null) {
                // The native side is told to exit before the descriptor is closed and the cached
                // state is reset.
                exitMeldebex();
                if (currentTunnelHandle >= 0){
                    try {
                        if (currentTunnelHandle >= 0){
                            // Closes the stored handle through a ParcelFileDescriptor built from
                            // its number, then marks the handle as gone.
                            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.fromFd(currentTunnelHandle);
                            fileDescriptor.close();
                            currentTunnelHandle = -1;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    currentConfig = null;
                    owner.mConnectStatus = ConnectStatus.VPN_STATUS_NONE;
                    owner.mErrorCode = ErrorCode.SUCCESS;
                    owner.mVpnStatus = Tunnel.State.DOWN;
                }
            }
            // Later calls to isDone return false, so establishVpnService will start the service
            // again and wait for it.
            vpnService = vpnService.newIncompleteFuture();
            super.onDestroy();
        }

        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            vpnService.complete(this);
            // A null intent, a missing component or another package's component are all treated as
            // a start by the system's always-on feature. An intent from this app skips the
            // callback.
            if (intent == null || intent.getComponent() == null || !intent.getComponent().getPackageName().equals(getPackageName())) {
                Log.d(TAG, "Service started by Always-on VPN feature");
                if (alwaysOnCallback != null)
                    alwaysOnCallback.alwaysOnTriggered();
            }
            
            // The conditional gives 1 for every input, so the superclass always receives flags of
            // 1, whatever flags were delivered.
            return super.onStartCommand(intent, flags != 1 ? 1 : flags, startId);
        }

        /**
         * Called from establishVpnService. After this, onDestroy also shuts down the native side
         * and clears the backend's state.
         */
        public void setOwner(GoBackend owner) {
            this.owner = owner;
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialization makes that creation happen once, even across threads.
     */
    private static final class GoBackendHolder {
        public static final GoBackend INSTANCE = new GoBackend();
        
        private GoBackendHolder() {
            Log.d(TAG, "GoBackendHolder create");
        }
    }

    private GoBackend() {
        Log.d(TAG, "GoBackend create");
    }

    public static final GoBackend getInstance() {
        return GoBackendHolder.INSTANCE;
    }

    /**
     * Keeps only the application context, so an Activity passed here is not retained.
     */
    public void init(Context context) {
        // Only the first call does any work. If initMeldebex fails, mIsInit is cleared but
        // mAppContext stays set, so later calls do not retry.
        if (mAppContext == null) {
            mIsInit.set(true);
            mAppContext = context.getApplicationContext();
            // The native library must be loaded before initMeldebex or any other native method
            // below is called.
            SharedLibraryLoader.loadSharedLibrary(mAppContext, "edge-jni");
            Log.d(TAG, "GoBackend init");
            if(logpath.isEmpty()){
                logpath = mAppContext.getExternalFilesDir("log") + "/" + "meldebex.log";
                Log.d(TAG, "log file is: " + logpath);
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android. The same
            // conversion is used for every string sent to the native side.
            byte[] log_path = logpath.getBytes();
            int ret = initMeldebex(getInstance(), log_path);
            if (ret != 0)
            {
                Log.i(TAG, "initMeldebex failed");
                mIsInit.set(false);
                return;
            }
            // The app version is reported only after initMeldebex returns 0.
            doSetVersionMeldebex();
            return;
        }
        else if (isInit()) {
            // This branch only logs. mAppContext is not replaced by a later context.
            if (mAppContext != context)
                Log.i(TAG, "set new context");
        }
    }

    /**
     * Uses the first usable value among ANDROID_ID, Build.SERIAL, Installation.id and a fixed
     * literal, then caches it for the whole process. For example, if ANDROID_ID is empty, the
     * serial is "unknown" and Installation returns "abc", the result is "abc". It reads settings
     * through mAppContext, so init must have run first.
     */
    public String getDeviceUniqueID(Context context) {
        if (uniqueID == null){
            String deviceuniqueID = Settings.System.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial = Build.SERIAL;
            String id = Installation.id(context);
            // One specific ANDROID_ID value is rejected just like an empty one.
            if (deviceuniqueID.isEmpty() || deviceuniqueID.equals("9774d56d682e549c"))
            {
                if (serial.isEmpty() || serial.equals("unknown")) {
                    if (id.isEmpty())
                    {
                        // Every device that reaches this branch shares the same literal ID.
                        uniqueID = "24a8f97c-e924-4a3f-ba5d-c9f5e9b23f39";
                    }
                    else
                        uniqueID = id;
                }
                else
                    uniqueID = serial;
            }
            else
                uniqueID = deviceuniqueID;
        }
        return uniqueID;
    }

    public ErrorCode getVpnErrorCode() {
        return mErrorCode;
    }

    public Tunnel.State getVpnStatus() {
        return mVpnStatus;
    }

    public ConnectStatus getConnectStatus() {
        // Queries the native state on each call and refreshes the cached status as a side effect.
        mConnectStatus = ConnectStatus.StatusValueOf(getstateMeldebex());
        return mConnectStatus;
    }

    public int checkConnectStatus() {
        return checkstateMeldebex();
    }

    public int getUserType() {
        return mUserType;
    }

    public int getValidDate() {
        return mValidDate;
    }

    private Boolean isInit() {
        return mIsInit.get();
    }

    public static void setAlwaysOnCallback(final AlwaysOnCallback alwaysOnCallback) {
        GoBackend.alwaysOnCallback = alwaysOnCallback;
    }

    /**
     * Returns this so calls can be chained. A null listener is rejected with a plain Exception
     * instead of being stored.
     */
    public GoBackend setLoginResultListener(LoginResultListener listener) throws Exception {
        if (listener == null)
            throw (new Exception("LoginResultListener should not be null."));
        this.mLoginResultListener = new WeakReference<LoginResultListener>(listener);
        return this;
    }

    protected int reportLogIndexID(int l_id, int handle) {
        // Only the parity is kept: 4 gives 0 and 5 gives 1, while a negative odd id gives -1.
        // getMeldebex_log appends this value, so the log name alternates, e.g. meldebex.log.0 and
        // meldebex.log.1.
        log_index_id = (l_id % 2);
        // Only a positive handle equal to the one held is forgotten. It is set to -1 without being
        // closed, so a later establishVpnService builds a new tun. Zero, negative or other handles
        // leave it unchanged.
        if (handle > 0)
        {
            if (currentTunnelHandle == handle)
                currentTunnelHandle = -1;
        }
        return 0;
    }

    /**
     * Turns currentConfig into a tun interface. The steps run in order: drop any old handle, check
     * VPN consent, start the service if needed and wait up to 5 seconds, configure the builder,
     * establish, then protect sockets. It returns the descriptor number for the native side.
     */
    protected int establishVpnService(int socket4, int socket6) throws Exception {

        // -9 is the "no config yet" result shared by the native-facing methods below.
        // doLoginMeldebex must run first to set currentConfig.
        if (currentConfig == null)
            return -9;
        try {
            // A successful close resets the handle to -1, so the establish branch below then runs.
            // If close throws, the old handle stays and is returned unchanged.
            if (currentTunnelHandle >= 0){
                Log.i(TAG, "Requesting to fileDescriptor.close");
                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.fromFd(currentTunnelHandle);
                fileDescriptor.close();
                currentTunnelHandle = -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // prepare returns a consent intent when the user has not yet approved this app as a VPN.
        // This code cannot show that intent, so it fails with VPN_NOT_AUTHORIZED.
        if (VpnService.prepare(mAppContext) != null) {
            throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
        }

        // The started service completes the future from onCreate, which releases the wait below.
        if (!vpnService.isDone()) {
            Log.i(TAG, "Requesting to start VpnService");
            final Intent intent = new Intent(mAppContext, VpnService.class);
            mAppContext.startService(intent);
        }

        final VpnService service;
        try {
            // ExecutionException and InterruptedException are not caught here and reach the caller
            // as they are.
            service = vpnService.get(5, TimeUnit.SECONDS); // Wait on the service only a reasonable amount of time
        } catch (final TimeoutException e) {
            final Exception be = new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
            be.initCause(e);
            throw be;
        }

        // Lets the service's onDestroy reset this backend's state.
        service.setOwner(this);
        final VpnService.Builder builder = service.getBuilder();
        builder.setSession(TAG);

        // The platform builder does not accept both allowed and disallowed applications in one
        // session, so a config should fill only one of these lists when the included list is
        // enabled.
        for (final String excludedApplication : currentConfig.getInterface().getExcludedApplications())
            builder.addDisallowedApplication(excludedApplication);
        // Included applications take effect only when the flag is exactly 1.
        if (currentConfig.getInterface().getEnableIncluded() == 1)
        {
            for (final String includedPackageName : currentConfig.getInterface().getIncludedApplications()){
                builder.addAllowedApplication(includedPackageName);
            }
        }
        for (final InetNetwork addr : currentConfig.getInterface().getAddresses()) {
            builder.addAddress(addr.getAddress(), addr.getMask());
        }
        for (final InetAddress addr : currentConfig.getInterface().getDnsServers()) {
            builder.addDnsServer(addr.getHostAddress());
        }
        sawDefaultRoute = false;
        for (final InetNetwork addr : currentConfig.getInterface().getAllowedIps()) {
            if (addr.getMask() == 0)
                sawDefaultRoute = true;
            builder.addRoute(addr.getAddress(), addr.getMask());
        }
        // The platform blocks a family that has no address, route or DNS server on the interface.
        // With no default route, IPv4 is unblocked explicitly.
        if (!sawDefaultRoute)
            builder.allowFamily(OsConstants.AF_INET);
        builder.setMtu(VPN_MTU);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            builder.setMetered(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            service.setUnderlyingNetworks(null);
        // Reads and writes on the descriptor then block instead of returning at once when no data
        // is ready.
        builder.setBlocking(true);
        //建立tun
        if (currentTunnelHandle < 0) {
            // detachFd hands the raw descriptor over to this class, so the try-with-resources
            // close of the wrapper leaves the number in currentTunnelHandle open.
            try (final ParcelFileDescriptor tun = builder.establish()) {
                if (tun == null)
                    throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR);
                //取得文件描述符
                currentTunnelHandle = tun.detachFd();

                Log.i(TAG, "currentTunnelHandle: " + currentTunnelHandle);
                if (currentTunnelHandle < 0)
                    throw new BackendException(BackendException.Reason.GO_ACTIVATION_ERROR_CODE, currentTunnelHandle);
                // Keeps traffic sent on this descriptor from being routed back into the VPN.
                service.protect(currentTunnelHandle);
            }
        } else {
            Log.i(TAG, "have opened: " + currentTunnelHandle);
        }

        // The native side's own sockets are protected so their traffic bypasses the tunnel. A
        // value of 0 or less is taken to mean there is no socket.
        if (socket4 > 0)
            service.protect(socket4);
        if (socket6 > 0)
            service.protect(socket6);

        return currentTunnelHandle;
    }

    protected int addAddressVpnService(final byte[] str, final int maskbit) throws Exception {

        String address = new String(str);

        Log.i(TAG, "addAddressVpnService: " + address + "/" + maskbit);
        if (currentConfig == null)
            return -9;
        try {
            currentConfig.getInterface().replaceAddressesByIndex(address, maskbit, 0);
            currentConfig.getInterface().replaceDnsServersByIndex(address, 0, 0);
        } catch (Exception e) {
            throw (e);
        }
        return 0;
    }

    /**
     * Passes the native flags value straight through to the config's allowed-IP replacement. A
     * later mask of 0 there counts as a default route in establishVpnService.
     */
    protected int addRouteVpnService(final byte[] str, final int maskbit, final int flags) throws Exception {

        String address = new String(str);

        Log.i(TAG, "addRouteVpnService: " + address + "/" + maskbit);
        if (currentConfig == null)
            return -9;
        try {
            currentConfig.getInterface().replaceAllowedIpsByIndex(address, maskbit, flags);
        } catch (Exception e) {
            throw (e);
        }
        return 0;
    }

    /**
     * Unlike addAddressVpnService, this call passes 32 as the second argument.
     */
    protected int addDnsVpnService(final byte[] str) throws Exception {

        String address = new String(str);

        Log.i(TAG, "addDnsVpnService: " + address);
        if (currentConfig == null)
            return -9;
        try {
            currentConfig.getInterface().replaceDnsServersByIndex(address, 32, 0);
        } catch (Exception e) {
            throw (e);
        }
        return 0;
    }

    /**
     * Every callback below follows the same pattern. It decodes the bytes on the calling thread,
     * posts the work to the main thread when the listener is still alive, and returns 0 in every
     * case. If the listener is missing, it logs a warning and drops the event.
     */
    protected int recvMessageCallback(final int ret_code, final int msg_len, final byte[] str) {

        Log.i(TAG, "recvMessageCallback return: " + ret_code);
        final String str_msg = new String(str);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.RecvMessageCallback(ret_code, msg_len, str_msg);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int createOrderCallback(final int ret_code, final int msg_len, final byte[] str) {

        Log.i(TAG, "createOrderCallback return: " + ret_code);
        final String str_msg = new String(str);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.CreateOrderCallback(ret_code, msg_len, str_msg);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int updateOrderCallback(final int ret_code) {

        Log.i(TAG, "updateOrderCallback return: " + ret_code);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.UpdateOrderCallback(ret_code);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int registerCallback(final int ret_code) {

        Log.i(TAG, "registerCallback return: " + ret_code);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.RegisterCallback(ret_code);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int changePassCallback(final int ret_code) {

        Log.i(TAG, "changePassCallback return: " + ret_code);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.ChangePassCallback(ret_code);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int loginFailedCallback(final int err_code) {

        Log.i(TAG, "loginFailedCallback return: " + err_code);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error code is cached only inside the posted task, so getVpnErrorCode
                        // changes only when a listener was present.
                        mErrorCode = ErrorCode.CodeValueOf(err_code);
                        loginResultListener.LoginFailedCallback(mErrorCode);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int connectFailedCallback(final int err_code) {

        Log.i(TAG, "connectFailedCallback return: " + err_code);

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mErrorCode = ErrorCode.CodeValueOf(err_code);
                        loginResultListener.ConnectFailedCallback(mErrorCode);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }


    protected int loginSuccessCallback(final byte[] str, final int user_validday, final int user_score, final int user_region, final int user_type) {

        final String str_vipcode = new String(str);
        // Stored before the listener check, so getUserType reflects the last login even when no
        // listener is set.
        mUserType = user_type;

        Log.i(TAG, "loginSuccessCallback return: " + str_vipcode + "," + user_validday);
        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.LoginSuccessCallback(str_vipcode, user_validday, user_score, user_region, user_type);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int connectSuccessCallback(final byte[] addr) {

        final String str_address = new String(addr);

        Log.i(TAG, "connectSuccessCallback return");

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.ConnectSuccessCallback(str_address);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int stateChangedCallback(final int state_code, final byte[] msg) {

        final String str_mess = new String(msg);

        Log.i(TAG, "stateChangedCallback return");

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As with the error code, the cached status changes here only when a
                        // listener receives the event.
                        mConnectStatus = ConnectStatus.StatusValueOf(state_code);
                        loginResultListener.StateChangedCallback(mConnectStatus, str_mess);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int flowChangedCallback(final byte[] total) {

        final String str_mess = new String(total);

        Log.i(TAG, "flowChangedCallback return");

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.FlowChangedCallback(str_mess);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    protected int flowUpDownChangedCallback(final byte[] download, final byte[]upload) {

        final String str_download = new String(download);
        final String str_upload = new String(upload);

        Log.i(TAG, "flowUpDownChangedCallback return");

        if (mLoginResultListener != null) {
            final LoginResultListener loginResultListener = mLoginResultListener.get();
            if (loginResultListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginResultListener.FlowUpDownChangedCallback(str_download, str_upload);
                    }
                });
                return 0;
            }
        }
        Log.w(TAG, "LoginResultListener is null");
        return 0;
    }

    /**
     * The native return value is discarded, and the caller gets no status back.
     */
    public void doCreateOrderMeldebex(final int updayAmount, final int userDaysVal, final int showArea, final int buyCount){
        createOrderMeldebex(updayAmount, userDaysVal, showArea, buyCount);
        Log.i(TAG, "createOrderMeldebex");
        return;
    }

    public void doUpdateOrderMeldebex(final String order){
        // An empty order string is ignored without calling the native side.
        if (order.isEmpty())
            return;
        byte[] updateStr = order.getBytes();
        updateOrderMeldebex(updateStr);
        Log.i(TAG, "updateOrderMeldebex");
        return;
    }

    /**
     * When reg_type is 0, only the password is sent and email and repassword are passed as null.
     * Any other type requires a non-empty pass2 and sends the email as given, even if it is empty.
     * The first native argument is always 0.
     */
    public void doRegisterMeldebex(final int reg_type, final int pay_type, final String email, final String pass1, final String pass2){
        if (pass1.isEmpty())
            return;
        byte[] password = pass1.getBytes();
        byte[] repassword;
        if (reg_type == 0)
        {
            registerMeldebex(0, reg_type, pay_type, null, password, null);
        }
        else {
            if (pass2.isEmpty())
                return;
            repassword = pass2.getBytes();
            byte[] mail = email.getBytes();
            registerMeldebex(0, reg_type, pay_type, mail, password, repassword);
        }
        Log.i(TAG, "registerMeldebex");
        return;
    }

    public void doChangePassMeldebex(final int reg_type, final int pay_type, final String passNew1, final String passNew2){
        if (passNew1.isEmpty())
            return;
        byte[] newPass = passNew1.getBytes();
        byte[] oldPass;
        // passNew2 is passed as the native oldPass argument, and only for non-zero reg_type.
        if (reg_type == 0)
        {
            changepassMeldebex(reg_type, pay_type, newPass, null);
        }
        else {
            if (passNew2.isEmpty())
                return;
            oldPass = passNew2.getBytes();
            changepassMeldebex(reg_type, pay_type, newPass, oldPass);
        }
        Log.i(TAG, "changepassMeldebex");
        return;
    }

    /**
     * Stores the config, ensures a device ID exists, and hands the code, ID, user name and
     * password to the native side before starting the native login. A null config throws only when
     * the native state allows login.
     */
    public void doLoginMeldebex(final com.meldebex.config.Config config) throws Exception{
        int ret = getstateMeldebex();
        // Login proceeds only while native state is positive, and the native login starts only if
        // configMeldebex returns 0. In every other case the method returns silently.
        if (ret > 0) {
            if (config == null)
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            // The stored config is replaced only by a different object, so passing the same
            // instance again keeps any address or route changes made by the add*VpnService
            // methods.
            if (config != null && config != currentConfig){
                currentConfig = config;
            }
            if (uniqueID == null)
                getDeviceUniqueID(mAppContext);
            byte[] id = uniqueID.getBytes();
            byte[] name = currentConfig.getInterface().getUserName().getBytes();
            byte[] pass = currentConfig.getInterface().getUserPassword().getBytes();
            int code = currentConfig.getInterface().getCountryCode();

            ret = configMeldebex(code, id, name, pass);
            if (ret == 0){
                Log.i(TAG, "unique: " + uniqueID);
                Log.i(TAG, "countrycode: " + code);
                Log.i(TAG, "name: " + currentConfig.getInterface().getUserName());
                loginMeldebex();
            }
            Log.i(TAG, "loginMeldebex");
        } else {
            Log.i(TAG, "loginMeldebex --");
        }
        return;
    }

    public void doConnectMeldebex() {
        // Connecting is allowed only from the logged-in native state; other states are only logged.
        if (getstateMeldebex() == ConnectStatus.VPN_STATUS_CONNECT.GetintValue()){
            connectMeldebex();
            Log.i(TAG, "connectMeldebex");
        } else {
            Log.i(TAG, "connectMeldebex --");
        }
        return;
    }

    public void doDisconnectMeldebex() throws Exception{
        int ret = getstateMeldebex();
        // Runs only for native states above 0 and below the exit value. The handle is forgotten
        // without being closed, and DISCONNECTED is posted to the listener directly, without
        // waiting for a native state callback.
        if (ret > 0 && ret < ConnectStatus.VPN_STATUS_EXIT.GetintValue()){
            disconnectMeldebex();
            Log.i(TAG, "disconnectMeldebex");
            if (currentTunnelHandle >= 0) {
                currentTunnelHandle = -1;
            }
            if (mLoginResultListener != null) {
                final LoginResultListener loginResultListener = mLoginResultListener.get();
                if (loginResultListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mConnectStatus = ConnectStatus.VPN_STATUS_DISCONNECTED;
                            loginResultListener.StateChangedCallback(mConnectStatus, "disconnect");
                        }
                    });
                    return;
                }
            }
            Log.w(TAG, "LoginResultListener is null");
            return;
        } else {
            Log.i(TAG, "doDisconnectMeldebex --");
        }
    }

    public void doExitMeldebex() {
        // Unlike disconnect, this is sent to the native side regardless of state, and none of the
        // cached fields here are reset.
        exitMeldebex();
        Log.i(TAG, "exitMeldebex");
        return;
    }

    public void doSetVersionMeldebex() {
        // Builds "versionName.versionCode". For example, "1.4" and 27 give "1.4.27". If the
        // package lookup fails, the result is ".-1".
        String version = getAppVersionName() + "." + getAppVersionCode();
        byte[] versionUTF8 = version.getBytes();
        setVersionMeldebex(versionUTF8);
        Log.i(TAG, "setVersionMeldebex");
        return;
    }

    /**
     * Appends the current log index to the base path. For example, with index -1 the file is
     * "meldebex.log.-1" under the log directory.
     */
    public String getMeldebex_log(){
        if (logpath.isEmpty()){
            logpath = mAppContext.getExternalFilesDir("log") + "/" + "meldebex.log";
        }
        String logfile = logpath +"." + log_index_id;
        return logfile;
    }

    private String getAppVersionName() {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = mAppContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mAppContext.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private int getAppVersionCode() {
        // -1 is returned when the package info cannot be found.
        int versionCode = -1;
        try {
            // ---get the package info---
            PackageManager pm = mAppContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mAppContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * The native methods are static, so the native side gets the backend only through the instance
     * passed to initMeldebex. Each method returns an int status.
     */
    private static native int initMeldebex(final GoBackend backend, final byte[] str);

    private static native int createOrderMeldebex(final int updayAmount, final int userDaysVal, final int showArea, final int buyCount);

    private static native int updateOrderMeldebex(final byte[] str);

    private static native int registerMeldebex(final int containall, final int reg_type, final int pay_type, final byte[] email, final byte[] password, final byte[] repassword);

    private static native int changepassMeldebex(final int reg_type, final int pay_type, final byte[] newPass, final byte[] oldPass);

    private static native int setVersionMeldebex(final byte[] str);

    private static native int configMeldebex(final int code, final byte[] unique, final byte[] username, final byte[] password);

    private static native int getutypeMeldebex();

    /**
     * Its values are compared with ConnectStatus int values: positive values allow login, and the
     * connect value allows connectMeldebex.
     */
    private static native int getstateMeldebex();

    private static native int checkstateMeldebex();

    private static native int loginMeldebex();

    private static native int connectMeldebex();

    private static native int disconnectMeldebex();

    private static native int exitMeldebex();

    // 底层状态码: 0 -> DOWN, 2 -> UP, 其他 -> TOGGLE
    private Tunnel.State changeIntToState(int state) {
        // Starts as TOGGLE, so any code other than 0 or 2 maps to it. For example, 1 gives TOGGLE.
        Tunnel.State s = Tunnel.State.TOGGLE;
        switch (state) {
            case 0:
                s = Tunnel.State.DOWN;
                break;
            case 2:
                s = Tunnel.State.UP;
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * The inverse of changeIntToState only for UP and DOWN. Every other state, including TOGGLE,
     * becomes 0, so TOGGLE maps to 0 and back to DOWN.
     */
    private int changeStateToInt(Tunnel.State state) {
        int s = 0;
        switch (state) {
            case UP:
                s = 2;
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * A one-shot future built from a queue of capacity 1 and a FutureTask. The first complete
     * stores the value and runs the task, which publishes it to waiting get calls. Later complete
     * calls fail the offer, return false and keep the first value.
     */
    private static final class GhettoCompletableFuture<V> {
        private final LinkedBlockingQueue<V> completion = new LinkedBlockingQueue<>(1);
        /**
         * peek leaves the value in the queue, so isDone stays true after completion.
         */
        private final FutureTask<V> result = new FutureTask<>(() -> completion.peek());

        public boolean complete(final V value) {
            final boolean offered = completion.offer(value);
            if (offered)
                result.run();
            return offered;
        }

        public V get() throws ExecutionException, InterruptedException {
            return result.get();
        }

        public V get(final long timeout, final TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
            return result.get(timeout, unit);
        }

        /**
         * Reports completion from the queue, not the task. A value is already visible here just
         * before the task publishes it to get.
         */
        public boolean isDone() {
            return !completion.isEmpty();
        }

        /**
         * Always returns a new empty future, regardless of this one's state. The old one stays
         * completed for anyone still holding it.
         */
        public GhettoCompletableFuture<V> newIncompleteFuture() {
            return new GhettoCompletableFuture<>();
        }
    }
}
