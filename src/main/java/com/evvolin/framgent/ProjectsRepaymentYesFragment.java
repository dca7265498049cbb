/*
 * Shows a paged, pull-to-refresh list of the entries returned by InvestApi.fetchRepayments, with a
 * header of totals. loadPage shows the host's loading view and fetches one page on a worker
 * thread. The ApiResponse, tagged with its page number, is sent through the static refreshHandler,
 * whose handleMessage calls renderResult on the main thread; IOException or JSONException goes
 * through postLoadFailed. renderResult clears items on page 1 and appends otherwise, and
 * RepaymentAdapter shares that list. pageIndex and pageCount decide whether load-more issues
 * another fetch.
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
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyProjectsRepaymentActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 已收款Fragment
 */
public class ProjectsRepaymentYesFragment extends BaseFragment {

    /**
     * Tag for the Log.e call that prints each raw response.
     */
    private String logTag = "ProjectsRepaymentYesFragment";
    private PullListView listView;
    private RepaymentAdapter adapter;
    /**
     * Shared by reference with the adapter; every change in renderResult is followed by
     * notifyDataSetChanged so the list view picks it up.
     */
    private ArrayList<ProjectsRepaymentYesFragment.RepaymentItem> items;
    private LinearLayout emptyLayout;
    private TextView jumpView;

    private TextView totalText;
    /**
     * Reused slot in the renderResult loop; a fresh RepaymentItem is created each pass, so no
     * object is added twice.
     */
    private ProjectsRepaymentYesFragment.RepaymentItem currentItem;

    // 静态Handler,使用 弱引用WeakReference 避免内存泄漏
    private static ProjectsRepaymentYesFragment.RefreshHandler refreshHandler;

    // 页码与总页数
    private int pageIndex = 1;
    /**
     * Updated from result_page_count on each OK reply; while it is 1, load-more stops after page
     * 1.
     */
    private int pageCount = 1;

    // Fragment views
    private void bindViews(View fragmentView) {
        // The layout must contain all four ids; the views are used later without null checks.
        totalText = (TextView) fragmentView.findViewById(R.id.fra_projects_repayment_yes_all);

        listView = (PullListView) fragmentView.findViewById(R.id.fra_projects_repayment_yes_lv);

        emptyLayout = (LinearLayout) fragmentView.findViewById(R.id.nomessage_list_bg);
        jumpView = (TextView) fragmentView.findViewById(R.id.nomessage_jump);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false since the fragment manager attaches the returned view to
        // container.
        View fragmentView = inflater.inflate(R.layout.fra_projects_repayment_yes_layout, container, false);

        // refreshHandler is a static field, so one handler serves every instance. Each
        // onCreateView replaces it, and worker threads read it only when sending, so a reply goes
        // to the fragment that created the newest handler. It must be set before initList starts
        // the first fetch.
        refreshHandler = new ProjectsRepaymentYesFragment.RefreshHandler(this);

        // The same instance can create its view more than once, so paging restarts from page 1
        // each time.
        this.pageIndex = 1;

        bindViews(fragmentView);

        // List View
        initList();

        return fragmentView;
    }

