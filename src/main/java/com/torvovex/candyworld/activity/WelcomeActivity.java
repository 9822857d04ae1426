/*
 * This is an entry screen whose go button calls checkLogin(true). If the app user has no nickname,
 * it opens phone login. Otherwise it fetches a Pet and routes on the status Pet.getStatus derives:
 * the Unity game screen, login, pet creation, or a maintenance dialog. The loading flag is set
 * before the request and cleared in onFinish, which keeps repeated taps from starting overlapping
 * requests. The fetched Pet is stored in TorvoVexApplication.candyWorld, which UserActivity
 * compares against to recognise the player's own pet.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.activity.PhoneLoginActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.candyworld.UnityPlayerActivity;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.widget.GoButton;
import com.torvovex.www.R;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    private GoButton goButton;

    /**
     * True while a pet request is in flight; checked and set only in checkLogin.
     */
    private boolean loading;

    /**
     * The game screen starts with no animation, and this screen then finishes so Back does not
     * return to it.
     */
    private void openMain() {
        Intent intent = new Intent();
        intent.setClass(this, UnityPlayerActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.none, R.anim.none);
        finish();
    }

    //做一个维护中的图层
    private void showMaintenance(String text) {
        // The dialog shows the server's error text under the title "系统消息" with a single button
        // that only dismisses it, leaving the user on this screen.
        final BounceEnter dialogAnim = new BounceEnter();
        final NormalDialog dialog = new NormalDialog(this);
        dialog.title("系统消息").content(text).style(NormalDialog.STYLE_ONE).titleTextSize(23.0F).showAnim(dialogAnim).show();
        dialog.setOnBtnClickL(new OnBtnClickL[]{new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        }});
    }

    /**
     * When navigate is false, the method still refreshes TorvoVexApplication.candyWorld and still
     * shows the maintenance dialog, but it opens no screen.
     */
    private void checkLogin(final boolean navigate) {
        if (!TorvoVexApplication.user.hasNickname()) { //未登录检查
            if (navigate) {
                openLogin();
            }
            return;
        }

        // A second tap while a request is pending returns here without queuing another request.
        if (loading) {
            return;
        }
        loading = true;

        // The request is made with an empty id, and its result is treated as the player's own pet.
        CandyWorldApi.getPetInfo("", new JsonResponseHandler<Pet>(Pet.class) {

            @Override
            public void onFinish() {
                // Clearing the flag here lets the next tap retry, whatever the outcome of the
                // request.
                loading = false;
            }

            @Override
            public void onSuccess(int statusCode, Pet result) {
                // The result is stored before the switch, so it replaces candyWorld even when its
                // status is a failure.
                TorvoVexApplication.candyWorld = result;

                // The Error status has no case, so an unrecognised failure does nothing.
                switch (result.getStatus()) {
                    case Default:
                        if (navigate) {
                            openMain();
                        }
                        break;
                    case UnLogin:
                        if (navigate) {
                            openLogin();
                        }
                        break;
                    case UnCreate:
                        if (navigate) {
                            openNewUser();
                        }
                        break;
                    case Maintain:
                        showMaintenance(result.getError());
                        break;
                }
            }

            // A network failure is ignored; apart from loading being reset in onFinish, the screen
            // stays as it was.
            @Override
            public void onFailure(int statusCode, Throwable throwable) {
            }
        });
    }

    private void openLogin() {
        Intent intent = new Intent();
        intent.setClass(this, PhoneLoginActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike openMain, this keeps the welcome screen on the back stack and uses the push
     * animation.
     */
    private void openNewUser() {
        Intent intent = new Intent();
        intent.setClass(this, NewuserActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_welcome_go:
                checkLogin(true);
                break;
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.navigation).setOnClickListener(this);
        goButton = (GoButton) findViewById(R.id.activity_welcome_go);
        goButton.setOnClickListener(this);
        goButton.setProgress(1f);
    }
}
