/*
 * Lists an article's comments, from the "articleId" extra, and lets the user reply, like, delete,
 * report or copy. loadComments fetches pages by the last comment id: an empty id replaces the
 * list, and a scroll to the end appends the next page. CommentListAdapter reports taps on a
 * comment through the CommentListener callbacks. These set replyTarget and replyTo, which decide
 * which of three publish calls the send button makes. Changes that affect the article screen set
 * TorvoVexApplication.commentsChanged. onLayoutChange detects the keyboard from large height
 * changes and shows or hides a mask; tapping the mask closes the keyboard.
 */
package com.torvovex.torvovex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.adapter.CommentListAdapter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.app.AndroidBug5497Workaround;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.ClipboardUtils;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.Comment;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.torvovex.model.CommentReply;
import com.torvovex.www.R;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;

public class CommentActivity extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CommentListAdapter.CommentListener {

    /**
     * Shown while the keyboard is up. A tap on it closes the keyboard.
     */
    private View maskView;
    /**
     * The action row of the one comment item that is currently open. Null when no row is open.
     */
    private View itemButtons;
    private ListView listView;
    private EditText contentEdit;
    /**
     * replyTarget is the comment that receives a reply. replyTo is set only when replying to one
     * reply under it. Both null means a new top-level comment.
     */
    private CommentReply replyTo;
    private ImageView userAvatar;
    private Button sendButton;

    /**
     * The minimum height change, in pixels, that counts as the keyboard opening or closing.
     */
    private int keyboardThreshold;
    /**
     * One past the last visible position, updated by onScroll, so it can be compared with the
     * adapter count.
     */
    private int lastVisibleItem;

    private String articleId;

    private InputMethodManager inputMethodManager;
    private CommentListAdapter adapter;
    private Comment replyTarget;

    private void clearReplyTarget() {
        replyTarget = null;
        replyTo = null;
    }

    private boolean loadingComments;
    /**
     * lastCid must not be null. An empty string asks for the first page and replaces the list. Any
     * other value appends the page after it. loadingComments is cleared in onFinish, so a failed
     * page can be requested again.
     */
    private void loadComments(final String lastCid) {
        if(loadingComments){
            return;
        }
        loadingComments = true;
        ApiManager.getComments(articleId, lastCid, new JsonResponseHandler<CommentList>(CommentList.class) {
            @Override
            public void onSuccess(int statusCode, CommentList result) {
                adapter.updateComments(result, lastCid.length() == 0);

            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Toast.makeText(CommentActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                loadingComments = false;
            }
        });
    }

    /**
     * Own comments are deleted and removed from the list right away, without waiting for the
     * server, and commentsChanged is set. Other users' comments are reported instead, and a toast
     * appears only when the server answers ok.
     */
    private void deleteOrReportComment(final Comment comment, boolean self) {
        if (self) {
            TorvoVexApplication.commentsChanged = true;
            ApiManager.deleteComment(comment.getCid(), new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(int statusCode, BaseResponse result) {
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                }
            });
            adapter.getComments().removeComment(comment);
            adapter.notifyDataSetChanged();
        } else {
            ApiManager.reportComment(comment.getCid(), new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(int statusCode, BaseResponse result) {
                    if (result.isOk()) {
                        Toast.makeText(CommentActivity.this, "举报成功", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                }
            });
        }
    }

    /**
     * Closes the open action row, so only one row shows its buttons at a time.
     */
    private void hideItemButtons() {
        if (null != itemButtons) {
            itemButtons.setVisibility(View.GONE);
            itemButtons = null;
        }
    }

    @Override
    public void onDelete(Comment comment) {
        hideItemButtons();
        // The current user's own comment is deleted. Any other comment is reported.
        boolean self = comment.getUserId().equals(TorvoVexApplication.user.getUserId());
        deleteOrReportComment(comment, self);
    }

    @Override
    public void onReplyClick(Comment comment, CommentReply reply) {
        // Users without a nickname cannot reply, so the tap is ignored.
        if (!TorvoVexApplication.user.hasNickname()) {
            return;
        }
        hideItemButtons();
        // Opens the keyboard and puts the reply's author in the hint. The next send then uses
        // publishReplyToComment with this reply's ccid.
        inputMethodManager.showSoftInput(contentEdit, 0);
        contentEdit.setHint("回复 " + reply.getNickname());
        replyTarget = comment;
        replyTo = reply;
    }

    @Override
    public void onSupportChanged(Comment comment, boolean support) {
        hideItemButtons();
        // The like is shown locally first, and the request's result is ignored.
        comment.setLiked(support);
        adapter.notifyDataSetChanged();
        TorvoVexApplication.commentsChanged = true;
        ApiManager.likeComment(comment.getCid(), support, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(int statusCode, BaseResponse result) {
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
            }
        });
    }

