/*
 * Lets a ViewModelProvider build a LoginViewModel backed by LoginRepository.getInstance over a new
 * LoginDataSource. Any requested class other than LoginViewModel or one of its supertypes raises
 * IllegalArgumentException.
 */
package com.lanretro.android.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lanretro.android.data.LoginDataSource;
import com.lanretro.android.data.LoginRepository;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
