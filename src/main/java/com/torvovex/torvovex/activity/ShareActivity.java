/*
 * Full-screen share sheet that takes title, content, url, imageUrl and imagePath from intent
 * extras and shares them to WeChat timeline or chat, QQ, Qzone, Weibo, or the clipboard. onCreate
 * gives each of the six buttons an icon and a staggered bounce-in animation. It disables a
 * platform's button when that platform's app or SDK support is not available; the copy button
 * always stays enabled. In onClick, a non-null imagePath selects the local-image share for that
 * platform, and otherwise the webpage or link share is used. Every handled click, including a tap
 * on the root view, ends the activity.
 */
package com.torvovex.torvovex.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.ClipboardUtils;
import com.torvovex.www.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;

public class ShareActivity extends Activity implements View.OnClickListener {

    /**
     * Parallel to shareButtonIcons by index. The index also picks the row: the first three buttons
     * go in the top row and the rest in the bottom row.
     */
    private final int[] shareButtonIds = new int[]{
            R.id.activity_share_wechat_timeline,
            R.id.activity_share_wechat_session,
            R.id.activity_share_qq,
            R.id.activity_share_qzone,
            R.id.activity_share_weibo,
            R.id.activity_share_link
    };

    private final int[] shareButtonIcons = new int[]{
            R.drawable.icon_share_wechat_timeline,
            R.drawable.icon_share_wechat_session,
            R.drawable.icon_share_qq,
            R.drawable.icon_share_qzone,
            R.drawable.icon_share_weibo,
            R.drawable.icon_share_link
    };

    private String title;
    private String content;
    private String url;
    private String imageUrl;
    private String imagePath;

    private void shareWeiboImage(String text, String imagePath) {
        WeiboMultiMessage multiMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = text;
        multiMessage.textObject = textObject;
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = imagePath;
        multiMessage.imageObject = imageObject;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds is used as the request's transaction string.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = multiMessage;
        TorvoVexApplication.weiboApi.sendRequest(this, request);
    }

    private void shareQQImage(String title, String text, String imagePath) {
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("imageLocalUrl", imagePath);
        params.putString("summary", text);
        // No result listener is passed, so the outcome of the QQ share is not observed.
        TorvoVexApplication.tencentApi.shareToQQ(this, params, null);

    }

    private void shareQQWebpage(String title, String text, String url, String imageUrl) {
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("targetUrl", url);
        params.putString("imageUrl", imageUrl);
        params.putString("summary", text);
        TorvoVexApplication.tencentApi.shareToQQ(this, params, null);
    }

