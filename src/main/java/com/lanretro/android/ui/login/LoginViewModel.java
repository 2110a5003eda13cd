/*
 * Keeps login form checks and login outcomes as LiveData for an observer. login asks the
 * LoginRepository with the name and password. It then posts either a LoggedInUserView carrying the
 * display name or the login_failed string resource. loginDataChanged checks the user name before
 * the password and posts a LoginFormState naming the first failing field, or marking the form
 * valid.
 */
package com.lanretro.android.ui.login;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.meldebex.android.backend.GoBackend;
import com.lanretro.android.R;
import com.lanretro.android.data.LoginRepository;
import com.lanretro.android.data.Result;
import com.lanretro.android.data.model.LoggedInUser;

public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginRepository loginRepository;

    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * Any result other than Result.Success, including null, posts login_failed. LiveData.setValue
     * must be called on the main thread, so this method must be called there too.
     */
    public void login(GoBackend meldebex, String countrycode, String userName, String userPassword) {
        Result<LoggedInUser> result = loginRepository.login(userName, userPassword);

        if (result instanceof Result.Success) {
            LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
            loginResult.setValue(new LoginResult(new LoggedInUserView(data.getDisplayName())));
        } else {
            loginResult.setValue(new LoginResult(R.string.login_failed));
        }
    }

    public void loginDataChanged(String username, String password) {
        // Only the first failing field is reported. A bad name hides any password error until the
        // name passes.
        if (!isUserNameValid(username)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    // A placeholder username validation check
    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        // A name containing @ must match the whole email pattern. Any other name need only be
        // non-blank, so "  " fails.
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    // A placeholder password validation check
    private boolean isPasswordValid(String password) {
        // The length is counted after trimming and must exceed 5. "abcde " trims to 5 and fails,
        // while "abcdef" passes.
        return password != null && password.trim().length() > 5;
    }
}
