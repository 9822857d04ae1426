/*
 * Shows a full-screen input window that sends the typed text either as a comment on a finished
 * task or as a comment or reply on an info post, chosen by the integer "type" extra. onCreate
 * reads only the extras that type needs, and the send button goes through onClick to one of two
 * submit methods. On an ok response a local Comment is built, posted on the default EventBus, and
 * the window closes. The sending flag, shared by onClick and the response callbacks, blocks new
 * sends until the current request's onFinish runs.
 */
package com.torvovex.candyworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.event.CommentHolder;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.widget.BackEditText;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;

// 输入窗口
public class InputActivity extends Activity implements View.OnClickListener {
    /**
     * Read once in onCreate with default 0. 0 uses finishTaskId, 1 uses infoId, and 2 uses infoId,
     * commentId, replyPetId and replyPetNickname.
     */
    private int type;
    private BackEditText inputText;
    private ImageButton sendButton;
    private String commentId;
    private String infoId;
    private String replyPetId;
    private String replyPetNickname;
    private String finishTaskId;
    /**
     * Set when a send starts and cleared in the request's onFinish or on empty input; onClick
     * ignores taps while it is true.
     */
    private boolean sending;

    // 提交对任务结果的评论
    private void submitFinishTask(final String message) {
        // Subscribers get a CommentHolder here rather than the Action posted by submitComment.
        // onCreate reads infoId only for types 1 and 2, so setInfoId receives whatever value that
        // left.
        CandyWorldApi.publishFinishTaskComment(finishTaskId, message, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(int statusCode, BaseResponse response) {
                if (response.isOk()) {
                    Comment comment = new Comment(
                            TorvoVexApplication.candyWorld.getPetId(),
                            TorvoVexApplication.candyWorld.getNickname(),
                            message);
                    comment.setInfoId(infoId);
                    EventBus.getDefault().post(new CommentHolder(comment));
                    // The window closes only on an ok response; otherwise the text stays so the
                    // user can tap send again once onFinish clears the flag.
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the flag is released either way.
                sending = false;
            }
        });
    }

    // 提交评论
    private void submitComment(final String message) {
        // For type 1, commentId, replyPetId and replyPetNickname are still null, so one call and
        // one Comment constructor serve both a top-level comment and a reply.
        CandyWorldApi.publishInfoComment(infoId, commentId, message, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(int statusCode, BaseResponse response) {
                if (response.isOk()) {
                    Comment comment = new Comment(TorvoVexApplication.candyWorld.getPetId(), TorvoVexApplication.candyWorld.getNickname(), replyPetId, replyPetNickname, message);
                    comment.setInfoId(infoId);
                    EventBus.getDefault().post(new Action(comment));
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
            }

            @Override
            public void onFinish() {
                sending = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (sending) {
            return;
        }
        sending = true;
        Editable text = inputText.getText();
        // Empty input releases the flag and sends nothing; text made only of spaces is still sent.
        if (text == null || text.length() == 0) {
            sending = false;
            return;
        }
        String message = text.toString();
        switch (type) {
            case 0:
                submitFinishTask(message);
                break;
            case 1:
            // Types 1 and 2 differ only in which extras onCreate filled in.
            case 2:
                submitComment(message);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_input);
        Intent intent = this.getIntent();
        type = intent.getIntExtra("type", 0);

        // Only the current type's extras are read; the fields for other types stay null.
        switch (type) {
            case 0:
                finishTaskId = intent.getStringExtra("finishTaskId");
                break;
            case 1:
                infoId = intent.getStringExtra("infoId");
                break;
            case 2:
                infoId = intent.getStringExtra("infoId");
                commentId = intent.getStringExtra("commentId");
                replyPetNickname = intent.getStringExtra("replyPetNickname");
                replyPetId = intent.getStringExtra("replyPetId");
                break;
        }
        // The fullscreen flag and the MATCH_PARENT layout together make this window cover the
        // whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        sendButton = (ImageButton) findViewById(R.id.inputgroup_send);
        inputText = (BackEditText) findViewById(R.id.inputgroup_text);
        // When the edit text reports a back key, the whole activity closes.
        inputText.setKeyImeChangeListener(new BackEditText.KeyPreImeListener() {
            @Override
            public void onKeyPreIme(int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    InputActivity.this.finish();
                }
            }
        });
        sendButton.setOnClickListener(this);
    }
}
