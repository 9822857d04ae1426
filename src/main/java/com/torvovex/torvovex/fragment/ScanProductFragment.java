/*
 * Shows a horizontal pager of AR product cards, built from either one product passed in the
 * "product" argument or all currently selected products. Every card view is created once when the
 * adapter is built. Paging adds a card to the container and refreshes it on the way in, then
 * detaches it on the way out while the adapter keeps the view for reuse. ProductPagerTransformer
 * shrinks pages as they move away from the centre. The back button either closes the activity,
 * when the "back" argument is set, or returns to the scanner.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torvovex.torvovex.activity.ScanActivity;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.torvovex.widget.ProductArView;
import com.torvovex.www.R;

import java.util.ArrayList;

public class ScanProductFragment extends Fragment
	implements View.OnClickListener {

	/**
	 * Equals 1 - 1/15, the scale the transformer reaches at one page away, so parked cards match
	 * cards that have just finished sliding.
	 */
	private static float PAGE_SCALE = 0.93333334f;

	private View rootView;
	private ImageButton backButton;
	private boolean backMode;
	private ViewPager viewPager;
	private ProductPagerAdapter pagerAdapter;
	private ProductArView.ArLaunchListener cardListener;

	/**
	 * The adapter copies the listener into a card when the card is built, so this must be called
	 * before the view is first created.
	 */
	public void setCardListener(ProductArView.ArLaunchListener listener) {

		this.cardListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		if (rootView == null) {

			// A single product passed in the arguments takes priority over the selected list.
			VersionInfo pi = (VersionInfo) getArguments().getSerializable(
				"product");
			backMode = getArguments().getBoolean("back", false);

			if (pi != null)
				pagerAdapter = new ProductPagerAdapter(getActivity(), pi);
			else
				pagerAdapter = new ProductPagerAdapter(getActivity(), ProductStore.getSelectedProducts());

			rootView = inflater.inflate(R.layout.fragment_scan_product,
				container, false);

			viewPager = (ViewPager) rootView.findViewById(R.id.fragment_scan_product_viewpager);
			// Keeping two pages attached on each side means nearby cards are not removed and
			// refreshed on every swipe.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setPageTransformer(false, new ProductPagerTransformer());

			backButton = (ImageButton) rootView.findViewById(R.id.fragment_scan_product_back);
			backButton.setOnClickListener(this);
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {

		if (backMode) {
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
		} else {
			((ScanActivity) getActivity()).showScanner();
		}
	}

	class ProductPagerAdapter extends PagerAdapter {

		private ArrayList<ProductArView> cardViews = new ArrayList<ProductArView>();

		public ProductPagerAdapter(Context context,
		                           VersionInfo versionInfo) {

			ProductArView cardView = new ProductArView(context);
			cardView.setListener(cardListener);
			cardView.setProductCard(versionInfo);
			cardViews.add(cardView);
			// Cards start at the neighbour scale so they look right before the transformer first
			// runs.
			cardView.setScaleX(PAGE_SCALE);
			cardView.setScaleY(PAGE_SCALE);
		}

		public ProductPagerAdapter(Context context,
		                           ArrayList<VersionInfo> pis) {

			for (int i = 0; i < pis.size(); i++) {
				ProductArView cardView = new ProductArView(context);

				cardView.setProductCard(pis.get(i));
				cardViews.add(cardView);
				cardView.setScaleX(PAGE_SCALE);
				cardView.setScaleY(PAGE_SCALE);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// Each page's key object is its own card view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getCount() {

			return cardViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ProductArView cardView = cardViews.get(position);

			// The card is refreshed every time it enters the pager, not only the first time.
			cardView.refresh();
			container.addView(cardView);

			return cardView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
		                        Object object) {

			// The view is detached but stays in cardViews, so the same instance returns when the
			// page comes back.
			container.removeView(cardViews.get(position));
		}
	}

	public static class ProductPagerTransformer
		implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View view, float position) {
			if (position < -1) { // [-Infinity,-1)
				view.setScaleX(PAGE_SCALE);
				view.setScaleY(PAGE_SCALE);
			} else if (position <= 0) { // [-1,0]
				// Scale falls linearly as the page moves away from the centre. Example: position
				// -0.5 gives 1 - 0.5/15 ≈ 0.967, and -1 gives PAGE_SCALE.
				view.setScaleX(1 + position / 15);
				view.setScaleY(1 + position / 15);
			} else if (position <= 1) { // (0,1]
				view.setScaleX(1 - position / 15);
				view.setScaleY(1 - position / 15);
			} else { // (1,+Infinity]
				view.setScaleX(PAGE_SCALE);
				view.setScaleY(PAGE_SCALE);
			}
		}
	}
}
