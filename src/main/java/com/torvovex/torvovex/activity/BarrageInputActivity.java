/*
 * Posts a barrage message for the article id given in the "arId" extra, from a fullscreen input
 * screen. Tapping send reads the text and calls sendBarrage. On an ok response it returns the text
 * with result code 12345 and finishes. Otherwise it shows a toast and allows another try. The
 * sending flag blocks duplicate sends while a request is in flight. A back key in the input field
 * closes the screen.
 */
package com.torvovex.torvovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.widget.BackEditText;
import com.torvovex.www.R;

public class BarrageInputActivity extends Activity implements View.OnClickListener {

    private BackEditText inputText;
    private ImageButton sendButton;
    private String articleId;

    /**
     * On an ok response the caller gets the "content" and "success" extras. A non-ok response or a
     * network failure shows a toast and clears sending, so the user can tap send again.
     */
    private void sendBarrage(final String text) {
        ApiManager.publishBarrage(articleId, text, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(int statusCode, BaseResponse result) {
                if (result.isOk()) {
                    Intent data = new Intent();
                    data.putExtra("content", text);
                    data.putExtra("success", true);
                    // The caller receives result code 12345 together with the data intent.
                    setResult(12345, data);
                    finish();
                } else {
                    String message = result.getMessage();
                    // A missing or empty server message falls back to a fixed failure text.
                    if (null == message || message.length() == 0) {
                        message = "发送失败";
                    }
                    Toast.makeText(BarrageInputActivity.this, message, Toast.LENGTH_SHORT).show();
                    sending = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Toast.makeText(BarrageInputActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                sending = false;
            }
        });
    }

    /**
     * True from a send tap until the request fails or is rejected. On success it stays set,
     * because the screen finishes.
     */
    private boolean sending;
    @Override
    public void onClick(View view) {
        if(sending){
            return;
        }
        Editable editable = inputText.getText();
        // Empty input is ignored, and no request is made.
        if(null == editable || editable.length() == 0){
            return;
        }
        sending = true;
        sendBarrage(editable.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_input);
        articleId = getIntent().getStringExtra("arId");

        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        sendButton = (ImageButton)findViewById(R.id.inputgroup_send);
        inputText = (BackEditText)findViewById(R.id.inputgroup_text);
        // The back key reaches the edit text before the IME handles it. Finishing here closes the
        // screen in one press instead of only hiding the keyboard.
        inputText.setKeyImeChangeListener(new BackEditText.KeyPreImeListener() {
            @Override
            public void onKeyPreIme(int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
                    finish();
                }
            }
        });
        sendButton.setOnClickListener(this);
    }

}
