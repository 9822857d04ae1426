/*
 * Settings screen whose single click handler dispatches on the clicked view's id. The
 * business-cooperation and about cases build an Intent and break to a shared startActivity with
 * the push animation, while every other case returns early. Logout asks for confirmation in a
 * two-button dialog, then sends a logout request, clears the local user without waiting for the
 * reply, and closes. The push checkbox sends its new state to the server and saves it to
 * preferences only if the request succeeds. onCreate reads the saved push state and hides logout
 * when no user with a nickname is set.
 */
package com.torvovex.torvovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.www.R;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

public class SettingActivity extends Activity implements View.OnClickListener {

    private Button businessButton;
    private Button logoutButton;
    private Button aboutButton;
    private ImageButton closeButton;
    private CheckBox pushSwitch;
    private ImageView userAvatar;

    @Override
    public void onClick(View v) {
        // Assigned only in the cases that break; every other case returns, so startActivity(i) at
        // the end never runs with an unassigned intent.
        Intent i;
        switch (v.getId()) {
            case R.id.activity_setting_close:
                finish();
                return;
            case R.id.activity_setting_business:
                i = new Intent();
                i.setClass(this, WebActivity.class);
                i.putExtra("title", "商务合作");
                i.putExtra("url", "http://weixin.lumio.example/cbabout.html");
                break;
            case R.id.mTvService:
            // Service agreement and privacy policy share one branch, and the clicked id picks both
            // the title and the page. They open without the custom transition because this branch
            // returns.
            case R.id.mTvPrivacy: {
                Intent service = new Intent(this, WebActivity.class);
                service.putExtra("title", v.getId() == R.id.mTvService ? "服务协议" : "隐私政策");
                service.putExtra("url", v.getId() == R.id.mTvService
                        ? "http://weixin.lumio.example/cbuserprotocol.txt"
                        : "http://weixin.lumio.example/cbprivateprotocol.txt");
                startActivity(service);
                return;
            }
            case R.id.activity_setting_logout:
                final NormalDialog dialog = new NormalDialog(this);
                // The first listener only dismisses the dialog; the second one performs the
                // logout.
                dialog.content("退出Lumio?").style(NormalDialog.STYLE_TWO).titleTextSize(23.0F).showAnim(new BounceEnter()).show();
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // Both callbacks are empty, so the server's answer has no effect here.
                        ApiManager.logout(new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                            @Override
                            public void onSuccess(int statusCode, BaseResponse response) {

                            }

                            @Override
                            public void onFailure(int statusCode, Throwable throwable) {

                            }
                        });
                        // The user is cleared right away rather than in a callback, so the app is
                        // logged out locally even if the request fails.
                        TorvoVexApplication.setUser(null);

                        finish();
                    }
                });
                return;
            case R.id.activity_setting_about:
                i = new Intent();
                i.setClass(this, AboutActivity.class);
                break;
            case R.id.activity_setting_push:
                // By the time onClick runs, the click has already toggled the checkbox, so
                // isChecked is the new state. On failure the box stays toggled but the preference
                // is unchanged, so the next launch shows the stored value.
                ApiManager.changePushStat(pushSwitch.isChecked(), new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                    @Override
                    public void onSuccess(int statusCode, BaseResponse response) {
                        TorvoVexApplication.preferences.edit()
                                .putBoolean("push", pushSwitch.isChecked())
                                .commit();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {

                    }
                });
                return;
            default:
                return;
        }

        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        closeButton = (ImageButton) findViewById(R.id.activity_setting_close);
        closeButton.setOnClickListener(this);

        pushSwitch = (CheckBox) findViewById(R.id.activity_setting_push);
        // setCompoundDrawables draws nothing without explicit bounds, so the switch image is sized
        // to two item sizes wide by one high.
        Drawable switchDrawable = getResources().getDrawable(R.drawable.button_switch);
        if (switchDrawable != null) {
            int switchSize = getResources().getDimensionPixelSize(R.dimen.setting_item_button_size);
            switchDrawable.setBounds(0, 0, switchSize * 2, switchSize);
            pushSwitch.setCompoundDrawables(null, null, switchDrawable, null);
        }
        // With no stored value, push defaults to on.
        pushSwitch.setChecked(TorvoVexApplication.preferences.getBoolean("push", true));
        pushSwitch.setOnClickListener(this);

        logoutButton = (Button) findViewById(R.id.activity_setting_logout);
        logoutButton.setOnClickListener(this);

        businessButton = (Button) findViewById(R.id.activity_setting_business);
        businessButton.setOnClickListener(this);

        aboutButton = (Button) findViewById(R.id.activity_setting_about);
        aboutButton.setOnClickListener(this);

        userAvatar = (ImageView) findViewById(R.id.activity_setting_user);
        // The avatar loads only for a user with a nickname; otherwise the logout button is hidden.
        if (TorvoVexApplication.user != null && TorvoVexApplication.user.hasNickname()) {
            ImageLoader.getInstance().displayImage(TorvoVexApplication.user.getHeadImageUrl(), userAvatar, TorvoVexApplication.displayOptions);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
        findViewById(R.id.mTvService).setOnClickListener(this);
        findViewById(R.id.mTvPrivacy).setOnClickListener(this);
    }
}
