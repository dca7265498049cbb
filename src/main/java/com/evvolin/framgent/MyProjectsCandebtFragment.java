/*
 * Shows a paged, pull-to-refresh list of the user's investment records, where each row carries
 * buttons that depend on the record's status code. Each page is fetched on a background thread
 * through InvestApi and wrapped in an ApiResponse. ListHandler then passes it on the main thread
 * to handleListResult, which parses the rows into ProjectInfo objects in the projects list that
 * ProjectAdapter renders. currentPage and pageCount work together: a refresh asks for page 1 and
 * the list is cleared only when that page arrives, while load-more advances one page at a time up
 * to pageCount. Row buttons go through onItemAction, which can open a detail screen or delete a
 * record on a second thread whose result comes back through ActionHandler, and every button press
 * sets needReload so that onResume fetches the current page again.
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
 * Background threads only build ApiResponse objects and post them. projects and pageCount are
 * changed in code that listHandler runs on the main thread, or in lifecycle callbacks, so the
 * adapter sees them from one thread.
 */
public class MyProjectsCandebtFragment extends BaseFragment {
    private PullListView listView;
    private LinearLayout emptyLayout;
    private TextView emptyJumpText;
    private TextView emptyText;
    /**
     * The adapter keeps a reference to this same list instance rather than a copy, so rows added
     * or removed here appear once notifyDataSetChanged is called.
     */
    private ArrayList<ProjectInfo> projects;
    private ProjectAdapter adapter;
    /**
     * Scratch slot reused by handleListResult for each parsed row; it holds whatever row was
     * parsed last and is not read anywhere else.
     */
    private ProjectInfo currentProject;

    private String logTag = "CandebtFra";

    private final int minPage = 0;
    /**
     * Pages are numbered from 1; handleListResult, postLoadFailed and onResume all compare against
     * this value to decide whether to clear the list or roll back.
     */
    private final int initialPage = 1;
    /**
     * Last page requested. onLoadMore can push it past pageCount, and onResume clamps it back.
     */
    private int currentPage = initialPage;
    /**
     * Total pages reported by the last successful response; it stays 1 until the first page loads,
     * so load-more cannot go beyond page 1 before then.
     */
    private int pageCount = 1;
    /**
     * Set by every row button press, including action 1, and cleared by onResume after it
     * schedules a reload of the current page.
     */
    private Boolean needReload = false;

    /**
     * Each instance creates its own handlers in onCreateView, so list and delete results are
     * delivered to the fragment instance that sent the request.
     */
    private ListHandler listHandler;
    private ActionHandler actionHandler;

