/*
 * Shows a paged, pull-to-refresh list of the user's investment records and the buttons that act on
 * each record. Each page is fetched on a worker thread and handed to LoadHandler on the main
 * thread. handleProjects then fills projectItems, the same list ProjectAdapter draws from, and
 * ends the list's refresh state. Row buttons send a record's action code to handleItemAction,
 * which either deletes the record (reported back through ResultHandler) or opens a detail screen.
 * The needsRefresh flag makes onResume reload the current page after any button press. currentPage
 * and pageCount are shared by load-more, load failures, delete results and onResume, and all of
 * them change only on the main thread.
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
 * 已完成（已出借）项目列表
 */
public class MyProjectsProjectDoneFragment extends BaseFragment {

    /**
     * Tag for the Log.e call in loadPage, which logs every raw page response.
     */
    private String logTag="ProjectDoneFragment";//log标签

    private final int unsetValue = 0;
    /**
     * Pages are numbered from 1. A refresh, a successful delete and onResume all go back to this
     * page, and handleProjects clears the list only when this page arrives.
     */
    private final int firstPage = 1;//第一页默认值

    //其他变量
    private LoadHandler loadHandler;//获取项目列表结果处理
    /**
     * Receives delete results. It hides the host activity's loading indicator before
     * handleDeleteResult runs.
     */
    private ResultHandler resultHandler;//其他结果处理
    /**
     * Created in setupList over projectItems. It holds the same list object, so handleProjects
     * only has to edit projectItems and call notifyDataSetChanged.
     */
    private ProjectAdapter adapter;
    //数据变量
    //分页变量
    private int currentPage = firstPage;//当前页变量
    /**
     * Starts at 1 and is replaced by result_page_count on every successful load. onLoadMore and
     * onResume compare currentPage with it.
     */
    private int pageCount = firstPage;//总页数变量
    //列表变量
    private PullListView listView;//项目列表控件
    /**
     * Built by appending pages in order: page 1 replaces the contents, and later pages are added
     * to the end. onResume trims it on the basis that each page holds 12 rows.
     */
    private ArrayList<ProjectItem> projectItems;//项目列表
    /**
     * Scratch reference that handleProjects reuses for each row it builds. It holds only the last
     * row added.
     */
    private ProjectItem currentItem;//当前项
    //无纪录变量
    private LinearLayout emptyLayout;//无纪录布局
    /**
     * Its click listener is set only when a page comes back with STATUS_NOT_FOUND.
     */
    private TextView jumpButton;//返回首页
    private TextView emptyText;//空记录提示
    /**
     * Set by every row button press through handleItemAction. Cleared in onResume once the reload
     * it triggers has started.
     */
    private Boolean needsRefresh = false;//从项目详情返回是否需要刷新列表

    /**
     * The handlers are created here, on the main thread, so the messages they get are handled on
     * the main looper. They must exist before setupList, because setupList starts the first load,
     * which posts to loadHandler.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container adds it.
        View view = inflater.inflate(R.layout.fra_myprojects_layout, container,false);
        //初始化处理对象
        loadHandler = new LoadHandler(this);
        resultHandler = new ResultHandler(this);
        //加载已完成（已出借）列表
        bindViews(view);
        setupList();
        return view;
    }

    /**
     * 注册控件
     */
    private void bindViews(View view) {
        listView = (PullListView) view.findViewById(R.id.act_myprojects_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) view.findViewById(R.id.nomessage_jump);
        emptyText = (TextView) view.findViewById(R.id.act_myprojects_norecord);
    }

