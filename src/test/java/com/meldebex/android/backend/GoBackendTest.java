/*
 * Calls GoBackend directly while the main screen is running, and checks the replies that screen's
 * listener turns into log lines under the Lanretro tag or into its text fields. Each test first
 * starts LoginActivity through LoginActivityHost. It then overrides the device id and clears the
 * log. The tests cover orders and registrations, then one account through login, password change,
 * disconnect, the log file, relogin and exit.
 */
package com.meldebex.android.backend;

import static com.lanretro.android.LoginActivityHost.runUntil;
import static com.lanretro.android.LoginActivityHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.lanretro.android.LoginActivityHost;
import com.lanretro.android.R;
import com.lanretro.android.ui.login.LoginActivity;
import com.meldebex.android.configStore.Installation;
import com.meldebex.android.model.ConnectStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** GoBackend's calls, each answered through the main screen, its LoginResultListener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoginActivityHost.TunBuilder.class, LoginActivityHost.TunDescriptor.class})
public class GoBackendTest {
    private final GoBackend backend = GoBackend.getInstance();
    private LoginActivity activity;

    @Before
    public void startMainScreen() {
        activity = start();
        // a device without a usable id: GoBackend falls back on the installation id
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Clearing after start drops whatever the launch logged, so logged sees only replies to
        // this test's own calls.
        ShadowLog.clear();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private boolean logged(String message) {
        // Idling first lets replies posted to the main looper run before the log is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Lanretro").stream().anyMatch(item -> item.msg.equals(message));
    }

    private void login(String password, String expected) {
        LoginActivityHost.login(activity, "vip88", password);
        // expected may be either a status prefix or an error prefix, so both fields are polled
        // until one matches or 15 seconds pass.
        assertTrue(runUntil(() -> text(R.id.connectstatus).startsWith(expected) || text(R.id.errorinfo).startsWith(expected), 15000));
    }

    @Test
    public void ordersAndRegistrationsComeBack() {
        backend.doCreateOrderMeldebex(30, 30, 1, 1);
        assertTrue(logged("更新订单成功"));
        backend.doCreateOrderMeldebex(0, 30, 1, 1);
        assertTrue(logged("订单创建失败, 错误码: 1"));
        backend.doUpdateOrderMeldebex("42");
        assertTrue(logged("返回订单失败, 错误码：1"));

        backend.doRegisterMeldebex(1, 0, "a@example.com", "pass12", "pass12");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登记成功", text(R.id.errorinfo));
        // Registering the same details twice is answered as already registered; the third call,
        // with another address and an empty last field, gets the same answer.
        backend.doRegisterMeldebex(1, 0, "a@example.com", "pass12", "pass12");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登记失败：交易号已登记", text(R.id.errorinfo));
        backend.doRegisterMeldebex(1, 0, "b@example.com", "pass12", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登记失败：交易号已登记", text(R.id.errorinfo));
    }

    @Test
    public void accountLifecycle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null listener and a null login config are both refused, and the login refusal must be
        // a BackendException.
        assertThrows(Exception.class, () -> backend.setLoginResultListener(null));
        assertThrows(BackendException.class, () -> backend.doLoginMeldebex(null));
        // Before any login a password change is answered with failure code 1; the same call
        // succeeds once the account is connected.
        backend.doChangePassMeldebex(0, 0, "newgold1", "");
        assertTrue(logged("修改口令失败返回：1"));

        login("gold8888", "连接状态：已连接");
        assertTrue(logged("消息正文：Server maintenance tonight 02:00-03:00"));
        assertEquals(2, backend.getUserType());
        assertEquals(0x24, backend.checkConnectStatus());
        // getDeviceUniqueID must equal the installation id, since the device id set in
        // startMainScreen is not used.
        assertEquals(Installation.id(app), backend.getDeviceUniqueID(app));
        backend.doChangePassMeldebex(0, 0, "newgold1", "");
        assertTrue(logged("修改口令成功"));

        activity.findViewById(R.id.disconnect_button).performClick();
        assertTrue(runUntil(() -> text(R.id.connectstatus).equals("连接状态：已断开"), 5000));
        // The log path ends in meldebex.log.0, and the file records the installation id next to
        // the user name.
        String log = new String(Files.readAllBytes(Paths.get(backend.getMeldebex_log())), StandardCharsets.UTF_8);
        assertTrue(backend.getMeldebex_log().endsWith("meldebex.log.0"));
        assertTrue(log, log.contains("version 1.3.3.62"));
        assertTrue(log, log.contains("id=" + Installation.id(app) + " name=vip88"));

        // The old password now fails and the changed one connects, which shows the password change
        // took effect.
        login("gold8888x", "错误信息：账户或口令错误");
        login("newgold1", "连接状态：已连接");
        assertTrue(logged("没消息"));

        backend.doExitMeldebex();
        assertEquals(ConnectStatus.VPN_STATUS_EXIT, backend.getConnectStatus());
        backend.doDisconnectMeldebex();
        assertEquals(ConnectStatus.VPN_STATUS_EXIT, backend.getConnectStatus());
        ((EditText) activity.findViewById(R.id.connectstatus)).setText("");
        // After exit, disconnect leaves the status at VPN_STATUS_EXIT, and the refresh writes the
        // exited text into the cleared field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("已退出", text(R.id.connectstatus));
    }
}
