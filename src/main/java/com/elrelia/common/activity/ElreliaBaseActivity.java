/*
 * Routes an incoming intent on every resume. It uses the static startup intent, or else this
 * activity's own intent. A VIEW intent's decoded URL goes to the application facade. A PARSE_SDK
 * intent is recorded as an app open with Parse analytics, and its JSON payload is passed to the
 * facade as a string map. The activity also enforces portrait from a resource flag, lets listeners
 * take over back presses, forwards activity results to the dialog manager, and lazily creates an
 * intent dispatcher and a permission resolver.
 */
package com.elrelia.common.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.wellavan.dialogs.DialogManager;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.AppFacade;
import com.elrelia.common.intent.dispatch.IntentDispatcher;
import com.elrelia.common.intent.dispatch.IntentDispatcherImpl;
import com.elrelia.common.permission.ActivityPermissionsResolver;
import com.elrelia.common.permission.PermissionResolver;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.facade.BaseAppFacadeListener;
import com.elrelia.startup.StartupActivity;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElreliaBaseActivity extends AppCompatActivity implements BaseAppFacadeListener {

    private static final boolean DEBUG_URL_SCHEME = false;

    /**
     * Set to true in onDestroy and never reset here, so code holding this activity can check
     * whether it has already been destroyed.
     */
    protected boolean isDestroyed = false;

    /**
     * Lazily created dispatcher for new Intents.
     */
    private IntentDispatcher intentDispatcher;

    /**
     * Helper used to request needed application permissions correctly.
     */
    private PermissionResolver permissionResolver;

    /**
     * Defines if the intents should not process urls.
     */
    protected boolean skipURLHandling = false;

    /**
     * While this list is non-empty, onBackPressed calls every listener in registration order and
     * skips the default behaviour; a listener added twice runs twice.
     */
    private List<BackPressedListener> listeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void addBackPressedListener(BackPressedListener listener) {
        listeners.add(listener);
    }

    public void removeBackPressedListener(BackPressedListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        handleUrlSchemeIntent();
    }

    protected void handleUrlSchemeIntent() {

        if (skipURLHandling) {
            logUrlScheme("URLSCHEME - Forced to skip url handling");
            return;
        }

        logUrlScheme("URLSCHEME - Processing URL Scheme internally");

        // The static startup intent takes priority; this activity's own intent is used only when
        // that one is missing or has no action.
        Intent intent = StartupActivity.START_UP_INTENT;

        // if we didn't come via the StartupActivity - we'll get it via the current activity intent
        if (intent == null || intent.getAction() == null) {
            logUrlScheme("URLSCHEME - Startup Activity intent was null");
            intent = getIntent();
        }

        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) &&
                TextUtils.isNotEmpty(intent.getDataString())) {

            // Decoding first turns an encoded marker such as target_url%3D into target_url=, so
            // the replace below can strip it; replace removes every occurrence, not only a leading
            // one.
            String uri = Uri.decode(intent.getDataString());

            logUrlScheme("URLSCHEME - Action View Got the following url: " + uri);

            // strip the target_url= marker from the url
            String target = uri.replace("target_url=", "");
            getFacade().openURL(target);

            // this code will ensure we only handle this Intent once
            intent.setAction(null);
            // With the action now null, the next resume falls through to the final logging branch
            // instead of opening the URL again.
            StartupActivity.START_UP_INTENT = null;
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("PARSE_SDK")) {

            logUrlScheme("URLSCHEME - Parse SDK");

            // The open is reported before the payload is parsed, so it is tracked even when the
            // data is not valid JSON.
            ParseAnalytics.trackAppOpenedInBackground(intent);

            Bundle extras = intent.getExtras();

            if (extras != null) {
                Map<String, String> values = new HashMap<>();
                String data = extras.getString("com.parse.Data");

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    Iterator<String> iter = jsonObject.keys();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        Log.d("PARSESDK", "Got key: " + key + " with value: " + jsonObject.get(key).toString());
                        // Values are stored as their toString form, so numbers arrive as decimal
                        // text and nested objects or arrays as their JSON text; only top-level
                        // keys are flattened.
                        values.put(key, jsonObject.get(key).toString());
                    }

                    // Reached only when the whole payload parsed; on a JSONException the facade
                    // gets nothing, yet the action is still cleared below.
                    getFacade().notificationReceived(values);

                } catch (JSONException e) {
                    Log.e("PARSESDK", "Error parsing json data " + data, e);
                }
            }

            // this code will ensure we only handle this Intent once
            intent.setAction(null);
            StartupActivity.START_UP_INTENT = null;
        } else {
            if (intent == null) {
                logUrlScheme("URLSCHEME - Null intent");
            } else if (intent.getAction() == null) {
                logUrlScheme("URLSCHEME - Null intent action");
            } else if (TextUtils.isEmpty(intent.getDataString())) {
                logUrlScheme("URLSCHEME - Null intent data string");
            } else {
                logUrlScheme("URLSCHEME - Unhandled Scheme: " + intent.getDataString() + " with action " + intent.getAction());
            }
        }
    }

    private void logUrlScheme(String message) {}

    public AppFacade getFacade() {
        return ElreliaApplication.getAppFacade();
    }

    @Override
    public void onBackPressed() {

        // With any listener registered, super.onBackPressed is never called, so the back key does
        // not finish the activity; the listeners decide what back does.
        if (listeners.size() > 0) {
            for (BackPressedListener listener : listeners) {
                listener.doBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isDestroyed = true;
    }

    public interface BackPressedListener {
        void doBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result, whatever its request code, is also forwarded to the DialogManager
        // singleton after the default handling.
        DialogManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Getter of instance of Intent dispatcher, to be used by children activities.
     * */
    @NonNull
    public IntentDispatcher getIntentDispatcher() {
        // Created on first request and cached, so all callers share one dispatcher bound to this
        // activity.
        if (intentDispatcher == null) {
            intentDispatcher = new IntentDispatcherImpl(this);
        }
        return intentDispatcher;
    }

    @NonNull
    public PermissionResolver getPermissionResolver() {
        if (permissionResolver == null) {
            permissionResolver = new ActivityPermissionsResolver();
        }

        return permissionResolver;
    }
}
