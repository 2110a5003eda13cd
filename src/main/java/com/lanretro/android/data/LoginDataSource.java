package com.lanretro.android.data;

import com.lanretro.android.data.model.LoggedInUser;

import java.io.IOException;
import java.util.UUID;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {

    public Result<LoggedInUser> login(String username, String password) {

        try {
            // The account itself is checked by the engine through GoBackend; here the user
            // becomes known under the typed name.
            LoggedInUser user = new LoggedInUser(UUID.nameUUIDFromBytes(username.getBytes()).toString(), username.trim());
            return new Result.Success<>(user);
        } catch (Exception e) {
            return new Result.Error(new IOException("Error logging in", e));
        }
    }
}
