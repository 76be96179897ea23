// Stand-in for the Facebook SDK's LoginManager (outside code that can't be had here): sign-in starts the
// intent ACTION_LOGIN for result REQUEST_CODE; whoever answers returns RESULT_OK with EXTRA_USER_ID and
// EXTRA_TOKEN (or RESULT_CANCELED), which reaches the registered callback through CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * A sign-in result travels from the activity's onActivityResult through LoginCallbacks to the
 * single callback registered on it.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_USER_ID = "com.facebook.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.TOKEN";

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Only logs in this stub, whereas the library clears the current access token and profile.
     */
    public void logOut() {
        Log.i(TAG, "logOut");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions " + permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbacks) callbackManager).mCallback = callback;
    }

    /** What CallbackManager.Factory.create() makes. */
    public static class LoginCallbacks implements CallbackManager {
        private FacebookCallback<LoginResult> mCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || mCallback == null) return false;
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_USER_ID) != null) {
                mCallback.onSuccess(new LoginResult(
                        new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID))));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mCallback.onCancel();
            } else {
                mCallback.onError(new FacebookException("Facebook sign-in failed, result " + resultCode));
            }
            return true;
        }
    }
}