    /**
     * 设置列表
     * 加载已出借列表
     * 设置列表适配器
     */
    private void setupList() {
        //加载第一页
        loadPage(currentPage);
        //设置适配器
        projectItems = new ArrayList<ProjectItem>();//实例化列表
        // loadPage has already started its thread, but its result is queued on the main looper.
        // That result can only be handled after this method returns, so projectItems and adapter
        // always exist by the time handleProjects runs.
        adapter = new ProjectAdapter(getActivity(), projectItems);//实例化列表适配器
        listView.setAdapter(adapter);//设置适配器
        // Both callbacks end with a load or with onRefreshComplete, so the list never stays in its
        // refresh state.
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {//刷新函数
            @Override
            public void onRefresh() {//刷新操作
                // A pull-down always asks for page 1. handleProjects then clears the list before
                // adding rows, so the old rows are replaced rather than duplicated.
                currentPage = firstPage;
                loadPage(currentPage);
            }

            @Override
            public void onLoadMore() {//加载更多
                // currentPage is incremented before the check and is not rolled back on the
                // no-more branch. With pageCount 2 and currentPage 2, it becomes 3, the toast
                // shows, and onResume later clamps it back to 2.
                currentPage++;
                if (currentPage <= pageCount) {//满足加载更多条件
                    loadPage(currentPage);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * 加载第n页
     *
     * @param pageNo 第几页
     */
    private void loadPage(final int pageNo) {
        //获取列表
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request runs on a worker thread and asks for page pageNo of the projects
                    // with tag 5. Its result reaches the UI only through loadHandler.
                    JSONObject object = new JSONObject(InvestApi.fetchProjects(pageNo, 5));
                    // Logs the whole response at error level, on every call.
                    Log.e(logTag, object.toString());
                    Message message = new Message();
                    // arg1 carries the requested page so handleProjects knows whether to clear the
                    // list (page 1) or append.
                    message.arg1 = pageNo;
                    // On success the ApiResponse carries the row array and the page count. Any
                    // other code carries result_message instead, which handleProjects passes to
                    // handleResponse.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(
                                object.getInt("result_code"),
                                object.getJSONArray("result_list"),
                                object.getInt("result_page_count")
                        );
                    } else {
                        // A response with a non-OK code and no result_message throws JSONException
                        // here and ends in postLoadFailed instead.
                        message.obj = new ApiResponse(
                                object.getInt("result_code"),
                                object.getString("result_message")
                        );
                    }
                    // The result is posted to the main thread, because handleProjects touches
                    // views and the adapter. When the request or parsing throws, postLoadFailed
                    // ends the refresh.
                    loadHandler.sendMessage(message);
                } catch (IOException e) {
                    // In both catch blocks no message is sent, so handleProjects does not run.
                    // postLoadFailed is the only thing that updates the UI.
                    e.printStackTrace();
                    postLoadFailed(pageNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoadFailed(pageNo);
                }
            }
        });
        thread.start();
    }

    /**
     * Posted through loadHandler so it runs on the main thread, in order with page results. It
     * ends the refresh and undoes the page increment made by onLoadMore.
     */
    private void postLoadFailed(final int page) {
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                // Only a failed page after the first is rolled back, and only if no later request
                // has moved currentPage. If page 3 fails while currentPage is 3, currentPage
                // becomes 2, and the next load-more asks for page 3 again. A failed page 1 leaves
                // currentPage at 1.
                if (page > 1 && currentPage == page) currentPage = page - 1;
            }
        });
    }

    /**
     * 处理项目列表结果
     * ApiResponse response:返回结果
     * int pageNo:第几页
     */
    private void handleProjects(ApiResponse response, int pageNo) throws JSONException {
        // Success is decided by comparing with AppUtils.STATUS_OK; handleDeleteResult compares its
        // code with 0 instead.
        if (response.getCode() == AppUtils.STATUS_OK) {//项目列表获取成功
            // A successful load hides the empty view even if an earlier NOT_FOUND showed it.
            emptyLayout.setVisibility(View.GONE);//隐藏无记录界面
            // The page count comes from every successful page, so a server-side change in total
            // pages takes effect on the next load.
            pageCount = response.getPage();//获取页数
            if (pageNo == firstPage) {
                // Only page 1 clears. Later pages append to what is already shown, so pages must
                // arrive in order to keep rows in server order.
                projectItems.clear();
            }
            // Every row must carry all twelve keys read below. A missing or mistyped key throws
            // out of this loop; rows added before it stay in projectItems, and LoadHandler's
            // catch calls notifyDataSetChanged.
            for (int i = 0; i < response.getList().length(); i++) {//将项目加入列表中
                // Each row is a fresh object, so the adapter never sees one row change under it.
                // Number fields are read with getInt and text fields with getString.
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
                currentItem.setInvestAction(response.getList().getJSONObject(i).getInt("invest_action"));//项目状态标志
                currentItem.setNoExchangeAmount(response.getList().getJSONObject(i).getString("invest_no_exchange_amount"));//不可出让金额
                projectItems.add(currentItem);
            }
            // The adapter is notified only after the whole page is added, so the list redraws once
            // per page.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {//无记录
            // The empty view shows for any page that returns STATUS_NOT_FOUND. On a page after the
            // first, the rows already loaded stay in the list behind it.
            emptyLayout.setVisibility(View.VISIBLE);//显示无记录界面
            if (pageNo == firstPage) {
                projectItems.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            // The listener is replaced each time an empty result arrives. Replacing it again just
            // swaps one identical listener for another.
            jumpButton.setOnClickListener(new View.OnClickListener() {//返回首页
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), IndexActivity.class);
                    Bundle bundle = new Bundle();
                    // Opens IndexActivity with "index" set to 1 and finishes the host activity, so
                    // the back key does not return to this list.
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else {//其他显示错误信息
            // Any other code leaves the list as it was, ends the refresh, and passes the response
            // to handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * 项目状态标志对应的操作
     *
     * @param action 项目标志
     */
    private void handleItemAction(int action, String investId, int projectType) {
        // Set before the switch, so even action 1, which does nothing, makes the next onResume
        // reload the current page.
        needsRefresh = true;
        switch (action) {
            // Action 1 is the row labelled "立即支付" in getView, and a press on it does nothing here.
            case 1://无操作
                break;
            // Action 5 is the row labelled "删除记录". It deletes at once, with no confirmation step
            // in this code.
            case 5://删除记录
                deleteProject(investId);
                break;
            // Every other action opens MyProjectInformationActivity with the row's invest_id, but
            // only for rows with projectType 1. For other types the press only sets needsRefresh.
            default:
                if (projectType == 1)//普通项目，值为1
                {
                    Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("invest_id", investId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }//end switch(action)
    }

    /**
     * 删除项目
     *
     * @param investId 项目编号
     */
    private void deleteProject(final String investId) {//删除项目
        ((MyProjectsActivity) getActivity()).showLoading();
        // The delete runs off the main thread. Its result goes to resultHandler, which hides the
        // loading indicator that was shown just before this thread started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success and failure are both wrapped with code and result_message. A
                    // response without result_message throws here and falls into the JSONException
                    // branch.
                    JSONObject object = new JSONObject(InvestApi.deleteProject(investId));
                    Message message = new Message();
                    message.obj = new ApiResponse(
                            object.getInt("result_code"),
                            object.getString("result_message")
                    );
                    // After a successful send, the indicator is hidden only when ResultHandler
                    // handles the message.
                    resultHandler.sendMessage(message);
                } catch (IOException e) {
                    // When the request or parsing fails, no message is sent, so handleDeleteResult
                    // never runs and the list is not reloaded.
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
     * 处理删除结果
     *
     * @param response 删除结果
     */
    private void handleDeleteResult(ApiResponse response) {
        // After a delete, the list reloads from page 1, because removing a record shifts every
        // later row across page boundaries.
        if (response.getCode() == AppUtils.STATUS_OK) {
            // handleProjects clears the list when page 1 arrives, so the deleted row disappears
            // then rather than now.
            currentPage = firstPage;//从第一条开始
            loadPage(currentPage);
            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        } else {
            handleResponse(response);
        }
    }

    /**
     * Runs on every resume, including the first one after onCreateView. On that first pass
     * needsRefresh is false, so only the clamp takes effect.
     */
    @Override
    public void onResume() {
        super.onResume();
        //点击项目按钮后返回时刷新当前页
        if (currentPage > pageCount) {
            // Undoes the overshoot that onLoadMore leaves once it passes the last page, so a
            // reload asks for a page that exists.
            currentPage = pageCount;
        }
        // Without a button press since the last resume, the list is left as it is.
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        // On page 1, handleProjects clears and refills the whole list.
        if (currentPage == firstPage) {
            loadPage(currentPage);
        } else if (projectItems.size() != 0) {
            // Removes the rows of the current page and any after it, so reloading the page appends
            // fresh rows in their place. With currentPage 3 and 30 rows, indices 29 down to 24 are
            // removed, leaving 24, and page 3 is fetched again. If the list is empty while
            // currentPage is above 1, nothing is reloaded.
            for (int i = projectItems.size() - 1;
                 i >= (currentPage - 1) * 12; i--) {
                if (projectItems.get(i) != null)
                    projectItems.remove(i);
            }
            // The adapter is told about the removal right away, so the list never shows rows that
            // projectItems no longer holds.
            adapter.notifyDataSetChanged();
            loadPage(currentPage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 项目实体
     */
    class ProjectItem {
        /**
         * 1 selects the ordinary row layout and makes the detail screen reachable. Any other value
         * uses the second layout, and rows of that kind open nothing.
         */
        public int projectType;//项目类型，1为普通项目,其他为卡莱莱项目
        public String investId;//出借编号
        public String projectName;//项目名称
        public int projectProperty;//项目性质
        public int projectCategory;//项目二级类别
        public String projectRate;//项目利率
        public String projectDuration;//项目期限
        public String investAmount;//出借金额
        public String investTime;//出借时间
        public String investResult;//出借结果
        /**
         * Chooses the button labels, colours and the action taken on click. getView handles values
         * 0 to 23.
         */
        public int investAction;//出借操作状态标志
        /**
         * Shown only for actions 6 and 12, with "元不可出让" appended to it.
         */
        private String noExchangeAmount;//不可出让的金额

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
     * 项目列表适配器
     */
    class ProjectAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context appContext;
        private List<ProjectItem> items;
        /**
         * One holder reference is shared by the whole adapter. getView reassigns it from the
         * view's tag on each call, so it holds only the row being bound.
         */
        ViewHolder holder = null;
        public String label;

        /**
         * 构造函数
         *
         * @param context:上下文
         * @param items:列表项
         */
        public ProjectAdapter(Context context, List<ProjectItem> items) {
            // The application context is stored, so the inflater does not hold on to the activity.
            this.appContext = context.getApplicationContext();
            this.inflater = LayoutInflater.from(this.appContext);
            // Keeps the list it was given, not a copy, which is why the fragment's edits to
            // projectItems show up here after notifyDataSetChanged.
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so ids shift whenever rows are removed or a refresh replaces
            // the list.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, so the list recycles ordinary rows only into ordinary rows and others
            // only into the second layout. getItemViewType must return only 0 or 1 to match.
            return 2;
        }

        /**
         * projectType 1 gives view type 0 (ordinary layout). Any other value gives type 1.
         */
        @Override
        public int getItemViewType(int position) {
            //判断项目类型
            return items.get(position).getProjectType() == 1 ?
                    0 : 1;
        }

        /**
         * Views are recycled, so every field set here must be set again for each row. Cases that
         * set nothing leave whatever the recycled view last showed.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                holder = new ViewHolder();
                switch (getItemViewType(i)) {
                    case 0://普通项目
                        view = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);
                        //标识
                        holder.rightTipText = (TextView) view.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyText = (TextView) view.findViewById(R.id.item_myproject_ordinary_project_property);
                        holder.categoryText = (TextView) view.findViewById(R.id.item_myproject_ordinary_project_category);
                        holder.nameText = (TextView) view.findViewById(R.id.item_myproject_ordinary_project_name);
                        holder.rateText = (TextView) view.findViewById(R.id.item_myproject_ordinary_project_rate);
                        holder.amountText = (TextView) view.findViewById(R.id.item_myproject_ordinary_invest_amount);
                        holder.durationText = (TextView) view.findViewById(R.id.item_myproject_ordinary_project_duration);
                        holder.timeText = (TextView) view.findViewById(R.id.item_myproject_ordinary_invest_time);
                        holder.resultText = (TextView) view.findViewById(R.id.item_myproject_ordinary_invest_result);
                        //按钮
                        holder.leftButton = (TextView) view.findViewById(R.id.item_myproject_ordinary_btn_left);
                        holder.rightButton = (TextView) view.findViewById(R.id.item_myproject_ordinary_btn_right);
                        //按钮布局
                        holder.leftLayout = (RelativeLayout) view.findViewById(R.id.item_myproject_ordinary_left_rl);
                        holder.rightLayout = (RelativeLayout) view.findViewById(R.id.item_myproject_ordinary_right_rl);
                        view.setTag(holder);
                        break;
                    case 1://卡莱莱项目
                        view = inflater.inflate(R.layout.item_myproject_kalilai_layout, null);
                        //标识
                        holder.rightTipText = (TextView) view.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyText = (TextView) view.findViewById(R.id.item_myproject_kalilai_project_property);
                        holder.categoryText = (TextView) view.findViewById(R.id.item_myproject_kalilai_project_category);
                        holder.nameText = (TextView) view.findViewById(R.id.item_myproject_kalilai_project_name);
                        holder.rateText = (TextView) view.findViewById(R.id.item_myproject_kalilai_project_rate);
                        holder.amountText = (TextView) view.findViewById(R.id.item_myproject_kalilai_invest_amount);
                        holder.durationText = (TextView) view.findViewById(R.id.item_myproject_kalilai_project_duration);
                        holder.timeText = (TextView) view.findViewById(R.id.item_myproject_kalilai_invest_time);
                        holder.resultText = (TextView) view.findViewById(R.id.item_myproject_kalilai_invest_result);
                        //按钮
                        holder.leftButton = (TextView) view.findViewById(R.id.item_myproject_ordinary_btn_left);
                        holder.rightButton = (TextView) view.findViewById(R.id.item_myproject_ordinary_btn_right);
                        //按钮布局
                        holder.leftLayout = (RelativeLayout) view.findViewById(R.id.item_myproject_ordinary_left_rl);
                        holder.rightLayout = (RelativeLayout) view.findViewById(R.id.item_myproject_ordinary_right_rl);
                        view.setTag(holder);
                        break;
                }
            }
            holder = (ViewHolder) view.getTag();
            //项目性质
            switch (items.get(i).getProjectProperty()) {
                // Codes 1 to 8 each set a one-character marker. There is no default, so any other
                // code keeps the text of the recycled view.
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
            /**
             * 项目二级分类
             */
            switch (items.get(i).getProjectCategory()) {
                // Codes 1 to 15 set both a label and a background drawable. The default clears
                // only the text, so a recycled view keeps its previous background.
                case 1:
                    holder.categoryText.setText("乐农业");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_geoponics);
                    break;
                case 2:
                    holder.categoryText.setText("乐建材");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_building);
                    break;
                case 3:
                    holder.categoryText.setText("乐文创");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_winchance);
                    break;
                case 4:
                    holder.categoryText.setText("乐房产");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_house);
                    break;
                case 5:
                    holder.categoryText.setText("乐能源");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_energy);
                    break;
                case 6:
                    holder.categoryText.setText("乐餐饮");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_food);
                    break;
                case 7:
                    holder.categoryText.setText("乐金融");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_banking);
                    break;
                case 8:
                    holder.categoryText.setText("乐商业");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_business);
                    break;
                case 9:
                    holder.categoryText.setText("乐保理");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_factoring);
                    break;
                case 10:
                    holder.categoryText.setText("乐众筹");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_allchips);
                    break;
                case 11:
                    holder.categoryText.setText("乐工贸");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_industryandtrade);
                    break;
                case 12:
                    holder.categoryText.setText("乐融租");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_financial_lease);
                    break;
                case 13:
                    holder.categoryText.setText("新乐贷");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_credit);
                    break;
                case 14:
                    holder.categoryText.setText("乐消费");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_consumption);
                    break;
                case 15:
                    holder.categoryText.setText("乐汽车");//显示分类名称
                    holder.categoryText.setBackgroundResource(R.drawable.item_textview_car);
                    break;
                default:
                    holder.categoryText.setText("");//显示分类名称
                    break;
            }
            // The tip is hidden first, and only actions 6 and 12 show it again, so a reused view
            // never carries a tip from another row.
            holder.rightTipText.setVisibility(View.GONE);//隐藏不可出让标识
            holder.nameText.setText(items.get(i).getProjectName());
            holder.rateText.setText(items.get(i).getProjectRate());
            holder.amountText.setText(items.get(i).getInvestAmount());
            holder.durationText.setText(items.get(i).getProjectDuration());
            holder.timeText.setText(items.get(i).getInvestTime());
            holder.resultText.setText(items.get(i).getInvestResult());
            // These values are copied into final locals so the click listeners below keep this
            // row's values. The view may later be reused for another position.
            final int action = items.get(i).getInvestAction();//项目状态标志
            final String investId = items.get(i).getInvestId();//交易编号
            final int type = items.get(i).getProjectType();//项目类型，1为普通项目,其他为卡莱莱项目
            //行为
            switch (items.get(i).getInvestAction()) {
                // Each case sets leftLayout visibility, so a reused view does not keep the left
                // button from another row. An action outside 0 to 23 changes neither the buttons
                // nor the result colour.
                case 0:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);//背景
                    holder.rightButton.setText("查看详情");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.rightButton.setText("立即支付");
                    holder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.leftButton.setText("出借成功");
                    holder.rightButton.setText("立即分享");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.rightButton.setText("融资复核");
                    // Action 3 keeps the "融资复核" label unless projectType is 3, in which case it
                    // reads "众筹复核".
                    if (type == 3)
                        holder.rightButton.setText("众筹复核");
                    holder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setText("融资成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                // This is the only action that handleItemAction turns into a delete request.
                case 5:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);//背景
                    holder.rightButton.setText("删除记录");
                    holder.resultText.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setText("融资成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    // Actions 6 and 12 show the non-transferable amount from
                    // invest_no_exchange_amount next to the right button.
                    holder.rightTipText.setText(items.get(i).getNoExchangeAmount() + "元不可出让");
                    holder.rightTipText.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("项目出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 8:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);//背景
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("暂停交易");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("出让中");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 10:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("部分出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 11:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 12:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("融资成功");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setText(items.get(i).getNoExchangeAmount() + "元不可出让");
                    holder.rightTipText.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);//背景
                    holder.rightButton.setText("逾期处理");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 14:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setText("项目完成");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 15:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("部分出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 16:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 17:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);//背景
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 18:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.rightButton.setText("回购/运回中");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 19:
                    holder.leftLayout.setVisibility(View.GONE);//隐藏左边按钮
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setText("回购/运回完成");
                    holder.resultText.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 20:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("项目出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 21:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);//背景
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让中");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 22:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("部分出让");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
                case 23:
                    holder.leftLayout.setVisibility(View.VISIBLE);//显示左边按钮
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);//背景
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让成功");
                    holder.resultText.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTipText.setVisibility(View.GONE);
                    break;
            }
            //按钮点击事件
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleItemAction(action, investId, type);
                }
            });
            // The left and right buttons get the same handler, so either one, whenever it is
            // visible, performs the row's action. New listeners are set on every bind, replacing
            // those of the row the view showed before.
            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleItemAction(action, investId, type);
                }
            });

            // The returned view is the one that was recycled or inflated, with its holder still
            // attached as the tag.
            return view;
        }

        /**
         * ViewHolder对象
         */
        public final class ViewHolder {
            /**
             * References to the row's views, filled once per inflated view, so rebinding a row
             * does not need findViewById.
             */
            public TextView propertyText;//项目性质
            public TextView categoryText;//项目分类
            public TextView nameText;//项目名称
            public TextView rateText;//项目利率
            public TextView amountText;//出借金额
            public TextView durationText;//出借期限
            public TextView timeText;//出借时间
            public TextView resultText;//出借结果
            public TextView leftButton;//左边按钮
            public TextView rightButton;//右边按钮
            public TextView rightTipText;//右边按钮标识
            public RelativeLayout leftLayout;//左边按钮布局
            public RelativeLayout rightLayout;//右边按钮布局
        }
    }

    /**
     * 项目列表获取结果处理
     */
    static class LoadHandler extends Handler {
        /**
         * A weak reference, so a message still queued does not keep the fragment alive. Once the
         * fragment is collected, results are dropped.
         */
        WeakReference<MyProjectsProjectDoneFragment> fragmentRef;

        LoadHandler(MyProjectsProjectDoneFragment productDoneFragment) {
            this.fragmentRef = new WeakReference<MyProjectsProjectDoneFragment>(productDoneFragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MyProjectsProjectDoneFragment fragment = fragmentRef.get();
            // Results that arrive after the fragment has been collected are ignored.
            if (fragment == null) {
                return;
            }
            // arg1 is the page number set in loadPage, so page 1 clears the list and later pages
            // append.
            try {
                fragment.handleProjects((ApiResponse) message.obj, message.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing or mistyped key ends parsing partway through. The rows parsed so far
                // are shown and the refresh ends, while the rest of that page is lost.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * 其他结果处理
     */
    static class ResultHandler extends Handler {
        /**
         * A weak reference, so a pending delete result does not keep the fragment alive.
         */
        WeakReference<MyProjectsProjectDoneFragment> fragmentRef;

        ResultHandler(MyProjectsProjectDoneFragment productDoneFragment) {
            this.fragmentRef = new WeakReference<MyProjectsProjectDoneFragment>(productDoneFragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MyProjectsProjectDoneFragment fragment = fragmentRef.get();
            // Also checks that the fragment is still attached, because the next line casts its
            // activity to MyProjectsActivity to hide the loading indicator.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyProjectsActivity)fragment.getActivity()).hideLoading();
            // Runs only after the loading indicator is hidden. On success it reloads page 1.
            fragment.handleDeleteResult((ApiResponse) message.obj);
        }
    }
}
