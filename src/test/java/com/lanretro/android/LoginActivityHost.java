package com.lanretro.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.EditText;

import com.lanretro.android.ui.login.LoginActivity;
import com.meldebex.android.backend.GoBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Start example: runs the app's main screen, LoginActivity, in Robolectric, the Android host here.
 * It does the host's part only, and supplies the device's part that Robolectric leaves out:
 * - a device id (Settings ANDROID_ID), as every device has one;
 * - VPN consent, granted (VpnService.prepare gives null);
 * - the GoBackend$VpnService that the app asks for with startService, created and started;
 * - a tun descriptor: the host has no tun device, so VpnService.Builder.establish opens the plain
 *   file files/tun, and detachFd hands over its descriptor as a device does.
 * Run: mvn -q test -Dtest=LoginActivityHost -Duser=demo -Dpassword=demo123
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoginActivityHost.TunBuilder.class, LoginActivityHost.TunDescriptor.class})
public class LoginActivityHost {

    @Test
    public void run() {
        LoginActivity activity = start();
        EditText status = activity.findViewById(R.id.connectstatus);
        EditText error = activity.findViewById(R.id.errorinfo);
        login(activity, System.getProperty("user", ""), System.getProperty("password", ""));
        runUntil(() -> status.getText().toString().contains("已连接")
                || error.getText().toString().contains("错误"), 15000);
        System.out.println(status.getText() + "\n" + error.getText());
        activity.findViewById(R.id.disconnect_button).performClick();
        runUntil(() -> status.getText().toString().contains("已断开"), 5000);
        System.out.println(status.getText() + "\n" + error.getText());
    }

    /** Gives the device id and VPN consent, then launches LoginActivity as the system does. */
    public static LoginActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-" + app.getPackageName());
        ShadowVpnService.setPrepareResult(null);
        return Robolectric.setupActivity(LoginActivity.class);
    }

    /** Types the name and password into the fields and clicks login, as a user does. */
    public static void login(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /**
     * Lets the main looper run, its clock kept with real time, and creates and starts each
     * GoBackend$VpnService that was asked for, until done or timeout milliseconds passed.
     */
    public static boolean runUntil(BooleanSupplier done, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && GoBackend.VpnService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(GoBackend.VpnService.class, intent).create().startCommand(0, 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** The file that stands for the tun device; what is written to it is traffic for the engine. */
    public static File tunFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "tun");
    }

    /**
     * Device part: establish gives a descriptor for the tun file; a DNS server given as text is
     * read as a numeric address, which the host's Builder leaves to Android's own InetAddress.
     */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.open(tunFile(), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
    }

    /**
     * Device part: detachFd hands the raw descriptor over; the descriptor stays open (and held,
     * so that no collector closes it) until its new owner, the engine, closes it.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class TunDescriptor extends ShadowParcelFileDescriptor {
        private static final List<TunDescriptor> detached = new ArrayList<>();

        @Implementation
        protected int detachFd() {
            synchronized (detached) {
                detached.add(this);
            }
            return getFd();
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            synchronized (detached) {
                if (detached.contains(this))
                    return;
            }
            super.close();
        }
    }
}
