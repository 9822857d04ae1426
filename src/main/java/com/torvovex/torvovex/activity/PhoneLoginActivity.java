/*
 * Shows PhoneLoginFragment as the whole screen content and plays a custom exit animation when the
 * user goes back.
 */
package com.torvovex.torvovex.activity;

import android.os.Bundle;

import com.torvovex.torvovex.fragment.PhoneLoginFragment;
import com.torvovex.www.R;

public class PhoneLoginActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The returning screen uses the none animation while this one leaves with dismess_out.
        overridePendingTransition(R.anim.none, R.anim.dismess_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_login);
        getFragmentManager().beginTransaction().replace(R.id.activity_phone_login, new PhoneLoginFragment()).commit();
    }
}
