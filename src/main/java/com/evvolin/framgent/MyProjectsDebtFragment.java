/*
 * Shows a paged, pull-to-refresh list of rows parsed from the API's project list, loading each
 * page on a background thread and applying the result on the UI thread. loadPage fetches and
 * parses a page, then either sends a Message (arg1 = page, obj = ApiResponse) to FragmentHandler
 * or, on failure, posts postLoadFailed. The handler calls handleResult, which appends rows to the
 * debtItems list that DebtListAdapter renders, or shows the empty layout. currentPage and
 * pageCount drive load-more and are adjusted on failure and in onResume. Opening a row's detail
 * sets needRefresh, so onResume reloads the current page when the user returns.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MyProjectsDebtFragment extends BaseFragment {
    private String tag = "MyProjectsDebtFragment";
    private PullListView listView;
    /**
     * Shared with DebtListAdapter, which keeps the same list reference, so changes made here
     * appear after notifyDataSetChanged; it is only changed on the UI thread.
     */
    private ArrayList<DebtItem> debtItems;
    /**
     * Scratch reference reused for each row built in handleResult; it carries no state between
     * loads.
     */
    private DebtItem debtItem;
    private DebtListAdapter adapter;
    private final int firstPage = 1;
    /**
     * Page last requested; load-more increments it before checking it against pageCount, so it can
     * stay above pageCount after a refused load-more.
     */
    private int currentPage = 1;
    /**
     * Total pages from the latest successful response; it starts at 1, so load-more is refused
     * until a response reports more pages.
     */
    private int pageCount = 1;
    /**
     * Each instance has its own, replaced on every onCreateView. A background load posts to this
     * fragment's handler that is current when it finishes.
     */
    private FragmentHandler handler;
    /**
     * Set by openInvestDetail; onResume clears it and reloads the current page, so returning from
     * the detail screen shows fresh rows.
     */
    private Boolean needRefresh = false;

    //空记录相关
    private LinearLayout emptyLayout;
    /**
     * Click target inside emptyLayout; its listener is set only when a STATUS_NOT_FOUND response
     * arrives.
     */
    private TextView emptyJumpView;
    private TextView emptyRecordView;

    /**
     * Each call builds a new view tree and handler, and starts loading currentPage, which is not
     * necessarily page 1 if the fragment kept its fields.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_myprojects_layout, container, false);
        // Created before adapterInit, because the first loadPage and its failure path both use the
        // handler; creating it here on the UI thread makes its callbacks run there.
        handler = new FragmentHandler(this);
        bindViews(rootView);
        adapterInit();
        return rootView;
    }


    private void bindViews(View rootView) {
        listView = (PullListView) rootView.findViewById(R.id.act_myprojects_lv);
        emptyLayout = (LinearLayout)rootView.findViewById(R.id.nomessage_list_bg);
        emptyJumpView = (TextView)rootView.findViewById(R.id.nomessage_jump);
        emptyRecordView = (TextView)rootView.findViewById(R.id.act_myprojects_norecord);
    }

    private void adapterInit() {
        // The load starts before debtItems and adapter exist; this works because the result
        // reaches handleResult only through the handler on the UI thread, after this method has
        // returned.
        loadPage(currentPage);
        debtItems = new ArrayList<DebtItem>();
        adapter = new DebtListAdapter(getActivity(), debtItems);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down always restarts from page 1; handleResult clears the list when that
                // page arrives.
                currentPage = firstPage;
                loadPage(currentPage);
            }

            @Override
            public void onLoadMore() {
                // Example: with pageCount 3, going from currentPage 2 to 3 loads page 3; going
                // from 3 to 4 exceeds 3, so only the toast shows and the refresh indicator is
                // stopped. If a load fails, postLoadFailed steps the page back.
                currentPage++;
                if (currentPage <= pageCount) {
                    loadPage(currentPage);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });

    }


    /**
     * Each call starts its own thread; concurrent calls are not merged, and every response that
     * arrives is applied in arrival order.
     */
    private void loadPage(final int page) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    // Runs off the UI thread; the page number travels in msg.arg1, so handleResult
                    // knows whether to clear the list.
                    result = InvestApi.fetchProjects(page,3);
                    JSONObject json=new JSONObject(result);
                    Log.e(tag, json.toString());
                    Message msg = new Message();
                    msg.arg1 = page;
                    // Only code 0 carries result_list and result_page_count; any other code
                    // carries only result_message. A missing key throws JSONException, and then
                    // postLoadFailed ends the refresh.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // Delivered to FragmentHandler.handleMessage on the UI thread, which casts obj
                    // to ApiResponse.
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Both failure kinds take the same path; no message is sent, so handleResult
                    // is not called for this page.
                    postLoadFailed(page);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoadFailed(page);
                }
            }
        });
        thread.start();
    }

    private void postLoadFailed(final int page) {
        // A posted Runnable is run directly by Handler dispatch and does not pass through
        // FragmentHandler.handleMessage.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                // Steps the page back only if no newer request has moved currentPage. Example: a
                // load-more for page 3 fails while currentPage is 3, so it becomes 2 and the next
                // load-more asks for 3 again; a failure on page 1 leaves it at 1.
                if (page > 1 && currentPage == page) currentPage = page - 1;
            }
        });
    }


    /**
     * Runs on the UI thread through FragmentHandler and has three outcomes: STATUS_OK appends
     * rows, STATUS_NOT_FOUND shows the empty layout, and any other code is passed to
     * handleResponse.
     */
    private void handleResult(ApiResponse response, int msgPage) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // pageCount is updated only from successful responses, so the load-more limit follows
            // the latest one.
            pageCount = response.getPage();
            // Only page 1 replaces the list; later pages append, so rows are added in the order
            // their responses arrive.
            if (msgPage == firstPage) {
                debtItems.clear();
            }
            // If a row lacks one of these keys, getString/getInt throws. Rows added before it stay
            // in the list, and FragmentHandler's catch shows them.
            for (int i = 0; i < response.getList().length(); i++) {
                debtItem = new DebtItem();
                debtItem.setProjectName(response.getList().
                        getJSONObject(i).getString("project_name"));
                debtItem.setProjectRate(response.getList().
                        getJSONObject(i).getString("project_rate"));
                debtItem.setDebtAmount(response.getList().
                        getJSONObject(i).getString("debt_amount"));
                debtItem.setDebtStatus(response.getList().
                        getJSONObject(i).getString("debt_status"));
                debtItem.setDebtDuration(response.getList().
                        getJSONObject(i).getString("debt_duration"));
                debtItem.setDebtTime(response.getList().
                        getJSONObject(i).getString("debt_time"));
                debtItem.setDebtAction(response.getList().
                        getJSONObject(i).getInt("debt_action"));
                debtItem.setProjectType(response.getList().
                        getJSONObject(i).getInt("project_type"));
                debtItem.setInvestId(response.getList().
                        getJSONObject(i).getInt("invest_id"));
                debtItems.add(debtItem);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // Page 1 with no records empties the list; a later page with no records keeps the rows
            // already shown, though the empty layout is still made visible.
            if (msgPage == firstPage) {
                debtItems.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is set again on each such response; tapping it opens IndexActivity with
            // extra index 1 and finishes the hosting activity.
            emptyJumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else {
            // The list is left as it was; only the adapter and refresh indicator are updated
            // before the response goes to handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }


    /**
     * Renders debtItems with two row layouts chosen by projectType; it reads the list it was
     * given, so the fragment's updates appear after notifyDataSetChanged.
     */
    class DebtListAdapter extends BaseAdapter {
        private ArrayList<DebtItem> items;
        private LayoutInflater inflater;
        private Context context;
        public int position;
        /**
         * Reassigned on every getView call to the holder of the row being bound; its value means
         * nothing between calls.
         */
        ViewHolder holder = null;

        /**
         * Subtracts one from the position before indexing, so position 1 maps to list index 0.
         */
        public int getInvestIdAt(int position) {
            return items.get(position - 1).getInvestId();
        }

        public DebtListAdapter(Context context, ArrayList<DebtItem> items) {
            // Rows are inflated through the application context, not the activity passed in.
            this.context = context.getApplicationContext();
            this.inflater = LayoutInflater.from(this.context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView hand back only a recycled row of the same layout; getView
            // relies on this when it reuses the holder from getTag.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // projectType 1 gives type 0; every other value, including 0, gives type 1.
            return this.items.get(position).getProjectType() == 1 ? 0 : 1;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int debtAction, investId, projectType;
            int itemViewType = getItemViewType(position);
            // A fresh row inflates the layout for its type and caches its child views in a
            // ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                if (itemViewType == 0) {
                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    holder.rightButtonText = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);
                } else if (itemViewType == 1) {
                    convertView = inflater.inflate(R.layout.item_mydebts_kalilai_layout, null);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_status);
                    holder.rightButtonText = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right);
                    holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.item_mydebts_kalilai_left_rl);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Texts are set on every call, because a recycled row still shows the previous item's
            // values.
            holder.debtName.setText(items.get(position).getProjectName());
            holder.debtRate.setText(items.get(position).getProjectRate());
            holder.debtTime.setText(items.get(position).getDebtTime());
            holder.debtAmount.setText(items.get(position).getDebtAmount());
            holder.debtTerm.setText(items.get(position).getDebtDuration());
            holder.debtStatus.setText(items.get(position).getDebtStatus());

            // Read into final locals so the anonymous listeners below capture this row's values
            // rather than reading the shared holder field later.
            debtAction = items.get(position).getDebtAction();
            investId = items.get(position).getInvestId();
            projectType = items.get(position).getProjectType();

            // These resets give every row the same look whatever its debtAction: left layout and
            // secondary text hidden, green button and green status text.
            holder.leftLayout.setVisibility(View.GONE);
            holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
            holder.rightButton.setText("出让成功");
            holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
            holder.rightButtonText.setVisibility(View.GONE);


            // Listeners are replaced on each bind, so a recycled row never opens the item it
            // showed before.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInvestDetail(debtAction, investId, projectType);
                }
            });

            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInvestDetail(debtAction, investId, projectType);
                }

            });

            return convertView;
        }

        class ViewHolder {
            public TextView debtName;
            public TextView debtRate;
            public TextView debtTime;
            public TextView debtAmount;
            public TextView debtTerm;
            public TextView debtStatus;
            public TextView leftButton;
            public TextView rightButton;
            public TextView rightButtonText;
            public RelativeLayout leftLayout;
        }
    }

    /**
     * Only investId goes into the extras, as a string under invest_id. needRefresh is set first so
     * that onResume reloads the page when this fragment is shown again.
     */
    private void openInvestDetail(int debtAction, int investId, int projectType) {
        needRefresh = true;
        Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("invest_id", String.valueOf(investId));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Plain holder for one parsed row; handleResult fills every field except debtSubtitle.
     */
    class DebtItem {

        public int getInvestId() {
            return investId;
        }

        public void setInvestId(int investId) {
            this.investId = investId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public int getProjectType() {
            return projectType;
        }

        public void setProjectType(int projectType) {
            this.projectType = projectType;
        }

        public String getProjectRate() {
            return projectRate;
        }

        public void setProjectRate(String projectRate) {
            this.projectRate = projectRate;
        }

        public String getDebtTime() {
            return debtTime;
        }

        public void setDebtTime(String debtTime) {
            this.debtTime = debtTime;
        }

        public String getDebtAmount() {
            return debtAmount;
        }

        public void setDebtAmount(String debtAmount) {
            this.debtAmount = debtAmount;
        }

        public String getDebtDuration() {
            return debtDuration;
        }

        public void setDebtDuration(String debtDuration) {
            this.debtDuration = debtDuration;
        }

        public String getDebtStatus() {
            return debtStatus;
        }

        public void setDebtStatus(String debtStatus) {
            this.debtStatus = debtStatus;
        }

        public int getDebtAction() {
            return debtAction;
        }

        public void setDebtAction(int debtAction) {
            this.debtAction = debtAction;
        }

        public String getDebtSubtitle() {
            return debtSubtitle;
        }

        public void setDebtSubtitle(String debtSubtitle) {
            this.debtSubtitle = debtSubtitle;
        }

        public String projectName;
        public int projectType;
        public String projectRate;
        public String debtTime;
        public String debtAmount;
        public String debtDuration;
        public String debtStatus;
        public String debtSubtitle;
        public int debtAction,investId;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clamps a page number that refused load-mores pushed past pageCount. Example: with
        // pageCount 2, two refused load-mores leave currentPage at 4, and it is reset to 2 here.
        if (currentPage > pageCount) {
            currentPage = pageCount;
        }
        // Only a return after openInvestDetail triggers a reload.
        if (!needRefresh) {
            return;
        }
        needRefresh = false;
        // Reloading page 1 clears the whole list when handleResult receives it.
        if (currentPage == firstPage) {
            loadPage(currentPage);
        } else {
            // With an empty list nothing is reloaded.
            if (debtItems.size() != 0) {
                //移除当前页的数据后重新加载该页
                for (int i = debtItems.size() - 1; i >= (currentPage - 1) * 12; i--) {
                    if (debtItems.get(i) != null) {
                        debtItems.remove(i);
                    }
                }
                // Notifies before the reload starts, so the list stops showing rows that are no
                // longer in debtItems.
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
     * Static, with a weak reference, so a queued message does not keep a destroyed fragment
     * reachable; messages for a collected fragment are dropped.
     */
    static class FragmentHandler extends Handler {
        WeakReference<MyProjectsDebtFragment> fragmentRef;

        FragmentHandler(MyProjectsDebtFragment mFragment) {
            fragmentRef = new WeakReference<MyProjectsDebtFragment>(mFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyProjectsDebtFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                // arg1 is the requested page, set in loadPage.
                fragment.handleResult((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                // Covers a JSONException from any step of handleResult: the list is redrawn from
                // whatever debtItems now holds, and the pull indicator is released so the view
                // does not stay refreshing.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }
}
