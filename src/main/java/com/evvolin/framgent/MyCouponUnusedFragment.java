/*
 * Shows a paged, pull-to-refresh list of the user's unused coupons, and any tap on a row opens
 * IndexActivity. Each load starts a new worker thread that calls CapitalApi.fetchCoupons, wraps
 * the JSON in an ApiResponse and sends it to UnusedCouponHandler with the requested page in arg1.
 * On the main thread the handler calls handleCouponList. That method replaces the list for page 1,
 * appends for later pages or shows the empty placeholder, then refreshes the adapter, which shares
 * the same coupons list. Network and JSON failures send no message and go through postLoadFailed,
 * which can step the page counter back.
 */
package com.evvolin.framgent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponUnusedFragment extends BaseFragment {

	private PullListView listView;
	private UnusedCouponAdapter adapter;
	/**
	 * The adapter holds this same list instance, so the clear and add calls in handleCouponList
	 * appear on screen once notifyDataSetChanged runs.
	 */
	private ArrayList<UnusedCouponItem> coupons;
	/**
	 * Scratch reference reused for each entry while handleCouponList parses a page; nothing reads
	 * it between loads.
	 */
	private UnusedCouponItem currentCoupon;

	private LinearLayout emptyLayout;
	private TextView emptyJumpView;

	/**
	 * Each instance creates its own in onCreateView, so a worker thread posts to the handler of
	 * the fragment that started it.
	 */
	private UnusedCouponHandler handler;
	/**
	 * Last page requested: reset to 1 on refresh, raised by onLoadMore, and lowered again by
	 * postLoadFailed when that page fails.
	 */
	private int pageIndex = 1;
	/**
	 * Page total from the last successful response; onLoadMore stops once pageIndex passes it. It
	 * starts at 1, so before any success only page 1 can be loaded.
	 */
	private int pageCount = 1;

	private String TAG = "MyCouponUnusedFragment";

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fra_mycoupon_layout, container, false);
		// The same fragment instance can get a new view, so the first load of each view asks for
		// page 1 again.
		pageIndex = 1;
		// The Handler is built on the main thread, so it binds to the main looper and its
		// callbacks run there only after onCreateView returns.
		handler = new UnusedCouponHandler(this);
		bindViews(v);
		initViews();
		return v;
	}

	private void bindViews(View v) {
		listView = (PullListView) v.findViewById(R.id.fra_mydebts_lv);
		emptyLayout = (LinearLayout)v.findViewById(R.id.nomessage_list_bg);
		emptyJumpView = (TextView)v.findViewById(R.id.nomessage_jump);
	}

	private void initViews() {
		coupons = new ArrayList<>();
		// The load starts before the adapter exists. Its result reaches handleCouponList only
		// through the main-thread handler, which cannot run until this method has set the adapter.
		loadCoupons(pageIndex);
		adapter = new UnusedCouponAdapter(getActivity(), coupons);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is ignored: every row opens IndexActivity with index 1, and
				// CLEAR_TOP finishes any activities above an IndexActivity already in the task.
				Intent i = new Intent(getActivity(), IndexActivity.class);
				Bundle b = new Bundle();
				b.putInt("index", 1);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtras(b);
				startActivity(i);
			}
		});
		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pageIndex = 1;
				loadCoupons(pageIndex);
			}

			@Override
			public void onLoadMore() {
				// Example: with pageCount 3 and pageIndex 2, the counter becomes 3 and page 3 is
				// fetched. From 3 it becomes 4, so a toast is shown and the pull ends without a
				// request.
				pageIndex++;
				if (pageIndex <= pageCount) {
					loadCoupons(pageIndex);
				} else {
					Toast.makeText(getActivity(),"没有更多内容",Toast.LENGTH_SHORT).show();
					listView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * The loading view is shown on the calling thread before the worker starts;
	 * UnusedCouponHandler or postLoadFailed closes it again.
	 */
	private void loadCoupons(final int page) {
		((MyCapitalCouponActivity) getActivity()).showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If fetching or parsing fails, no message is sent, so the catch blocks close the
				// loading view and end the refresh through postLoadFailed.
				try {
					// The second argument is 1 here, where MyCouponUsedFragment passes 2.
					JSONObject jsonResponse = new JSONObject(
							CapitalApi.fetchCoupons(page, 1));
					Log.e(TAG, jsonResponse.toString());
					Message msg = new Message();
					// arg1 carries the requested page so handleCouponList can tell a replace from
					// an append.
					msg.arg1 = page;
					// Only a success code reads result_list and result_page_count. For any other
					// code the ApiResponse holds just the code, and handleCouponList reads the
					// list and page only in its success branch.
					if (jsonResponse.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(jsonResponse.getInt("result_code"),jsonResponse.getJSONArray("result_list"),jsonResponse.getInt("result_page_count"));
					} else {
						msg.obj = new ApiResponse(jsonResponse
								.getInt("result_code"));
					}
					handler.sendMessage(msg);
				} catch (IOException e) {
					postLoadFailed(page);
					e.printStackTrace();
				} catch (JSONException e) {
					postLoadFailed(page);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread through the handler. The counter steps back only for a load-more
	 * page that is still current, so the next pull retries it: if page 3 fails while pageIndex is
	 * 3, pageIndex becomes 2 and the next load-more asks for 3 again. A failed page 1, or a page
	 * that a refresh has since reset to 1, leaves it unchanged.
	 */
	private void postLoadFailed(final int page) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				listView.onRefreshComplete();
				if (page > 1 && pageIndex == page) {
					pageIndex = page - 1;
				}
			}
		});
	}

	/**
	 * Called on the main thread from UnusedCouponHandler, with page taken from msg.arg1.
	 */
	private void handleCouponList(ApiResponse res, int page)
			throws JSONException {
		if (res.getCode() == AppUtils.STATUS_OK) {
			emptyLayout.setVisibility(View.GONE);
			pageCount = res.getPage();
			// A page-1 result replaces the list, and later pages are added after it.
			if (page == 1) {
				coupons.clear();
			}
			// Each field is read with getInt or getString, so an entry missing any key throws
			// JSONException out of this method. The handler catches it, hides the loading view and
			// ends the refresh.
			for (int i = 0; i < res.getList().length(); i++) {
				currentCoupon = new UnusedCouponItem();
				currentCoupon.setId(res.getList().getJSONObject(i).getInt("id"));
				currentCoupon.setAmount(res.getList().getJSONObject(i).getString("amount"));
				currentCoupon.setLimitAmount(res.getList().getJSONObject(i).getString("limit_amount"));
				currentCoupon.setValidTime(res.getList().getJSONObject(i).getString("valid_time"));
				currentCoupon.setGap(res.getList().getJSONObject(i).getString("gap"));
				currentCoupon.setIsValid(res.getList().getJSONObject(i).getInt("is_valid"));
				coupons.add(currentCoupon);
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		} else if(res.getCode() == AppUtils.STATUS_NOT_FOUND){
			// Shows the empty placeholder, whose link switches the activity to tab 3. On page 1
			// the list is emptied; the refresh is ended either way.
			if (page == 1) {
				coupons.clear();
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			emptyLayout.setVisibility(View.VISIBLE);
			emptyJumpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MyCapitalCouponActivity) getActivity()).setCurrentTab(3);
				}
			});
		}else {
			// Any other code leaves the list as it was, ends the refresh and passes the response
			// to handleResponse from BaseFragment.
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			handleResponse(res);
		}
	}

	/**
	 * One parsed coupon entry. Amount, limit and validity stay as the strings the server sent, and
	 * the adapter shows only those three.
	 */
	class UnusedCouponItem {

		private int id;
		private String amount;
		private String limitAmount;
		private String validTime;
		private String gap;
		private int isValid;

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getGap() {
			return gap;
		}

		public void setGap(String gap) {
			this.gap = gap;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getIsValid() {
			return isValid;
		}

		public void setIsValid(int isValid) {
			this.isValid = isValid;
		}

		public String getLimitAmount() {
			return limitAmount;
		}

		public void setLimitAmount(String limitAmount) {
			this.limitAmount = limitAmount;
		}

		public String getValidTime() {
			return validTime;
		}

		public void setValidTime(String validTime) {
			this.validTime = validTime;
		}

	}

	/**
	 * Uses the view-holder pattern: a new row inflates its layout and stores its views in the tag,
	 * and a recycled row reads them back.
	 */
	class UnusedCouponAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<UnusedCouponItem> coupons;
		/**
		 * Overwritten on every getView call, so it carries nothing from one row to the next.
		 */
		UnusedCouponViewHolder holder = null;

		public UnusedCouponAdapter(Context context,
				ArrayList<UnusedCouponItem> coupons) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.coupons = coupons;
		}

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new UnusedCouponViewHolder();
				convertView = inflater.inflate(R.layout.item_mycoupon_layout,
						null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.item_mycoupon_iv);
				holder.amountView = (TextView) convertView
						.findViewById(R.id.item_mycoupon_amount);
				holder.limitAmountView = (TextView) convertView
						.findViewById(R.id.item_mycoupon_limit_amount);
				holder.validTimeView = (TextView) convertView
						.findViewById(R.id.item_mycoupon_valid_time);
				holder.buttonView = (TextView) convertView
						.findViewById(R.id.item_mycoupon_btn);
				convertView.setTag(holder);
			} else {
				holder = (UnusedCouponViewHolder) convertView.getTag();
			}
			// Every field is set on each call, including the fixed icon and button, because a
			// recycled row still shows the previous coupon's values.
			holder.icon.setImageResource(R.mipmap.coupon_unused);
			holder.amountView.setText(coupons.get(position).getAmount());
			holder.limitAmountView.setText(coupons.get(position)
					.getLimitAmount());
			holder.validTimeView
					.setText(coupons.get(position).getValidTime());
			holder.buttonView.setText("立即出借");
			holder.buttonView.setBackgroundResource(R.drawable.button_bolder_blue);
			return convertView;
		}

		class UnusedCouponViewHolder {
			public ImageView icon;
			public TextView amountView;
			public TextView limitAmountView;
			public TextView validTimeView;
			public TextView buttonView;
		}
	}

	// Passes the loaded page from the worker thread back to the fragment.
	static class UnusedCouponHandler extends Handler {

		/**
		 * A weak reference, so a message still queued after the fragment is gone does not keep it
		 * in memory; handleMessage then drops the message.
		 */
		WeakReference<MyCouponUnusedFragment> fragmentRef;

		UnusedCouponHandler(MyCouponUnusedFragment f) {
			fragmentRef = new WeakReference<MyCouponUnusedFragment>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyCouponUnusedFragment f = fragmentRef.get();
			// A null activity means the fragment is detached, and the hideLoading calls below need
			// the activity.
			if (f == null || f.getActivity() == null) {
				return;
			}
			try {
				f.handleCouponList((ApiResponse) msg.obj,msg.arg1);
				((MyCapitalCouponActivity) f.getActivity()).hideLoading();
			} catch (JSONException e) {
				((MyCapitalCouponActivity) f.getActivity()).hideLoading();
				// Entries parsed before the failing one are already in the list, so notifying here
				// shows them.
				f.adapter.notifyDataSetChanged();
				f.listView.onRefreshComplete();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
