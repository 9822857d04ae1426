package com.torvovex.torvovex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static server.TestServer.call;

import android.app.Application;

import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.Comment;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.torvovex.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.TestServer;

/** Login and comments through ApiManager against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiManagerServerTest {

    @Before
    public void setUp() {
        TestServer.start();
        CacheUtils.initDirectories(RuntimeEnvironment.getApplication());
        ApiManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginAcceptsTheCodeThatWasSentAndRefusesAnother() {
        AppUtils.udid = "device-login";
        assertTrue(call(BaseResponse.class, h -> ApiManager.getMobileLoginCode("13800000001", h)).isOk());
        String code = TestServer.sentCode("13800000001");
        assertFalse(call(UserInfo.class, h -> ApiManager.loginWithMobile("13800000001", code + "1", h)).hasNickname());
        assertTrue(call(UserInfo.class, h -> ApiManager.loginWithMobile("13800000001", code, h)).hasNickname());
    }

    @Test
    public void postedCommentIsListedFirst() {
        TestServer.login("device-comment", "13800000002");
        Comment posted = call(Comment.class, h -> ApiManager.publishReply("2", "真好看", h));
        assertTrue(posted.isOk());
        CommentList comments = call(CommentList.class, h -> ApiManager.getComments("2", null, h));
        assertEquals(posted.getCid(), comments.getComment(0).getCid());
        assertEquals("真好看", comments.getComment(0).getContent());
    }
}
