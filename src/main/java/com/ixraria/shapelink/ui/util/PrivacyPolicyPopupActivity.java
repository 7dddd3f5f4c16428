/*
 * Inflates privacy_policy_popup_activity and records acceptance only through its accept button.
 * Leaving the screen any other way, such as with Back, finishes it without writing anything, so
 * the user counts as not accepted.
 */
package com.ixraria.shapelink.ui.util;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import me.twiik.twiikapp.R;

// The privacy policy; Accept stores the acceptance and closes it.
public class PrivacyPolicyPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_popup_activity);
        findViewById(R.id.privacy_policy_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before finish() so that acceptance is stored by the time the
                // popup closes.
                PrivacyPolicyUtils.setPrivacyPolicyAccepted(PrivacyPolicyPopupActivity.this);
                finish();
            }
        });
    }
}
