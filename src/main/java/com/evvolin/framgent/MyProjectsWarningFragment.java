/*
 * Shows the user's invest records as a paged pull-to-refresh list, and every row carries a red
 * "风险预警" button that opens the record's detail screen. onCreateView builds the handler and adapter
 * and starts loading page 1. loadPage fetches a page on a worker thread, and WarningHandler hands
 * the reply to handleResult on the main thread, which replaces (page 1) or extends the items list
 * that the adapter reads. currentPage and pageCount are shared by the refresh listener, the
 * failure path and onResume, and onLoadMore can push currentPage past pageCount until onResume
 * clamps it. openDetail sets shouldReload, so the next onResume reloads the page the user was on.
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

/**
 * Paged list of the user's invest records, each row with a "风险预警" button. Pages of project tag 7
 * are fetched on a background thread, and the results reach the main thread through the static
 * handler below.
 */
public class MyProjectsWarningFragment extends BaseFragment {
    /**
     * Each instance has its own, replaced in every onCreateView, so a background load posts to
     * this fragment's handler that is current when its request finishes.
     */
    private WarningHandler warningHandler;
    /**
     * Tag for the reply dump written in loadPage.
     */
    private String logTag = "MyProjectsOverdueFragment";
    // Project items shown in the list
    private ArrayList<ProjectItem> items;
    /**
     * Scratch reference used by handleResult's loop; each pass points it at a new ProjectItem
     * before adding it, so no two rows share an object.
     */
    private ProjectItem currentItem;
    // The PullListView in the layout
    private PullListView projectList;
    // Adapter to be used in PullToRefresh
    private ProjectAdapter adapter;
    private final int FIRST_PAGE = 0;
    private final int SECOND_PAGE = 1;
    // The index of the current page
    private int currentPage = 1;
    // The total page number
    private int pageCount = 1;
    /**
     * Set by openDetail and consumed by onResume, which clears it before reloading, so one return
     * from the detail screen causes one reload.
     */
    private Boolean shouldReload = false;
    /**
     * Placeholder made visible only by a STATUS_NOT_FOUND reply and hidden again by the next
     * STATUS_OK reply.
     */
    private LinearLayout emptyLayout;
    /**
     * Gets its click listener only when a not-found reply arrives; before that, tapping it does
     * nothing in this class.
     */
    private TextView jumpButton;
    private TextView emptyText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler must exist before initList runs, because the thread that loadPage starts
        // sends to warningHandler. attachToRoot is false because the fragment system adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.fra_myprojects_layout, container, false);
        // Initialize handler
        warningHandler = new WarningHandler(this);
        // Bind views
        bindViews(view);
        // Call function to initialize PullListView
        initList();
        return view;
    }

    /**
     * Must run before initList, which sets the adapter and the refresh listener on projectList.
     */
    private void bindViews(View view) {
        projectList = (PullListView) view.findViewById(R.id.act_myprojects_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) view.findViewById(R.id.nomessage_jump);
        emptyText = (TextView) view.findViewById(R.id.act_myprojects_norecord);
    }

    // Start fetching data from the server and set the OnRefreshListener for the PullListView
    private void initList() {
        // Get the first page
        loadPage(currentPage);
        // Initialize items
        items = new ArrayList<ProjectItem>();
        // Initialize adapter
        adapter = new ProjectAdapter(getActivity(), items);
        // Set adapter
        projectList.setAdapter(adapter);
        // loadPage was started before items and the adapter existed. That still works because its
        // reply is handled on the main thread through warningHandler, so handleResult cannot run
        // until this method and onCreateView have returned.
        projectList.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turn currentPage to the first page
                currentPage = 1;
                // Get the latest message page
                loadPage(currentPage);
            }

            // currentPage is bumped before the check and is not restored when it passes pageCount.
            // With pageCount 3 and currentPage 3, a pull sets it to 4, shows the toast and stops
            // the footer, and another pull makes it 5. onResume pulls it back to pageCount, and
            // postLoadFailed steps it back after a failed load.
            @Override
            public void onLoadMore() {
                currentPage++;
                if (currentPage <= pageCount) {
                    loadPage(currentPage);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request is made for this pull, so nothing else would call
                    // onRefreshComplete to hide the footer.
                    projectList.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Runs the request off the main thread, since Android does not allow network access on it.
     * arg1 carries the page number so handleResult knows whether to replace or append. On
     * IOException or JSONException no message is sent, the list stays as it was, and
     * postLoadFailed ends the refresh.
     */
    private void loadPage(final int page) {
        // Each call starts its own thread, so overlapping pulls can have several requests in
        // flight, and their replies are applied in the order they arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A reply that is not valid JSON, or that lacks result_code, or lacks result_list
                // and result_page_count on success or result_message otherwise, throws
                // JSONException and ends in postLoadFailed.
                try {
                    // Get the return data;
                    JSONObject jsonObject = new JSONObject(InvestApi.fetchProjects(page, 7));
                    Log.e(logTag, jsonObject.toString());
                    // Generate message to be sent to the handler
                    Message message = new Message();
                    // Set the current page to message
                    message.arg1 = page;
                    // Parse the data and set it to message
                    // The return code is success
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        // Success carries the row array and the total page count, which
                        // handleResult reads back through getList and getPage.
                        message.obj = new ApiResponse(
                                jsonObject.getInt("result_code"),
                                jsonObject.getJSONArray("result_list"),
                                jsonObject.getInt("result_page_count")
                        );
                    } else {
                        // Any other code carries only result_message, so handleResult never reads
                        // getList on that path.
                        message.obj = new ApiResponse(
                                jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message")
                        );
                    }
                    // Sent from the worker thread. handleMessage runs on the looper thread the
                    // handler was built on, which is the main thread in onCreateView.
                    warningHandler.sendMessage(message);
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

    /**
     * Posts to the main thread because onRefreshComplete touches the view, and the listeners
     * change currentPage there too. A failed later page steps currentPage back so the next
     * load-more asks for the same page again: page 3 failing while currentPage is 3 leaves it at
     * 2. When page is 1, or a refresh has already reset currentPage to 1, nothing is rolled back.
     */
    private void postLoadFailed(final int page) {
        warningHandler.post(new Runnable() {
            @Override
            public void run() {
                projectList.onRefreshComplete();
                if (page > 1 && currentPage == page) currentPage = page - 1;
            }
        });
    }

    /**
     * Runs on the main thread from WarningHandler, with the ApiResponse and the page number that
     * loadPage put in arg1. STATUS_OK sets pageCount and the rows, STATUS_NOT_FOUND shows the
     * placeholder, and any other code goes to handleResponse. Every path stops the pull indicator,
     * and on the OK path a parse failure stops it in the handler's catch.
     */
    private void handleResult(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // Hidden on any success, including a later page.
            emptyLayout.setVisibility(View.GONE);
            // Mark the pageCount
            pageCount = response.getPage();
            // Clear items if it is the first page
            if (page == 1) {
                // Clear items
                items.clear();
            }
            // Generate info Objects and fill them into items
            for (int i = 0; i < response.getList().length(); i++) {
                // Page 1 replaces the rows and later pages append. Page 2 adds up to 12 rows after
                // the first 12. If an element lacks a key, the JSONException stops the loop: rows
                // added so far stay, and WarningHandler's catch notifies and ends the refresh.
                currentItem = new ProjectItem();
                // getInt throws JSONException when a value cannot be read as an int, and getString
                // throws when a key is absent.
                currentItem.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                currentItem.setInvestId(response.getList().getJSONObject(i).getString("invest_id"));
                currentItem.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
                currentItem.setProperty(response.getList().getJSONObject(i).getInt("project_property"));
                currentItem.setCategory(response.getList().getJSONObject(i).getInt("project_category"));
                currentItem.setRate(response.getList().getJSONObject(i).getString("project_rate"));
                currentItem.setDuration(response.getList().getJSONObject(i).getString("project_duration"));
                currentItem.setInvestAmount(response.getList().getJSONObject(i).getString("invest_amount"));
                currentItem.setInvestTime(response.getList().getJSONObject(i).getString("invest_time"));
                currentItem.setInvestResult(response.getList().getJSONObject(i).getString("invest_result"));
                currentItem.setAction(response.getList().getJSONObject(i).getInt("invest_action"));
                currentItem.setNoExchangeAmount(response.getList().getJSONObject(i).getString("invest_no_exchange_amount"));
                items.add(currentItem);
            }
            // Notify the adapter dataset has been changed
            adapter.notifyDataSetChanged();
            // Hide the header and the footer of the PullToRefresh
            projectList.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // A page-1 reply drops the old rows; the refresh is ended and the placeholder shown.
            emptyLayout.setVisibility(View.VISIBLE);
            if (page == 1) {
                items.clear();
            }
            adapter.notifyDataSetChanged();
            projectList.onRefreshComplete();
            // The listener is replaced on each not-found reply. It opens IndexActivity with index
            // 1 and then finishes the host activity, so that activity closes behind the new one.
            jumpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else {
            // Notify the adapter dataset has been changed
            adapter.notifyDataSetChanged();
            // Hide the header and the footer of the PullToRefresh
            projectList.onRefreshComplete();
            // Rows already loaded stay as they are; only a page-1 success or a page-1 not-found
            // reply clears them.
            handleResponse(response);
        }
    }

    /**
     * Setting shouldReload before starting MyProjectInformationActivity makes onResume reload the
     * current page once the user comes back. Only invest_id goes into the extras.
     */
    private void openDetail(int action, String investId, int projectType) {
        shouldReload = true;
        Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("invest_id", investId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Runs on every resume, including the first one, but reloads only after openDetail has set
     * shouldReload.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Undoes the overshoot that onLoadMore leaves after pulling past the last page, so the
        // reload below asks for a page that exists.
        if ( currentPage > pageCount ) {
            currentPage = pageCount;
        }
        // Cleared before loading, so a later resume without another openDetail does nothing.
        if ( !shouldReload ) {return;}
        shouldReload = false;
        // On page 1 the reload itself clears and replaces every row. With currentPage above 1 and
        // no rows, nothing is reloaded.
        if (currentPage == 1) {
            loadPage(currentPage);
        } else if (items.size() != 0) {
            // Cuts off the rows of the current page so that the appended reply does not duplicate
            // them. The start index assumes 12 rows for each earlier page: with currentPage 3 and
            // 30 rows, indices 29 down to 24 are removed, leaving 24 rows, and then page 3 is
            // fetched and appended.
            for ( int i = items.size() - 1; i >= ((currentPage-1) * 12); i--) {
                if ( items.get(i) != null) {
                    items.remove(i);
                }
            }
            adapter.notifyDataSetChanged();
            loadPage(currentPage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Static, and it holds the fragment through a WeakReference, so a message still in the queue
     * does not keep the fragment reachable. If the fragment has been collected, the message is
     * dropped.
     */
    static class WarningHandler extends Handler {
        WeakReference<MyProjectsWarningFragment> fragmentRef;

        WarningHandler(MyProjectsWarningFragment fragment) {
            fragmentRef = new WeakReference<MyProjectsWarningFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsWarningFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                fragment.handleResult((ApiResponse)msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                fragment.adapter.notifyDataSetChanged();
                fragment.projectList.onRefreshComplete();
            }
        }
    }

    /**
     * One invest record, filled field by field from a result_list element in handleResult and read
     * by ProjectAdapter.getView. As an inner class, each instance refers to the fragment.
     */
    class ProjectItem {
        public int projectType;
        public String investId;
        public String projectName;
        public int property;
        public int category;
        public String rate;
        public String duration;
        public String investAmount;
        public String investTime;
        public String investResult;
        private String noExchangeAmount;
        public int action;

        public String getNoExchangeAmount() {
            return noExchangeAmount;
        }

        public void setNoExchangeAmount(String noExchangeAmount) {
            this.noExchangeAmount = noExchangeAmount;
        }

        public int getProjectType() {
            return projectType;
        }

        public void setProjectType(int type) {
            this.projectType = type;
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
     * The constructor keeps the same list object that the fragment mutates, so after changing
     * items the fragment only has to call notifyDataSetChanged.
     */
    class ProjectAdapter extends BaseAdapter {
        public String title;
        /**
         * A field rather than a local, but getView sets it from the row's tag on every call before
         * using it, so a value left from an earlier row is never read.
         */
        ProjectViewHolder holder = null;
        private LayoutInflater inflater;
        private Context context;
        private List<ProjectItem> items;


        public ProjectAdapter(Context context, List<ProjectItem> items) {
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
         * Two view types make ListView pass getView only recycled rows inflated from the layout
         * that the position needs.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // projectType 1 uses the ordinary row layout (type 0); every other value uses the
            // second layout (type 1).
            if (items.get(position).getProjectType() == 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // A row is inflated only when no recycled view is passed in. Both layouts share the
            // ids of the buttons and of the left and right containers, while the text fields have
            // ids specific to each layout. The holder is stored in the view's tag so later binds
            // skip findViewById.
            if ( convertView == null ) {
                holder = new ProjectViewHolder();
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);
                        holder.rightButtonText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_property);
                        holder.categoryView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_category);
                        holder.nameView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_name);
                        holder.rateView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_rate);
                        holder.amountView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_amount);
                        holder.durationView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_duration);
                        holder.investTimeView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_time);
                        holder.resultView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_result);
                        holder.leftButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
                        holder.rightButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right);
                        holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
                        holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_right_rl);
                        convertView.setTag(holder);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.item_myproject_kalilai_layout, null);
                        holder.rightButtonText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyView = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_property);
                        holder.categoryView = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_category);
                        holder.nameView = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_name);
                        holder.rateView = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_rate);
                        holder.amountView= (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_amount);
                        holder.durationView = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_duration);
                        holder.investTimeView = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_time);
                        holder.resultView= (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_result);
                        holder.leftButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
                        holder.rightButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right);
                        holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
                        holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_right_rl);
                        convertView.setTag(holder);
                        break;
                    default:
                        break;
                }
            }
            // Read back from the tag for new and recycled rows alike, so holder always belongs to
            // convertView.
            holder = (ProjectViewHolder) convertView.getTag();
            // Property codes 1 to 8 each set a one-character label; any other code sets no text.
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
            }
            // Codes 1 to 15 each set a label and a background drawable; any other code clears the
            // text and sets no background.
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
            holder.rightButtonText.setVisibility(View.GONE);
            holder.nameView.setText(items.get(position).getProjectName());
            holder.rateView.setText(items.get(position).getRate());
            holder.amountView.setText(items.get(position).getInvestAmount());
            holder.durationView.setText(items.get(position).getDuration());
            holder.investTimeView.setText(items.get(position).getInvestTime());
            holder.resultView.setText(items.get(position).getInvestResult());

            // Get action, invest id and project type for click listener usage
            final int action = items.get(position).getAction();
            // Copied into final locals so the listeners below capture this row's values. The
            // listeners are set again on every bind, so a recycled row opens the record it now
            // shows.
            final String investId = items.get(position).getInvestId();
            final int projectType = items.get(position).getProjectType();
            // Every row gets the same look: the left container is hidden and the right button is
            // styled as the red warning button, whatever the record's action is.
            holder.leftLayout.setVisibility(View.GONE);
            holder.rightButton.setBackgroundResource(R.drawable.button_bolder_warning_red);
            holder.rightButton.setText("风险预警");
            holder.resultView.setTextColor(AppUtils.COLOR_LIGHT_GRAY);
            holder.rightButtonText.setVisibility(View.GONE);
            // Both buttons lead to the same detail screen for this row's invest id.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail(action, investId, projectType);
                }
            });
            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail(action, investId, projectType);
                }
            });
            return convertView;
        }

        /**
         * Caches one row's child views; the same fields serve both row layouts.
         */
        public final class ProjectViewHolder {
            public RelativeLayout leftLayout;
            public RelativeLayout rightLayout;
            public TextView rightButtonText;
            public TextView propertyView;
            public TextView categoryView;
            public TextView nameView;
            public TextView rateView;
            public TextView amountView;
            public TextView durationView;
            public TextView investTimeView;
            public TextView resultView;
            public TextView leftButton;
            public TextView rightButton;
        }
    }
}
