/*
 * Lists the user's investments flagged for risk warning in a pull-to-refresh list, mixing
 * investment projects and debt items with separate row layouts. loadData fetches a page on a
 * worker thread and sends it to ActivityHandler on the main thread. handleInvestPage turns each
 * page into InvestItem objects in items, the same list that InvestListAdapter renders. pageIndex
 * and pageCount drive paging: a pull refresh restarts at page 1, and load-more advances one page
 * until pageCount. Tapping a row's button opens the matching detail screen and sets needRefresh,
 * so onResume reloads the current page when the user returns.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWarningInvestActivity extends BaseActivity {
	/**
	 * Each instance has its own handler, created in onCreate. It holds the activity only through a
	 * weak reference.
	 */
	private ActivityHandler handler = null;
	private String logTag = MyWarningInvestActivity.class.getSimpleName();

	//标题栏布局
	private RelativeLayout titleBar;

	//标题
	private TextView titleText;

	//返回
	private ImageButton backButton;

	//替换成“首页”按钮
	private ImageButton homeButton;

	//列表
	private PullListView listView;

	//列表项类型：0为投资项目，1为债权
	private final int projectTypeCode = 0;
	/**
	 * Being final with constant initializers makes both codes compile-time constants, which
	 * getView's switch needs for its case labels. They are compared against each item's debtFlag.
	 */
	private final int debtTypeCode = 1;
	private InvestListAdapter adapter;
	/**
	 * Scratch reference that handleInvestPage reuses for the item it is building.
	 */
	private InvestItem currentItem;
	/**
	 * The adapter gets this same list by reference. handleInvestPage and onResume change it
	 * directly and then call notifyDataSetChanged.
	 */
	private ArrayList<InvestItem> items;
	/**
	 * Last page requested, starting at 1. onLoadMore raises it, postLoadFailed steps it back on
	 * failure, and onResume caps it at pageCount.
	 */
	private int pageIndex = 1;
	/**
	 * Total pages from result_page_count. It stays 1 until the first successful response.
	 */
	private int pageCount = 1;
	/**
	 * Set by openDetail and cleared by onResume, so a reload happens once per return from a detail
	 * screen.
	 */
	private Boolean needRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here on the main thread, so its messages and posted runnables run on the main
		// looper. It must exist before initList, whose first loadData reaches it from a worker
		// thread.
		handler = new ActivityHandler(this);
		initView();
		initList();

	}

	private void initView() {
		setContentView(R.layout.act_myoverdue_layout);
		checkNetwork();
		titleBar = (RelativeLayout) findViewById(R.id.act_myoverdue_title);
		titleText = (TextView) titleBar.findViewById(R.id.title_tv);
		backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
		homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

		listView = (PullListView) findViewById(R.id.act_myoverdue_lv);

		titleText.setText("风险预警");
		homeButton.setBackgroundResource(R.mipmap.login);
		homeButton.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initList() {
		loadData(pageIndex);

		items = new ArrayList<MyWarningInvestActivity.InvestItem>();
		adapter = new InvestListAdapter(this, items);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-down restarts at page 1. handleInvestPage clears items when page 1 arrives,
				// so the list is replaced rather than appended.
				pageIndex = 1;
				loadData(pageIndex);

			}

			@Override
			public void onLoadMore() {
				// pageIndex is raised before the check. Example: with pageCount 3 and pageIndex 3
				// it becomes 4, no request is made, the toast shows, and pageIndex stays 4 until
				// onResume caps it.
				pageIndex++;
				if (pageIndex <= pageCount) {
					loadData(pageIndex);
				} else {
					Toast.makeText(MyWarningInvestActivity.this, "没有更多内容", Toast.LENGTH_SHORT)
							.show();
					// No response will arrive in this branch, so the load-more indicator is
					// stopped here.
					listView.onRefreshComplete();
				}

			}
		});

	}

	/**
	 * The request runs on a worker thread. The result goes to the handler, created on the main
	 * thread, with the requested page in arg1. On IOException or JSONException only the refresh
	 * indicator is stopped and the page index is stepped back.
	 */
	private void loadData(final int page) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String res = InvestApi.fetchOverdueOrWarnList(page, 1);
					JSONObject json;
					json = new JSONObject(res);
					Log.e(logTag, json.toString());
					Message message = new Message();
					// arg1 carries the requested page so that handleInvestPage knows whether to
					// clear the list or append to it.
					message.arg1 = page;
					// A success code must come with result_list and result_page_count; any other
					// code must come with result_message. A missing key throws JSONException,
					// which is handled below the same way as a network error.
					if (json.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(json.getInt("result_code"),
								json.getJSONArray("result_list"),
								json.getInt("result_page_count"));
					} else {
						message.obj = new ApiResponse(json.getInt("result_code"),
								json.getString("result_message"));
					}
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					postLoadFailed(page);
				} catch (JSONException e1) {
					e1.printStackTrace();
					postLoadFailed(page);
				}
			}
		}).start();
	}

	private void postLoadFailed(final int page) {
		// Posted to the handler so the list view is touched only on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
				// Only the most recent load-more is undone. Example: load-more to page 3 fails
				// while pageIndex is 3, so it goes back to 2 and the next load-more asks for page
				// 3 again. A failed page 1 keeps pageIndex at 1, and a failure that arrives after
				// a refresh has reset pageIndex changes nothing.
				if (page > 1 && pageIndex == page) {
					pageIndex--;
				}
			}
		});
	}

	/**
	 * One row parsed from result_list. handleInvestPage fills every field except remark and
	 * sortOrder.
	 */
	class InvestItem {
		private String investId;
		private String projectName;
		private int projectProperty;
		private int projectCategory;
		private String projectRate;
		private String projectDuration;
		private String investAmount;// 投资金额
		private String investTime;
		private String investResult;
		private int investAction;

		/**
		 * Taken from isDebt. A value of 0 selects the project layout and
		 * MyProjectInformationActivity; 1 selects the debt layout and MyDebtInformationActivity.
		 */
		private int debtFlag;

		private int sortOrder;

		private String remark;

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public int getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
		}

		public int getProjectProperty() {
			return projectProperty;
		}

		public void setProjectProperty(int projectProperty) {
			this.projectProperty = projectProperty;
		}

		public int getProjectCategory() {
			return projectCategory;
		}

		public void setProjectCategory(int projectCategory) {
			this.projectCategory = projectCategory;
		}

		public int getInvestAction() {
			return investAction;
		}

		public void setInvestAction(int investAction) {
			this.investAction = investAction;
		}

		public int getDebtFlag() {
			return debtFlag;
		}

		public void setDebtFlag(int debtFlag) {
			this.debtFlag = debtFlag;
		}

		public String getInvestId() {
			return investId;
		}

		public void setInvestId(String investId) {
			this.investId = investId;
		}

		public String getProjectName() {
			return projectName;
		}

		public void setProjectName(String projectName) {
			this.projectName = projectName;
		}

		public String getProjectRate() {
			return projectRate;
		}

		public void setProjectRate(String projectRate) {
			this.projectRate = projectRate;
		}

		public String getProjectDuration() {
			return projectDuration;
		}

		public void setProjectDuration(String projectDuration) {
			this.projectDuration = projectDuration;
		}

		public String getInvestAmount() {
			return investAmount;
		}

		public void setInvestAmount(String investAmount) {
			this.investAmount = investAmount;
		}

		public String getInvestTime() {
			return investTime;
		}

		public void setInvestTime(String investTime) {
			this.investTime = investTime;
		}

		public String getInvestResult() {
			return investResult;
		}

		public void setInvestResult(String investResult) {
			this.investResult = investResult;
		}

	}

	/**
	 * Runs on the main thread through ActivityHandler. On success pageCount is refreshed; page 1
	 * clears items first, and later pages append one InvestItem per JSON object in server order. A
	 * missing key or a wrong type throws JSONException out to ActivityHandler. Items added before
	 * that point stay in the list, and this method does not notify the adapter or stop the refresh
	 * indicator.
	 */
	private void handleInvestPage(ApiResponse response, int page) throws JSONException {
		if (response.getCode() == AppUtils.STATUS_OK) {
			pageCount = response.getPage();
			if (page == 1) {
				items.clear();
			}
			for (int i = 0; i < response.getList().length(); i++) {
				currentItem = new InvestItem();
				currentItem.setInvestId(response.getList().getJSONObject(i)
						.getString("invest_id"));
				currentItem.setProjectName(response.getList().getJSONObject(i)
						.getString("project_name")); // 项目名称
				currentItem.setProjectProperty(response.getList().getJSONObject(i)
						.getInt("project_property"));
				currentItem.setProjectCategory(response.getList().getJSONObject(i)
						.getInt("project_category"));
				currentItem.setProjectRate(response.getList().getJSONObject(i)
						.getString("project_rate"));
				currentItem.setProjectDuration(response.getList().getJSONObject(i)
						.getString("project_duration"));
				currentItem.setInvestAmount(response.getList().getJSONObject(i)
						.getString("invest_amount")); // 投资金额
				currentItem.setInvestTime(response.getList().getJSONObject(i)
						.getString("invest_time")); // 投资时间
				currentItem.setInvestResult(response.getList().getJSONObject(i)
						.getString("invest_result"));
				currentItem.setInvestAction(response.getList().getJSONObject(i)
						.getInt("invest_action"));
				currentItem.setDebtFlag(response.getList().getJSONObject(i)
						.getInt("isDebt"));
				items.add(currentItem);
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();

		} else {
			// A failed result still redraws and ends the refresh indicator, then passes the
			// response to BaseActivity's handleResponse.
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			handleResponse(response);
		}
	}

	/**
	 * Static, so it holds no implicit reference to the activity; the only link is the weak
	 * reference.
	 */
	static class ActivityHandler extends Handler {

		WeakReference<MyWarningInvestActivity> activityRef;

		ActivityHandler(MyWarningInvestActivity activity) {
			activityRef = new WeakReference<MyWarningInvestActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyWarningInvestActivity theActivity = activityRef.get();
			// 页面已被回收时不再处理结果
			if (theActivity == null) {
				return;
			}
			try {
				// Messages come only from loadData, which always sets obj to an ApiResponse and
				// arg1 to the requested page.
				theActivity.handleInvestPage((ApiResponse) msg.obj, msg.arg1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// 自定义adapter
	class InvestListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<InvestItem> items;
		private Context context;
		public String title;
		ViewHolder holder = null;

		public InvestListAdapter(Context context, List<InvestItem> items) {
			// Inflates with the application context. items is the activity's own list, not a copy,
			// so changes appear after notifyDataSetChanged.
			this.context = context.getApplicationContext();
			inflater = LayoutInflater.from(this.context);
			this.items = items;

		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Any debtFlag other than 0 is drawn as a debt row. This keeps the returned type
			// within the two types declared by getViewTypeCount.
			if (items.get(position).getDebtFlag() == projectTypeCode)
				return projectTypeCode;
			else
				return debtTypeCode;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let ListView recycle project rows and debt rows separately. As a
			// result, a recycled convertView carries the holder fields of its own layout.
			return 2;
		}

		public final class ViewHolder {
			public TextView projectPropertyText;
			public TextView projectCategoryText;

			public TextView projectNameText;
			public TextView investStatusText;

			public RelativeLayout leftLayout;
			public RelativeLayout rightLayout;

			public TextView leftButton;
			public TextView rightButton;
			public TextView rightButtonText;

			public TextView projectRateText;
			public TextView durationText;
			public TextView investTimeText;
			public TextView investAmountText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates the layout for its type and binds the holder. Debt rows leave
			// projectPropertyText, projectCategoryText and rightLayout unset, which is why the
			// property and category switches run only for project rows.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (getItemViewType(position)) {
				case projectTypeCode:
					convertView = inflater.inflate(
							R.layout.item_myproject_ordinary_layout, null);
					holder.rightButtonText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_btn_right_tv);

					holder.projectPropertyText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_project_property);
					holder.projectCategoryText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_project_category);
					holder.projectNameText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_project_name);
					holder.projectRateText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_project_rate);
					holder.investAmountText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_invest_amount);
					holder.durationText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_project_duration);
					holder.investTimeText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_invest_time);
					holder.investStatusText = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_invest_result);

					holder.leftButton = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_btn_left);
					holder.rightButton = (TextView) convertView
							.findViewById(R.id.item_myproject_ordinary_btn_right);

					holder.leftLayout = (RelativeLayout) convertView
							.findViewById(R.id.item_myproject_ordinary_left_rl);
					holder.rightLayout = (RelativeLayout) convertView
							.findViewById(R.id.item_myproject_ordinary_right_rl);

					convertView.setTag(holder);
					break;
				case debtTypeCode:
					convertView = inflater.inflate(
							R.layout.item_mydebts_ordinary_layout, null);
					holder.rightButtonText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
					holder.projectNameText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_debt_name);
					holder.projectRateText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_debt_rate);
					holder.investTimeText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_debt_time);
					holder.investAmountText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_debt_amount);
					holder.durationText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_debt_term);
					holder.investStatusText = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_debt_status);

					holder.leftButton = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_btn_left);
					holder.rightButton = (TextView) convertView
							.findViewById(R.id.item_mydebts_ordinary_btn_right);

					holder.leftLayout = (RelativeLayout) convertView
							.findViewById(R.id.item_mydebts_ordinary_left_rl);

					convertView.setTag(holder);
					break;
				}
			}
			// Read back from the tag, so a recycled row uses the views that were found when it was
			// first inflated.
			holder = (ViewHolder) convertView.getTag();
			if (getItemViewType(position) == projectTypeCode) {
				// 项目性质
				switch (items.get(position).getProjectProperty()) {
				// Codes 1 to 8 each set a one-character label. Any other code leaves the text from
				// the recycled row.
				case 1:
					holder.projectPropertyText.setText("保");
					break;
				case 2:
					holder.projectPropertyText.setText("净");
					break;
				case 3:
					holder.projectPropertyText.setText("押");
					break;
				case 4:
					holder.projectPropertyText.setText("供");
					break;
				case 5:
					holder.projectPropertyText.setText("理");
					break;
				case 6:
					holder.projectPropertyText.setText("筹");
					break;
				case 7:
					holder.projectPropertyText.setText("租");
					break;
				case 8:
					holder.projectPropertyText.setText("信");
				default:
					break;
				}
				// 项目类别
				switch (items.get(position).getProjectCategory()) {
				// Codes 1 to 15 set both label and background. Any other code clears the text but
				// keeps the background from the recycled row.
				case 1:
					holder.projectCategoryText.setText("乐农业");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_geoponics);
					break;
				case 2:
					holder.projectCategoryText.setText("乐建材");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_building);
					break;
				case 3:
					holder.projectCategoryText.setText("乐文创");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_winchance);
					break;
				case 4:
					holder.projectCategoryText.setText("乐房产");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_house);
					break;
				case 5:
					holder.projectCategoryText.setText("乐能源");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_energy);
					break;
				case 6:
					holder.projectCategoryText.setText("乐餐饮");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_food);
					break;
				case 7:
					holder.projectCategoryText.setText("乐金融");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_banking);
					break;
				case 8:
					holder.projectCategoryText.setText("乐商业");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_business);
					break;
				case 9:
					holder.projectCategoryText.setText("乐保理");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_factoring);
					break;
				case 10:
					holder.projectCategoryText.setText("乐众筹");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_allchips);
					break;
				case 11:
					holder.projectCategoryText.setText("乐工贸");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_industryandtrade);
					break;
				case 12:
					holder.projectCategoryText.setText("乐融租");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_financial_lease);
					break;
				case 13:
					holder.projectCategoryText.setText("新乐贷");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_credit);
					break;
				case 14:
					holder.projectCategoryText.setText("乐消费");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_consumption);
					break;
				case 15:
					holder.projectCategoryText.setText("乐汽车");
					holder.projectCategoryText
							.setBackgroundResource(R.drawable.item_textview_car);
					break;
				default:
					holder.projectCategoryText.setText("");
					break;
				}
			}
			// 隐藏右侧按钮上的文字
			holder.rightButtonText.setVisibility(View.GONE);

			// 项目名称
			holder.projectNameText.setText(items.get(position).getProjectName());
			// 项目利率
			holder.projectRateText.setText(items.get(position).getProjectRate());
			// 投资金额
			holder.investAmountText.setText(items.get(position)
					.getInvestAmount());
			// 项目期限
			holder.durationText.setText(items.get(position)
					.getProjectDuration());
			// 投资时间
			holder.investTimeText.setText(items.get(position).getInvestTime());
			holder.investStatusText.setText(items.get(position)
					.getInvestResult());

			// Copied into final locals for the click listeners, which run later and must not
			// depend on position.
			final int investAction = items.get(position).getInvestAction();
			final String investId = items.get(position).getInvestId();
			final int debtFlag = items.get(position).getDebtFlag();

			// Every row shows only the right button, styled as a warning, whatever the item's
			// investAction value.
			holder.leftLayout.setVisibility(View.GONE);
			holder.rightButton
					.setBackgroundResource(R.drawable.button_bolder_warning_red);
			holder.rightButton.setText("风险预警");
			holder.investStatusText.setTextColor(AppUtils.COLOR_LIGHT_GRAY);
			holder.rightButtonText.setVisibility(View.GONE);

			holder.leftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openDetail(investAction, investId, debtFlag);
				}
			});
			holder.rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openDetail(investAction, investId, debtFlag);
				}
			});
			return convertView;
		}
	}

	/**
	 * Chooses the detail screen by debtFlag alone. A value other than 0 or 1 opens nothing, though
	 * needRefresh is still set.
	 */
	private void openDetail(int investAction, String investId, int debtFlag) {
		needRefresh = true;
		// 投资项目
		if (debtFlag == projectTypeCode) {
			Intent intent = new Intent(MyWarningInvestActivity.this,
					MyProjectInformationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("invest_id", investId);
			intent.putExtras(bundle);
			MyWarningInvestActivity.this.startActivity(intent);
		}
		// 债权
		if (debtFlag == debtTypeCode) {
			Intent intent = new Intent(MyWarningInvestActivity.this,
					MyDebtInformationActivity.class);
			Bundle bundle = new Bundle();
			// The debt screen takes invest_id as an int, so a debt item's invest_id must be a
			// decimal integer string; otherwise Integer.parseInt throws NumberFormatException. The
			// debt screen also receives debt_type 1.
			bundle.putInt("invest_id", Integer.parseInt(investId));
			bundle.putInt("debt_type", 1);
			intent.putExtras(bundle);
			MyWarningInvestActivity.this.startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A load-more past the last page leaves pageIndex at pageCount + 1. This brings it back
		// before any reload.
		if (pageIndex > pageCount) {
			pageIndex = pageCount;
		}
		// Reloads only after a return from a screen opened by openDetail. Other resumes, including
		// the first one after onCreate, change nothing.
		if (!needRefresh) {
			return;
		} else {
			needRefresh = false;
		}
		// On page 1 a plain reload is enough, because handleInvestPage clears items for page 1.
		if (pageIndex == 1) {
			loadData(pageIndex);
		} else {
			if (items.size() == 0) {
				return;
			}
			// 移除当前页及之后的数据后重新加载当前页（每页12条）
			for (int i = items.size() - 1; i >= ((pageIndex - 1) * 12); i--) {
				if (items.get(i) != null) {
					items.remove(i);
				}
			}
			adapter.notifyDataSetChanged();
			loadData(pageIndex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
