/*
 * Holds a single UserData, created lazily on first access so that every caller receives the same
 * instance.
 */
package com.aldaren.android;

import androidx.lifecycle.ViewModel;

import model.UserData;

public class UserViewModel extends ViewModel {
    private UserData userData;

    public UserData getUserData() {
        if (userData == null) {
            userData = new UserData();
        }

        return userData;
    }
}
