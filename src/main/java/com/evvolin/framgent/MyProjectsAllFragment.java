/*
 * Shows the user's investment records as a paged pull-to-refresh list, where each row can start a
 * payment, a deletion or a detail screen. Every network call runs on a new worker thread and hands
 * its parsed ApiResponse to one of three Handlers, which call back into the fragment on the main
 * thread. Changes to the list state (projects, currentPage, pageCount, needRefresh) happen only on
 * the main thread. Page 1 replaces the rows and later pages append to them. Row buttons go through
 * onItemAction, which marks the list so that onResume refetches the current page when the user
 * comes back.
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
import com.evvolin.activity.PaymentActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.api.ProjectApi;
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
 * 我的项目（全部）列表Fragment
 */
public class MyProjectsAllFragment extends BaseFragment {

    /**
     * Tag for the Log.e calls that print each raw JSON reply from the list and payment requests.
     */
    private String logTag = "MyProjectsAllFragment";

    /**
     * Each instance has its own handlers, created in onCreateView, so a result is delivered to
     * the fragment that sent the request. Each holds that fragment only through a weak reference.
     */
    private ProjectListHandler listHandler;
    /**
     * Receives payment-preview replies; handlePaymentResult turns a successful one into a
     * PaymentActivity launch.
     */
    private PaymentInfoHandler paymentHandler;
    /**
     * Receives delete replies; the host activity's loading indicator is hidden before the result
     * is handled.
     */
    private DeleteResultHandler deleteHandler;

    /**
     * Refresh computes the first page as initialPage + pageStep. With 0 and 1 a pull-down always
     * asks for page 1, the page that clears the list in handleListResult.
     */
    private final int initialPage = 0;// 起始页
    /**
     * Load-more adds pageStep to currentPage, so each request moves exactly one page forward.
     */
    private final int pageStep = 1;// 页数步长
    /**
     * Page number of the latest request. Repeated load-more at the end can push it past pageCount.
     * onResume clamps it back, postLoadFailed steps it back when that page fails, and refresh or a
     * successful delete resets it to 1.
     */
    private int currentPage = 1;// 当前页
    /**
     * Total pages, taken from result_page_count in the last OK list reply. It starts at 1, so a
     * load-more before any reply makes currentPage 2, fails the check and only shows the toast.
     */
    private int pageCount = 1;// 总页数
    /**
     * Set by every row-button click in onItemAction and cleared by the next onResume. onResume
     * then refetches the current page, so a row whose status changed on another screen is redrawn.
     */
    private Boolean needRefresh = false;// 是否刷新列表标志

    private PullListView listView;

    /**
     * Scratch row used only by the parse loop in handleListResult. Each iteration stores a new
     * ProjectItem here before adding it to projects.
     */
    private ProjectItem currentItem;
    /**
     * Backing list that the adapter holds by reference, so rows changed here appear after
     * notifyDataSetChanged. It is assigned in setupList only after the first request has started;
     * see the note there.
     */
    private ArrayList<ProjectItem> projects;
    private ProjectAdapter adapter;

