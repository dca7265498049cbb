/*
 * Shows a paged, pull-to-refresh list of the entries returned by InvestApi.fetchUnrepayments, with
 * a header of totals. loadPage shows the host's loading view and fetches one page on a worker
 * thread. It hands an ApiResponse tagged with the page number to RefreshHandler, which calls
 * renderResult on the main thread; network or parse failures go through postLoadFailed instead.
 * renderResult replaces the shared items list on page 1 and appends on later pages, and
 * RepaymentAdapter reads that same list. pageIndex and pageCount, shared by the refresh listener
 * and renderResult, decide whether load-more fetches another page.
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
 * @description 待收款Fragment
 */
public class ProjectsRepaymentNoFragment extends BaseFragment {
    /**
     * Tag for the Log.e call that prints each raw response.
     */
    private String logTag = "ProjectsRepaymentNoFragment";

    private PullListView listView;
    private RepaymentAdapter adapter;
    /**
     * One list shared by reference with the adapter; renderResult changes it and then calls
     * notifyDataSetChanged so the list view reads it again.
     */
    private ArrayList<RepaymentItem> items;

    private LinearLayout emptyLayout;
    private TextView jumpView;

    private TextView totalText;
    /**
     * Scratch slot for the renderResult loop; each pass assigns a fresh RepaymentItem, so items
     * never holds the same object twice.
     */
    private RepaymentItem currentItem;

    // 每个实例各有一个Handler,使用 弱引用WeakReference 避免内存泄漏
    private RefreshHandler refreshHandler;

    // 页码与总页数
    private int pageIndex = 1;
    /**
     * Taken from result_page_count of the last OK reply; starting at 1 means load-more fetches
     * nothing beyond page 1 until a reply arrives.
     */
    private int pageCount = 1;

    // Fragment views
    private void bindViews(View fragmentView) {

        // All four views must exist in the inflated layout, because later code uses them without
        // null checks.
        totalText = (TextView) fragmentView.findViewById(R.id.fra_projects_repayment_no_all);

        listView = (PullListView) fragmentView.findViewById(R.id.fra_projects_repayment_no_lv);

        emptyLayout = (LinearLayout) fragmentView.findViewById(R.id.nomessage_list_bg);
        jumpView = (TextView) fragmentView.findViewById(R.id.nomessage_jump);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View fragmentView = inflater.inflate(R.layout.fra_projects_repayment_no_layout, container, false);

        // Must be set before initList, whose first loadPage posts its reply through this handler.
        // The handler holds the fragment only weakly.
        refreshHandler = new RefreshHandler(this);

        // onCreateView can run again on the same instance when its view is recreated, so paging
        // restarts at page 1 instead of a stale index.
        this.pageIndex = 1;

        bindViews(fragmentView);

        // List View
        initList();

        return fragmentView;
    }

