package com.torvovex.torvovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.fragment.HomeFragment;
import com.torvovex.www.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.TestServer;

/** The main app's jobs, from the screen that opens each, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainAppJobsTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        // What AppUtils.initAppInfo sets once its permission and signing checks pass.
        AppUtils.udid = "main-app-" + UUID.randomUUID();
        AppUtils.appVersion = "1.0";
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
    }

    /** Runs the main looper until done holds, while the HTTP client's threads answer. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent tab(int title) {
        return new Intent().putExtra("title", title);
    }

    @Test
    public void homeFeedLoadsRefreshesAndPagesToTheEnd() throws Exception {
        MainTabActivity activity = open(MainTabActivity.class, tab(R.string.new_main_discover));
        ListView list = activity.findViewById(R.id.fragment_home_listview);
        await(() -> list.getAdapter().getCount() > 0);
        int count = list.getAdapter().getCount();

        HomeFragment home = (HomeFragment) activity.getFragmentManager().findFragmentById(R.id.activity_main_tab_content);
        home.a();
        await(() -> list.getAdapter().getCount() == count);
        home.onScroll(list, 0, count, count);
        home.onScrollStateChanged(list, 0);
        com.torvovex.torvovex.adapter.ArticleListAdapter adapter =
                (com.torvovex.torvovex.adapter.ArticleListAdapter) list.getAdapter();
        await(() -> adapter.getArticles().isEnd());
        assertEquals(count, adapter.getCount());
    }
}