    /**
     * Made visible on a STATUS_NOT_FOUND reply and hidden again by any OK page.
     */
    private LinearLayout emptyLayout;
    /**
     * Gets its click listener in the not-found branch of handleListResult, not in bindViews.
     */
    private TextView emptyJumpButton;
    private TextView emptyRecordText;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_myprojects_layout, container, false);
        // Created before setupList runs, because setupList's first loadPage sends its reply
        // through listHandler. Creating them here also binds them to the looper of the main
        // thread, which onCreateView runs on.
        listHandler = new ProjectListHandler(this);
        paymentHandler = new PaymentInfoHandler(this);
        deleteHandler = new DeleteResultHandler(this);
        bindViews(view);
        setupList();
        return view;
    }

    /**
     * Caches the list and the empty-state views from the inflated layout for the callbacks that
     * update them later.
     */
    private void bindViews(View view) {
        this.listView = (PullListView) view.findViewById(com.evvolin.R.id.act_myprojects_lv);
        this.emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        this.emptyJumpButton = (TextView) view.findViewById(R.id.nomessage_jump);
        this.emptyRecordText = (TextView) view.findViewById(R.id.act_myprojects_norecord);
    }

    private void setupList() {
        // The request starts before projects and adapter exist. Its reply reaches handleListResult
        // through listHandler on the main thread, and that thread is busy in onCreateView until
        // this method returns, so both fields are set before the reply is read.
        loadPage(currentPage);
        this.projects = new ArrayList<>();
        this.adapter = new ProjectAdapter(getActivity(), projects);
        this.listView.setAdapter(this.adapter);
        // Pull-down always restarts at page 1. Load-more advances one page while pages remain and
        // otherwise shows a toast.
        this.listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新
                currentPage = initialPage + pageStep;
                // This page-1 request makes handleListResult clear the rows before adding the new
                // ones.
                loadPage(currentPage);
            }

            @Override
            public void onLoadMore() {
                // 加载更多
                currentPage += pageStep;
                // Example: with pageCount 3 and currentPage 3, load-more makes currentPage 4,
                // which fails this check. The toast shows and currentPage stays at 4 until
                // onResume clamps it or a refresh resets it.
                if (currentPage <= pageCount)
                    loadPage(currentPage);
                else {
                    // 已是最后一页，提示"没有更多内容"
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // Ends the load-more indicator here because no request is made, so no handler
                    // would end it.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * This fetches one page on a worker thread and posts the parsed response to listHandler, with
     * the requested page in arg1. On IOException or JSONException no message is sent, so
     * handleListResult does not run for that page; postLoadFailed ends the refresh.
     */
    private void loadPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(InvestApi.fetchProjects(page, 0));
                    // Logs the whole reply at error level on every request.
                    Log.e(logTag, result.toString());
                    Message message = new Message();
                    message.arg1 = page;//传入当前的page页
                    // Only the OK branch reads result_list and result_page_count. Any other code
                    // needs result_message, and if that key is missing a JSONException sends
                    // control to postLoadFailed instead.
                    if (result.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(result.getInt("result_code"), result.getJSONArray("result_list"),
                                result.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"));
                    }
                    // ProjectListHandler handles this on the main thread and passes arg1 back as
                    // the page argument of handleListResult.
                    listHandler.sendMessage(message);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    postLoadFailed(page);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoadFailed(page);
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread via listHandler.post, so it may touch listView and currentPage. It
     * rolls back only when currentPage still equals the failed page. Example: load-more sets
     * currentPage 3, page 3 fails, currentPage returns to 2, and the next load-more retries 3. If
     * a refresh has reset currentPage to 1 in the meantime it is left alone, and a failed page 1
     * is never rolled back.
     */
    private void postLoadFailed(final int page) {
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                if (page > 1 && currentPage == page) currentPage = page - 1;
            }
        });
    }

    /**
     * Called only from ProjectListHandler on the main thread. page is the number requested in
     * loadPage, not a value read from the reply. There are three outcomes: OK replaces or extends
     * the rows, not-found shows the empty view, and any other code ends the refresh and defers to
     * handleResponse.
     */
    private void handleListResult(ApiResponse result, int page) throws JSONException {
        if (result.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // Updated on every OK page, so onLoadMore and onResume compare against the latest
            // count from the server.
            pageCount = result.getPage();
            // Page 1 replaces the list and any other page appends to it. Apart from the trim in
            // onResume and a not-found reply for page 1, this is the only place rows are dropped.
            if (page == 1) {
                this.projects.clear();
            }
            // Every key is read with getInt or getString, which throw JSONException when a key is
            // missing or has the wrong type. That ends the loop, the rows added before it stay in
            // projects, and ProjectListHandler's catch notifies the adapter.
            for (int i = 0; i < result.getList().length(); i++) {
                this.currentItem = new ProjectItem();
                // project_type picks the row layout in getItemViewType; project_property,
                // project_category and invest_action pick the badge, the category label and the
                // buttons in getView.
                this.currentItem.setProjectType(result.getList().getJSONObject(i).getInt("project_type"));
                this.currentItem.setInvestId(result.getList().getJSONObject(i).getString("invest_id"));
                this.currentItem.setProjectName(result.getList().getJSONObject(i).getString("project_name"));
                this.currentItem.setProjectProperty(result.getList().getJSONObject(i).getInt("project_property"));
                this.currentItem.setProjectCategory(result.getList().getJSONObject(i).getInt("project_category"));
                this.currentItem.setProjectRate(result.getList().getJSONObject(i).getString("project_rate"));
                this.currentItem.setProjectDuration(result.getList().getJSONObject(i).getString("project_duration"));
                this.currentItem.setInvestAmount(result.getList().getJSONObject(i).getString("invest_amount"));
                this.currentItem.setInvestTime(result.getList().getJSONObject(i).getString("invest_time"));
                this.currentItem.setInvestResult(result.getList().getJSONObject(i).getString("invest_result"));
                // invest_action decides both the button labels in getView and what onItemAction
                // does when either button is clicked.
                this.currentItem.setInvestAction(result.getList().getJSONObject(i).getInt("invest_action"));
                this.currentItem.setInvestNoExchangeAmount(result.getList().getJSONObject(i).getString("invest_no_exchange_amount"));
                this.projects.add(this.currentItem);
            }
            // Notifying once, after the whole page is parsed, redraws the list a single time per
            // reply.
            this.adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete();
        } else if (result.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // On page 1 this empties the list. For later pages the rows already loaded are kept
            // while the empty view is shown.
            emptyLayout.setVisibility(View.VISIBLE);
            if (page == 1) {
                this.projects.clear();
            }
            this.adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete();
            // The listener is set again on each not-found reply, replacing the earlier one. It
            // opens IndexActivity with index 1 in the extras and then finishes the host activity.
            emptyJumpButton.setOnClickListener(new View.OnClickListener() {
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
            // Any other code still redraws and stops the pull indicator before the reply goes to
            // the inherited handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(result);
        }
    }

    /**
     * Both row buttons call this with the same values, so a row's two buttons always act alike.
     * action is the row's invest_action. Action 1 fetches the payment preview and 5 deletes the
     * record. Any other action opens details for project type 1 and does nothing for other types.
     */
    private void onItemAction(int action, String invest_id, int type) {
        // Set before the switch, so every click, including one that does nothing, makes the next
        // onResume refetch.
        needRefresh = true;
        switch (action) {
            case 1://支付
                loadPaymentInfo(invest_id);
                break;
            case 5://删除
                deleteProject(invest_id);
                break;
            default://详情
                if (type == 1) {//普通项目
                    // Only invest_id is passed; the detail screen gets nothing else from this
                    // list.
                    Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("invest_id", invest_id);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * This follows the same pattern as loadPage: a worker thread posts the result to
     * paymentHandler, and on IOException or JSONException it posts code 1 with a network-error
     * message. On code 0 the message also carries result_object, which handlePaymentResult reads.
     */
    private void loadPaymentInfo(final String invest_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(ProjectApi.getInvestPreview(invest_id, 0));
                    Log.e(logTag, result.toString());
                    Message message = new Message();
                    // result_object is read only for the OK code; other codes need just
                    // result_code and result_message.
                    if (result.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"),
                                result.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"));
                    }
                    paymentHandler.sendMessage(message);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // obtainMessage(0, ...) sets what to 0, which PaymentInfoHandler never checks.
                    // This code-1 response then goes through handlePaymentResult the same way a
                    // server reply with that code would.
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread from PaymentInfoHandler, after that handler has checked
     * getActivity(). Every key below is required: a missing one throws JSONException before
     * startActivity, and the handler only prints it.
     */
    private void handlePaymentResult(ApiResponse result) throws JSONException {
        if (result.getCode() == AppUtils.STATUS_OK) {
            String amount = result.getData().getString("amount");
            String withdraw_amount = result.getData().getString("withdraw_amount");
            String card_amount = result.getData().getString("card_amount");
            String bonus_amount = result.getData().getString("bonus_amount");
            String investing_amount = result.getData().getString("investing_amount");
            String invest_id = result.getData().getString("invest_id");
            int is_coupon = result.getData().getInt("is_coupon");
            int coupon_id = result.getData().getInt("coupon_id");
            String coupon_text = result.getData().getString("coupon_text");
            String remain_amount = result.getData().getString("remain_amount");
            // For this reply the result_message field is forwarded to PaymentActivity as the
            // callback value, not shown to the user.
            String payment_callback = result.getMessage();

            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("amount", amount);
            bundle.putString("withdraw_amount", withdraw_amount);
            bundle.putString("card_amount", card_amount);
            bundle.putString("bonus_amount", bonus_amount);
            bundle.putString("investing_amount", investing_amount);
            bundle.putString("invest_id", invest_id);
            // id and ofc_id are fixed here to 0 and an empty string; only the reply fields vary
            // between calls.
            bundle.putInt("id", 0);
            bundle.putString("ofc_id", "");
            bundle.putInt("is_coupon", is_coupon);
            bundle.putInt("coupon_id", coupon_id);
            bundle.putString("coupon_text", coupon_text);
            bundle.putString("callback", payment_callback);
            /** 剩余投资金额：remain_amount */
            if (remain_amount.equals("0")) {
                // The check is a plain string comparison. Example: "0" gives index 0, while "0.00"
                // or "0.0" gives index 1.
                bundle.putInt("index", 0);
            } else {
                bundle.putInt("index", 1);
            }
            bundle.putString("remain_amount", remain_amount);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            handleResponse(result);
        }
    }

    /**
     * The host activity must be a MyProjectsActivity; this cast and the one in DeleteResultHandler
     * throw ClassCastException otherwise. The indicator shown here is hidden by
     * DeleteResultHandler when a reply arrives.
     */
    private void deleteProject(final String invest_id) {
        ((MyProjectsActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(InvestApi.deleteProject(invest_id));
                    Message message = new Message();
                    // Both keys are read for every result code; a missing key leads to the
                    // JSONException branch.
                    message.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"));
                    deleteHandler.sendMessage(message);
                } catch (IOException ex) {
                    // On failure no message is sent, so handleDeleteResult does not run and no
                    // toast appears. This unqualified hideLoading is the fragment's inherited
                    // method, called here from the worker thread.
                    hideLoading();
                    ex.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On success the list restarts at page 1. That reply clears and rebuilds the rows, so the
     * record is not removed from projects locally. Any other code goes to handleResponse.
     */
    private void handleDeleteResult(ApiResponse result) {
        if (result.getCode() == AppUtils.STATUS_OK) {
            currentPage = 1;
            loadPage(currentPage);
            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        } else {
            handleResponse(result);
        }
    }


    /**
     * Clamps currentPage first, then refetches only if a row button was clicked since the last
     * resume. On the first resume needRefresh is still false, so only the clamp runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentPage > pageCount) {//加载更多越过末页后，页码会大于pageCount
            // Example: pageCount 3 with currentPage 4 after a load-more past the end becomes 3, so
            // the refetch below targets the last real page.
            currentPage = pageCount;
        }
        if (!needRefresh) return;
        needRefresh = false;
        // A page-1 reply clears and rebuilds the whole list, so nothing is removed first.
        if (currentPage == 1) {
            loadPage(currentPage);
        } else {
            // With an empty list and currentPage above 1, nothing is removed and nothing is
            // fetched.
            if (projects.size() != 0) {
                // Removes every row from index (currentPage - 1) * 12 to the end, working from the
                // last row so the remaining indices don't shift. It then refetches currentPage,
                // whose rows are appended. Example: with 30 rows and currentPage 3 it removes
                // indices 29 down to 24, leaving 24 rows before page 3 is added back.
                for (int i = projects.size() - 1; i >= (currentPage - 1) * 12; i--) {
                    if (projects.get(i) != null) {
                        projects.remove(i);
                    }
                }
                // Redrawing before the fetch hides the removed rows while currentPage reloads.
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
     * Holder for one parsed record. handleListResult fills it through the setters and getView
     * reads it through the getters. Values keep the form of the reply: flags and codes as int;
     * names, amounts, rates, durations and times as strings.
     */
    class ProjectItem {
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
     * Renders projects with two row layouts chosen by project type, and binds each row's buttons
     * to onItemAction in the enclosing fragment. It stores the list it was given, so it reads the
     * fragment's projects directly and needs notifyDataSetChanged after each change.
     */
    class ProjectAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<ProjectItem> projects;
        public String extraText;
        /**
         * Shared scratch holder; getView reassigns it from the row's tag on every call.
         */
        ProjectViewHolder viewHolder = null;

        public ProjectAdapter(Context context, List<ProjectItem> projects) {
            // Only the application context is kept, so the adapter holds no reference to the
            // activity that created it.
            this.context = context.getApplicationContext();
            this.inflater = LayoutInflater.from(this.context);
            this.projects = projects;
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
            return position;
        }

        /**
         * Must equal the number of values getItemViewType returns (0 and 1), so ListView reuses a
         * convertView only for a row of the same layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Type 1 maps to the first layout; every other type, including unknown ones, maps to the
         * second.
         */
        @Override
        public int getItemViewType(int position) {
            //判断item类型：按项目类型选择布局
            if (projects.get(position).getProjectType() == 1)//普通布局
                return 0;
            else//咖喱来布局
                return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is null only when ListView has no recycled row of this view type. A
            // recycled row already carries the holder created here as its tag.
            if (convertView == null) {
                viewHolder = new ProjectViewHolder();
                switch (getItemViewType(position)) {
                    case 0:
                        convertView = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);
                        viewHolder.rightHintText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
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
                        // The second layout is searched with the first layout's ids for the hint,
                        // the buttons and their containers, so those views must exist under those
                        // ids in item_myproject_kalilai_layout.
                        convertView = inflater.inflate(R.layout.item_myproject_kalilai_layout, null);
                        viewHolder.rightHintText = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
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
            // Read back from the tag for both new and recycled rows, so the rest of getView works
            // the same either way.
            viewHolder = (ProjectViewHolder) convertView.getTag();

            // project_property 1 to 8 selects a one-character badge.
            switch (projects.get(position).getProjectProperty()) {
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

            // project_category 1 to 15 selects a label and its background drawable; any other
            // value blanks the label.
            switch (projects.get(position).getProjectCategory()) {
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

            /* 提示文字默认隐藏 */
            viewHolder.rightHintText.setVisibility(View.GONE);

            viewHolder.nameText.setText(projects.get(position).getProjectName());
            viewHolder.rateText.setText(projects.get(position).getProjectRate());
            viewHolder.amountText.setText(projects.get(position).getInvestAmount());
            viewHolder.durationText.setText(projects.get(position).getProjectDuration());
            viewHolder.investTimeText.setText(projects.get(position).getInvestTime());
            viewHolder.resultText.setText(projects.get(position).getInvestResult());

            // Copied into final locals so the click listeners below keep this row's values, not
            // those of a later row shown in the same recycled view.
            final int investAction = projects.get(position).getInvestAction();
            final String investId = projects.get(position).getInvestId();
            final int projectType = projects.get(position).getProjectType();

            // invest_action picks the buttons. Cases that make leftLayout visible show two
            // buttons; the rest hide it and keep only the right one. Every case sets the hint's
            // visibility, and only case 12 shows it.
            switch (projects.get(position).getInvestAction()) {
                case 15:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("项目完成");
                    viewHolder.rightButton.setText("部分出让");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 16:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("项目完成");
                    viewHolder.rightButton.setText("出让成功");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 6:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("审核中");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 7:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("项目出让");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 9:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("出让中");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;

                case 12:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("出让成功");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    // Example: invest_no_exchange_amount "500" shows "500元不可出让".
                    viewHolder.rightHintText.setText(projects.get(position).getInvestNoExchangeAmount() + "元不可出让");
                    viewHolder.rightHintText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.leftButton.setText("出借成功");
                    viewHolder.rightButton.setText("立即分享");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                // Action 1 is the one onItemAction turns into a payment-preview request.
                case 1:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.rightButton.setText("立即支付");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 0:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    viewHolder.rightButton.setText("查看详情");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case -1:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_warning_red);
                    viewHolder.rightButton.setText("风险预警");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_LIGHT_GRAY);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case -2:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setText("展期中");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                // Action 5 is the one onItemAction turns into a delete request.
                case 5:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.rightButton.setText("删除记录");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 3:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.rightButton.setText("融资复核");
                    // Project type 3 only changes the wording; the action value passed to
                    // onItemAction stays 3.
                    if (projectType == 3) {
                        viewHolder.rightButton.setText("众筹复核");
                    }
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 4:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setText("融资成功");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 17:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    viewHolder.rightButton.setText("逾期处理，部分还款");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 13:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    viewHolder.rightButton.setText("逾期处理");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 21:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.leftButton.setText("部分回购/运回");
                    viewHolder.rightButton.setText("出让中");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 22:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("部分回购/运回");
                    viewHolder.rightButton.setText("部分出让");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 23:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("部分回购/运回");
                    viewHolder.rightButton.setText("出让成功");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 18:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.rightButton.setText("回购/运回中");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 19:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setText("回购/运回完成");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 20:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.leftButton.setText("部分回购/运回");
                    viewHolder.rightButton.setText("项目出让");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 10:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("部分出让");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 11:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("出让成功");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 14:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setText("项目完成");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
                case 8:
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    viewHolder.leftButton.setText("融资成功");
                    viewHolder.rightButton.setText("暂停交易");
                    viewHolder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    viewHolder.rightHintText.setVisibility(View.GONE);
                    break;
            }
            // Listeners are replaced on every bind, so a recycled row never keeps the previous
            // row's action.
            viewHolder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemAction(investAction, investId, projectType);
                }
            });
            viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemAction(investAction, investId, projectType);
                }
            });
            return convertView;
        }

        /**
         * Holds one row's looked-up views, so getView skips findViewById when it reuses a row.
         */
        public final class ProjectViewHolder {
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
            public TextView rightHintText;
            public RelativeLayout leftLayout;
            public RelativeLayout rightLayout;
        }
    }

    /**
     * Being static, this handler holds no implicit reference to the fragment. A reply that arrives
     * after the fragment has been collected is dropped.
     */
    static class ProjectListHandler extends Handler {

        WeakReference<MyProjectsAllFragment> fragmentRef;

        ProjectListHandler(MyProjectsAllFragment reference) {
            fragmentRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsAllFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // A JSONException from the parse loop still redraws the rows parsed so far and stops
            // the pull indicator, so the list does not stay stuck in its refreshing state.
            try {
                fragment.handleListResult((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Drops the reply when the fragment has no activity, because handlePaymentResult builds its
     * Intent from getActivity().
     */
    static class PaymentInfoHandler extends Handler {

        WeakReference<MyProjectsAllFragment> fragmentRef;

        PaymentInfoHandler(MyProjectsAllFragment reference) {
            fragmentRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsAllFragment fragment = fragmentRef.get();
            // A collected fragment and a detached one are treated the same: the reply is ignored.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                fragment.handlePaymentResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                // A malformed preview is only printed; the user gets no payment screen and no
                // message.
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs an attached activity, because it calls hideLoading on the host activity and
     * handleDeleteResult may show a toast with it. The indicator is hidden before the result is
     * handled, so it goes away whether the delete succeeded or not.
     */
    static class DeleteResultHandler extends Handler {

        WeakReference<MyProjectsAllFragment> fragmentRef;

        DeleteResultHandler(MyProjectsAllFragment reference) {
            fragmentRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsAllFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyProjectsActivity) fragment.getActivity()).hideLoading();
            fragment.handleDeleteResult((ApiResponse) msg.obj);
        }
    }

}
