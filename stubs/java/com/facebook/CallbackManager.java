// Stand-in for the Facebook SDK's CallbackManager (outside code that can't be had here): hands activity
// results to the login callback that LoginManager.registerCallback attached to it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginManager.LoginCallbacks();
        }
    }
}
