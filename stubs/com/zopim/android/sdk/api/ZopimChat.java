// Stand-in for the Zopim chat SDK's ZopimChat: keeps the chat settings in memory, connects to nothing.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public final class ZopimChat {

    private static ZopimChat instance;
    private static VisitorInfo visitorInfo;

    private final String accountKey;
    private PreChatForm preChatForm;

    private ZopimChat(String accountKey) {
        this.accountKey = accountKey;
    }

    public static synchronized ZopimChat init(String accountKey) {
        instance = new ZopimChat(accountKey);
        return instance;
    }

    public static synchronized void setVisitorInfo(VisitorInfo visitorInfo) {
        ZopimChat.visitorInfo = visitorInfo;
    }

    public ZopimChat preChatForm(PreChatForm preChatForm) {
        this.preChatForm = preChatForm;
        return this;
    }
}
