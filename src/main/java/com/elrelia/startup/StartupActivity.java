package com.elrelia.startup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;

import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.services.ExitListenerService;

public class StartupActivity extends ElreliaActivity {

    public static Intent START_UP_INTENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d("Starting Activity " + getClass().getSimpleName());
        startService(new Intent(this, ExitListenerService.class));
    }

    @Override
    protected void onResume() {
        // keep the launching intent so the next page can be routed from it
        START_UP_INTENT = getIntent();
        if (START_UP_INTENT == null) {
            AppLog.d("Startup intent was null");
        } else {
            AppLog.d("Startup intent with component " + START_UP_INTENT.getComponent());
        }

        // Set before super.onResume so the base class sees it during its resume.
        skipURLHandling = true;
        super.onResume();
        finish();
    }

    //Calabash backdoor to reset the app state
    public String calabashBackdoor(String args) {
        // Clears every entry in the "elrelia" preferences; args is ignored and apply writes
        // asynchronously.
        final SharedPreferences preferences = getSharedPreferences("elrelia", 0);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        return "OK";
    }

    public String calabashShakeBackdoor(String args) {
        ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(500);
        return "OK";
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
