/*
 * Exercises the main app's screens under Robolectric against the local test server, opening
 * activities directly and following the intents they record. Static helpers run activities through
 * their lifecycle, follow the last started intent, send touch gestures, walk view trees, pick
 * items in action sheets and read the clipboard. Answer turns JsonResponseHandler callbacks into a
 * blocking call, so tests can log in, post comments and fetch products through ApiManager before
 * opening a screen. setUp clears ProductStore and gives each test a fresh random device id along
 * with fixed screen values.
 */
package com.torvovex.torvovex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvovex.candyworld.activity.ImageActivity;
import com.torvovex.candyworld.activity.WelcomeActivity;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.adapter.ArticleListAdapter;
import com.torvovex.torvovex.adapter.CommentListAdapter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.event.BadgeEvent;
import com.torvovex.torvovex.event.TabChangedEvent;
import com.torvovex.torvovex.fragment.HomeFragment;
import com.torvovex.torvovex.fragment.MeFragment;
import com.torvovex.torvovex.fragment.PhoneSettingFragment;
import com.torvovex.torvovex.model.ArticleItem;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.Comment;
import com.torvovex.torvovex.model.CommentReply;
import com.torvovex.torvovex.model.UserInfo;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.torvovex.widget.ScanButton;
import com.torvovex.www.R;
import com.yanzhenjie.permission.PermissionActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import server.TestServer;