    @Override
    public void onReply(Comment comment) {
        hideItemButtons();
        // replyTo is cleared, so the next send uses publishComment with this comment's cid.
        inputMethodManager.showSoftInput(contentEdit, 0);
        contentEdit.setHint("回复 " + comment.getNickname());
        replyTarget = comment;
        replyTo = null;
    }

    @Override
    public void onReplyLongClick(final Comment comment, final CommentReply reply) {
        if (!TorvoVexApplication.user.hasNickname()) {
            return;
        }
        // A reply's author gets two choices: delete and copy. Anyone else gets copy only. So
        // position 0 means delete only when self is true.
        final boolean self = reply.getUserId().equals(TorvoVexApplication.user.getUserId());
        final String[] items = {"删除", "复制评论"};
        final String[] otherItems = {"复制评论"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, self ? items : otherItems, null);
        dialog.isTitleShow(false).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 && self) {
                    ApiManager.deleteReply(reply.getCcid(), new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                        @Override
                        public void onSuccess(int statusCode, BaseResponse result) {
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {

                        }
                    });
                    // The reply is removed locally without waiting for the delete request.
                    comment.getReplies().remove(reply);
                    adapter.notifyDataSetChanged();
                } else {
                    ClipboardUtils.copyText(reply.getContent());
                    Toast.makeText(CommentActivity.this, "复制成功", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.activity_comment_mask:
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // With the keyboard closed and nothing typed, the pending reply target is dropped,
                // and the next send posts a top-level comment.
                if (contentEdit.getText().length() == 0)
                    clearReplyTarget();
                return;
            case R.id.activity_comment_content:
                // Tapping the input without a nickname closes the keyboard and opens login
                // instead.
                if (!TorvoVexApplication.user.hasNickname()) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    Intent intent = new Intent();
                    intent.setClass(this, PhoneLoginActivity.class);
                    startActivity(intent);
                }
                return;
            case R.id.activity_comment_send:
                if (!TorvoVexApplication.user.hasNickname())
                    return;
                final String text = contentEdit.getText().toString();
                if (text.length() == 0)
                    return;
                // Text longer than 2000 characters is refused with a toast, and no request is
                // made.
                if (text.length() > 2000) {
                    Toast.makeText(this, "评论内容过长", Toast.LENGTH_LONG).show();
                    return;
                }
                // Replies are appended to the target's list. Only new top-level comments set
                // commentsChanged and go to the top of the list.
                if (null != replyTarget) {
                    if (null != replyTo) {
                        ApiManager.publishReplyToComment(articleId, replyTo.getCcid(), text,
                                new JsonResponseHandler<CommentReply>(CommentReply.class) {
                                    @Override
                                    public void onSuccess(int statusCode, CommentReply result) {
                                        if (result.isOk()) {
                                            // The server result gets the local text before it is
                                            // added, so the list can show the reply without a
                                            // reload.
                                            result.setContent(text);
                                            replyTarget.getReplies().add(result);
                                            adapter.notifyDataSetChanged();
                                            clearReplyTarget();
                                            contentEdit.setText("");
                                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Throwable error) {
                                    }
                                });
                    } else {
                        // A reply to the comment itself is sent with the comment's cid and added
                        // under replyTarget.
                        ApiManager.publishComment(articleId, replyTarget.getCid(), text,
                                new JsonResponseHandler<CommentReply>(CommentReply.class) {
                                    @Override
                                    public void onSuccess(int statusCode, CommentReply result) {
                                        if (result.isOk()) {
                                            result.setContent(text);
                                            replyTarget.getReplies().add(result);
                                            adapter.notifyDataSetChanged();
                                            clearReplyTarget();
                                            contentEdit.setText("");
                                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Throwable error) {
                                    }
                                });
                    }
                } else {
                    // The flag is set before the request, so the article screen reloads comments
                    // on return even if this post fails.
                    TorvoVexApplication.commentsChanged = true;
                    ApiManager.publishReply(articleId, text, new JsonResponseHandler<Comment>(Comment.class) {
                        @Override
                        public void onSuccess(int statusCode, Comment result) {
                            if (result.isOk()) {
                                result.setContent(text);

                                // The new comment goes to the top of the list, and the list
                                // scrolls to position 0 to show it.
                                adapter.getComments().prependComment(result);
                                adapter.notifyDataSetChanged();
                                clearReplyTarget();

                                contentEdit.setText("");
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                listView.setSelection(0);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                        }
                    });
                }
                return;
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                return;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // The keyboard workaround is only applied on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            AndroidBug5497Workaround.assistActivity(this);

        articleId = getIntent().getStringExtra("articleId");
        // A third of the screen height. For a 1920 pixel screen the threshold is 640, so a layout
        // bottom moving from 1800 to 1000 counts as the keyboard opening.
        keyboardThreshold = AppUtils.screenHeight / 3;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Layout changes of the root view are used to detect the keyboard in onLayoutChange.
        findViewById(R.id.activity_comment).addOnLayoutChangeListener(this);

        listView = (ListView) findViewById(R.id.activity_comment_list);
        adapter = new CommentListAdapter(this);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        findViewById(R.id.navigation).setOnClickListener(this);

        maskView = findViewById(R.id.activity_comment_mask);
        maskView.setOnClickListener(this);
        userAvatar = (ImageView) findViewById(R.id.activity_comment_user);

        ImageLoader.getInstance().displayImage(TorvoVexApplication.user.getHeadImageUrl(), userAvatar, TorvoVexApplication.displayOptions);

        contentEdit = (EditText) findViewById(R.id.activity_comment_content);
        contentEdit.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.activity_comment_send);
        sendButton.setOnClickListener(this);

        // An empty id asks for the first page.
        loadComments("");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!TorvoVexApplication.user.hasNickname())
            return;
        // A tap while a row's buttons are open only closes them. The next tap opens the tapped
        // row's buttons.
        if (null != itemButtons && itemButtons.getVisibility() == View.VISIBLE) {
            itemButtons.setVisibility(View.GONE);
            itemButtons = null;
            return;
        }
        itemButtons = view.findViewById(R.id.item_comment_buttons);
        itemButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!TorvoVexApplication.user.hasNickname())
            return false;
        // The first action is delete for one's own comment and report for others. Position 0 goes
        // to deleteOrReportComment with the same self value.
        final Comment comment = adapter.getComment(position);
        final boolean self = comment.getUserId().equals(TorvoVexApplication.user.getUserId());
        final String[] items = {self ? "删除" : "举报", "复制评论"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, items, null);
        dialog.isTitleShow(false).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    deleteOrReportComment(comment, self);
                } else if (position == 1) {
                    ClipboardUtils.copyText(comment.getContent());
                    Toast.makeText(CommentActivity.this, "复制成功", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
        return true;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A large shrink or growth of the layout means the soft keyboard was shown or hidden
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardThreshold)) {
            maskView.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyboardThreshold) {
            maskView.setVisibility(View.GONE);
            contentEdit.setHint("在这里发表评论");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For first item 3 and 7 visible rows this is 10. A list of 10 items is then at its end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page loads when the list settles at the end. The loadingComments guard drops
        // repeats while a page is in flight.
        if (lastVisibleItem == adapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            loadComments(adapter.getComments().getLastCid());
    }

}
