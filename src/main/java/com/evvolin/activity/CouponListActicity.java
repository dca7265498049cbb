/*
 * Shows a paged, pull-to-refresh list of coupons for one investment and lets the user pick one,
 * handing the chosen id back to the calling screen. onCreate reads invest_id and the current
 * coupon_id, finds and wires the views, and starts the first load. loadCoupons fetches a page on a
 * worker thread and sends the parsed ApiResponse to CouponHandler, which calls
 * handleCouponResponse on the main thread to fill the shared coupons list that CouponAdapter
 * draws. The page, pageCount and selectedCouponId fields are shared by the refresh listener, the
 * load callbacks and the click handlers. The back button, the back key and a row click call
 * returnSelectedCoupon before the screen closes.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择优惠券列表
 *
 */

public class CouponListActicity extends BaseActivity {
	private RelativeLayout titleBar;
	private ImageButton backButton, homeButton;
	private TextView titleText;
	private PullListView listView;

	private CouponAdapter couponAdapter;
	private ArrayList<Coupon> coupons;
	private Coupon currentCoupon;
	
	private String investId;
	
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1,
	 * which is why they are 0 and 1.
	 */
	private final int typeChecked = 0;
	private final int typeUnchecked = 1;
	
	/**
	 * Each instance has its own handler, created in onCreate. It holds the activity only through a
	 * WeakReference, so queued messages do not keep a finished screen alive.
	 */
	private CouponHandler handler;
	private String tag = "CouponListActicity";
	/**
	 * page is the last page requested. pageCount is the total the server reports; it starts at 1,
	 * so load-more is refused until a reply arrives.
	 */
	private int page = 1, pageCount = 1; 
	//选中的优惠券，默认没有选中优惠券
	private int selectedCouponId = 0;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry extras. A missing coupon_id reads as 0, meaning nothing
		// is selected.
		investId = getIntent().getExtras().getString("invest_id");
		selectedCouponId = getIntent().getExtras().getInt("coupon_id");
		//每次请求都从第一页取
		page = 1;
		//设置消息队列
		handler =  new CouponHandler(this);
		//初始化
		initViews();
		//设置组件
		setupViews();
	}


	private void initViews() {
		setContentView(R.layout.act_couponlist_layout);
		
		checkNetwork();
		
		titleBar = (RelativeLayout)findViewById(R.id.act_couponlist_title);
		titleText = (TextView)titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton)titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton)titleBar.findViewById(R.id.title_home_iB);
		listView = (PullListView) findViewById(R.id.fra_couponlist_lv);
		
	}
	
	private void setupViews() {
		titleText.setText("优惠券");
		homeButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//点击返回按钮都需要把数据返回
				returnSelectedCoupon();
				finish();
			}
		});
		
		homeButton.setBackgroundResource(R.mipmap.home);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CouponListActicity.this,
						IndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		coupons = new ArrayList<>();
		
		// The request starts before the adapter exists. This works because the reply comes through
		// the main-thread handler, which cannot run until onCreate has returned and the adapter
		// has been set.
		loadCoupons(page, investId);
		
		couponAdapter = new CouponAdapter(this, coupons);
		
		listView.setAdapter(couponAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list reports positions one higher than the coupons index, so a tap on
				// position 1 reads coupons[0]. Only rows whose valid is 1 react. Tapping the row
				// already checked clears the choice to 0, and any other valid row becomes the
				// choice. Either way the screen closes at once.
				if(coupons.get(position-1).getValid() == 1) {
					if(coupons.get(position-1).getChecked()) {
						selectedCouponId = 0;
					} else {
						selectedCouponId = coupons.get(position-1).getCouponId();
					}
					//返回选中的优惠券ID
					returnSelectedCoupon();
					finish();
				}
			}
		});
		
		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pull-down always restarts at page 1, which handleCouponResponse takes as the cue
				// to clear the list before adding.
				page = 1;
				loadCoupons(page, investId);
			}
			
			@Override
			public void onLoadMore() {
				// page is advanced before the check. With pageCount 3 and page 3, page becomes 4,
				// no request is made and the toast shows.
				page++;
				if(page <= pageCount) {
					loadCoupons(page, investId);
				} else {
					Toast.makeText(getApplicationContext(), "没有更多内容", Toast.LENGTH_SHORT).show();
					// The indicator is stopped here because no reply will arrive to stop it.
					listView.onRefreshComplete();
				}
			}
		});
		
	}
	
	/**
	 * Sets a result with code 800 and the extra select_id, where 0 means no coupon, but does not
	 * finish. Callers finish afterwards, so the last value set is the one the caller receives.
	 */
	private void returnSelectedCoupon() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("select_id", selectedCouponId);
		intent.putExtras(bundle);
		setResult(800, intent);
	}
	
	@Override
	public void onBackPressed() {
		returnSelectedCoupon();
		super.onBackPressed();
	}

	/**
	 * Used for the first load, refresh and load-more. The request and JSON parsing run off the
	 * main thread, and only the handler touches views. A successful reply carries result_list and
	 * result_page_count; any other code carries result_message. Network or parse errors send no
	 * message and go through postLoadFailed instead.
	 */
	private void loadCoupons(final int page, final String investId) {
		showLoading();
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					String result = CapitalApi.fetchProjectCoupons(page, investId);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(tag, jsonObject.toString());
					Message message = new Message();
					//页码，为第一页时先清空列表
					message.arg1 = page;
					if(jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getJSONArray("result_list"), jsonObject.getInt("result_page_count"));
					} else {
						message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
					}
					handler.sendMessage(message);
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
	 * Runs on the main thread through the handler. It stops the loading UI. If a later page failed
	 * and is still the current one, page steps back so the next load-more asks for it again: a
	 * failed page 3 leaves page at 2, and load-more then requests 3. A failed page 1 is left
	 * unchanged.
	 */
	private void postLoadFailed(final int p) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				listView.onRefreshComplete();
				if (p > 1 && page == p) {
					page = p - 1;
				}
			}
		});
	}

	/**
	 * Main-thread callback from CouponHandler. page is the page the request was made for, taken
	 * from the message's arg1, not the field.
	 */
	private void handleCouponResponse(ApiResponse response, int page) {
		hideLoading();
		try {
			// Only a code equal to AppUtils.STATUS_OK fills the list. STATUS_NOT_FOUND clears it for
			// page 1 and ends the refresh indicator.
			if(response.getCode() == AppUtils.STATUS_OK) {
				pageCount = response.getPage();
				if(page == 1) {
					coupons.clear();
				}
				for(int i = 0; i < response.getList().length(); i++) {
					currentCoupon = new Coupon();
					currentCoupon.setCouponId(response.getList().getJSONObject(i).getInt("id"));
					currentCoupon.setAmount(response.getList().getJSONObject(i).getString("amount"));
					currentCoupon.setLimitAmount(response.getList().getJSONObject(i).getString("limit_amount"));
					currentCoupon.setValidTime(response.getList().getJSONObject(i).getString("valid_time"));
					currentCoupon.setGap(response.getList().getJSONObject(i).getString("gap"));
					currentCoupon.setValid(response.getList().getJSONObject(i).getInt("is_valid"));
					currentCoupon.setChecked(false);
					//已经选择的优惠券默认为选中状态
					if(selectedCouponId == currentCoupon.getCouponId()) {
						currentCoupon.setChecked(true);
					} else {
						currentCoupon.setChecked(false);
					}
					coupons.add(currentCoupon);
				}
				couponAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			} else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
				if(page == 1) {
					coupons.clear();
				}
				couponAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			} else {
				couponAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// Any other code is passed to the inherited handleResponse after the list is
				// redrawn and the indicator stopped.
				handleResponse(response);
			}
		} catch (JSONException e) {
			// A malformed row stops parsing, but coupons added before it stay in the list and are
			// shown.
			couponAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			e.printStackTrace();
		}
	}
	
	/**
	 * Holder for one parsed row. Amount, limit, valid time and gap are kept as the server's
	 * strings and shown unchanged. valid is compared with 0 in getView and with 1 in onItemClick.
	 * checked is boxed and must be set before the adapter reads it.
	 */
	class Coupon {
		private int couponId;
		private String amount;
		private String limitAmount;
		private String validTime;
		private String gap;
		private int valid;
		private Boolean checked;

		public Boolean getChecked() {
			return checked;
		}

		public void setChecked(Boolean checked) {
			this.checked = checked;
		}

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

		public int getCouponId() {
			return couponId;
		}

		public void setCouponId(int couponId) {
			this.couponId = couponId;
		}

		public int getValid() {
			return valid;
		}

		public void setValid(int valid) {
			this.valid = valid;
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

	//自定义列表适配器
	class CouponAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		/**
		 * This is the same list object as the activity's coupons field, so changing that list and
		 * calling notifyDataSetChanged is enough to update the rows.
		 */
		private ArrayList<Coupon> coupons;
		ViewHolder holder = null;

		public CouponAdapter(Context context, ArrayList<Coupon> coupons) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.coupons = coupons;
		}

		public int getCount() {
			return this.coupons.size();
		}

		public Object getItem(int position) {
			return this.coupons.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		//选中与未选中两种类型
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Checked and unchecked rows are separate view types, so the ListView only recycles a
			// row into one with the same checked state. That is why the check box is set only when
			// a row is first inflated.
			if(this.coupons.get(position).getChecked()) {
				return typeChecked;
			} else {
				return typeUnchecked;
			}
		}

		//优惠券状态（可使用/已使用/已到期）
		//优惠券优惠金额
		//优惠券使用门槛
		//优惠券使用期限
		//优惠券剩余时间
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//如果缓存为空，则新建一个Holder实例，并设置缓存
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_coupon_layout, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_coupon_iv);
				holder.amountText = (TextView) convertView.findViewById(R.id.item_coupon_amount);
				holder.limitAmountText = (TextView) convertView.findViewById(R.id.item_coupon_limit_amount);
				holder.validTimeText = (TextView) convertView.findViewById(R.id.item_coupon_valid_time);
				holder.gapText = (TextView) convertView.findViewById(R.id.item_coupon_gap);
				holder.validCheck = (CheckBox) convertView.findViewById(R.id.item_coupon_is_valid);
				
				//设置默认值，无论是选过的还是没选过的
				//默认0，已选中
				switch (getItemViewType(position)) {
					case typeChecked:
						holder.validCheck.setChecked(true);
						break;
					case typeUnchecked:
						holder.validCheck.setChecked(false);					
						break;
				}
				
				convertView.setTag(holder);
			//如果缓存不为空，则获取该缓存
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.amountText.setText(coupons.get(position).getAmount());
			holder.limitAmountText.setText(coupons.get(position).getLimitAmount());
			holder.validTimeText.setText(coupons.get(position).getValidTime());
			//不可用的优惠券显示剩余时间，且不能选择
			if(coupons.get(position).getValid() == 0) {
				holder.icon.setImageResource(R.mipmap.coupon_used);
				holder.gapText.setVisibility(View.VISIBLE);
				holder.gapText.setText(coupons.get(position).getGap());
				holder.validCheck.setVisibility(View.INVISIBLE);
			} else {
				holder.icon.setImageResource(R.mipmap.coupon_unused);
				holder.gapText.setVisibility(View.INVISIBLE);
				holder.validCheck.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		// 这里面的内容都是列表项中可能存在的东东~~
		class ViewHolder {
			public ImageView icon;
			public TextView amountText;
			public TextView limitAmountText;
			public TextView validTimeText;
			//剩余时间
			public TextView gapText;
			//是否选中
			public CheckBox validCheck;
		}
	}
	
	/**
	 * Static, so it holds no hidden reference to the activity. It expects obj to be an ApiResponse
	 * and arg1 to be the page number, as built in loadCoupons.
	 */
	static class CouponHandler extends Handler {
		
		WeakReference<CouponListActicity> activityRef;
		
		CouponHandler(CouponListActicity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			CouponListActicity activity = activityRef.get();
			// Messages that arrive after the activity has been collected are dropped.
			if (activity != null) {
				activity.handleCouponResponse((ApiResponse)message.obj, message.arg1);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so MobclickAgent records this screen's session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