/** The main app's screens, each opened from the launcher or the screen that opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainAppScreensTest {

    @BeforeClass
    public static void startServer() {
        // Runs once for the class; every test here talks to this server.
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Replaces the private static product list through reflection, so products stored by one
        // test are not found by the next.
        ReflectionHelpers.setStaticField(ProductStore.class, "products", new ArrayList<VersionInfo>());
        // What AppUtils.initAppInfo sets once its permission and signing checks pass.
        AppUtils.udid = "main-app-" + UUID.randomUUID();
        Context app = RuntimeEnvironment.getApplication();
        // Taken from the package info, so the version shown on screens follows the manifest; the
        // settings test expects "v1.0".
        AppUtils.appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the controller is
        // not kept.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that from started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so the next call returns the one started
        // after it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** The launcher, past the permission request that it starts first. */
    static MainActivity launcher() {
        MainActivity launcher = open(MainActivity.class, new Intent());
        // Consuming the permission request here lets the caller's next getNextStartedActivity see
        // what the launcher starts after it.
        assertEquals(PermissionActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        return launcher;
    }

    static Intent tab(int title) {
        // The title is an int resource id, which is read back with getIntExtra.
        return new Intent().putExtra("title", title);
    }

    /** A finger pulling the view down from its top and letting go. */
    static void pull(View view) {
        // Every event shares one down and event time and an x of 100; y goes from 10 down to 400
        // and 800, and the finger lifts at 800.
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 800},
                {MotionEvent.ACTION_UP, 800}};
        for (int[] move : moves) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
    }

    /** The views of the type under root, depth first. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is added before its children, giving a pre-order list.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Taps item position of the action sheet shown last. */
    static void chooseInSheet(int position) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = all(sheet.getWindow().getDecorView(), ListView.class).get(0);
        // The item is clicked with a null view; position and id are both the position.
        items.performItemClick(null, position, position);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip, which a copy action must have set
        // beforehand.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Keeps the parsed model on success; on failure model stays null, and finished is set in both
     * cases.
     */
    static class Answer<T> extends JsonResponseHandler<T> {
        T model;
        boolean finished;

        Answer(Class<T> type) {
            super(type);
        }

        @Override
        public void onSuccess(int statusCode, T model) {
            this.model = model;
        }

        @Override
        public void onFailure(int statusCode, Throwable error) {
        }

        @Override
        public void onFinish() {
            finished = true;
        }

        /**
         * Waits on onFinish rather than onSuccess, so a failed request returns null instead of
         * leaving the wait to time out.
         */
        T await() throws InterruptedException {
            TestServer.await(() -> finished);
            return model;
        }
    }

    static String newMobile() {
        // nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998:
        // always eight digits, giving an eleven-digit number beginning 139.
        return "139" + (10000000 + new Random().nextInt(89999999));
    }

    /** Logs in by phone code as PhoneLoginFragment does, for the tests that need a user. */
    static UserInfo logIn(String mobile) throws InterruptedException {
        Answer<BaseResponse> sent = new Answer<>(BaseResponse.class);
        // Asks the server to send a code, then reads the code it recorded for that number through
        // TestServer.sentCode.
        ApiManager.getMobileLoginCode(mobile, sent);
        sent.await();
        Answer<UserInfo> login = new Answer<>(UserInfo.class);
        ApiManager.loginWithMobile(mobile, TestServer.sentCode(mobile), login);
        // The logged-in user becomes the app's user, so later screens and requests act as them.
        TorvoVexApplication.setUser(login.await());
        return login.model;
    }

    /** The user's comment on the article, which another user then answers. */
    static void commentRepliedByAnother(UserInfo user, String articleId) throws InterruptedException {
        Answer<Comment> mine = new Answer<>(Comment.class);
        ApiManager.publishReply(articleId, "等回复", mine);
        // The cid of the user's own comment is what the other user answers.
        String cid = mine.await().getCid();
        String myUdid = AppUtils.udid;
        // The second user logs in under a different device id; afterwards the id and the original
        // user are restored so the test goes on as the first user.
        AppUtils.udid = "other-" + UUID.randomUUID();
        logIn(newMobile());
        Answer<CommentReply> reply = new Answer<>(CommentReply.class);
        // Passing the cid makes this text an answer to the user's comment.
        ApiManager.publishComment(articleId, cid, "回你", reply);
        reply.await();
        AppUtils.udid = myUdid;
        TorvoVexApplication.setUser(user);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void launcherOpensEachScreenAndAsksForTheAgreementUntilAgreed() throws Exception {
        // A first launch starts the permission request, whose extra lists the four permissions in
        // this order.
        MainActivity launcher = open(MainActivity.class, new Intent());
        // A first start asks for what AppUtils.initAppInfo waits for.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO},
                shadowOf(launcher).getNextStartedActivity().getStringArrayExtra("permissions"));
        Fragment agreement = launcher.getFragmentManager().findFragmentByTag("agreement");
        assertNotNull(agreement);
        // Agreeing stores hasAgree, so a second launcher does not add the agreement fragment
        // again.
        agreement.getView().findViewById(R.id.mTvAgree).performClick();
        assertTrue(TorvoVexApplication.preferences.getBoolean("hasAgree", false));
        assertNull(open(MainActivity.class, new Intent()).getFragmentManager().findFragmentByTag("agreement"));
        assertTrue(launcher.findViewById(R.id.activity_main_scan) instanceof ScanButton);

        int[][] tabs = {{R.id.activity_main_discover, R.string.new_main_discover},
                {R.id.activity_main_product, R.string.new_main_product}, {R.id.activity_main_me, R.string.new_main_me}};
        // Each tab button opens MainTabActivity with that tab's title resource as its int extra.
        for (int[] tab : tabs) {
            click(launcher, tab[0]);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(tab[1], next.getIntExtra("title", 0));
        }
        Object[][] screens = {{R.id.activity_main_notice, NoticeActivity.class},
                {R.id.activity_main_message, MessageActivity.class}, {R.id.activity_main_scan, NewScanActivity.class},
                {R.id.activity_main_candyworld, WelcomeActivity.class}};
        for (Object[] screen : screens) {
            // The pairs are held as Object[], so the id and the class are cast back before use.
            click(launcher, (Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        click(launcher, R.id.activity_main_agreement);
        AgreementActivity agreementScreen = follow(launcher, AgreementActivity.class);
        click(agreementScreen, R.id.navigation_left_image_button);
        assertTrue(agreementScreen.isFinishing());

        // MeFragment posts BadgeEvent for unread replies; ScanAboutFragment posts TabChangedEvent.
        EventBus.getDefault().post(new BadgeEvent(true));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.activity_main_badge).getVisibility());
        click(launcher, R.id.activity_main_message);
        assertEquals(View.GONE, launcher.findViewById(R.id.activity_main_badge).getVisibility());
        // Discards the messages intent so the next check sees only what TabChangedEvent started.
        shadowOf(launcher).getNextStartedActivity();
        EventBus.getDefault().post(new TabChangedEvent());
        assertEquals(R.string.new_main_product, shadowOf(launcher).getNextStartedActivity().getIntExtra("title", 0));
    }

    @Test
    public void homeFeedLoadsRefreshesAndPagesToTheEnd() throws Exception {
        // A rotation recreates the screen: the restored feed is not joined by a second one.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, tab(R.string.new_main_discover))
                .setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.activity_main_tab_content)).getChildCount());
        ListView list = activity.findViewById(R.id.fragment_home_listview);
        await(() -> list.getAdapter().getCount() > 0);
        int count = list.getAdapter().getCount();

        // While refreshing the list is pushed down (top above 0), and it returns to 0 when the
        // refresh ends; the count is unchanged because the same data reloads.
        pull(activity.findViewById(R.id.fragment_home_refreshable));
        assertTrue(list.getTop() > 0);
        await(() -> list.getTop() == 0);
        assertEquals(count, list.getAdapter().getCount());

        HomeFragment home = (HomeFragment) activity.getFragmentManager().findFragmentById(R.id.activity_main_tab_content);
        // first 0, visible count and total count tell the fragment the last row is visible; state
        // 0 is SCROLL_STATE_IDLE, which asks for the next page.
        home.onScroll(list, 0, count, count);
        home.onScrollStateChanged(list, 0);
        ArticleListAdapter adapter = (ArticleListAdapter) list.getAdapter();
        // The server has no further page, so the list is marked at its end and the count stays the
        // same.
        await(() -> adapter.getArticles().isEnd());
        assertEquals(count, adapter.getCount());
    }

    @Test
    public void articleShowsItsContentAndOpensLikeShareCommentsArAndProduct() throws Exception {
        MainTabActivity home = open(MainTabActivity.class, tab(R.string.new_main_discover));
        ListView feed = home.findViewById(R.id.fragment_home_listview);
        await(() -> feed.getAdapter().getCount() > 1);
        feed.performItemClick(null, 0, 0);
        ArticleActivity article = follow(home, ArticleActivity.class);
        ListView content = article.findViewById(R.id.activity_article_list);
        // Title, two blocks, then the comment header, at least one comment and the footer.
        await(() -> content.getAdapter().getCount() >= 6);
        String articleId = ((ArticleListAdapter) feed.getAdapter()).getArticle(0).getId();

        // Without a logged-in user, liking opens the phone login screen.
        click(article, R.id.controlbar_support);
        follow(article, PhoneLoginActivity.class);
        click(article, R.id.controlbar_share);
        Intent share = shadowOf(article).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share URL carries the article id followed by the device id.
        assertTrue(share.getStringExtra("url").contains("aid=" + articleId + "&udid=" + AppUtils.udid));
        click(article, R.id.controlbar_comment);
        assertEquals(articleId, shadowOf(article).getNextStartedActivity().getStringExtra("articleId"));
        click(article, R.id.controlbar_ar);
        Intent ar = shadowOf(article).getNextStartedActivity();
        assertEquals(ARScanActivity.class.getName(), ar.getComponent().getClassName());
        assertEquals("ar1", ar.getStringExtra("productId"));

        // The second article in the feed shows a product button once loaded.
        feed.performItemClick(null, 1, 1);
        ArticleActivity second = follow(home, ArticleActivity.class);
        await(() -> second.findViewById(R.id.controlbar_product).getVisibility() == View.VISIBLE);
        click(second, R.id.controlbar_product);
        assertEquals("1", shadowOf(second).getNextStartedActivity().getStringExtra("productId"));

        logIn(newMobile());
        CheckBox like = article.findViewById(R.id.controlbar_support);
        // Once a user is logged in, liking checks the box.
        like.performClick();
        assertTrue(like.isChecked());
        assertFalse(TorvoVexApplication.debugMode);
        // Opening the same article again shows the like restored from the server.
        Intent again = new Intent().putExtra("article", ((ArticleListAdapter) feed.getAdapter()).getArticle(0));
        ArticleActivity reopened = open(ArticleActivity.class, again);
        await(() -> ((CheckBox) reopened.findViewById(R.id.controlbar_support)).isChecked());
    }

    @Test
    public void commentsPostReplyLikeDeleteAndRejectATooLongText() throws Exception {
        logIn(newMobile());
        CommentActivity screen = open(CommentActivity.class, new Intent().putExtra("articleId", "3"));
        ListView list = screen.findViewById(R.id.activity_comment_list);
        CommentListAdapter adapter = (CommentListAdapter) list.getAdapter();
        await(() -> adapter.getComments() != null);
        int before = adapter.getCount();

        // A send with empty input comes first; the count check below shows it posted nothing
        // either.
        click(screen, R.id.activity_comment_send);
        // A text of 2001 characters is refused with a toast and not posted.
        type(screen, R.id.activity_comment_content, new String(new char[2001]).replace('\0', 'a'));
        click(screen, R.id.activity_comment_send);
        assertEquals("评论内容过长", ShadowToast.getTextOfLatestToast());
        assertEquals(before, adapter.getCount());

        type(screen, R.id.activity_comment_content, "第一条");
        click(screen, R.id.activity_comment_send);
        await(() -> adapter.getCount() == before + 1);
        Comment first = adapter.getComment(0);
        assertEquals("第一条", first.getContent());

        // The reply button makes the next send an answer to this comment.
        adapter.getView(0, null, list).findViewById(R.id.item_comment_button_reply).performClick();
        type(screen, R.id.activity_comment_content, "回复");
        click(screen, R.id.activity_comment_send);
        await(() -> first.hasReplies());
        LinearLayout replies = adapter.getView(0, null, list).findViewById(R.id.item_comment_reply);
        // Tapping a reply makes the next send an answer to that reply, so the comment ends with
        // two replies.
        replies.getChildAt(0).performClick();
        type(screen, R.id.activity_comment_content, "再回复");
        click(screen, R.id.activity_comment_send);
        await(() -> first.getReplies().size() == 2);
        // Likes the first comment; the reopened screen checks that the like was stored.
        adapter.getView(0, null, list).findViewById(R.id.item_comment_button_support).performClick();

        type(screen, R.id.activity_comment_content, "第二条");
        click(screen, R.id.activity_comment_send);
        await(() -> adapter.getCount() == before + 2);
        // The newest comment sits at index 0; its button reads as delete because the user wrote
        // it.
        Button delete = adapter.getView(0, null, list).findViewById(R.id.item_comment_button_delete);
        assertEquals("删除", delete.getText());
        delete.performClick();
        // Deleting the newest comment brings the first one back to index 0.
        assertEquals(first, adapter.getComment(0));

        CommentActivity reopened = open(CommentActivity.class, new Intent().putExtra("articleId", "3"));
        CommentListAdapter seen = (CommentListAdapter) ((ListView) reopened.findViewById(R.id.activity_comment_list)).getAdapter();
        await(() -> seen.getComments() != null);
        // The reopened screen reads from the server: one new comment, with its like and both
        // replies.
        assertEquals(before + 1, seen.getCount());
        Comment stored = seen.getComment(0);
        assertEquals("第一条", stored.getContent());
        assertTrue(stored.isLiked());
        assertEquals(2, stored.getReplies().size());
    }

    @Test
    public void commentsPageReportAndCopyAnotherUsersComment() throws Exception {
        logIn(newMobile());
        // Ten comments posted first so the list needs more than one page.
        for (int i = 0; i < 10; i++) {
            Answer<Comment> posted = new Answer<>(Comment.class);
            ApiManager.publishReply("1", "留言" + i, posted);
            posted.await();
        }
        CommentActivity screen = open(CommentActivity.class, new Intent().putExtra("articleId", "1"));
        ListView list = screen.findViewById(R.id.activity_comment_list);
        CommentListAdapter adapter = (CommentListAdapter) list.getAdapter();
        await(() -> adapter.getComments() != null);
        int firstPage = adapter.getCount();
        // The same last-row-visible and idle signal as the home feed asks for the next page.
        screen.onScroll(list, 0, firstPage, firstPage);
        screen.onScrollStateChanged(list, 0);
        await(() -> adapter.getCount() > firstPage);

        // After the second page the last row is the editor's comment; for another user's comment
        // the button reads as report.
        int editor = adapter.getCount() - 1;
        assertEquals("糖果编辑部", adapter.getComment(editor).getNickname());
        Button report = adapter.getView(editor, null, list).findViewById(R.id.item_comment_button_delete);
        assertEquals("举报", report.getText());
        report.performClick();
        await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

        // A long press opens the action sheet, whose item 1 copies the comment text.
        screen.onItemLongClick(list, null, editor, editor);
        chooseInSheet(1);
        assertEquals(adapter.getComment(editor).getContent(), clipboard());
    }

    @Test
    public void phoneLoginRejectsBadInputThenLogsInAndSetsNameAndHeadImage() throws Exception {
        // With no user, the Me tab shows the login button.
        TorvoVexApplication.setUser(null);
        MainTabActivity me = open(MainTabActivity.class, tab(R.string.new_main_me));
        click(me, R.id.fragment_me_login);
        PhoneLoginActivity login = follow(me, PhoneLoginActivity.class);
        TextView tip = login.findViewById(R.id.fragment_phone_login_tip);
        String mobile = newMobile();

        type(login, R.id.fragment_phone_login_number, "123");
        click(login, R.id.fragment_phone_login_login);
        assertEquals("手机号无效", tip.getText().toString());
        // Offline, the code request fails: a tip says so, and the button is free again.
        ConnectivityManager network = ReflectionHelpers.getStaticField(ApiManager.class, "connectivityManager");
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        type(login, R.id.fragment_phone_login_number, mobile);
        click(login, R.id.fragment_phone_login_code_button);
        shadowOf(network).setActiveNetworkInfo(online);
        assertEquals("获取验证码失败,请检查您的网络", tip.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.findViewById(R.id.fragment_phone_login_code_button).isEnabled());
        type(login, R.id.fragment_phone_login_number, mobile);
        // Typing the number again leaves the code button enabled.
        assertTrue(login.findViewById(R.id.fragment_phone_login_code_button).isEnabled());
        click(login, R.id.fragment_phone_login_code_button);
        await(() -> !TestServer.sentCode(mobile).isEmpty());
        String code = TestServer.sentCode(mobile);
        // Example: if the sent code is "0000" the test types "1111", otherwise "0000", so the code
        // entered never matches.
        type(login, R.id.fragment_phone_login_code, code.equals("0000") ? "1111" : "0000");
        click(login, R.id.fragment_phone_login_login);
        await(() -> "登录失败".equals(tip.getText().toString()));

        type(login, R.id.fragment_phone_login_code, code);
        click(login, R.id.fragment_phone_login_login);
        await(() -> login.getFragmentManager().findFragmentById(R.id.activity_phone_login) instanceof PhoneSettingFragment);
        // Right after login the user already has a nickname.
        assertTrue(TorvoVexApplication.user.hasNickname());
        shadowOf(Looper.getMainLooper()).idle();
        PhoneSettingFragment setting = (PhoneSettingFragment) login.getFragmentManager().findFragmentById(R.id.activity_phone_login);
        TextView settingTip = login.findViewById(R.id.fragment_phone_setting_tip);

        click(login, R.id.fragment_phone_setting_image);
        // Item 1 of the sheet takes a picture with the camera; the result is then delivered by
        // hand with request code 1 and a bitmap.
        chooseInSheet(1);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(login).getNextStartedActivityForResult().intent.getAction());
        setting.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // A 31-character name is refused with a tip.
        type(login, R.id.fragment_phone_setting_name, new String(new char[31]).replace('\0', '名'));
        click(login, R.id.fragment_phone_setting_update);
        assertEquals("昵称不超过30个字符", settingTip.getText().toString());
        type(login, R.id.fragment_phone_setting_name, "小糖");
        click(login, R.id.fragment_phone_setting_update);
        await(login::isFinishing);
        assertEquals("小糖", TorvoVexApplication.user.getNickname());
        assertTrue(TorvoVexApplication.user.hasHeadImageUrl());
        // The Me screen shows the new name without being reopened.
        assertEquals("小糖", ((TextView) me.findViewById(R.id.fragment_me_user_name)).getText().toString());
    }

    @Test
    public void meShowsTheUserAndDownloadedProductsDeletesOneChangesTheAvatarAndMarksReplies() throws Exception {
        UserInfo user = logIn(newMobile());
        // The reply from another user is what the launcher's badge shows later.
        commentRepliedByAnother(user, "2");

        Answer<VersionInfo> product = new Answer<>(VersionInfo.class);
        ApiManager.getArProductById("ar1", product);
        VersionInfo downloaded = product.await();
        // Stored with state 2 so the Me screen lists it.
        downloaded.setState(2);
        ProductStore.putProduct(downloaded);

        MainActivity launcher = open(MainActivity.class, new Intent());
        MainTabActivity me = open(MainTabActivity.class, tab(R.string.new_main_me));
        assertEquals(user.getNickname(), ((TextView) me.findViewById(R.id.fragment_me_user_name)).getText().toString());
        ListView list = me.findViewById(R.id.fragment_me_listview);
        assertEquals(1, list.getAdapter().getCount());
        // The launcher shows the badge for the unread reply.
        await(() -> launcher.findViewById(R.id.activity_main_badge).getVisibility() == View.VISIBLE);

        list.performItemClick(null, 0, 0);
        assertEquals("ar1", shadowOf(me).getNextStartedActivity().getStringExtra("arId"));
        // The swiped row: the list row, then its delete button.
        ViewGroup row = (ViewGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        row.getChildAt(1).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Deleting the row also removes the product from ProductStore.
        assertNull(ProductStore.findProduct("ar1"));

        click(me, R.id.fragment_me_user_image);
        // Item 0 of the sheet picks from the gallery; the result comes back with request code 0.
        chooseInSheet(0);
        assertEquals(Intent.ACTION_PICK, shadowOf(me).getNextStartedActivityForResult().intent.getAction());
        MeFragment fragment = (MeFragment) me.getFragmentManager().findFragmentById(R.id.activity_main_tab_content);
        fragment.onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        await(() -> TorvoVexApplication.user.hasHeadImageUrl());
    }

    @Test
    public void settingsSwitchPushOpenPagesAndLogOut() throws Exception {
        logIn(newMobile());
        MainTabActivity me = open(MainTabActivity.class, tab(R.string.new_main_me));
        click(me, R.id.navigation_right_image_button);
        SettingActivity settings = follow(me, SettingActivity.class);

        CheckBox push = settings.findViewById(R.id.activity_setting_push);
        // Push starts on, and clicking it stores false under "push".
        assertTrue(push.isChecked());
        push.performClick();
        await(() -> !TorvoVexApplication.preferences.getBoolean("push", true));

        click(settings, R.id.activity_setting_about);
        AboutActivity about = follow(settings, AboutActivity.class);
        assertEquals("版本: v1.0", ((TextView) about.findViewById(R.id.activity_about_version)).getText().toString());
        click(settings, R.id.mTvPrivacy);
        WebActivity web = follow(settings, WebActivity.class);
        assertEquals("隐私政策", ((TextView) web.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals("http://weixin.lumio.example/cbprivateprotocol.txt",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.activity_web_webview)).getLastLoadedUrl());
        click(settings, R.id.activity_setting_business);
        assertEquals("商务合作", shadowOf(settings).getNextStartedActivity().getStringExtra("title"));

        click(settings, R.id.activity_setting_logout);
        // The second button of the dialog confirms logging out, which clears the user and closes
        // settings.
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).get(1).performClick();
        assertFalse(TorvoVexApplication.user.hasNickname());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sideProductsListOpensTheProductWithArBuyAndShare() throws Exception {
        MainTabActivity products = open(MainTabActivity.class, tab(R.string.new_main_product));
        ListView list = products.findViewById(R.id.fragment_product_listview);
        await(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        ProductActivity product = follow(products, ProductActivity.class);
        await(() -> product.findViewById(R.id.controlbar_share).isEnabled());
        assertTrue(((ListView) product.findViewById(R.id.activity_product_list)).getAdapter().getCount() > 1);
        click(product, R.id.controlbar_ar);
        // The AR button on a side product opens ScanActivity.
        assertEquals(ScanActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());
        click(product, R.id.controlbar_buy);
        assertEquals("http://www.vendor.example/app/BuySideProduct.aspx?pid=1&udid=" + AppUtils.udid,
                shadowOf(product).getNextStartedActivity().getDataString());
        click(product, R.id.controlbar_share);
        // The share URL carries the product id followed by the device id.
        assertTrue(shadowOf(product).getNextStartedActivity().getStringExtra("url").contains("pid=1&udid="));
    }

    @Test
    public void noticesListAndOpenTheImage() throws Exception {
        NoticeActivity notices = open(NoticeActivity.class, new Intent());
        ListView list = notices.findViewById(R.id.activity_notice_list);
        await(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        Intent image = shadowOf(notices).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("欢迎", image.getStringExtra("title"));
        open(ImageActivity.class, image);

        // Offline, loading the notices fails with a toast.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(NoticeActivity.class, new Intent());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myRepliesListOpensTheArticleAndIgnoresTapsOnReplies() throws Exception {
        UserInfo user = logIn(newMobile());
        commentRepliedByAnother(user, "3");
        MessageActivity messages = open(MessageActivity.class, new Intent());
        ListView list = messages.findViewById(R.id.activity_message_list);
        await(() -> list.getAdapter().getCount() > 0);
        CommentListAdapter adapter = (CommentListAdapter) list.getAdapter();
        assertEquals(user.getUserId(), adapter.getComment(0).getUserId());
        ((LinearLayout) adapter.getView(0, null, list).findViewById(R.id.item_comment_reply)).getChildAt(0).performClick();
        list.performItemClick(null, 0, 0);
        ArticleItem article = (ArticleItem) shadowOf(messages).getNextStartedActivity().getSerializableExtra("article");
        assertEquals("3", article.getId());

        // Without a network the screen says that the list failed to load.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(MessageActivity.class, new Intent());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSheetCopiesTheLinkAndHandsRequestsToTheShareServices() throws Exception {
        Intent intent = new Intent().putExtra("title", "标题").putExtra("content", "内容")
                .putExtra("url", "http://share.example/app/GetArticleHtml.aspx?aid=1");
        ShareActivity sheet = open(ShareActivity.class, intent);
        assertFalse(sheet.findViewById(R.id.activity_share_wechat_session).isEnabled());
        assertFalse(sheet.findViewById(R.id.activity_share_qq).isEnabled());
        click(sheet, R.id.activity_share_link);
        assertEquals("http://share.example/app/GetArticleHtml.aspx?aid=1", clipboard());
        assertTrue(sheet.isFinishing());

        // Each service is tried on a fresh sheet; the requests collect in order in each API
        // object's list.
        click(open(ShareActivity.class, intent), R.id.activity_share_wechat_timeline);
        await(() -> !TorvoVexApplication.wxApi.sent.isEmpty());
        com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req req = TorvoVexApplication.wxApi.sent.get(0);
        assertEquals(com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://share.example/app/GetArticleHtml.aspx?aid=1",
                ((com.tencent.mm.sdk.modelmsg.WXWebpageObject) req.message.mediaObject).webpageUrl);
        click(open(ShareActivity.class, intent), R.id.activity_share_qzone);
        assertEquals("http://share.example/app/GetArticleHtml.aspx?aid=1", TorvoVexApplication.tencentApi.shared.get(0).getString("targetUrl"));
        click(open(ShareActivity.class, intent), R.id.activity_share_weibo);
        // The shared text is the content followed by the link.
        assertEquals("内容http://share.example/app/GetArticleHtml.aspx?aid=1",
                TorvoVexApplication.weiboApi.sent.get(0).multiMessage.textObject.text);
        // An article without a summary, and a link too long to leave room for any text.
        String longUrl = "http://share.example/app/GetArticleHtml.aspx?aid=1&udid=" + new String(new char[300]).replace('\0', 'u');
        // Without content, and with a link too long to leave room for text, the shared text is the
        // link alone.
        click(open(ShareActivity.class, new Intent().putExtra("title", "标题").putExtra("url", longUrl)), R.id.activity_share_weibo);
        click(open(ShareActivity.class, intent.putExtra("url", longUrl)), R.id.activity_share_weibo);
        assertEquals(longUrl, TorvoVexApplication.weiboApi.sent.get(1).multiMessage.textObject.text);
        assertEquals(longUrl, TorvoVexApplication.weiboApi.sent.get(2).multiMessage.textObject.text);
    }
}
