/*
 * Robolectric tests that give models, adapters and custom views of the main app inputs built by
 * hand. Gson parses small JSON pages into list and content models, adapters are built with no list
 * and then given a page, ProductStore is given two versions of one product, and widgets are
 * measured, laid out and drawn into a recording canvas. The bare Activity from setUp supplies the
 * context for every test, and its controller lets the last test take the screen through pause,
 * stop and destroy.
 */
package com.torvovex.torvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.torvovex.torvovex.adapter.ArticleListAdapter;
import com.torvovex.torvovex.adapter.NoticeAdapter;
import com.torvovex.torvovex.adapter.ProductAdapter;
import com.torvovex.torvovex.adapter.ProductInfoAdapter;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.model.Article;
import com.torvovex.torvovex.model.ArticleList;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.torvovex.model.ContentBlock;
import com.torvovex.torvovex.model.MessageList;
import com.torvovex.torvovex.model.ProductDetail;
import com.torvovex.torvovex.model.SideProductList;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.torvovex.widget.LoadingIndicator;
import com.torvovex.torvovex.widget.LoadingIndicator2;
import com.torvovex.torvovex.widget.NewScanView;
import com.torvovex.www.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Lists, content blocks, versions and widgets of the main app, with input that the screen tests do not give them. */
@RunWith(RobolectricTestRunner.class)
public class ModelsAndWidgetsTest {
    /**
     * Plain Gson leaves fields missing from the JSON as null, which is how the cases without a
     * list are built.
     */
    private final Gson gson = new Gson();
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // setup runs the activity through create, start and resume, so views added later join a
        // resumed screen.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /** Draws the view at the size given, into a canvas that records what is drawn. */
    private static ShadowLegacyCanvas draw(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, so drawn coordinates can
        // be checked against known numbers.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Returns the Robolectric shadow of the canvas, typed as the legacy recording canvas whose
        // draw history the tests read.
        return Shadow.extract(canvas);
    }

    @Test
    public void pagedListsTakePagesWithoutAListYetAndHaveNoLastIdWhenEmpty() {
        // "{}" leaves the list field null, so append has to cope with having no list yet; the
        // single id of the appended page, 7, becomes the last id.
        ArticleList articles = gson.fromJson("{}", ArticleList.class);
        articles.append(gson.fromJson("{\"articlelist\":[{\"id\":\"7\"}]}", ArticleList.class));
        assertEquals("7", articles.getLastArticleId());
        // A page with an empty list gives a null last id rather than throwing.
        assertNull(gson.fromJson("{\"articlelist\":[]}", ArticleList.class).getLastArticleId());
        SideProductList products = gson.fromJson("{}", SideProductList.class);
        products.append(gson.fromJson("{\"sideproductlist\":[{\"pid\":\"7\"}]}", SideProductList.class));
        assertEquals("7", products.getLastId());
        assertNull(gson.fromJson("{\"sideproductlist\":[]}", SideProductList.class).getLastId());
        MessageList notices = gson.fromJson("{}", MessageList.class);
        notices.append(gson.fromJson("{\"sm_list\":[{\"smid\":\"7\"}]}", MessageList.class));
        assertEquals("7", notices.getLastId());
        assertNull(gson.fromJson("{\"sm_list\":[]}", MessageList.class).getLastId());
        CommentList comments = gson.fromJson("{}", CommentList.class);
        comments.append(gson.fromJson("{\"commentlist\":[{\"cid\":\"7\"}]}", CommentList.class));
        assertEquals("7", comments.getLastCid());
        assertNull(gson.fromJson("{\"commentlist\":[]}", CommentList.class).getLastCid());

        // Adapters built with no list, and none cached, take an appended page as their list.
        ProductAdapter productAdapter = new ProductAdapter(activity, null);
        // With no list given and none cached, the page passed in becomes the adapter's list,
        // giving a count of 1; the false flag is passed as it stands.
        productAdapter.setProducts(gson.fromJson("{\"sideproductlist\":[{\"pid\":\"1\"}]}", SideProductList.class), false);
        assertEquals(1, productAdapter.getCount());
        ArticleListAdapter feed = new ArticleListAdapter(activity, null);
        feed.updateArticles(gson.fromJson("{\"articlelist\":[{\"id\":\"1\"}]}", ArticleList.class), false);
        assertEquals(1, feed.getCount());
        NoticeAdapter noticeAdapter = new NoticeAdapter(activity, null);
        noticeAdapter.setNotices(gson.fromJson("{\"sm_list\":[{\"smid\":\"1\"}]}", MessageList.class), false);
        assertEquals(1, noticeAdapter.getCount());
    }

