/*
 * Holds one process-wide manager that sets up the ZopimChat live-chat SDK and opens a chat screen
 * prefilled with visitor details. initZendesk must succeed before presentLiveChat does anything.
 * The shared isInitialised flag gates both presentLiveChat and isAvailable. Name, email and phone
 * are trimmed, and blank values are dropped before they reach the SDK.
 */
package com.elrelia.help.livechat;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elrelia.common.intent.dispatch.IntentDispatcherImpl;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.TextUtils;
import com.zendesk.logger.Logger;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

import java.util.concurrent.atomic.AtomicBoolean;

public class ZendeskManager {

    private static ZendeskManager instance;

    private final AtomicBoolean isInitialised = new AtomicBoolean(false);

    /**
     * The outer null test skips the lock once the instance exists. The inner test, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static ZendeskManager getInstance() {
        if (instance == null) {
            synchronized (ZendeskManager.class) {
                if (instance == null) {
                    instance = new ZendeskManager();
                }
            }
        }
        return instance;
    }

    /**
     * After a non-empty key has set the flag, later calls return at once. A null or empty key logs
     * an error and leaves the flag false, so a later call with a valid key can still initialise.
     */
    public void initZendesk(@Nullable String apiKey, boolean logEnabled) {

        if (isInitialised.get()) {
            return;
        }

        if (TextUtils.isNotEmpty(apiKey)) {
            AppLog.d("Zendesk initialised with debug " + logEnabled);
            // Every chat started after this shows the pre-chat form built by getDefaultPreChat.
            ZopimChat.init(apiKey).preChatForm(getDefaultPreChat());
            Logger.setLoggable(logEnabled);
            isInitialised.set(true);
        } else {
            AppLog.e("Failed to initialise Zendesk due to invalid API key");
            isInitialised.set(false);
        }
    }

    /**
     * Does nothing until initialisation has succeeded, so callers can check isAvailable before
     * offering the chat.
     */
    public void presentLiveChat(@NonNull Activity activity, @Nullable String name, @Nullable String email, @Nullable String phone) {

        if (!isInitialised.get()) {
            return;
        }

        // Visitor details are set before the chat screen opens, so they are present when it
        // starts.
        setVisitorInfo(name, email, phone);

        new IntentDispatcherImpl(activity).openZopimChat();
    }

    public boolean isAvailable() {
        return isInitialised.get();
    }

    /**
     * Only fields with text left after trimming are set; for example, a name of "  " becomes null
     * and is skipped, so the builder leaves name unset.
     */
    private void setVisitorInfo(@Nullable String name, @Nullable String email, @Nullable String phone) {

        VisitorInfo.Builder builder = new VisitorInfo.Builder();

        String sanitisedName = sanitiseValue(name);
        if (TextUtils.isNotEmpty(sanitisedName)) {
            builder.name(sanitisedName);
        }

        String sanitisedEmail = sanitiseValue(email);
        if (TextUtils.isNotEmpty(sanitisedEmail)) {
            builder.email(sanitisedEmail);
        }

        String sanitisedPhone = sanitiseValue(phone);
        if (TextUtils.isNotEmpty(sanitisedPhone)) {
            builder.phoneNumber(sanitisedPhone);
        }

        AppLog.d("Visitor Info: " + builder.toString());

        ZopimChat.setVisitorInfo(builder.build());
    }

    /**
     * Returns null for null, empty or whitespace-only input, and otherwise the trimmed value; for
     * example, " x " gives "x".
     */
    @Nullable
    private String sanitiseValue(@Nullable String value) {
        if (value == null) {
            return null;
        }

        value = value.trim();

        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Name and email must be filled in before chatting, and phone may be left blank.
     */
    private PreChatForm getDefaultPreChat() {
        return new PreChatForm.Builder()
                .name(PreChatForm.Field.REQUIRED)
                .email(PreChatForm.Field.REQUIRED)
                .phoneNumber(PreChatForm.Field.OPTIONAL)
                .build();
    }

}
