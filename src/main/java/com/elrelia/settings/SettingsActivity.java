/*
 * A developer settings screen that lets the user toggle Crashlytics reporting, edit the base
 * request URL, and clear cache or permanent storage, all persisted through a PersistentStorage
 * obtained from the IoC container. onCreate restores each control from the "enable_crashlytics"
 * and "BASE_URL" preferences and then attaches listeners that write them back. The URL field
 * enables or disables the save button. Saving stores the trimmed URL, wipes both storages,
 * schedules StartupActivity through an alarm and ends the process.
 */
package com.elrelia.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.wellavan.ioc.Container;
import com.wellavan.service.PersistentStorage;
import com.wellavan.views.toolbars.GenericChildToolbar;
import com.elrelia.R;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.config.ConfigurationLoader;
import com.elrelia.startup.StartupActivity;

import io.fabric.sdk.android.Fabric;

public class SettingsActivity extends AppCompatActivity {

    GenericChildToolbar toolbar;

    CheckBox enableCrashlyticsInDebug;

    EditText baseURLEditText;

    PersistentStorage persistentSortage;

    Button saveButton;

    Button clearCacheButton;

    Button clearDataButton;

    /**
     * Returns an explicit intent for this screen; the caller is responsible for starting it.
     */
    public static Intent newInstance(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d("Starting Activity " + getClass().getSimpleName());
        setContentView(R.layout.activity_settings);

        toolbar = (GenericChildToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle().toString());

        toolbar.setToolbarListener(new GenericChildToolbar.ToolbarListener() {
            @Override
            public void onBack() {
                // navigateUpFromSameTask throws IllegalArgumentException when no parent activity
                // is declared, so the plain back behaviour is used instead.
                try {
                    NavUtils.navigateUpFromSameTask(SettingsActivity.this);
                } catch (IllegalArgumentException e) {
                    SettingsActivity.this.onBackPressed();
                }
            }
        });

        // Must be obtained before the checkbox, URL field and buttons below, since all of them
        // read or write through it.
        persistentSortage = Container.obtain(PersistentStorage.class);

        enableCrashlyticsInDebug = (CheckBox) this.findViewById(R.id.enablecrashlytics);
        // The saved state is applied before the listener is attached, so restoring it does not
        // rebuild the Crashlytics kit.
        enableCrashlyticsInDebug.setChecked(persistentSortage.getBoolPreference("enable_crashlytics", false));
        enableCrashlyticsInDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Unchecking builds a kit whose core has disabled(true); checking builds one with
                // disabled(false).
                Crashlytics crashlyticsKit = new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder()
                        .disabled(!isChecked)
                        .build())
                        .build();

                Fabric.with(SettingsActivity.this, crashlyticsKit);

                persistentSortage.setBoolPreference("enable_crashlytics", isChecked);
            }
        });

        baseURLEditText = (EditText) findViewById(R.id.urlEditText);

        ConfigurationLoader configurationLoader = new ConfigurationLoader();

        // A stored URL takes precedence; null or empty falls back to the request URL from
        // ConfigurationLoader.
        String baseURL = persistentSortage.getStringPreference("BASE_URL", null);
        if (TextUtils.isEmpty(baseURL))
            baseURLEditText.setText(configurationLoader.getRequestUrl());
        else
            baseURLEditText.setText(baseURL);

        // The watcher uses saveButton, which is assigned further down in onCreate. The initial
        // setText above runs before this watcher is attached, so it never sees a null button.
        baseURLEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text disables saving, which matches the trimmed emptiness check
                // in saveBaseURL.
                if (baseURLEditText.getText().toString().trim().isEmpty()) {
                    saveButton.setEnabled(false);
                } else
                    saveButton.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        saveButton = (Button) findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restart happens only when a non-empty URL was actually written.
                boolean saved = saveBaseURL();
                if (saved)
                    restartApp();
            }
        });

        clearCacheButton = (Button) findViewById(R.id.clearCacheButton);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears immediately without restarting, unlike the save path.
                persistentSortage.clearCacheStorage();
            }
        });

        clearDataButton = (Button) findViewById(R.id.clearDataButton);
        clearDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persistentSortage.clearPermanentStorage();
            }
        });
    }

    /**
     * Returns false without writing when the trimmed text is empty; for example "  " trims to ""
     * and nothing is stored.
     */
    private boolean saveBaseURL() {
        String newBaseURL = baseURLEditText.getText().toString().trim();
        if (newBaseURL.isEmpty())
            return false;
        persistentSortage.setStringPreference("BASE_URL", newBaseURL);
        return true;
    }

    private void restartApp() {
        // clear any caches we might have to show a pure startup
        persistentSortage.clearCacheStorage();
        persistentSortage.clearPermanentStorage();

        Intent intent = new Intent(this, StartupActivity.class);
        // FLAG_CANCEL_CURRENT replaces any pending intent with this request code, so only the
        // newest restart is scheduled.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The RTC alarm fires 100 ms from now, after the process has exited, and launches
        // StartupActivity in a fresh process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Ends the process at once, so no further lifecycle callbacks of this activity run.
        System.exit(0);
    }
}
