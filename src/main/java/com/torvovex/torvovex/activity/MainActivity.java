/*
 * Connects each button in BUTTONS to onClick, which opens one screen per button with the push
 * animation. The discover, product and me buttons go through openTab to MainTabActivity with a
 * title resource. BadgeEvent shows or hides the unread badge, and opening the message screen hides
 * it again. The EventBus subscription lasts from onCreate to onDestroy, and the permission
 * callback is installed before the request is made.
 */
package com.torvovex.torvovex.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvovex.candyworld.activity.WelcomeActivity;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.PermissionUtil;
import com.torvovex.torvovex.event.BadgeEvent;
import com.torvovex.torvovex.event.TabChangedEvent;
import com.torvovex.torvovex.fragment.ServiceAgreementDialogFragment;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页: opens the app's screens. It shows the service agreement until "hasAgree" is stored, asks for the
 * permissions that AppUtils.initAppInfo waits for (and runs it on a grant), marks unread replies on
 * BadgeEvent and opens the product list on TabChangedEvent.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The candyworld button is the only id here without its own case in onClick, so it falls to
     * the default and opens WelcomeActivity.
     */
    private static final int[] BUTTONS = {R.id.activity_main_discover, R.id.activity_main_product,
            R.id.activity_main_me, R.id.activity_main_notice, R.id.activity_main_message,
            R.id.activity_main_scan, R.id.activity_main_qr, R.id.activity_main_candyworld, R.id.activity_main_agreement};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        EventBus.getDefault().register(this);
        // A missing key reads as false, so the agreement dialog appears at every start until true
        // is stored.
        if (!TorvoVexApplication.preferences.getBoolean("hasAgree", false)) {
            new ServiceAgreementDialogFragment().show(getFragmentManager(), "agreement");
        }
        // Set before request so that it is already in place whenever a grant is reported. It uses
        // the application context, which outlives this activity.
        PermissionUtil.setCallback(new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                AppUtils.initAppInfo(getApplicationContext());
            }
        });
        PermissionUtil.request(this, getFragmentManager(), Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Used by the cases that break out of the switch. The tab cases return early, so they skip
        // the startActivity call below.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.activity_main_discover:
                openTab(R.string.new_main_discover);
                return;
            case R.id.activity_main_product:
                openTab(R.string.new_main_product);
                return;
            case R.id.activity_main_me:
                openTab(R.string.new_main_me);
                return;
            case R.id.activity_main_notice:
                intent.setClass(this, NoticeActivity.class);
                break;
            case R.id.activity_main_message:
                findViewById(R.id.activity_main_badge).setVisibility(View.GONE);
                intent.setClass(this, MessageActivity.class);
                break;
            case R.id.activity_main_scan:
                intent.setClass(this, NewScanActivity.class);
                break;
            case R.id.activity_main_qr:
                intent.setClass(this, ScanActivity.class);
                break;
            case R.id.activity_main_agreement:
                intent.setClass(this, AgreementActivity.class);
                break;
            default:
                intent.setClass(this, WelcomeActivity.class);
                break;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * title is a string resource id passed as an int extra, not the text itself.
     */
    private void openTab(int title) {
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Delivered on the main thread because it changes a view's visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeEvent(BadgeEvent event) {
        findViewById(R.id.activity_main_badge).setVisibility(event.isShow() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabChangedEvent(TabChangedEvent event) {
        // Every TabChangedEvent opens the product tab, and the event's contents are not read.
        openTab(R.string.new_main_product);
    }
}
