/*
 * Drives LoginActivity end to end in Robolectric, using the shadows and helpers of
 * LoginActivityHost for device id, VPN consent, the VPN service and a file-backed tun. One test
 * covers consent, login, the connected status, the traffic display, and reopening with saved
 * credentials. It then covers disconnect and the status refresh before and after destroy. The
 * other test checks the error shown for a wrong password.
 */
package com.lanretro.android.ui.login;

import static com.lanretro.android.LoginActivityHost.login;
import static com.lanretro.android.LoginActivityHost.runUntil;
import static com.lanretro.android.LoginActivityHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanretro.android.LoginActivityHost;
import com.lanretro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoginActivityHost.TunBuilder.class, LoginActivityHost.TunDescriptor.class})
public class LoginActivityTest {
    private static String text(LoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginConnectsShowsTrafficPollsAndDisconnects() throws Exception {
        Intent consent = new Intent("android.net.VpnService");
        // A non-null prepare result means consent is still needed, so the activity must launch
        // that intent for a result instead of going on.
        ShadowVpnService.setPrepareResult(consent);
        LoginActivity asking = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(consent, shadowOf(asking).getNextStartedActivityForResult().intent);
        assertEquals("", text(asking, R.id.username));

        // start sets the prepare result back to null, so from here consent counts as granted.
        LoginActivity activity = start();
        login(activity, "demo", "demo123");
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        assertTrue(runUntil(() -> text(activity, R.id.connectstatus).equals("连接状态：已连接, 流量：0"), 15000));
        assertTrue(text(activity, R.id.errorinfo).startsWith("有效期："));
        assertFalse(activity.findViewById(R.id.username).isEnabled());

        // Appending 125000 zero bytes gives the engine traffic to read; the status should switch
        // to the rate format matched below, with the first rate fixed at 0.000.
        try (FileOutputStream tun = new FileOutputStream(LoginActivityHost.tunFile(), true)) {
            tun.write(new byte[125000]);
        }
        assertTrue(runUntil(() -> text(activity, R.id.connectstatus).matches("下载: 0.000Mb/s 上传: [0-9.]+Mb/s"), 5000));

        // A second launch must find the name and password from the earlier login already filled
        // in.
        LoginActivity again = start();
        assertEquals("demo", text(again, R.id.username));
        assertEquals("demo123", text(again, R.id.password));

        again.findViewById(R.id.disconnect_button).performClick();
        assertTrue(runUntil(() -> text(again, R.id.connectstatus).equals("连接状态：已断开"), 5000));
        assertTrue(runUntil(() -> again.findViewById(R.id.username).isEnabled(), 5000));
        assertTrue(again.findViewById(R.id.login_button).isEnabled());
        ((EditText) again.findViewById(R.id.connectstatus)).setText("");
        // The status was cleared just before, so after five idle seconds the short disconnected
        // text shows that a periodic refresh still writes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("已断开", text(again, R.id.connectstatus));

        // A screen that is set up and then destroyed must keep an empty status after the same
        // wait, so no refresh reaches it.
        ActivityController<LoginActivity> destroyed = Robolectric.buildActivity(LoginActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", text(destroyed.get(), R.id.connectstatus));
    }

    @Test
    public void wrongPasswordShowsTheMappedError() {
        LoginActivity activity = start();
        login(activity, "demo", "wrong1");
        assertTrue(runUntil(() -> text(activity, R.id.errorinfo).equals("错误信息：账户或口令错误"), 15000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(text(activity, R.id.connectstatus).matches("未开始|已断开"));
    }
}