    @Test
    public void blocksWithoutAlignOrWordsFallBackAndOtherBlockTypesShowAsText() {
        // A block built from two strings has no align value and falls back to Gravity.LEFT.
        assertEquals(Gravity.LEFT, new ContentBlock("标题", "作者").getAlignValue());
        // An article with only a title returns that title as its summary.
        assertEquals("标题", gson.fromJson("{\"title\":\"标题\"}", Article.class).getSummary());
        ProductInfoAdapter adapter = new ProductInfoAdapter(activity);
        // The first block has type content and an empty url; the second has type video.
        adapter.setProductInfo(gson.fromJson(
                "{\"contentblock\":[{\"type\":\"content\",\"url\":\"\"},{\"type\":\"video\",\"url\":\"/v.mp4\"}]}", ProductDetail.class));
        // The view for position 0 must contain the text content view, found by its id.
        assertNotNull(adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.item_product_info_content));
    }

    @Test
    public void anInstalledPackageOffersItsUpdateToAnAppOfANewerMultiDigitVersion() {
        // Replaces the static product list with an empty one, so entries left by other tests
        // cannot match id v.
        ReflectionHelpers.setStaticField(ProductStore.class, "products", new ArrayList<VersionInfo>());
        // 1.10 must count as at least the minimum 1.9, which requires comparing part by part (10
        // against 9); a plain string comparison would put 1.10 before 1.9.
        AppUtils.appVersion = "1.10";
        VersionInfo installed = ProductStore.addProduct(gson.fromJson("{\"id\":\"v\",\"newestversion\":\"1\"}", VersionInfo.class));
        // The installed entry is put in state 2; the second add, with the same id and a newer
        // version, must move that same entry to state 3. The state values are compared as they
        // stand.
        installed.setState(2);
        ProductStore.addProduct(gson.fromJson("{\"id\":\"v\",\"newestversion\":\"2\",\"minsoftversion\":\"1.9\"}", VersionInfo.class));
        assertEquals(3, installed.getState());
    }

    @Test
    public void cornerImageTakesShapeAndColourDrawables() {
        // The src attribute names a drawable resource that a ColorDrawable then replaces, so the
        // view handles both kinds of drawable.
        CornerImageView image = new CornerImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/icon_badge").build());
        image.setImageDrawable(new ColorDrawable(Color.RED));
        // A non-empty recorded description shows that the view drew something.
        assertFalse(draw(image, 40, 40).getDescription().isEmpty());
    }

    @Test
    public void newScanOverlayDrawsWithoutABackgroundWithinItsOwnBounds() {
        FrameLayout parent = new FrameLayout(activity);
        // The overlay is 1000 by 1800 and placed at (100, 200) inside a parent that is 1100 by
        // 2000.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1000, 1800);
        params.leftMargin = 100;
        params.topMargin = 200;
        parent.addView(new NewScanView(activity, null), params);
        // The first line drawn is the grid's middle one, down the whole overlay.
        ShadowCanvas.LinePaintHistoryEvent middle = draw(parent, 1100, 2000).getDrawnLine(0);
        // The line's x is 500, half the overlay's width of 1000, and it ends at 1800, the
        // overlay's height, so the drawing uses the overlay's own frame and not its margins.
        assertEquals(500, middle.startX, 0);
        assertEquals(1800, middle.stopY, 0);
    }

    @Test
    public void loadingRingsSitOnTheMiddleOfAWideIndicator() {
        LoadingIndicator2 rings = new LoadingIndicator2(activity, null);
        // With a size of 200 by 80, the circles must be centred at y 40, half the height; circles
        // 0 and 2 are both checked.
        ShadowLegacyCanvas canvas = draw(rings, 200, 80);
        assertEquals(40, canvas.getDrawnCircle(0).centerY, 0);
        assertEquals(40, canvas.getDrawnCircle(2).centerY, 0);
    }

    @Test
    public void loadingIndicatorStopsWhenItsScreenCloses() {
        LoadingIndicator indicator = new LoadingIndicator(activity, null);
        activity.setContentView(indicator);
        // The private animator field is read by reflection; attaching the view to the screen has
        // already started it.
        ValueAnimator animator = ReflectionHelpers.getField(indicator, "animator");
        assertTrue(animator.isRunning());
        // Closing the screen detaches the view, and detaching must stop the animator.
        controller.pause().stop().destroy();
        assertFalse(animator.isRunning());
    }
}
