// Stand-in for the Facebook SDK's CallbackManagerImpl: no Facebook activity is started, so no result is handled.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public enum RequestCodeOffset {
        Like;

        private static final int FIRST_REQUEST_CODE = 0x7A00;

        public int toRequestCode() {
            return FIRST_REQUEST_CODE + ordinal();
        }
    }
}
