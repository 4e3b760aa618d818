// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only what the app calls.
// The stand-in signs in without a Facebook screen, so there is no activity result to hand on.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