    private void shareWeChatImage(boolean toTimeline, String title, String text, String imagePath) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = text;
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);
        msg.mediaObject = imageObject;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // toTimeline picks the WeChat timeline scene; otherwise the message goes to a chat
        // session.
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        TorvoVexApplication.wxApi.sendReq(req);
    }

    private void shareWeChatWebpage(final boolean toTimeline, String title, String text, String url, final String thumbUrl) {
        final WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = text;
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        msg.mediaObject = webpageObject;
        // The thumbnail may have to be downloaded, so it is loaded and the request sent off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A thumbnail is fetched only when thumbUrl is longer than 5 characters, at a
                // 100x100 target size. If loading returns null, the message is sent without a
                // thumbnail.
                if (thumbUrl != null && thumbUrl.length() > 5) {
                    Bitmap thumb = ImageLoader.getInstance().loadImageSync(thumbUrl, new ImageSize(100, 100));
                    if (thumb != null) msg.setThumbImage(thumb);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                TorvoVexApplication.wxApi.sendReq(req);
            }
        }).start();
    }

    private void shareWeiboTextAndImage(String text, String url, String imageUrl) {
        WeiboMultiMessage multiMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        // keep the text short enough for the url to fit into the post
        if (text == null) text = "";
        // The url counts as half its length. Example: 140 characters of text with a 40-character
        // url gives 140 + 20 = 160, which is over 135, so the text is cut to 135 - 20 = 115
        // characters and then the url is appended, for 155 characters.
        if (text.length() + url.length() / 2 > 135) text = text.substring(0, Math.max(0, 135 - url.length() / 2));
        text += url;
        textObject.text = text;
        multiMessage.textObject = textObject;
        if (imageUrl != null && imageUrl.length() > 5) {
            ImageObject imageObject = new ImageObject();
            // The image is taken as the file that ImageLoader's disk cache keeps for imageUrl, not
            // downloaded here.
            File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUrl);
            imageObject.imagePath = imageFile.getAbsolutePath();
            multiMessage.imageObject = imageObject;
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = multiMessage;
        TorvoVexApplication.weiboApi.sendRequest(this, request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_share_wechat_timeline:
                if (imagePath != null)
                    shareWeChatImage(true, title, content, imagePath);
                else
                    shareWeChatWebpage(true, title, content, url, imageUrl);
                break;
            case R.id.activity_share_wechat_session:
                if (imagePath != null)
                    shareWeChatImage(false, title, content, imagePath);
                else
                    shareWeChatWebpage(false, title, content, url, imageUrl);
                break;
            case R.id.activity_share_qq:
            // QQ and Qzone buttons both go through shareToQQ with the same parameters.
            case R.id.activity_share_qzone:
                if (imagePath != null)
                    shareQQImage(title, content, imagePath);
                else
                    shareQQWebpage(title, content, url, imageUrl);
                break;
            case R.id.activity_share_weibo:
                if (imagePath != null)
                    shareWeiboImage(content, imagePath);
                else
                    shareWeiboTextAndImage(content, url, imageUrl);
                break;
            case R.id.activity_share_link:
                // Copies the local image path when sharing an image, and the url otherwise.
                ClipboardUtils.copyText(imagePath != null ? imagePath : url);
                Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
                break;
        }
        // Runs for every click, including the root view registered at the end of onCreate, so
        // tapping the background dismisses the sheet.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        url = intent.getStringExtra("url");
        imageUrl = intent.getStringExtra("imageUrl");
        imagePath = intent.getStringExtra("imagePath");

        int shareButtonIconSize = getResources().getDimensionPixelSize(R.dimen.share_button_icon_size);
        int shareMarginBottom = getResources().getDimensionPixelSize(R.dimen.share_margin_bottom);
        int shareButtonSize = getResources().getDimensionPixelSize(R.dimen.share_button_size);
        // Example: screenHeight 1920, marginBottom 100 and buttonSize 200 give rowBottomPos 1820,
        // rowMarginTop 260 and rowTopPos 1560.
        int screenHeight = AppUtils.screenHeight,
                rowMarginTop = (int) (shareButtonSize * 1.3),
                rowBottomPos = screenHeight - shareMarginBottom,
                rowTopPos = rowBottomPos - rowMarginTop;

        // bounce amplitude, smaller for each following button
        float k = 1.0f;
        for (int i = 0; i < shareButtonIds.length; i++) {
            int id = shareButtonIds[i],
                    translationStart = (i < 3) ? rowTopPos : rowBottomPos;

            Button button = (Button) findViewById(id);
            Drawable iconDrawable = getResources().getDrawable(shareButtonIcons[i]);
            if (iconDrawable != null) {
                iconDrawable.setBounds(0, 0, shareButtonIconSize, shareButtonIconSize);
                button.setCompoundDrawables(null, iconDrawable, null, null);
            }

            // Starts 500 px below the screen, drops to 100 px below its resting y, then swings
            // -80k, +50k and -10k before settling. k falls by 0.15 per button, from 1.0 for the
            // first button to about 0.25 for the sixth, and each start is delayed by another 100
            // ms.
            ObjectAnimator translateButton = ObjectAnimator.ofFloat(button, "y",
                    screenHeight + 500, translationStart + 100,
                    translationStart - 80 * k, translationStart + 50 * k,
                    translationStart - 10 * k, translationStart).setDuration(1000);
            translateButton.setStartDelay(i * 100);
            translateButton.start();
            k -= 0.15f;

            button.setOnClickListener(this);
            boolean shareSupported;
            switch (id) {
                case R.id.activity_share_wechat_timeline:
                case R.id.activity_share_wechat_session:
                    shareSupported = TorvoVexApplication.wxApi.isWXAppInstalled();
                    break;
                case R.id.activity_share_qq:
                case R.id.activity_share_qzone:
                    shareSupported = TorvoVexApplication.tencentApi.isSupportSSOLogin(this);
                    break;
                case R.id.activity_share_weibo:
                    shareSupported = TorvoVexApplication.weiboApi.isWeiboAppInstalled();
                    break;
                default:
                    // The copy button has no platform check, so it skips setEnabled and stays
                    // enabled; its click listener is already set above.
                    continue;
            }
            button.setEnabled(shareSupported);
        }
        findViewById(R.id.activity_share).setOnClickListener(this);
    }
}
