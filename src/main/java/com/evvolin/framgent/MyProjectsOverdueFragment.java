/*
 * Shows the user's projects in a pull-to-refresh list that loads from InvestApi one page at a
 * time. loadData fetches a page on a background thread and wraps the JSON in an ApiResponse.
 * FragmentHandler delivers that response on the main thread to handleResult, which clears or
 * extends the items list that ProjectAdapter draws from. currentPage and pageCount drive refresh
 * and load-more, and postLoadFailed steps currentPage back when a request fails. Tapping a row's
 * button opens MyProjectInformationActivity and sets a flag, so onResume reloads the page the user
 * was on.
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

public class MyProjectsOverdueFragment extends BaseFragment {

    private PullListView listView;
    private ProjectAdapter adapter;
    /**
     * The same ArrayList instance is handed to ProjectAdapter, so every change made here shows up
     * in the list after notifyDataSetChanged.
     */
    private ArrayList<ProjectItem> items;
    private String TAG = "MyProjectsOverdueFragment";
    /**
     * Scratch reference used by handleResult's loop; a new ProjectItem is assigned on each pass,
     * so items never share an object.
     */
    private ProjectItem currentItem;
    private LinearLayout emptyLayout;
    private TextView jumpButton, emptyText;
    /**
     * Each instance has its own, created in onCreateView, so the result goes to the instance that
     * started the request.
     */
    private FragmentHandler handler;
    private final int initialPage = 0, firstPage = 1;
    /**
     * currentPage is the last page asked for, starting at firstPage (1). pageCount is the server's
     * result_page_count from the latest successful response, and load-more compares against it.
     */
    private int currentPage = firstPage, pageCount = 1;
    /**
     * Set by openProjectDetail and cleared by onResume, so only a return from the detail screen
     * triggers a reload.
     */
    private Boolean reloadOnResume = false;
    
    /** Inflates the layout and starts loading the first page. */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View layout = inflater.inflate(R.layout.fra_myprojects_layout, container, false);
    	// The handler must exist before initList calls loadData, because the worker thread sends
    	// its result through it.
    	handler = new FragmentHandler(this);
    	initViews(layout);
        initList();
        
        return layout;
    }
    
    /** Looks up the views of the layout */
    private void initViews(View layout){
    	
        listView = (PullListView) layout.findViewById(R.id.act_myprojects_lv);
        emptyLayout = (LinearLayout) layout.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) layout.findViewById(R.id.nomessage_jump);
        emptyText = (TextView) layout.findViewById(R.id.act_myprojects_norecord);
    }
    
    /** Retrieve project list from server and add to listview */
    private void initList(){
    	
		// The fetch starts before items and adapter are created. This still works because
		// handleResult runs from the handler's queue on this same main thread, which cannot happen
		// until initList has returned.
		loadData(currentPage);
        items = new ArrayList<>();
        adapter = new ProjectAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        
        listView.setOnRefreshListener(new PullListView.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// Pull-to-refresh always restarts at page 1. handleResult clears the list for
				// firstPage, so refresh replaces the content rather than adding to it.
				currentPage = firstPage;
	    		loadData(currentPage);
			}

			@Override
			public void onLoadMore() {
				// currentPage is advanced before the check. Example: with pageCount 3 and
				// currentPage 3 it becomes 4, the toast is shown and currentPage stays at 4 until
				// onResume clamps it back to 3.
				currentPage++;
				if(currentPage<=pageCount){
					loadData(currentPage);
				}else{
					Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
					// The pull gesture has to be finished here as well, since no load runs that
					// would end it.
					listView.onRefreshComplete();
				}
			}
        });
    }
    
    /**
     * Runs the blocking fetch off the main thread and reports back only through handler. Each
     * request is independent, so overlapping refresh and load-more calls may answer in any order.
     */
    private void loadData(final int page){
    	
		/** Using thread to load data from Json */
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Passes the requested page and 6 to InvestApi.fetchProjects. The call blocks
					// and returns the raw JSON text.
					JSONObject jObj = new JSONObject(InvestApi.fetchProjects(page, 6));
					
					Log.e(TAG, jObj.toString());
					
					Message msg = new Message();
			       	// arg1 carries the requested page to handleResult, which uses it to decide
			       	// whether to clear the list first.
			       	msg.arg1 = page;
			       	// A success response must carry result_list and result_page_count, and any
			       	// other code must carry result_message. A missing key throws JSONException and
			       	// ends in postLoadFailed.
			       	if(jObj.getInt("result_code") == AppUtils.STATUS_OK){
			       		msg.obj = new ApiResponse(jObj.getInt("result_code"), 
			       				jObj.getJSONArray("result_list"),
			       				jObj.getInt("result_page_count"));
			       	}else{
			       		msg.obj = new ApiResponse(jObj.getInt("result_code"), 
			       				jObj.getString("result_message"));
			       	}
			       	
			       	handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					// Parsing and network errors both send no message. Only the refresh state and
					// page counter are restored.
					postLoadFailed(page);
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadFailed(page);
				}
			}
		}).start();
    }

    /**
     * Posted through handler because it touches the list view, which must happen on the main
     * thread.
     */
    private void postLoadFailed(final int page){
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
				// Undoes the increment from onLoadMore so the next load-more asks for the same
				// page again. Example: page 3 fails while currentPage is 3, so currentPage becomes
				// 2. The currentPage == page check leaves the counter alone if a refresh has
				// already reset it. Page 1 is never stepped back.
				if(page > 1 && currentPage == page) currentPage = page - 1;
			}
		});
    }
  
    /**
     * Runs on the main thread via FragmentHandler with the page the request was made for.
     */
    private void handleResult(ApiResponse response, int page)throws JSONException{

    	// The list is rebuilt only when the code equals AppUtils.STATUS_OK. STATUS_NOT_FOUND shows
    	// the empty layout, and any other code goes to handleResponse.
    	if(response.getCode() == AppUtils.STATUS_OK){
    		
    		// A successful response hides any empty layout left from an earlier not-found result.
    		emptyLayout.setVisibility(View.GONE);
    		
        	// Updated before the rows are parsed, so load-more uses the new count even if parsing
        	// fails part way.
        	pageCount = response.getPage();
        	
	    	// Later pages are appended without clearing. Loading the same page twice would add its
	    	// rows twice unless onResume has removed them first.
	    	if(page == firstPage){
	        	items.clear();
	        }
	    	
	    	// getInt and getString throw JSONException when a key is missing. That ends the loop,
	    	// and items added before the failing entry stay in the list. notifyDataSetChanged and
	    	// onRefreshComplete then run in FragmentHandler's catch. An empty result_list on the first
	    	// page leaves the list empty.
	    	for(int i=0; i < response.getList().length(); i++){
	    		
	    		currentItem = new ProjectItem();
	    		
	    		currentItem.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
	    		currentItem.setInvestId(response.getList().getJSONObject(i).getString("invest_id"));
	    		currentItem.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
	    		currentItem.setProjectProperty(response.getList().getJSONObject(i).getInt("project_property"));
	    		currentItem.setProjectCategory(response.getList().getJSONObject(i).getInt("project_category"));
	            currentItem.setProjectRate(response.getList().getJSONObject(i).getString("project_rate"));
	            currentItem.setProjectDuration(response.getList().getJSONObject(i).getString("project_duration"));
	            currentItem.setInvestAmount(response.getList().getJSONObject(i).getString("invest_amount"));
	            currentItem.setInvestTime(response.getList().getJSONObject(i).getString("invest_time"));
	            currentItem.setInvestResult(response.getList().getJSONObject(i).getString("invest_result"));
	            currentItem.setInvestAction(response.getList().getJSONObject(i).getInt("invest_action"));
	            currentItem.setInvestNoExchangeAmount(response.getList().getJSONObject(i).getString("invest_no_exchange_amount"));
					
	          	items.add(currentItem);
	    	}
	    	// The adapter reads the shared items list, so this redraws the rows that were just
	    	// added.
	    	adapter.notifyDataSetChanged();
	    	listView.onRefreshComplete();
        }else if(response.getCode() == AppUtils.STATUS_NOT_FOUND ){
        	
			// The empty layout is shown for every page, but items are cleared only for firstPage.
			// On a later page the rows already loaded stay in the list underneath.
			emptyLayout.setVisibility(View.VISIBLE);
			if(page == firstPage){
				items.clear();
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			// The listener is set again on each not-found response. It opens IndexActivity with
			// extra "index" = 1 and finishes the activity that hosts this fragment.
			jumpButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
                    Intent it = new Intent(getActivity(), IndexActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("index", 1);
                    it.putExtras(extras);
                    startActivity(it);
                    getActivity().finish();
				}
				
			});
        }else{
    		adapter.notifyDataSetChanged();
    		listView.onRefreshComplete();
    		// Ends the refresh first, then passes the response to BaseFragment's handleResponse
    		// for any code that is neither success nor not-found.
    		handleResponse(response);
    	}
    }
    
    /**
     * Plain holder for one row's parsed fields. handleResult fills it through the setters and
     * ProjectAdapter reads it through the getters.
     */
    class ProjectItem{
    	
    	public int projectType;
        public String investId;
        public String projectName;
        public int projectProperty;
        public int projectCategory;
        public String projectRate;
        public String projectDuration;
        public String investAmount;
        public String investTime;
        public String investResult;
        public int investAction;
        private String investNoExchangeAmount;

		public String getInvestNoExchangeAmount() {
			return investNoExchangeAmount;
		}

		public void setInvestNoExchangeAmount(String investNoExchangeAmount) {
			this.investNoExchangeAmount = investNoExchangeAmount;
		}
		public int getProjectType() {
    		return projectType;
    	}

		public void setProjectType(int projectType) {
    		this.projectType = projectType;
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
     * Draws ProjectItem rows with one of two layouts and wires both row buttons to
     * openProjectDetail.
     */
    class ProjectAdapter extends BaseAdapter{

    	public String label;
	    private LayoutInflater inflater;
	    private Context context;
	    private List<ProjectItem> items;
	    /**
	     * Shared across calls and reassigned on every getView, so it only holds the holder of the
	     * row being bound.
	     */
	    ViewHolder viewHolder = null;

	    public ProjectAdapter(Context context, List<ProjectItem> items) {
	        // The application context is used for inflating. The inflated rows therefore do not
	        // take the activity's theme.
	        this.context = context.getApplicationContext();
	        this.inflater = LayoutInflater.from(this.context);
	        // Keeps the caller's list rather than a copy, so the fragment's changes show up
	        // directly.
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
         * The value must stay in the range 0 to getViewTypeCount() - 1. ListView then hands
         * getView a recycled view only from the same layout.
         */
        @Override
        public int getItemViewType(int position) {
        	// project type 1 uses the ordinary layout, all others the kalilai layout
        	if(items.get(position).getProjectType() == 1){
        		return 0;
        	}else{
        		return 1;
        	}
        }
        
        /**
         * Matches the two values that getItemViewType returns.
         */
        @Override
        public int getViewTypeCount() {
        	return 2;
        }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new row is inflated and its views looked up only when there is no view to recycle.
	        // A recycled view already carries its holder as the tag.
	        if(convertView==null){
	        	viewHolder = new ViewHolder();
	        	switch (getItemViewType(position)) {
					case 0:
						convertView = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);
						viewHolder.rightButtonText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
						viewHolder.propertyText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_property);
						viewHolder.categoryText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_category);
						viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_name);
						viewHolder.rateText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_rate);
						viewHolder.amountText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_amount);
						viewHolder.durationText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_duration);
						viewHolder.investTimeText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_time);
						viewHolder.resultText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_result);
						viewHolder.leftButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
						viewHolder.rightButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right);
						viewHolder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
						viewHolder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_right_rl);
						convertView.setTag(viewHolder);
						break;
						
					case 1:
						convertView = inflater.inflate(R.layout.item_myproject_kalilai_layout, null);
						viewHolder.rightButtonText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
						viewHolder.propertyText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_property);
						viewHolder.categoryText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_category);
						viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_name);
						viewHolder.rateText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_rate);
						viewHolder.amountText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_amount);
						viewHolder.durationText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_duration);
						viewHolder.investTimeText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_time);
						viewHolder.resultText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_result);
						viewHolder.leftButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
						viewHolder.rightButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right);
						viewHolder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
						viewHolder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_right_rl);
						convertView.setTag(viewHolder);
						break;
	        	}
	        }
	        // Reads the holder back from the tag in both cases, freshly inflated or recycled.
	        viewHolder = (ViewHolder) convertView.getTag();
	        
	        // Property codes 1 to 8 each set a one-character label. Other codes leave propertyText
	        // as it was.
	        switch (items.get(position).getProjectProperty()) {
				case 1:
					viewHolder.propertyText.setText("保");
					break;
				
				case 2:
					viewHolder.propertyText.setText("净");
					break;
					
				case 3:
					viewHolder.propertyText.setText("押");
					break;
					
				case 4:
					viewHolder.propertyText.setText("供");
					break;
					
				case 5:
					viewHolder.propertyText.setText("理");
					break;
					
				case 6:
					viewHolder.propertyText.setText("筹");
					break;
					
				case 7:
					viewHolder.propertyText.setText("租");
					break;
					
				case 8:
					viewHolder.propertyText.setText("信");
					break;

				default:
					break;
			}
	        
	        // Category codes 1 to 15 set both a label and a background drawable. The default
	        // clears the text but does not change the background.
	        switch (items.get(position).getProjectCategory()) {
				case 1:
					viewHolder.categoryText.setText("乐农业");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_geoponics);
					break;
				
				case 2:
					viewHolder.categoryText.setText("乐建材");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_building);
					break;
					
				case 3:
					viewHolder.categoryText.setText("乐文创");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_winchance);
					break;
					
				case 4:
					viewHolder.categoryText.setText("乐房产");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_house);
					break;
					
				case 5:
					viewHolder.categoryText.setText("乐能源");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_energy);
					break;
					
				case 6:
					viewHolder.categoryText.setText("乐餐饮");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_food);
					break;
					
				case 7:
					viewHolder.categoryText.setText("乐金融");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_banking);
					break;
				
				case 8:
					viewHolder.categoryText.setText("乐商业");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_business);
					break;
					
				case 9:
					viewHolder.categoryText.setText("乐保理");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_factoring);
					break;
					
				case 10:
					viewHolder.categoryText.setText("乐众筹");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_allchips);
					break;
					
				case 11:
					viewHolder.categoryText.setText("乐工贸");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_industryandtrade);
					break;
					
				case 12:
					viewHolder.categoryText.setText("乐融租");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_financial_lease);
					break;
					
				case 13:
					viewHolder.categoryText.setText("新乐贷");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_credit);
					break;
					
				case 14:
					viewHolder.categoryText.setText("乐消费");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_consumption);
					break;
					
				case 15:
					viewHolder.categoryText.setText("乐汽车");
					viewHolder.categoryText.setBackgroundResource(R.drawable.item_textview_car);
					break;

				default:
					viewHolder.categoryText.setText("");
					break;
	        }
	        
	        // Reset on each bind so a recycled view starts with this text hidden. The action cases
	        // below hide it as well.
	        viewHolder.rightButtonText.setVisibility(View.GONE);
	        viewHolder.nameText.setText(items.get(position).getProjectName());
	        viewHolder.rateText.setText(items.get(position).getProjectRate());
	        viewHolder.amountText.setText(items.get(position).getInvestAmount());
	        viewHolder.durationText.setText(items.get(position).getProjectDuration());
	        viewHolder.investTimeText.setText(items.get(position).getInvestTime());
	        viewHolder.resultText.setText(items.get(position).getInvestResult());

	        // These values are copied into final locals so the click listeners keep this row's
	        // values even after the view is recycled for another position.
	        final int investAction = items.get(position).getInvestAction();
    		final String investId = items.get(position).getInvestId();
    		final int projectType = items.get(position).getProjectType();
	        // Only action codes 17, 13 and -2 change the button area. Each hides the left layout,
	        // styles and labels the right button, and shades the result text. Other codes leave
	        // these views as they are.
	        switch (items.get(position).getInvestAction()) {
	        	
    		case 17:
    			viewHolder.leftLayout.setVisibility(View.GONE);
				viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
				viewHolder.rightButton.setText("逾期处理，部分还款");
    			viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
    			viewHolder.rightButtonText.setVisibility(View.GONE);
    			break;
    			
    		case 13:
    			viewHolder.leftLayout.setVisibility(View.GONE);
				viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
				viewHolder.rightButton.setText("逾期处理");
    			viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
    			viewHolder.rightButtonText.setVisibility(View.GONE);
    			break;
    			
    		case -2:
    			viewHolder.leftLayout.setVisibility(View.GONE);
				viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
				viewHolder.rightButton.setText("展期中");
    			viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
    			viewHolder.rightButtonText.setVisibility(View.GONE);
    			break;
    			
		}
		        
	        // Both buttons get new listeners on every bind and open the same detail screen,
	        // replacing the listeners from the row this view showed before.
	        viewHolder.leftButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					openProjectDetail(investAction, investId, projectType);
				}
	        });

	        viewHolder.rightButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					openProjectDetail(investAction, investId, projectType);
				}
	        });
	        return convertView;
	    }
	    
	    /**
	     * Caches each row's view lookups. Both layouts fill every field, including the ids shared
	     * between the two layouts.
	     */
	    public final class ViewHolder{
	    	public TextView propertyText;
	    	public TextView categoryText;
    		public TextView nameText;
    		public TextView rateText;
    		public TextView amountText;
    		public TextView durationText;
    		public TextView investTimeText;
    		public TextView resultText;
    		public TextView leftButton;
    		public TextView rightButton;
    		public TextView rightButtonText;
    		public RelativeLayout leftLayout;
    		public RelativeLayout rightLayout;
	    }
    }
    
    /**
     * Puts only invest_id into the intent extras. The action and project type are accepted but not
     * sent.
     */
    private void openProjectDetail(int action, String investId, int projectType){
    	

    	// Set before starting the activity so that onResume, when the user comes back, reloads the
    	// page they were viewing.
    	reloadOnResume = true;
        Intent it = new Intent(getActivity(), MyProjectInformationActivity.class);
        Bundle extras = new Bundle();
        extras.putString("invest_id", investId);
        it.putExtras(extras);
        
        startActivity(it);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Pulls currentPage back after a load-more past the last page. Example: if currentPage is
    	// 4 and pageCount is 3, it becomes 3.
    	if(currentPage > pageCount){
    		currentPage = pageCount;
    	}
    	
    	// The first onResume after onCreateView returns here, because the flag starts false.
    	if(!reloadOnResume){
    		return;
    	}
    	
    	reloadOnResume = false;
    	
    	// Reloading page 1 replaces the whole list, since handleResult clears items for firstPage.
    	if(currentPage == firstPage){
    		loadData(currentPage);
    	}else{
    		// Removes the rows of the current page before fetching it again, so handleResult's
    		// append does not add them twice. Example: with currentPage 3 the loop removes every
    		// index from 24 to the end. If the list is empty, nothing is reloaded.
    		if(items.size() != 0){
    			// drop the items of the current page (12 per page) and load it again
    			for(int i=items.size()-1; i>=(currentPage-1)*12; i--){
    				if(items.get(i) != null){
    					items.remove(i);
    				}
    			}
    			adapter.notifyDataSetChanged();
    			loadData(currentPage);
    		}
    	}
    }

    @Override
    public void onPause(){
    	super.onPause();
    }
    
    /**
     * Static with a weak reference, so queued messages do not keep a destroyed fragment alive.
     */
    static class FragmentHandler extends Handler {
    	
    	WeakReference<MyProjectsOverdueFragment> fragmentRef;
    	  
    	FragmentHandler(MyProjectsOverdueFragment fragment) { 			
    		fragmentRef = new WeakReference<>(fragment);
    	 
    	 }

    	/** Handle messages */
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		MyProjectsOverdueFragment fragment = fragmentRef.get();
    		// If the fragment has been garbage-collected, the result is dropped.
    		if (fragment == null) {
    			return;
    		}
 
			// msg.obj always holds an ApiResponse, because loadData sends messages only after
			// building one.
			try {
				fragment.handleResult((ApiResponse) msg.obj, msg.arg1);
			} catch (JSONException e) {
				e.printStackTrace();
				fragment.adapter.notifyDataSetChanged();
				fragment.listView.onRefreshComplete();
			}
    	}
    }
}
