/*
 * Shows a paged product list that refreshes on pull-down and loads the next page when a scroll
 * stops at the bottom. One loading flag keeps a refresh and a load-more from running at the same
 * time. Each request's onFinish clears the flag and stops the refresh indicator, whatever the
 * result. A refresh asks for the first page with an empty id and replaces the list, while a
 * load-more passes the last loaded id and adds to it. Taps open the product screen for an item or
 * the scanner for its AR id.
 */
package com.torvovex.torvovex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.torvovex.torvovex.adapter.ProductAdapter;
import com.torvovex.torvovex.activity.ProductActivity;
import com.torvovex.torvovex.activity.ScanActivity;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.ProductItem;
import com.torvovex.torvovex.model.SideProductList;
import com.torvovex.torvovex.widget.ArcLoadingDrawable;
import com.torvovex.www.R;

public class ProductFragment extends BaseFragment
	implements View.OnClickListener, AbsListView.OnScrollListener,
	AdapterView.OnItemClickListener, PullRefreshLayout.OnRefreshListener,
	ProductAdapter.OnProductClickListener {

	private View rootView;
	/**
	 * One past the last visible row, updated on every scroll and compared with the adapter count
	 * to detect the bottom.
	 */
	private int lastVisibleIndex;
	private PullRefreshLayout refreshLayout;
	private ListView listView;
	private ProductAdapter adapter;

	/**
	 * Set before each request and cleared only in onFinish. While it is set, both loadMore and
	 * onRefresh return without doing anything.
	 */
	private boolean loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The inflated view is kept and returned on later calls, so the list, its listeners and
		// the initial fetch are set up only once.
		if (rootView == null) {
			rootView = inflater.inflate(
				R.layout.fragment_product, container, false);

			refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.fragment_product_refreshable);
			refreshLayout.setOnRefreshListener(this);
			refreshLayout.setRefreshDrawable(new ArcLoadingDrawable(rootView.getContext(), refreshLayout));

			adapter = new ProductAdapter(inflater.getContext(), null);
			adapter.setListener(this);
			listView = (ListView) rootView.findViewById(R.id.fragment_product_listview);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(this);

			// The first page is fetched through the same path as a pull-down refresh.
			onRefresh();
		}

		return rootView;
	}

	private void loadMore() {

		if (loading)
			return;

		// Once the loaded list reports its end, no further page is requested.
		if (adapter.getProducts().isEnd())
			return;

		loading = true;

		// Paging is by the last loaded id rather than by page number; false tells the adapter this
		// is not a fresh list.
		ApiManager.getSideProductList(adapter.getProducts().getLastId(),
			new JsonResponseHandler<SideProductList>(SideProductList.class) {

				@Override
				public void onSuccess(int statusCode, SideProductList response) {
					adapter.setProducts(response, false);
				}

				// Failures are ignored here; onFinish still clears the flag, so a later scroll can
				// retry.
				@Override
				public void onFailure(int statusCode, Throwable error) {

				}

				@Override
				public void onFinish() {

					refreshLayout.setRefreshing(false);
					loading = false;
				}
			});
	}

	@Override
	public void onRefresh() {

		if (loading)
			return;

		loading = true;

		// An empty id asks for the first page, and true replaces whatever the adapter held.
		ApiManager.getSideProductList("",
			new JsonResponseHandler<SideProductList>(SideProductList.class) {

				@Override
				public void onSuccess(int statusCode, SideProductList response) {
					adapter.setProducts(response, true);
				}

				@Override
				public void onFailure(int statusCode, Throwable error) {

				}

				@Override
				public void onFinish() {

					refreshLayout.setRefreshing(false);
					loading = false;
				}
			});
	}

	@Override
	public void onProductClick(String arId) {

		// 切换到扫描界面
		Intent intent = new Intent();
		intent.setClass(getActivity(), ScanActivity.class);
		// The scanner receives the product's AR id under "arId".
		intent.putExtra("arId", arId);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	@Override
	public void scrollToTop() {

		if (listView != null)
			listView.smoothScrollToPosition(0);
	}

	@Override
	public void onClick(View v) {

		// Unlike onProductClick, this opens the scanner without an "arId" extra.
		Intent intent = new Intent();
		intent.setClass(getActivity(), ScanActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// 查看详情
		ProductItem product = adapter.getProduct(position);

		// 切换到商品界面
		Intent intent = new Intent();
		intent.setClass(getActivity(), ProductActivity.class);
		intent.putExtra("productId", product.getId());
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with the first visible row 5 and 6 rows shown, the index is 11, which equals a
		// count of 11 when the last row is on screen.
		lastVisibleIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More is loaded only when scrolling has come to rest with the last row visible, not on
		// every scroll event.
		if (lastVisibleIndex == adapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
			loadMore();
		}
	}
}
