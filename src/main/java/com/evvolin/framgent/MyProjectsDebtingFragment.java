/*
 * Shows a paged, pull-to-refresh list of records returned by InvestApi.fetchProjects. Each page is
 * fetched on a background thread and handed to the main thread through ListHandler, which calls
 * handleListResult to replace the shared items list (page 1) or add to it (later pages) before
 * ProjectAdapter redraws. A row button passes its action code to onItemAction, which can delete
 * the record (deleteProject, DeleteHandler, handleDeleteResult) or open a details screen. It also
 * sets needReload so that onResume refetches the current page. currentPage, pageCount and items
 * are shared by refresh, load-more, the failure rollback and onResume.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.MyProjectsActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a MyProjectsActivity, because deleteProject and DeleteHandler cast
 * getActivity() to it to show and hide the loading indicator.
 */
public class MyProjectsDebtingFragment extends BaseFragment{

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fra_myprojects_layout,container,false);
		// Both handlers must exist before initList, because initList's first loadPage starts a
		// thread that sends to listHandler. Created here on the main thread, they deliver to the
		// main looper, so handleListResult and handleDeleteResult run where views may be touched.
		listHandler = new ListHandler(this);
		deleteHandler =new DeleteHandler(this);
		bindViews(view);
		initList();
		return view;
	}
	private PullListView listView;
	private LinearLayout emptyLayout;
	private TextView jumpButton;
	private TextView emptyText;
	/**
	 * Log tag for the raw response printed in loadPage.
	 */
	private String tag = "MyProjectsDebtingFragment";
	private void bindViews(View view){
		listView = (PullListView) view.findViewById(R.id.act_myprojects_lv);
		emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
		jumpButton = (TextView) view.findViewById(R.id.nomessage_jump);
		emptyText = (TextView) view.findViewById(R.id.act_myprojects_norecord);
	}
	private ProjectAdapter adapter;
	private ArrayList<ProjectItem> items;
	private final int firstPage=0;
	/**
	 * Page number of the first page. A result for this page replaces items instead of adding to
	 * them.
	 */
	private final int initialPage=1;
	/**
	 * Last page requested. Refresh resets it, load-more raises it, and postLoadFailed and onResume
	 * pull it back.
	 */
	private int currentPage=initialPage;
	/**
	 * Taken from result_page_count of the last successful response. It starts at 1, so load-more
	 * before any response only shows the no-more toast.
	 */
	private int pageCount=initialPage;
	/**
	 * Scratch reference reused for each row while handleListResult parses a page.
	 */
	private ProjectItem currentItem;
	/**
	 * Each instance has its own handlers, replaced with each new view. A request still running
	 * delivers to the fragment that started it.
	 */
	private ListHandler listHandler;
	private DeleteHandler deleteHandler;
	/**
	 * Set by any row button press and cleared by onResume, which then refetches the current page.
	 */
	private Boolean needReload=false;

	private void  initList(){

		// Starting the fetch before items and the adapter exist is still sound. The result reaches
		// handleListResult through the main-thread handler, so it cannot run until this method and
		// onCreateView have returned.
		loadPage(currentPage);

		items = new ArrayList<ProjectItem>();
		adapter=new ProjectAdapter(getActivity(),items);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullListView.OnRefreshListener() {				
			@Override
			public void onRefresh() {
				// Refresh always restarts at page 1, so when that result arrives handleListResult
				// clears the old rows.
				currentPage = initialPage;
				loadPage(currentPage);

			}                       		

			@Override
			public void onLoadMore() {
				// currentPage is raised before the check and is not lowered when it passes
				// pageCount. With pageCount 3 and currentPage 3, a pull makes it 4 and only shows
				// the toast. onResume later clamps it back to 3.
				currentPage ++;
				if(currentPage<=pageCount){
					loadPage(currentPage);	
				}else{
					// Toast text "没有更多内容" ("no more content"). onRefreshComplete stops the
					// load-more indicator, since no request will do it.
					Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
					listView.onRefreshComplete();
				}
			}
		});
	}
	/**
	 * Fetches on a new thread and posts an ApiResponse to listHandler. On IOException or
	 * JSONException no message is sent; postLoadFailed ends the refresh.
	 */
	private void loadPage(final int page){
		new Thread(new Runnable() {
			private Message msg;
			@Override
			public void run() {
				JSONObject json;
				try {
					// Any IOException from the call, or a body that is not a JSON object, skips
					// the message and goes to postLoadFailed.
					json = new JSONObject(InvestApi.fetchProjects(page,2));
					Log.e(tag, json.toString());
					msg = new Message();
					// arg1 carries the page number so ListHandler can tell handleListResult
					// whether to clear the list first.
					msg.arg1=page;
					// A successful response must hold result_list and result_page_count. Any other
					// code must hold result_message. A missing key throws JSONException and is
					// treated as a failed load.
					if(json.getInt("result_code")==AppUtils.STATUS_OK){
						msg.obj=new ApiResponse(json.getInt("result_code"),json.getJSONArray("result_list"),json.getInt("result_page_count"));
					}else{
						msg.obj=new ApiResponse(json.getInt("result_code"),json.getString("result_message"));
					}
					listHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					postLoadFailed(page);
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadFailed(page);
				}
			}
		}).start();
	}
	private void postLoadFailed(final int page){
		// Posted to listHandler so that the UI calls run on the main thread, not on the worker
		// thread that failed.
		listHandler.post(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
				// Undoes the page step of a failed load-more so the next pull retries the same
				// page. If loading page 3 fails while currentPage is still 3, it becomes 2, and
				// the next onLoadMore asks for 3 again. Page 1 and stale pages, where currentPage
				// has already moved on, are left alone.
				if (page > 1 && currentPage == page) currentPage = page - 1;
			}
		});
	}
	/**
	 * Runs on the main thread from ListHandler. It sorts the response into three outcomes: rows to
	 * show, the not-found empty state, or any other code passed to handleResponse.
	 */
	private void handleListResult(ApiResponse response, final int page)
			throws JSONException {
		if (response.getCode() == AppUtils.STATUS_OK) {
			emptyLayout.setVisibility(View.GONE);
			// Stored before the rows are parsed, so load-more limits follow the newest page count
			// even if parsing fails partway.
			pageCount = response.getPage();
			if (page == initialPage) {
				items.clear();
			}
			// Every key is required. A missing one throws JSONException, which ListHandler
			// catches. Rows added before it stay in items, and that catch notifies the list.
			for (int i = 0; i < response.getList().length(); i++) {
				currentItem = new ProjectItem();
				currentItem.setType(response.getList().getJSONObject(i).getInt("project_type"));
				currentItem.setInvestId(response.getList().getJSONObject(i).getString("invest_id"));
				currentItem.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
				currentItem.setProperty(response.getList().getJSONObject(i).getInt("project_property"));
				currentItem.setCategory(response.getList().getJSONObject(i).getInt("project_category"));
				currentItem.setRate(response.getList().getJSONObject(i).getString("project_rate"));
				currentItem.setDuration(response.getList().getJSONObject(i).getString("project_duration"));
				currentItem.setAmount(response.getList().getJSONObject(i).getString("invest_amount"));
				currentItem.setTime(response.getList().getJSONObject(i).getString("invest_time"));
				currentItem.setResult(response.getList().getJSONObject(i).getString("invest_result"));
				currentItem.setAction(response.getList().getJSONObject(i).getInt("invest_action"));
				currentItem.setNoExchangeAmount(response.getList().getJSONObject(i).getString("invest_no_exchange_amount"));				
				items.add(currentItem);
			}
			// The adapter is notified once, after all rows are added, then the refresh or
			// load-more indicator is stopped.
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		} else {
			// Not found shows the empty layout but clears items only for page 1. For a later page
			// the rows already loaded stay under it.
			if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
				emptyLayout.setVisibility(View.VISIBLE);
				if (page == initialPage) {
					items.clear();
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// The listener is set again on every not-found result. The intent puts index 1 in
				// the extras for IndexActivity, and finish closes the hosting activity so Back
				// does not return to this empty list.
				jumpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), IndexActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("index", 1);
						i.putExtras(bundle);
						startActivity(i);
						getActivity().finish();
					}
				});
			} else {
				// For any other code the list is left unchanged, the indicator is stopped, and the
				// response goes to handleResponse inherited from BaseFragment.
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				handleResponse(response);
			}
		} 
	}
	/**
	 * Static, holding the fragment only through a WeakReference, so queued messages do not keep a
	 * finished fragment alive.
	 */
	static class ListHandler extends Handler{

		WeakReference<MyProjectsDebtingFragment> fragmentRef;
		ListHandler(MyProjectsDebtingFragment fragment){
			this.fragmentRef=new WeakReference<MyProjectsDebtingFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			MyProjectsDebtingFragment fragment =fragmentRef.get();
			// A message that arrives after the fragment has been collected is dropped, and no UI
			// is touched.
			if (fragment == null) {
				return;
			}

			try {
				fragment.handleListResult((ApiResponse) msg.obj,msg.arg1);
			} catch (JSONException e) {
				e.printStackTrace();
				// The same notify-and-stop pair as the success path, so a malformed page still
				// ends the indicator.
				fragment.adapter.notifyDataSetChanged();
				fragment.listView.onRefreshComplete();
			}
		}
	}
	/**
	 * Row buttons call this with the action, invest id and type captured in getView.
	 */
	private void onItemAction(int action,String investId,int type) {
		// Set before the switch, so every press asks onResume to refetch, including those that do
		// nothing here.
		needReload = true;
		switch (action) {

		// Action 1 does nothing in this fragment.
		case 1:

			break;
		case 5:
			deleteProject(investId);
			break;
		default:
			// Any action other than 1 and 5 opens MyProjectInformationActivity with invest_id, but
			// only for type 1 rows. Other types do nothing.
			if(type == 1){
				Intent i = new Intent(getActivity(),MyProjectInformationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("invest_id", investId);
				i.putExtras(bundle);
				startActivity(i);
			}
		}
	}
	private  void deleteProject(final String investId){
		((MyProjectsActivity)getActivity()).showLoading();
		new Thread(new Runnable() {
			JSONObject json;
			Message msg;
			@Override
			public void run() {
				try {
					json = new JSONObject(InvestApi.deleteProject(investId));
					msg = new Message();
					// The response must have result_code and result_message, or JSONException is
					// thrown and the catch below runs.
					msg.obj = new ApiResponse(json.getInt("result_code"),json.getString("result_message"));
					deleteHandler.sendMessage(msg);
				} catch (IOException e) {
					// On failure no message is sent, so handleDeleteResult never runs. Only the
					// loading indicator is hidden, and the list stays as it was.
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}
	private void handleDeleteResult(ApiResponse response){
		// On success the list is rebuilt from page 1 instead of the row being removed locally, so
		// the rows and page boundaries come from the server again.
		if(response.getCode()==AppUtils.STATUS_OK){
			currentPage = initialPage;
			loadPage(currentPage);
			// Toast text "删除成功" ("deleted successfully").
			Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
		} else{
			handleResponse(response);
		}
	}
	/**
	 * Same weak-reference pattern as ListHandler, with an extra check on getActivity, which is
	 * cast below.
	 */
	static class DeleteHandler extends Handler{
		WeakReference<MyProjectsDebtingFragment> fragmentRef;
		DeleteHandler(MyProjectsDebtingFragment fragment){
			this.fragmentRef=new WeakReference<MyProjectsDebtingFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Results for a collected fragment, or for one whose activity is gone, are dropped.
			MyProjectsDebtingFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			((MyProjectsActivity)fragment.getActivity()).hideLoading();
			fragment.handleDeleteResult((ApiResponse)msg.obj);
		}
	}
	/**
	 * One parsed row. Each field is filled in handleListResult from the JSON key of matching name
	 * in result_list. It is an inner class, so each instance holds a reference to the fragment.
	 */
	class ProjectItem{
		public String investId;
		public String projectName;
		public String rate;
		public String duration;
		public String amount;
		public String time;
		public String result;
		public int action;
		public int property;
		public int category;
		public int type;
		private String noExchangeAmount;


		public String getNoExchangeAmount() {
			return noExchangeAmount;
		}
		public void setNoExchangeAmount(String noExchangeAmount) {
			this.noExchangeAmount = noExchangeAmount;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getProperty() {
			return property;
		}
		public void setProperty(int property) {
			this.property = property;
		}
		public int getCategory() {
			return category;
		}
		public void setCategory(int category) {
			this.category = category;
		}
		public int getAction() {
			return action;
		}
		public void setAction(int action) {
			this.action = action;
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
		public String getRate() {
			return rate;
		}
		public void setRate(String rate) {
			this.rate = rate;
		}
		public String getDuration() {
			return duration;
		}
		public void setDuration(String duration) {
			this.duration = duration;
		}
		public String getAmount() {
			return amount;
		}
		public void setAmount(String amount) {
			this.amount = amount;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getResult() {
			return result;
		}
		public void setResult(String result) {
			this.result = result;
		}
	}
	/**
	 * Renders the same List instance the fragment owns. The fragment changes items and then calls
	 * notifyDataSetChanged, and the adapter keeps no copy of its own.
	 */
	class ProjectAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		private List<ProjectItem> items;
		public ProjectAdapter(Context context,List<ProjectItem> items) {
			// Uses the application context, so the inflater does not hold the activity.
			this.context = context.getApplicationContext();
			this.inflater = LayoutInflater.from(this.context);
			this.items = items;

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Two row layouts, so that ListView recycles a convertView only into a row of the same
		 * layout.
		 */
		@Override
		public int getViewTypeCount() {        
			return 2;
		}        

		@Override
		public int getItemViewType(int position) {

			// Type 1 uses layout 0, the ordinary layout. Every other type value, for example 2 or
			// 3, uses layout 1.
			if (items.get(position).getType() == 1){
				return 0;
			}else {
				return 1;
			}
		}  
		/**
		 * An adapter field, not a local variable. It is reassigned from the view's tag on every
		 * call, so it never carries one row's views into another row.
		 */
		ViewHolder holder=null;
		public String text;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {  
			// Views are inflated only when ListView has no recycled view of this row's type.
			// Otherwise the holder stored in the tag is reused.
			if(convertView == null){
				holder = new ViewHolder();
				switch(getItemViewType(position)){
				case 0:
					// Inflated with a null parent, so layout parameters come from ListView rather
					// than from the root of the item layout.
					convertView = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);

					holder.rightTextView = (TextView)convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);

					holder.propertyView=(TextView)convertView.findViewById(R.id.item_myproject_ordinary_project_property);
					holder.categoryView=(TextView)convertView.findViewById(R.id.item_myproject_ordinary_project_category);
					holder.nameView= (TextView)convertView.findViewById(R.id.item_myproject_ordinary_project_name);
					holder.rateView=(TextView)convertView.findViewById(R.id.item_myproject_ordinary_project_rate);
					holder.amountView = (TextView)convertView.findViewById(R.id.item_myproject_ordinary_invest_amount);
					holder.durationView=(TextView)convertView.findViewById(R.id.item_myproject_ordinary_project_duration);
					holder.timeView=	(TextView)convertView.findViewById(R.id.item_myproject_ordinary_invest_time);
					holder.resultView= (TextView)convertView.findViewById(R.id.item_myproject_ordinary_invest_result);
					holder.leftButton= (TextView)convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
					holder.rightButton= (TextView)convertView.findViewById(R.id.item_myproject_ordinary_btn_right);

					holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
					holder.rightLayout = (RelativeLayout)convertView.findViewById(R.id.item_myproject_ordinary_right_rl);
					convertView.setTag(holder);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.item_myproject_kalilai_layout, null);
					holder.rightTextView = (TextView)convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
					holder.propertyView=(TextView)convertView.findViewById(R.id.item_myproject_kalilai_project_property);
					holder.categoryView=(TextView)convertView.findViewById(R.id.item_myproject_kalilai_project_category);
					holder.nameView= (TextView)convertView.findViewById(R.id.item_myproject_kalilai_project_name);
					holder.rateView=(TextView)convertView.findViewById(R.id.item_myproject_kalilai_project_rate);
					holder.amountView = (TextView)convertView.findViewById(R.id.item_myproject_kalilai_invest_amount);
					holder.durationView=(TextView)convertView.findViewById(R.id.item_myproject_kalilai_project_duration);
					holder.timeView=	(TextView)convertView.findViewById(R.id.item_myproject_kalilai_invest_time);
					holder.resultView= (TextView)convertView.findViewById(R.id.item_myproject_kalilai_invest_result);
					holder.leftButton= (TextView)convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
					holder.rightButton= (TextView)convertView.findViewById(R.id.item_myproject_ordinary_btn_right);

					holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
					holder.rightLayout = (RelativeLayout)convertView.findViewById(R.id.item_myproject_ordinary_right_rl);
					convertView.setTag(holder);
					break;

				}
			}
			// Read back from the tag on both paths, so fresh and recycled rows go through the same
			// binding code.
			holder = (ViewHolder) convertView.getTag();

			// Property values 1 to 8 each set a one-character label. Other values leave the
			// label's text unchanged.
			switch (items.get(position).getProperty()) {	
			case 1:
				holder.propertyView.setText("保");
				break;
			case 2:
				holder.propertyView.setText("净");
				break;
			case 3:
				holder.propertyView.setText("押");
				break;
			case 4:
				holder.propertyView.setText("供");
				break;
			case 5:
				holder.propertyView.setText("理");
				break;
			case 6:
				holder.propertyView.setText("筹");
				break;
			case 7:
				holder.propertyView.setText("租");
				break;
			case 8:
				holder.propertyView.setText("信");
				break;

			default:
				break;
			}

			// Category values 1 to 15 set both label and background. Any other value clears the
			// text but keeps the background already on the view.
			switch (items.get(position).getCategory()) {
			case 1:
				holder.categoryView.setText("乐农业");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_geoponics);
				break;
			case 2:
				holder.categoryView.setText("乐建材");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_building);
				break;
			case 3:
				holder.categoryView.setText("乐文创");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_winchance);
				break;
			case 4:
				holder.categoryView.setText("乐房产");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_house);
				break;
			case 5:
				holder.categoryView.setText("乐能源");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_energy);
				break;
			case 6:
				holder.categoryView.setText("乐餐饮");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_food);
				break;
			case 7:
				holder.categoryView.setText("乐金融");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_banking);
				break;
			case 8:
				holder.categoryView.setText("乐商业");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_business);
				break;
			case 9:
				holder.categoryView.setText("乐保理");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_factoring);
				break;
			case 10:
				holder.categoryView.setText("乐众筹");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_allchips);
				break;
			case 11:
				holder.categoryView.setText("乐工贸");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_industryandtrade);
				break;

			case 12:
				holder.categoryView.setText("乐融租");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_financial_lease);
				break;
			case 13:
				holder.categoryView.setText("新乐贷");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_credit);
				break;
			case 14:
				holder.categoryView.setText("乐消费");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_consumption);
				break;
			case 15:
				holder.categoryView.setText("乐汽车");
				holder.categoryView.setBackgroundResource(R.drawable.item_textview_car);
				break;

			default:
				holder.categoryView.setText("");
				break;
			}
			// Hidden first. Only actions 6 and 12 show it again, with the amount that cannot be
			// transferred.
			holder.rightTextView.setVisibility(View.GONE);
			holder.nameView.setText(items.get(position).getProjectName());
			holder.rateView.setText(items.get(position).getRate());
			holder.amountView.setText(items.get(position).getAmount());
			holder.durationView.setText(items.get(position).getDuration());
			holder.timeView.setText(items.get(position).getTime());
			holder.resultView.setText(items.get(position).getResult());

			// Copied into final locals so that the click listeners set below keep this row's
			// values after later binds change the holder.
			final int action = items.get(position).getAction();
			final String investId = items.get(position).getInvestId();
			final int type=items.get(position).getType();
			// Action codes 0 to 23 each set the visibility of the left button block, the button
			// colours and texts, and the result text colour. An action outside that range keeps
			// whatever the recycled view showed last.
			switch(items.get(position).getAction()){
			case 0:
				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
				holder.rightButton.setText("查看详情");
				holder.resultView.setTextColor(AppUtils.COLOR_SHADOW);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 1:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.rightButton.setText("立即支付");
				holder.resultView.setTextColor(AppUtils.COLOR_ORANGE);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 2:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.leftButton.setText("出借成功");
				holder.rightButton.setText("立即分享");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 3:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.rightButton.setText("融资复核");
				// For action 3, type 3 rows change the right button's text from "融资复核" to "众筹复核".
				if(type == 3){
					holder.rightButton.setText("众筹复核");
				}
				holder.resultView.setTextColor(AppUtils.COLOR_ORANGE);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 4:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setText("融资成功");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 5:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
				holder.rightButton.setText("删除记录");
				holder.resultView.setTextColor(AppUtils.COLOR_ORANGE);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 6:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setText("融资成功");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				// The text is the noExchangeAmount string with "元不可出让" appended. For example,
				// "500" becomes "500元不可出让".
				holder.rightTextView.setText(items.get(position).getNoExchangeAmount() + "元不可出让");
				holder.rightTextView.setVisibility(View.VISIBLE);
				break;
			case 7:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.leftButton.setText("融资成功");
				holder.rightButton.setText("项目出让");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 8:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
				holder.leftButton.setText("融资成功");
				holder.rightButton.setText("暂停交易");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 9:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.leftButton.setText("融资成功");
				holder.rightButton.setText("出让中");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 10:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("融资成功");
				holder.rightButton.setText("部分出让");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 11:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("融资成功");
				holder.rightButton.setText("出让成功");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 12:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("融资成功");
				holder.rightButton.setText("出让成功");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setText(items.get(position).getNoExchangeAmount() + "元不可出让");
				holder.rightTextView.setVisibility(View.VISIBLE);
				break;
			case 13:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
				holder.rightButton.setText("逾期处理");
				holder.resultView.setTextColor(AppUtils.COLOR_SHADOW);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 14:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setText("项目完成");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 15:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("项目完成");
				holder.rightButton.setText("部分出让");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 16:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("项目完成");
				holder.rightButton.setText("出让成功");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 17:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
				holder.rightButton.setText("逾期处理，部分还款");
				holder.resultView.setTextColor(AppUtils.COLOR_SHADOW);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 18:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.rightButton.setText("回购/运回中");
				holder.resultView.setTextColor(AppUtils.COLOR_SHADOW);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 19:

				holder.leftLayout.setVisibility(View.GONE);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setText("回购/运回完成");
				holder.resultView.setTextColor(AppUtils.COLOR_SHADOW);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 20:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.leftButton.setText("部分回购/运回");
				holder.rightButton.setText("项目出让");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 21:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
				holder.leftButton.setText("部分回购/运回");
				holder.rightButton.setText("出让中");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 22:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("部分回购/运回");
				holder.rightButton.setText("部分出让");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;
			case 23:

				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				holder.leftButton.setText("部分回购/运回");
				holder.rightButton.setText("出让成功");
				holder.resultView.setTextColor(AppUtils.COLOR_GREEN);
				holder.rightTextView.setVisibility(View.GONE);
				break;

			}

			// Both buttons call the same handler with the same values, so onItemAction behaves the
			// same whichever button is pressed. The listeners are replaced on every bind.
			holder.leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemAction(action, investId,type);
				}
			});
			holder.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemAction(action, investId,type);
				}
			});



			return convertView;  
		}  
		/**
		 * Caches one row's views so that findViewById runs only when a row is first inflated.
		 */
		public final class ViewHolder{        
			public TextView  propertyView;
			public TextView   categoryView;
			public TextView   nameView;
			public  TextView  rateView;
			public  TextView  amountView;
			public TextView  durationView;
			public TextView   timeView;
			public TextView   resultView;
			public TextView leftButton;
			public TextView rightButton;
			public RelativeLayout leftLayout;
			public RelativeLayout rightLayout;
			public TextView rightTextView;
		}        

	}

	/**
	 * Refetches after a row action: page 1 is reloaded whole, and for a later page only that
	 * page's rows are replaced.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Pulls back a currentPage that load-more pushed past the last page. With pageCount 3 and
		// currentPage 5, it becomes 3.
		if (currentPage > pageCount) {
			currentPage = pageCount;
		}
		if (!needReload) {
			return;
		}
		// Cleared before loading, so one action causes a single refetch.
		needReload = false;
		// On page 1 nothing is removed here, because handleListResult clears items when page 1
		// arrives.
		if (currentPage == initialPage) {
			loadPage(currentPage);
		} else {
			// When items is empty nothing is removed and no request is made, though needReload has
			// already been cleared.
			if(items.size()!=0){
				// drop the entries of the current page (12 per page) before reloading it
				for (int i = items.size()-1; i >= (currentPage - 1) * 12; i--) {
					if(items.get(i)!=null){
						items.remove(i);
					}
				}
				adapter.notifyDataSetChanged();
				// For currentPage 3 with 30 rows, indices 29 down to 24 are removed, leaving 24.
				// The reloaded page 3 is then added after them, since only page 1 clears the list.
				loadPage(currentPage);
			}
		}
	}
	/**
	 * Adds nothing to the superclass. Threads already started still deliver to the handlers after
	 * the pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

	}



}
