// Stand-in for the Zopim chat SDK's chat screen: a placeholder, as there is no chat service.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("Live chat is not available.");
        setContentView(message);
    }
}