    /**
     * The handlers are created before initList because initList immediately starts a load whose
     * thread posts to listHandler.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_myprojects_layout, container, false);

        // New handlers for each created view; each holds only a weak reference, so a destroyed
        // fragment is not kept alive by pending messages.
        listHandler = new ListHandler(this);
        actionHandler = new ActionHandler(this);

        bindViews(view);
        initList();

        return view;
    }

    /**
     * Looks up the list and the empty-state views; emptyLayout is only made visible when the
     * server answers STATUS_NOT_FOUND.
     */
    private void bindViews(View view) {
        listView = (PullListView) view.findViewById(R.id.act_myprojects_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        emptyJumpText = (TextView) view.findViewById(R.id.nomessage_jump);
        emptyText = (TextView) view.findViewById(R.id.act_myprojects_norecord);
    }

    private void initList() {
        // The request starts before projects and adapter exist. This works because the result is
        // handled by listHandler on the main thread, and that cannot happen until this method
        // returns and the main thread is free.
        loadPage(currentPage);
        projects = new ArrayList<>();
        adapter = new ProjectAdapter(getActivity(), projects);
        listView.setAdapter(adapter);
        // Pull-down reloads from page 1, and pull-up asks for the next page; both end the spinner
        // through onRefreshComplete, either here or once the response is handled.
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old rows stay on screen until page 1 actually arrives, because
                // handleListResult clears the list only when it receives that page.
                currentPage = initialPage;
                loadPage(currentPage);
            }
            @Override
            public void onLoadMore() {
                // The counter advances before the check. With pageCount 3 and currentPage 3 it
                // becomes 4, which exceeds 3, so the toast shows and currentPage stays at 4 until
                // a refresh resets it or onResume clamps it to 3.
                currentPage++;
                if (currentPage <= pageCount) {
                    loadPage(currentPage);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request was started, so the load-more indicator has to be stopped here.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Fetches one page off the main thread; the page number goes into Message.arg1, so
     * handleListResult knows whether the data replaces the list or is appended to it.
     */
    private void loadPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network failure surfaces as IOException, and a body that is not JSON or
                    // lacks result_code surfaces as JSONException; both go to postLoadFailed
                    // instead of reaching the handler.
                    JSONObject json = new JSONObject(InvestApi.fetchProjects(page, 1));
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    msg.arg1 = page;
                    // Only a success code carries result_list and result_page_count; every other
                    // code is expected to carry result_message, and if it is missing the
                    // JSONException path is taken.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // On an IOException or JSONException no message is posted, so the list is left
                    // unchanged and postLoadFailed ends the refresh.
                    listHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Failures are reported through the handler so that the list view is touched
                    // only on the main thread.
                    postLoadFailed(page);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoadFailed(page);
                }
            }
        }).start();
    }

    private void postLoadFailed(final int page) {
        // Runs on listHandler's thread, so it can stop the spinner and change currentPage without
        // racing the list callbacks.
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                // Undoes the load-more increment so the failed page is asked for again. For
                // example, page 3 fails while currentPage is 3, currentPage drops to 2, and the
                // next pull-up increments it back to 3 and retries. Page 1 is never rolled back,
                // and a failure for an older page is ignored once a newer page has been requested.
                if (page > 1 && currentPage == page) currentPage = page - 1;
            }
        });
    }

    /**
     * Called from ListHandler with the page number taken from arg1. It throws JSONException when a
     * row lacks one of the expected keys; ListHandler catches this, and the rows parsed before the
     * bad one stay in the list.
     */
    private void handleListResult(ApiResponse res, int page) throws JSONException {
        if (res.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // The page count from every successful response replaces the old one, so onLoadMore
            // always checks against the latest total.
            pageCount = res.getPage();
            // A page-1 response replaces everything and any later page is appended. Pages that
            // arrive out of order are appended in the order they arrive.
            if (page == initialPage) {
                projects.clear();
            }
            // Each JSON row becomes one ProjectInfo. The integer fields drive the badge, category,
            // view type and buttons in ProjectAdapter.getView, and the strings are shown as
            // received.
            for (int i = 0; i < res.getList().length(); i++) {
                currentProject = new ProjectInfo();
                currentProject.setProjectType(res.getList().getJSONObject(i).getInt("project_type"));
                currentProject.setInvestId(res.getList().getJSONObject(i).getString("invest_id"));
                currentProject.setProjectName(res.getList().getJSONObject(i).getString("project_name"));
                currentProject.setProperty(res.getList().getJSONObject(i).getInt("project_property"));
                currentProject.setCategory(res.getList().getJSONObject(i).getInt("project_category"));
                currentProject.setRate(res.getList().getJSONObject(i).getString("project_rate"));
                currentProject.setDuration(res.getList().getJSONObject(i).getString("project_duration"));
                currentProject.setInvestAmount(res.getList().getJSONObject(i).getString("invest_amount"));
                currentProject.setInvestTime(res.getList().getJSONObject(i).getString("invest_time"));
                currentProject.setInvestResult(res.getList().getJSONObject(i).getString("invest_result"));
                currentProject.setInvestAction(res.getList().getJSONObject(i).getInt("invest_action"));
                currentProject.setNoExchangeAmount(res.getList().getJSONObject(i).getString("invest_no_exchange_amount"));
                projects.add(currentProject);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (res.getCode() == AppUtils.STATUS_NOT_FOUND) {
            if (page == initialPage) {
                projects.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is set again on every not-found response; the jump opens IndexActivity
            // with index 1 and finishes the host activity, so the user leaves this screen.
            emptyJumpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else {
            // Other codes still stop the spinner and redraw, and the response is then passed to
            // the base class's handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(res);
        }
    }

    // Action 1 does nothing, action 5 deletes the record, any other action opens the details of type 1 projects
    private void onItemAction(final int action, final String id, final int type) {
        // Marked before the switch so that returning from any screen this press opens triggers the
        // reload in onResume.
        needReload = true;
        switch (action) {
            case 1:
                break;
            case 5:
                deleteProject(id);
                break;
            default:
                if (type == 1) {
                    Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("invest_id", id);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * The host must be a MyProjectsActivity, because the cast is used to show and later hide its
     * loading indicator. On success the list is rebuilt from page 1 by handleDeleteResult.
     */
    private void deleteProject(final String id) {
        ((MyProjectsActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(InvestApi.deleteProject(id));
                    Message msg = new Message();
                    // A delete reply is always wrapped as code plus message, whatever the code is.
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    actionHandler.sendMessage(msg);
                } catch (IOException e) {
                    // When the call or the parsing fails, no message reaches actionHandler, so the
                    // indicator is hidden here and the list is left as it was.
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs from ActionHandler after the indicator is hidden. A successful delete restarts paging
     * at page 1, because the removed row shifts every later row back by one position.
     */
    private void handleDeleteResult(ApiResponse res) {
        if (res.getCode() == AppUtils.STATUS_OK) {
            currentPage = initialPage;
            loadPage(currentPage);
            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        } else {
            handleResponse(res);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentPage > pageCount) {
            currentPage = pageCount;
        }
        // Reloading happens only after a row button was pressed; an ordinary return to this screen
        // does nothing.
        if (!needReload) {
            return;
        }
        needReload = false;
        // On page 1 the response clears and refills the whole list, so nothing needs to be removed
        // first.
        if (currentPage == initialPage) {
            loadPage(currentPage);
        } else {
            // An empty list skips the reload altogether, even though needReload has already been
            // cleared.
            if (projects.size() != 0) {
                // drop the items of the current page (12 per page) before loading it again
                for (int i = projects.size() - 1; i >= (currentPage - 1) * 12 ; i--) {
                    // With currentPage 3 and 30 rows, indices 29 down to 24 are removed, which
                    // leaves 24 rows, and then page 3 is fetched and appended to them. Removing
                    // from the end keeps the lower indices valid while the loop runs.
                    if (projects.get(i) != null) {
                        projects.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                loadPage(currentPage);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Delivers list results on the looper of the thread that created it, which is the main thread
     * in onCreateView. The weak reference lets the fragment be collected while a request is still
     * running.
     */
    static class ListHandler extends Handler {
        WeakReference<MyProjectsCandebtFragment> fragmentRef;

        ListHandler(MyProjectsCandebtFragment fragment) {
            fragmentRef = new WeakReference<MyProjectsCandebtFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsCandebtFragment fragment = fragmentRef.get();
            // The fragment has already been collected, so the result is dropped.
            if (fragment == null) {
                return;
            }
            try {
                // arg1 carries the requested page so that handleListResult can tell a refresh from
                // a load-more.
                fragment.handleListResult((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                // A row failed to parse part way through; the rows added before it are still
                // shown, and the spinner is stopped so the list does not stay stuck in the loading
                // state.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Delivers delete results. It needs both the fragment and its activity, because the host is
     * cast to MyProjectsActivity to hide the loading indicator.
     */
    static class ActionHandler extends Handler {
        WeakReference<MyProjectsCandebtFragment> fragmentRef;

        ActionHandler(MyProjectsCandebtFragment fragment) {
            fragmentRef = new WeakReference<MyProjectsCandebtFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsCandebtFragment fragment = fragmentRef.get();
            // After the activity is detached there is no indicator to hide and no context for the
            // toast, so the result is ignored.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyProjectsActivity) fragment.getActivity()).hideLoading();
            fragment.handleDeleteResult((ApiResponse) msg.obj);
        }
    }

    /**
     * One row of the list, filled field by field from a JSON object in handleListResult.
     * projectType selects the row layout, property and category select the badges, and
     * investAction selects the buttons and what a press does.
     */
    class ProjectInfo {
        public int projectType;
        public int property;
        public int category;
        public int investAction;
        public String investId;
        public String projectName;
        public String rate;
        public String duration;
        public String investAmount;
        public String investTime;
        public String investResult;
        /**
         * Shown only for investAction 12, as the amount in the tip under the right button.
         */
        private String noExchangeAmount;

        public String getNoExchangeAmount() {
            return noExchangeAmount;
        }

        public void setNoExchangeAmount(String noExchangeAmount) {
            this.noExchangeAmount = noExchangeAmount;
        }

        public int getProjectType() {
            return projectType;
        }

        public void setProjectType(int projectType) {
            this.projectType = projectType;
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
     * Binds ProjectInfo rows to two layouts and wires each row's buttons to onItemAction with that
     * row's action, investId and projectType.
     */
    class ProjectAdapter extends BaseAdapter {

        /**
         * Shared across getView calls and reassigned from the row's tag before each use, so it
         * only ever refers to the row currently being bound.
         */
        ViewHolder holder = null;
        private LayoutInflater inflater;
        private Context context;
        public String label;
        private List<ProjectInfo> projects;

        public ProjectAdapter(Context context, List<ProjectInfo> list) {
            // The application context is kept, so the adapter does not hold on to the activity; it
            // is used only to create the inflater.
            this.context = context.getApplicationContext();
            inflater = LayoutInflater.from(this.context);
            this.projects = list;
        }

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int position) {
            return projects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id does not stay with its record when rows are removed
            // or reloaded.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the range returned by getItemViewType (0 and 1), so that ListView only
            // hands back a recycled view of the same layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // projectType 1 uses the ordinary layout and every other type uses the second layout.
            if (projects.get(position).getProjectType() == 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new view is inflated only when ListView has none to recycle. A recycled view
            // already carries the ViewHolder that matches its type, because getViewTypeCount
            // separates the two layouts.
            if (convertView == null) {
                holder = new ViewHolder();

                switch (getItemViewType(position)) {
                    case 0:
                        // A null parent means the root layout parameters from the XML are not
                        // applied to the row.
                        convertView = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);

                        holder.rightTipText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_property);
                        holder.categoryText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_category);
                        holder.nameText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_name);
                        holder.rateText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_rate);
                        holder.amountText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_amount);
                        holder.durationText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_duration);
                        holder.timeText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_time);
                        holder.resultText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_result);
                        holder.leftButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
                        holder.rightButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right);
                        holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
                        holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_right_rl);

                        convertView.setTag(holder);
                        break;

                    case 1:
                        convertView = inflater.inflate(R.layout.item_myproject_kalilai_layout, null);

                        holder.rightTipText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_property);
                        holder.categoryText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_category);
                        holder.nameText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_name);
                        holder.rateText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_rate);
                        holder.amountText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_amount);
                        holder.durationText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_project_duration);
                        holder.timeText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_time);
                        holder.resultText = (TextView) convertView.findViewById(R.id.item_myproject_kalilai_invest_result);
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

            // Read back from the tag for both new and recycled views, so the code below never
            // depends on which branch ran.
            holder = (ViewHolder) convertView.getTag();

            // Maps property codes 1 to 8 to a one-character badge.
            switch (projects.get(position).getProperty()) {
                case 1:
                    holder.propertyText.setText("保");
                    break;
                case 2:
                    holder.propertyText.setText("净");
                    break;
                case 3:
                    holder.propertyText.setText("押");
                    break;
                case 4:
                    holder.propertyText.setText("供");
                    break;
                case 5:
                    holder.propertyText.setText("理");
                    break;
                case 6:
                    holder.propertyText.setText("筹");
                    break;
                case 7:
                    holder.propertyText.setText("租");
                    break;
                case 8:
                    holder.propertyText.setText("信");
                    break;
            }

            // Each category code from 1 to 15 sets both the label and its background drawable; any
            // other code blanks the label text.
            switch (projects.get(position).getCategory()) {
                case 1:
                    holder.categoryText.setText("乐农业");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_geoponics);
                    break;
                case 2:
                    holder.categoryText.setText("乐建材");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_building);
                    break;
                case 3:
                    holder.categoryText.setText("乐文创");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_winchance);
                    break;
                case 4:
                    holder.categoryText.setText("乐房产");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_house);
                    break;
                case 5:
                    holder.categoryText.setText("乐能源");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_energy);
                    break;
                case 6:
                    holder.categoryText.setText("乐餐饮");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_food);
                    break;
                case 7:
                    holder.categoryText.setText("乐金融");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_banking);
                    break;
                case 8:
                    holder.categoryText.setText("乐商业");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_business);
                    break;
                case 9:
                    holder.categoryText.setText("乐保理");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_factoring);
                    break;
                case 10:
                    holder.categoryText.setText("乐众筹");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_allchips);
                    break;
                case 11:
                    holder.categoryText.setText("乐工贸");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_industryandtrade);
                    break;
                case 12:
                    holder.categoryText.setText("乐融租");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_financial_lease);
                    break;
                case 13:
                    holder.categoryText.setText("新乐贷");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_credit);
                    break;
                case 14:
                    holder.categoryText.setText("乐消费");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_consumption);
                    break;
                case 15:
                    holder.categoryText.setText("乐汽车");
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_car);
                    break;
                default:
                    holder.categoryText.setText("");
                    break;
            }

            // The tip starts hidden, so it appears only for codes that explicitly show it (only
            // 12), including the default branch and codes above 23.
            holder.rightTipText.setVisibility(View.GONE);

            holder.nameText.setText(projects.get(position).getProjectName());
            holder.rateText.setText(projects.get(position).getRate());
            holder.amountText.setText(projects.get(position).getInvestAmount());
            holder.durationText.setText(projects.get(position).getDuration());
            holder.timeText.setText(projects.get(position).getInvestTime());
            holder.resultText.setText(projects.get(position).getInvestResult());

            // Copied into final locals so the click listeners created below keep this row's
            // values, not the values of whatever row later reuses the view.
            final int action = projects.get(position).getInvestAction();//操作类型
            final String investId = projects.get(position).getInvestId();
            final int projectType = projects.get(position).getProjectType();

            // The status code decides the button text and colour and whether the left button area
            // is visible: codes with one step hide it, and codes that pair a finished step with a
            // current one show both buttons.
            switch (projects.get(position).getInvestAction()) {
                case 0:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    holder.rightButton.setText("查看详情");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("立即支付");
                    holder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("出借成功");
                    holder.rightButton.setText("立即分享");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("融资复核");
                    // Code 3 has a different right-button text when the project type is 3; every
                    // other type keeps the first text.
                    if (projectType == 3) {
                        holder.rightButton.setText("众筹复核");
                    }
                    holder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("融资成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("删除记录");
                    holder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("审核中");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 7:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("项目出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 8:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("暂停交易");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("出让中");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 10:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("部分出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 11:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 12:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    // The tip shows the row's noExchangeAmount followed by a fixed suffix, and it
                    // is the only branch that makes the tip visible.
                    holder.rightTipText.setText(projects.get(position).getNoExchangeAmount() + "元不可出让");
                    holder.rightTipText.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 14:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("项目完成");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 15:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("部分出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 16:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 17:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 18:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("回购/运回中");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 19:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("回购/运回完成");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 20:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("项目出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 21:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让中");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 22:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("部分出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 23:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // Listeners are replaced on every bind, so a recycled row always acts on its current
            // record. Both buttons send the same action, so the left one behaves like the right
            // one.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(action, investId, projectType);
                }
            });

            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(action, investId, projectType);
                }
            });
            return convertView;
        }

        /**
         * Caches the views found in one row so that recycled rows skip findViewById; the same
         * holder type serves both layouts.
         */
        public final class ViewHolder {
            public TextView propertyText;
            public TextView categoryText;
            public TextView nameText;
            public TextView rateText;
            public TextView amountText;
            public TextView durationText;
            public TextView timeText;
            public TextView resultText;
            public TextView leftButton;
            public TextView rightButton;
            public TextView rightTipText;
            public RelativeLayout leftLayout;
            public RelativeLayout rightLayout;
        }
    }
}