    // 列表初始化
    private void initList() {
        items = new ArrayList<RepaymentItem>();
        // loadPage runs before adapter is assigned. Its reply reaches renderResult only through
        // the main thread's queue, which is processed after this call returns, so adapter is set
        // by the time it is used.
        loadPage(pageIndex);
        adapter = new RepaymentAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always refetches page 1, and renderResult clears items for index 1, so
                // the list is replaced rather than extended.
                pageIndex = 1;
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // The index moves before the bound check. With pageCount 3 and pageIndex 3, it
                // becomes 4, no fetch is made, a toast is shown and the pull indicator is closed.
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
                    // Runs on a worker thread because the fetch blocks on network I/O. The host
                    // must be MyProjectsRepaymentActivity, since getActivity() is cast to it for
                    // show/hideLoading. On IOException or JSONException postLoadFailed ends the
                    // refresh.
                    JSONObject resultJson = new JSONObject(
                            InvestApi.fetchUnrepayments(index));
                    Log.e(logTag, resultJson.toString());
                    final Message msg = new Message();
                    msg.arg1 = index; // 为1 为刷新
                    // Only an OK code reads result_object, result_list and result_page_count;
                    // other codes keep just the code, so a failure reply without those keys still
                    // parses.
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
                    // Queues the reply for the handler's looper, the main thread it was created
                    // on, so renderResult never touches views from this worker.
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
     * After a failed fetch, closes the loading and pull states on the main thread and undoes a
     * load-more step.
     */
    private void postLoadFailed(final int page) {
        refreshHandler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                // Rollback only applies to a load-more page that is still current. If page 2 fails
                // while pageIndex is 2, pageIndex returns to 1 so the next pull asks for page 2
                // again; a refresh that has reset pageIndex to 1 is left alone.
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
        if (response.getCode() == AppUtils.STATUS_OK) {
            // The header is then filled from total_count, total_capital and total_interest in
            // result_object; a missing key throws JSONException out to RefreshHandler.
            emptyLayout.setVisibility(View.GONE);
            // 总计
            totalText.setText("合计：" + response.getData().getString("total_count") + "    "
                    + "本金：" + response.getData().getString("total_capital") + "    "
                    + "利息：" + response.getData().getString("total_interest") +
                    "    （含融资中，不含非保本浮动收益型项目）");
            // 分页
            pageCount = response.getPage();
            // Page 1 replaces the list; later pages append, so page 2's rows follow page 1's.
            if (index == 1) {
                items.clear();
            }
            // Each row needs five string fields. If one is missing, getString throws: rows already
            // added stay in items, and the notify below is skipped, leaving RefreshHandler's catch
            // to notify and close the refresh.
            for (int i = 0; i < response.getList().length(); i++) {
                currentItem = new RepaymentItem();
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
            // A not-found code shows the empty view, blanks the total and ends the refresh; page 1
            // also clears the items.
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
                    // Opens IndexActivity with the extra index set to 1, then finishes the host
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
            // Any other code still refreshes the adapter and closes the pull state, then passes
            // the response to handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Holds the fragment's own items list object, so it shows whatever renderResult last put
     * there.
     */
    class RepaymentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Reassigned on every getView call; it only carries the holder from the branch below to
         * the setText calls.
         */
        ViewHolder holder = null;

        private ArrayList<RepaymentItem> items;

        public RepaymentAdapter(Context context,
                                ArrayList<RepaymentItem> items) {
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
            // The row position serves as its id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A row is inflated only when the list offers no recycled view. The holder stored as
            // the view's tag saves repeated findViewById lookups on reuse.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_fra_projects_repayment_no_layout, null);
                holder.principalView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_no_principal);
                holder.capitalInterestView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_no_capital_interest);
                holder.projectNameView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_no_project_name);
                holder.repayTimeView = (TextView) view.findViewById(R.id.item_fra_projects_repayment_no_repay_time);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Every call rebinds all four texts, for new and recycled rows alike, so a reused view
            // never keeps another row's text; values appear exactly as the server's strings.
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
         * One per inflated row view, stored as that view's tag.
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
         * Values are kept as the strings read from the reply, unparsed; getView puts them into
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
         * Held weakly so a queued reply does not keep the fragment alive; get() returns null once
         * it has been collected.
         */
        WeakReference<ProjectsRepaymentNoFragment> fragmentRef;

        /**
         * The no-argument Handler constructor binds to the creating thread's looper, which is the
         * main thread because onCreateView creates it.
         */
        RefreshHandler(ProjectsRepaymentNoFragment fragment) {
            fragmentRef = new WeakReference<ProjectsRepaymentNoFragment>(
                    fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ProjectsRepaymentNoFragment fragment = fragmentRef.get();
            // 页面已被回收
            if (fragment == null) {
                // The reply is dropped, and hideLoading is not called.
                return;
            }

            try {
                // arg1 carries the requested page, which tells renderResult whether to replace or
                // append; hideLoading follows only if rendering did not throw.
                fragment.renderResult((ApiResponse) (msg.obj), msg.arg1);
                ((MyProjectsRepaymentActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyProjectsRepaymentActivity) fragment.getActivity()).hideLoading();
                // After a parse error partway through rendering, the adapter is still notified so
                // it matches any rows already added, and the pull state is closed.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }
}
