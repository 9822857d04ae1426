/*
 * Lets the user write and submit a new task. The right navigation button sends the input text
 * through CandyWorldApi.createUserTask, and the left one closes the screen. The input's hint comes
 * from the shared candyWorld object on the application class.
 */
package com.torvovex.candyworld.activity;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.www.R;

public class NewTaskActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentInput;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

                break;

            case R.id.navigation_right_image_button:
                final Editable content = contentInput.getText();
                // Only empty input is rejected here; any non-empty text is sent.
                if (content == null || content.length() == 0) {
                    Toast.makeText(this, "内容不少于5个字", Toast.LENGTH_SHORT).show();
                    return;
                }

                CandyWorldApi.createUserTask(content.toString(), new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                    @Override
                    public void onSuccess(int statusCode, BaseResponse baseResponse) {
                        // The screen closes only on an OK answer. Any other answer, or a failed
                        // request, shows a toast and keeps the text so the user can try again.
                        if (baseResponse.isOk()) {
                            finish();
                        } else
                            Toast.makeText(NewTaskActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        Toast.makeText(NewTaskActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_newtask);

        findViewById(R.id.navigation).setOnClickListener(this);

        contentInput = (EditText) findViewById(R.id.activity_cw_newtask_input);
        // TorvoVexApplication.candyWorld must be set before this screen opens, or this line
        // throws.
        contentInput.setHint(TorvoVexApplication.candyWorld.getTaskHint());
    }
}
