/*
 * Base for chat screens: sets the dialog layout and reads the "send" extra into mSendKey for
 * subclasses, which supply the text input fragment.
 */
package com.mt.app.spaces.activities;

import android.os.Bundle;

import com.mt.app.spaces.R;
import com.mt.app.spaces.fragments.TextareaFragment;

public abstract class ChatActivity extends AppActivity {
    protected String mSendKey;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_dialog);

        mSendKey = getIntent().getStringExtra("send");
    }

    public abstract TextareaFragment getTextarea();
}
