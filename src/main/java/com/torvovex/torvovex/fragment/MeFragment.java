/*
 * Runs the personal tab. It shows either a guest view with a login button, or a user view with the
 * avatar, nickname and a swipe list of downloaded products read from ProductStore. Login state
 * comes from TorvoVexApplication.user.hasNickname() on each onCreateView, and from LoginEvent
 * posts that reach onUserEvent, because the fragment stays registered on EventBus from onCreate to
 * onDestroy. While the user is logged in, the list is reloaded and the unread reply count is
 * fetched, and a BadgeEvent is posted when that count is positive. Tapping the avatar lets the
 * user pick or shoot a new picture, which is shown at once and uploaded.
 */
package com.torvovex.torvovex.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.widget.PullRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.AboutActivity;
import com.torvovex.torvovex.activity.PhoneLoginActivity;
import com.torvovex.torvovex.activity.ScanActivity;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.model.UserHeadResponse;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.torvovex.app.DensityUtils;
import com.torvovex.torvovex.event.BadgeEvent;
import com.torvovex.torvovex.event.LoginEvent;
import com.torvovex.torvovex.adapter.FavoritesAdapter;
import com.torvovex.torvovex.widget.ArcLoadingDrawable;
import com.torvovex.www.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends BaseFragment
        implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        SwipeMenuListView.OnMenuItemClickListener, PullRefreshLayout.OnRefreshListener {

    private View rootView;

    private ImageView avatarView;
    private TextView nameView;
    private PullRefreshLayout refreshLayout;
    private SwipeMenuListView listView;
    private FavoritesAdapter adapter;

    /**
     * One past the last visible row, refreshed on every scroll; with the first visible row at 4
     * and 6 rows shown it is 10, which matches a count of 10 only when the last row is on screen.
     */
    private int visibleEnd;
    private Button loginButton;
    private Button copyrightButton;
    private View guestView;
    private View userView;

    /**
     * Gives each row one red delete action, 90 dp wide, with a white title of size 18; because it
     * is the only item, clicking it reaches onMenuItemClick with index 0.
     */
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getActivity().getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.RED));
            // set item width
            deleteItem.setWidth(DensityUtils.dpToPx(getActivity(), 90));
            // set item title
            deleteItem.setTitle("删除");
            // set item title fontsize
            deleteItem.setTitleSize(18);
            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * Showing the user view also reloads the favorites and requests the badge count, so every call
     * with true sends a network request; false only swaps the views and leaves the list as it was.
     */
    private void updateLoginState(boolean loggedIn) {
        if (loggedIn) {
            guestView.setVisibility(View.GONE);
            userView.setVisibility(View.VISIBLE);
            // The avatar and name come from the global user, not from the event that triggered the
            // call.
            ImageLoader.getInstance().displayImage(TorvoVexApplication.user.getHeadImageUrl(), avatarView, TorvoVexApplication.displayOptions);
            nameView.setText(TorvoVexApplication.user.getNickname());
            onRefresh();
            refreshBadge();
        } else {
            guestView.setVisibility(View.VISIBLE);
            userView.setVisibility(View.GONE);
        }
    }

    /**
     * Does the same work as onRefresh; it runs whenever the list settles at its last row, and it
     * rereads the whole store rather than fetching a next page.
     */
    private void reloadFavorites() {
        adapter.setItems(ProductStore.getDownloadedProducts(), true);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Only a count above zero posts BadgeEvent(true); zero, a missing count or a failure posts
     * nothing, so this method never turns the badge off.
     */
    private void refreshBadge() {
        ApiManager.getUnreadReplyCount(new JsonResponseHandler<JsonObject>(JsonObject.class) {

            @Override
            public void onSuccess(int statusCode, JsonObject response) {
                JsonElement count = response.get("count");
                if (count != null && count.getAsInt() > 0) {
                    EventBus.getDefault().post(new BadgeEvent(true));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }

        });
    }

    @Override
    public void onRefresh() {
        // ProductStore is read synchronously, so the spinner can be stopped right after.
        adapter.setItems(ProductStore.getDownloadedProducts(), true);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // The row is removed from the adapter's own list first, then from the store, so both
        // agree; notifyDataSetChanged is needed because the list was edited directly, not through
        // an adapter method.
        VersionInfo product = adapter.getItems().remove(position);
        ProductStore.removeProduct(product);

        adapter.notifyDataSetChanged();

        // false : close the menu; true : not close the menu
        return false;
    }

    @Override
    public void scrollToTop() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent brings nothing to show, so the avatar stays as it is. requestCode and
        // resultCode are not checked, so the gallery path (0) and the camera path (1) both arrive
        // here.
        if (data == null) { return; }

        Bitmap bitmap = null;
        // a picked image comes as a uri, a camera shot as a "data" extra
        Uri uri = data.getData();
        if (uri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bundle extras = data.getExtras();
            if (extras != null) {
                bitmap = (Bitmap) extras.get("data");
            }
        }

        if (bitmap != null) {
            // The picture is shown before the upload, so it appears even if the upload fails.
            avatarView.setImageBitmap(bitmap);
            ApiManager.changeUserImage(bitmap, new JsonResponseHandler<UserHeadResponse>
                    (UserHeadResponse.class) {

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                }

                @Override
                public void onSuccess(int statusCode, UserHeadResponse userHeadResponse) {
                    // Only a response marked ok updates the stored head image url; otherwise the
                    // global user keeps the old url, while the view already shows the new bitmap.
                    if (userHeadResponse.isOk()) {
                        TorvoVexApplication.user.setHeadImageUrl(userHeadResponse.getHeadImageUrl());
                        // Passes the same, now updated, user object back to setUser.
                        TorvoVexApplication.setUser(TorvoVexApplication.user);
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_me_empty:
                onRefresh();
                break;

            case R.id.fragment_me_user_image:
                // Position 0 opens the gallery, and any other position opens the camera.
                final String[] items = {"从相册选择", "拍照"};
                final ActionSheetDialog avatarPickerDialog = new ActionSheetDialog(getActivity(), items, null);
                avatarPickerDialog.isTitleShow(false).show();
                avatarPickerDialog.setOnOperItemClickL(new OnOperItemClickL() {

                    @Override
                    public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                        avatarPickerDialog.dismiss();

                        switch (position) {
                            case 0: {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                // Calling the fragment's own startActivityForResult routes the
                                // answer to this fragment's onActivityResult.
                                MeFragment.this.startActivityForResult(intent, 0);
                                break;
                            }
                            default: {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                MeFragment.this.startActivityForResult(intent, 1);
                                break;
                            }
                        }
                    }

                });
                break;

            case R.id.fragment_me_login: {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PhoneLoginActivity.class);
                // Login runs in PhoneLoginActivity; these views change only when a LoginEvent
                // arrives or on the next onCreateView.
                startActivity(intent);
            } break;

            case R.id.fragment_me_copyright_button:
                Intent intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                // Slides the About screen in with the push animations.
                getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is tied to the fragment, not to its view, so events still arrive while the
        // view is detached; onUserEvent then updates the views that were kept.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once per instance and reused whenever the fragment's view is
        // recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);

            userView = rootView.findViewById(R.id.fragment_me_user);
            avatarView = (ImageView) rootView.findViewById(R.id.fragment_me_user_image);
            avatarView.setOnClickListener(this);
            nameView = (TextView) rootView.findViewById(R.id.fragment_me_user_name);

            refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.fragment_me_refreshable);
            refreshLayout.setOnRefreshListener(this);
            // 下拉刷新圈
            refreshLayout.setRefreshDrawable(new ArcLoadingDrawable(rootView.getContext(), refreshLayout));

            adapter = new FavoritesAdapter(inflater.getContext(), null);
            listView = (SwipeMenuListView) rootView.findViewById(R.id.fragment_me_listview);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(this);
            // menuCreator supplies the swipe delete action for each row, and onMenuItemClick
            // handles its clicks.
            listView.setMenuCreator(menuCreator);
            listView.setOnMenuItemClickListener(this);
            listView.setOnItemClickListener(this);

            View emptyView = rootView.findViewById(R.id.fragment_me_empty);
            emptyView.setOnClickListener(this);
            // The empty view shows while the adapter is empty, and tapping it calls onRefresh.
            listView.setEmptyView(emptyView);

            guestView = rootView.findViewById(R.id.fragment_me_guest);
            loginButton = (Button) rootView.findViewById(R.id.fragment_me_login);
            loginButton.setOnClickListener(this);

            copyrightButton = (Button) rootView.findViewById(R.id.fragment_me_copyright_button);
            copyrightButton.setOnClickListener(this);
        }

        // This runs on every call, including when rootView was reused, so the views match the
        // current user each time they are shown; when logged in, it also reloads the list and
        // requests the badge.
        updateLoginState(TorvoVexApplication.user.hasNickname());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens ScanActivity for the tapped product, passing its app id under the key "arId".
        VersionInfo product = adapter.getFavorite(position) ;

        Intent intent = new Intent();
        intent.setClass(getActivity(), ScanActivity.class);
        intent.putExtra("arId", product.getAppId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only logged-in users get work here; the list is reloaded on resume only in debug mode,
        // while the badge count is requested on every resume.
        if (TorvoVexApplication.user.hasNickname()) {
            if (TorvoVexApplication.debugMode) {
                onRefresh();
            }

            refreshBadge();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        visibleEnd = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // only when the last item is visible
        if (visibleEnd == adapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
            // Reaching the end reloads the whole store, because favorites have no further pages.
            reloadFavorites();
        }
    }

    /**
     * Delivered on the main thread because updateLoginState touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LoginEvent event) {
        updateLoginState(event.isLogin());
    }

}