    // 列表初始化
    private void initList() {
        items = new ArrayList<ProjectsRepaymentYesFragment.RepaymentItem>();
        // The fetch starts before adapter exists. Its reply is handled on the main thread only
        // after this call returns, so adapter is assigned first.
        loadPage(pageIndex);
        adapter = new ProjectsRepaymentYesFragment.RepaymentAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh fetches page 1, which renderResult treats as a full replacement of
                // items.
                pageIndex = 1;
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Advance first, then compare. With pageCount 2 and pageIndex 2, the index becomes
                // 3 and exceeds the count, so no request is made, a toast appears and the pull
                // indicator closes.
                pageIndex = pageIndex + 1;
                if (pageIndex <= pageCount) {
                    loadPage(pageIndex);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * 分页数据获取
     */
    private void loadPage(final int index) {
        // 调出加载页面
        ((MyProjectsRepaymentActivity) getActivity()).showLoading();
        /**
         * 线程中操作
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, so it runs off the main thread. The host must be
                    // MyProjectsRepaymentActivity because of the casts. The catch blocks call
                    // postLoadFailed.
                    JSONObject resultJson = new JSONObject(
                            InvestApi.fetchRepayments(index));
                    Log.e(logTag, resultJson.toString());
                    final Message msg = new Message();
                    msg.arg1 = index; // 为1 为刷新
                    // Paging fields are read only for an OK code; any other code builds a
                    // code-only response, so those keys are not required.
                    if (resultJson.getInt("result_code") == AppUtils.STATUS_OK) {
                        ApiResponse response = new ApiResponse(
                                resultJson.getInt("result_code"),
                                resultJson.getJSONObject("result_object"),
                                resultJson.getJSONArray("result_list"),
                                resultJson.getInt("result_page_count")
                        );
                        msg.obj = response;
                    } else {
                        msg.obj = new ApiResponse(
                                resultJson.getInt("result_code")
                        );
                    }
                    // The message goes to the main-thread looper the handler was built on, which
                    // keeps all view updates off this worker.
                    refreshHandler.sendMessage(msg);
                } catch (IOException e) {
                    postLoadFailed(index);
                    e.printStackTrace();

                } catch (JSONException e) {
                    postLoadFailed(index);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts through the static handler so the cleanup runs on the main thread; it calls
     * hideLoading, ends the pull state and may undo a load-more step.
     */
    private void postLoadFailed(final int page) {
        refreshHandler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                // Only a load-more page still current is rolled back. A failed page 3 with
                // pageIndex 3 sets pageIndex to 2, so the next pull retries page 3; if a refresh
                // already reset pageIndex to 1, it stays 1.
                if (page > 1 && pageIndex == page) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    /**
     * 数据获取成功后渲染UI
     *
     * @param response
     */
    private void renderResult(ApiResponse response, int index) throws JSONException {
        // The header is built first from result_object's total_count, total_capital and
        // total_interest; a missing key throws before the empty view is hidden or items change.
        if (response.getCode() == AppUtils.STATUS_OK) {
            // 总计
            totalText.setText("合计：" + response.getData().getString("total_count") + "    "
                    + "本金：" + response.getData().getString("total_capital") + "    "
                    + "利息：" + response.getData().getString("total_interest")
                    + "    （不含非保本浮动收益型项目）");
            emptyLayout.setVisibility(View.GONE);
            // 分页
            pageCount = response.getPage();
            // Page 1 clears the old rows; any higher page is appended after them.
            if (index == 1) {
                items.clear();
            }
            // Five string fields per row. A missing one throws from getString, leaving the rows
            // already added in items and skipping the notify below; RefreshHandler's catch then
            // notifies and ends the refresh.
            for (int i = 0; i < response.getList().length(); i++) {
                currentItem = new ProjectsRepaymentYesFragment.RepaymentItem();
                currentItem.setProjectName(response.getList().getJSONObject(i).getString("project_name")); // 投资项目名称
                currentItem.setRepayTime(response.getList().getJSONObject(i).getString("repay_time")); // 回款日期
                currentItem.setPrincipal(response.getList().getJSONObject(i).getString("principal")); // 回款金额
                currentItem.setCapital(response.getList().getJSONObject(i).getString("capital")); // 回款本金
                currentItem.setInterest(response.getList().getJSONObject(i).getString("interest")); // 回款利息

                items.add(currentItem);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // The nothing-found code shows the empty view, clears the total and closes the
            // refresh state; page 1 also clears items.
            if (index == 1) {
                items.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            totalText.setText("");
            // 立即投资
            jumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches IndexActivity with the extra index set to 1, then finishes the host
                    // activity.
                    Intent intent = new Intent(getActivity(), IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else {
            // For any other code the adapter is refreshed and the pull state closed before the
            // response is passed to handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Keeps the same list object the fragment fills, so after notifyDataSetChanged it reflects
     * renderResult's latest changes.
     */
    class RepaymentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Overwritten on every getView call; it only carries the holder to the setText calls.
         */
        ProjectsRepaymentYesFragment.RepaymentAdapter.ViewHolder holder = null;

        private ArrayList<ProjectsRepaymentYesFragment.RepaymentItem> items;

        public RepaymentAdapter(Context context,
                                ArrayList<ProjectsRepaymentYesFragment.RepaymentItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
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
            // Position is used as the row id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Inflation happens only when no recycled view is supplied. The ViewHolder stored as
            // the view's tag avoids repeated findViewById calls on reuse.
            if (view == null) {
                holder = new ProjectsRepaymentYesFragment.RepaymentAdapter.ViewHolder();
                view = inflater.inflate(R.layout.item_fra_projects_repayment_yes_layout, null);
                holder.principalView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_yes_principal);
                holder.capitalInterestView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_yes_capital_interest);
                holder.projectNameView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_yes_project_name);
                holder.repayTimeView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_yes_repay_time);

                view.setTag(holder);
            } else {
                holder = (ProjectsRepaymentYesFragment.RepaymentAdapter.ViewHolder) view.getTag();
            }

            // All four texts are set on every call, so recycled rows never show stale values;
            // strings are shown as the server sent them.
            holder.principalView.setText(items.get(position).getPrincipal());
            holder.projectNameView.setText("来源：" + items.get(position).getProjectName());
            holder.repayTimeView.setText(items.get(position).getRepayTime());
            holder.capitalInterestView.setText("（"
                    + "本金：" + items.get(position).getCapital()
                    + "  利息：" + items.get(position).getInterest()
                    + "）");

            return view;
        }

        /**
         * Created once per inflated row and kept as that row view's tag.
         */
        public class ViewHolder {
            // 回款金额
            public TextView principalView;
            // 回款本金、利息
            public TextView capitalInterestView;
            // 项目名称
            public TextView projectNameView;
            // 还款日期
            public TextView repayTimeView;
        }
    }

    /*
     *  还款信息
     */
    class RepaymentItem {
        // 1.项目名称
        public String projectName;
        // 2.还款日期
        public String repayTime;
        // 3.本金
        public String capital;
        // 4.利息
        public String interest;
        // 5.回款金额
        public String principal;

        /**
         * Each value is stored as the raw string from the reply, unparsed; getView puts it into
         * labels directly.
         */
        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getRepayTime() {
            return repayTime;
        }

        public void setRepayTime(String repayTime) {
            this.repayTime = repayTime;
        }

        public String getCapital() {
            return capital;
        }

        public void setCapital(String capital) {
            this.capital = capital;
        }

        public String getInterest() {
            return interest;
        }

        public void setInterest(String interest) {
            this.interest = interest;
        }

        public String getPrincipal() {
            return principal;
        }

        public void setPrincipal(String principal) {
            this.principal = principal;
        }
    }

    /**
     * 避免内存泄漏，使用弱引用替换普通的Handler
     */
    static class RefreshHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep the fragment alive; get() yields null
         * after collection.
         */
        WeakReference<ProjectsRepaymentYesFragment> fragmentRef;

        /**
         * Handler's no-argument constructor binds to the current thread's looper, here the main
         * thread, since onCreateView creates it.
         */
        RefreshHandler(ProjectsRepaymentYesFragment fragment) {
            fragmentRef = new WeakReference<ProjectsRepaymentYesFragment>(
                    fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ProjectsRepaymentYesFragment fragment = fragmentRef.get();
            // 页面已被回收
            if (fragment == null || fragment.getActivity() == null) {
                // Drops the reply when the fragment is collected or no longer attached, since the
                // hideLoading casts below need a host activity.
                return;
            }

            try {
                // arg1 is the requested page; renderResult uses it to choose replace or append,
                // and hideLoading runs only if rendering completed.
                fragment.renderResult((ApiResponse) (msg.obj), msg.arg1);
                ((MyProjectsRepaymentActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyProjectsRepaymentActivity) fragment.getActivity()).hideLoading();
                // On a parse error during rendering, the adapter is notified about any rows
                // already added, and the pull state is closed.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }
}
