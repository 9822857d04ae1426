/*
 * Hosts one of three fragments under a shared navigation bar, picked by the string resource id
 * passed in the "title" extra, which also becomes the bar's title. The discover and product ids
 * hide the right-hand button and load the home or product fragment. Any other id loads the me
 * fragment and keeps that button, which opens settings. The left button finishes the activity with
 * a pop animation.
 */
package com.torvovex.torvovex.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvovex.torvovex.fragment.BaseFragment;
import com.torvovex.torvovex.fragment.HomeFragment;
import com.torvovex.torvovex.fragment.MeFragment;
import com.torvovex.torvovex.fragment.ProductFragment;
import com.torvovex.www.R;

public class MainTabActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Clicks reach this method through the listener set on the navigation view in onCreate; ids
     * other than the two buttons are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigation_right_image_button: {
                Intent intent = new Intent();
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.navigation_left_image_button: {
                finish();
                // Called right after finish so that closing uses the pop animations instead of the
                // default transition.
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseFragment fragment;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_tab);
        findViewById(R.id.navigation).setOnClickListener(this);
        // The extra is a string resource id, used both as the title text and as the switch key
        // below; for example new_main_product shows that string and loads ProductFragment.
        int titleId = getIntent().getIntExtra("title", 0);
        TextView titleText = (TextView) findViewById(R.id.navigation_title);
        titleText.setText(titleId);
        switch (titleId) {
            case R.string.new_main_discover:
                findViewById(R.id.navigation_right_image_button).setVisibility(View.GONE);
                fragment = new HomeFragment();
                break;
            case R.string.new_main_product:
                findViewById(R.id.navigation_right_image_button).setVisibility(View.GONE);
                fragment = new ProductFragment();
                break;
            default:
                fragment = new MeFragment();
                break;
        }
        // Exactly one fragment is put into activity_main_tab_content per onCreate; replace drops the
        // one restored after a configuration change.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_main_tab_content, fragment);
        transaction.commit();
    }
}
