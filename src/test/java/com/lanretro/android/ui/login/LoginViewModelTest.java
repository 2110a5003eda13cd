/*
 * Checks LoginViewModel, built through its factory, without a screen. Form validation is expected
 * to report one failing field at a time. Login is expected to report either a display name or a
 * failure string id.
 */
package com.lanretro.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModel;

import com.lanretro.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginViewModelTest {
    private final LoginViewModel model = new LoginViewModelFactory().create(LoginViewModel.class);

    @Test
    public void formReportsTheFirstFailingField() {
        // A blank name fails while the password error stays null, so the name is judged first and
        // only a valid name lets the password be checked.
        model.loginDataChanged(" ", "bad");
        assertEquals(R.string.invalid_username, (int) model.getLoginFormState().getValue().getUsernameError());
        assertNull(model.getLoginFormState().getValue().getPasswordError());
        model.loginDataChanged("me@nowhere", "secret1");
        assertEquals(R.string.invalid_username, (int) model.getLoginFormState().getValue().getUsernameError());
        model.loginDataChanged("me@example.com", " abcde ");
        assertEquals(R.string.invalid_password, (int) model.getLoginFormState().getValue().getPasswordError());
        model.loginDataChanged("demo", "demo123");
        assertTrue(model.getLoginFormState().getValue().isDataValid());
    }

    @Test
    public void loginReportsTheDisplayNameOrFailure() {
        // The padded name comes back as demo, matching the trim in LoginDataSource; a null name
        // must end as the login_failed string id.
        model.login(null, "86", " demo ", "demo123");
        assertEquals("demo", model.getLoginResult().getValue().getSuccess().getDisplayName());
        assertNull(model.getLoginResult().getValue().getError());
        model.login(null, "86", null, "demo123");
        assertEquals(R.string.login_failed, (int) model.getLoginResult().getValue().getError());
        // The factory builds LoginViewModel only; any other ViewModel class is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new LoginViewModelFactory().create(Other.class));
    }

    private static class Other extends ViewModel {
    }
}
