/*
 * Shows the user's debt records as a paged pull-to-refresh list. Each page is fetched from
 * InvestApi on a worker thread, and the parsed reply goes back to the main thread through
 * ListHandler, which calls handleListResponse to fill or empty the list. pageIndex and pageCount
 * are shared by the refresh listener, the failure rollback and onResume, which reloads the current
 * page after a row button was tapped. Row buttons go through handleItemAction: action 3 deletes
 * the record through a second worker thread and DeleteHandler, which reloads page one on success,
 * while other rows of project type 1 open a detail screen. DebtAdapter picks one of two row
 * layouts by project type and sets button text and colors from each row's action code.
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
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.MyDebtsActivity;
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
 * The host must be a MyDebtsActivity, because deleteDebt and DeleteHandler cast getActivity() to
 * it to show and hide its loading indicator.
 */
public class MyDebtsDebtingFragment extends BaseFragment {
    /**
     * Used as the tag when each raw server reply is logged.
     */
    private String logTag = "MyDebtsDebtingFragment";
    /**
     * The page last requested, counting from 1. Load-more raises it before comparing it with
     * pageCount, and postLoadFailed and onResume pull it back.
     */
    private int pageIndex = 1;
    /**
     * Total pages taken from the latest STATUS_OK reply. Because it starts at 1, a load-more
     * before the first reply ends with the no-more toast.
     */
    private int pageCount = 1;
    /**
     * Set by every row button tap in handleItemAction and cleared in onResume, which then reloads
     * the current page.
     */
    private Boolean needsReload = false;
    private PullListView listView;
    private DebtAdapter adapter;
    /**
     * Backing list, shared by reference with DebtAdapter. It is changed in handleListResponse and
     * onResume, and both run on the main thread.
     */
    private ArrayList<DebtItem> debts;
    /**
     * Scratch reference for the row being parsed in handleListResponse. A new DebtItem is made on
     * each loop pass, so each added row is its own object.
     */
    private DebtItem currentDebt;
    /**
     * Each instance has its own handlers. They reach the fragment only through a WeakReference,
     * so a pending message does not hold the fragment in memory.
     */
    private ListHandler listHandler;
    private DeleteHandler deleteHandler;
    /**
     * Made visible only by a STATUS_NOT_FOUND reply, and hidden again by the next STATUS_OK reply.
     */
    private LinearLayout emptyLayout;
    private TextView emptyJumpView;
    private TextView emptyText;
    /**
     * View type codes for DebtAdapter. BaseAdapter needs them between 0 and getViewTypeCount()
     * minus one, so they are 0 and 1 with a count of 2.
     */
    private final int typeOrdinary = 0;
    private final int typeKalilai = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mydebts_layout, container, false);
        // A fragment instance can keep its fields while its view is rebuilt, so the index is reset
        // here and a new view always starts at page one.
        pageIndex = 1;
        // The handlers are made here on the main thread, so their messages and posted runnables
        // run on the main thread, where views may be touched.
        listHandler = new ListHandler(this);
        deleteHandler = new DeleteHandler(this);
        // initList uses listView, so the views must be bound first.
        bindViews(view);
        initList();
        return view;
    }

    private void bindViews(View view) {
        listView = (PullListView) view.findViewById(R.id.fra_mydebts_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        emptyJumpView = (TextView) view.findViewById(R.id.nomessage_jump);
        emptyText = (TextView) view.findViewById(R.id.fra_mydebts_norecord);
    }

    /**
     * The first load starts before the adapter exists. This works because the reply reaches
     * handleListResponse through a main-thread message, which can run only after onCreateView
     * returns and adapter has been set.
     */
    private void initList() {
        debts = new ArrayList<DebtItem>();
        loadPage(pageIndex);
        adapter = new DebtAdapter(getActivity(), debts);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down refresh always asks for page one, and handleListResponse treats page
                // one as a replacement of the whole list.
                pageIndex = 1;
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // The index is raised before the check, so past the end it climbs above pageCount.
                // With pageCount 3, a fourth pull leaves pageIndex at 4, and onResume later clamps
                // it back to 3.
                pageIndex = pageIndex + 1;
                if (pageIndex <= pageCount) {
                    loadPage(pageIndex);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request is started on this path, so the load-more spinner has to be ended
                    // here.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Each call starts a new thread, so overlapping calls may reply in any order. msg.arg1 carries
     * the page number so that the handler knows whether to clear the list.
     */
    private void loadPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    // The request runs off the main thread, since Android does not allow network
                    // calls on it. On an IOException or JSONException only the refresh end is
                    // posted, so the list is left as it was.
                    response = new JSONObject(InvestApi.fetchDebts(page, 2));
                    Log.e(logTag, response.toString());
                    Message msg = new Message();
                    msg.arg1 = page;
                    // Only a STATUS_OK reply is read for result_list and result_page_count. If
                    // either key is missing, a JSONException is thrown and only postLoadFailed
                    // runs.
                    if (response.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(response.getInt("result_code"), response.getJSONArray("result_list"), response.getInt("result_page_count"));
                    } else {
                        // For any other code only the code is read, and handleListResponse then
                        // chooses the not-found path or the generic path.
                        msg.obj = new ApiResponse(response.getInt("result_code"));
                    }
                    // listHandler belongs to this fragment, so the reply goes back to the fragment
                    // that asked.
                    listHandler.sendMessage(msg);
                } catch (IOException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posted through listHandler so that the view calls run on the main thread. Page one is never
     * rolled back. For a failed later page, pageIndex steps back only if no other request has
     * moved it: if page 3 fails while pageIndex is still 3, it becomes 2, and the next load-more
     * asks for page 3 again.
     */
    private void postLoadFailed(final int page) {
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                if (page > 1 && pageIndex == page) pageIndex = page - 1;
            }
        });
    }

    /**
     * Three outcomes. The AppUtils.STATUS_OK code fills the list. STATUS_NOT_FOUND shows the empty
     * layout. Any other code ends the refresh and goes to handleResponse.
     */
    private void handleListResponse(ApiResponse response, int page) throws JSONException {
            if (response.getCode() == AppUtils.STATUS_OK) {
                emptyLayout.setVisibility(View.GONE);
                // pageCount is taken from every OK reply, so a refresh of page one also updates
                // how far load-more may go.
                pageCount = response.getPage();
                // Page one replaces the list and later pages append to it. This is why onResume
                // trims the current page's rows before it reloads that page.
                if (page == 1) {
                    debts.clear();
                }
                // A missing or mistyped field throws a JSONException out of this loop. The rows
                // already added stay in the list, and ListHandler then refreshes the adapter and
                // ends the spinner.
                for (int i = 0; i < response.getList().length(); i++) {
                    currentDebt = new DebtItem();
                    currentDebt.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
                    currentDebt.setProjectRate(response.getList().getJSONObject(i).getString("project_rate"));
                    currentDebt.setDebtAmount(response.getList().getJSONObject(i).getString("debt_amount"));
                    currentDebt.setDebtStatus(response.getList().getJSONObject(i).getString("debt_status"));
                    currentDebt.setDebtDuration(response.getList().getJSONObject(i).getString("debt_duration"));
                    currentDebt.setDebtTime(response.getList().getJSONObject(i).getString("debt_time"));
                    currentDebt.setDebtAction(response.getList().getJSONObject(i).getInt("debt_action"));
                    currentDebt.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                    currentDebt.setInvestId(response.getList().getJSONObject(i).getInt("invest_id"));
                    currentDebt.setNoExchangeAmount(response.getList().getJSONObject(i).getString("no_exchange_amount"));
                    debts.add(currentDebt);
                }
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
                // A not-found reply for page one empties the list. For a later page the rows
                // already shown are kept, and the empty layout is shown as well.
                if (page == 1) {
                    debts.clear();
                }
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                emptyLayout.setVisibility(View.VISIBLE);
                // The jump link opens IndexActivity with index 2 in its extras and finishes the
                // host activity, which removes it from the back stack.
                emptyJumpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), IndexActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", 2);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
            } else {
                // The adapter is still notified and the spinner ended before the code is passed to
                // handleResponse.
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                handleResponse(response);
            }
    }

    private void handleItemAction(int debtAction, int investId, int projectType) {
        // The flag is set before any branch runs, so onResume reloads the current page when the
        // user comes back, whatever the action was.
        needsReload = true;
        if (debtAction == 1) {

        } else if (debtAction == 3) {
            // Action 3 deletes the record without looking at the project type.
            deleteDebt(investId);
        } else if (debtAction == 16) {

        } else if (projectType == 1) {
            Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("invest_id", investId);
            bundle.putInt("debt_type", 1);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows the host's loading indicator before the request. DebtHandler hides it when a reply is
     * parsed; if the request or the parsing fails, the catch blocks call hideLoading and no reload
     * follows.
     */
    private void deleteDebt(final int investId) {
        ((MyDebtsActivity) getActivity()).showLoading();
        // Runs on its own thread, like loadPage. DeleteHandler, made on the main thread, carries
        // the reply back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = new JSONObject(InvestApi.deleteDebt(String.valueOf(investId)));
                    Log.e(logTag, response.toString());
                    Message msg = new Message();
                    // Only the result code is kept, since handleDeleteResponse reads nothing else.
                    msg.obj = new ApiResponse(response.getInt("result_code"));
                    deleteHandler.sendMessage(msg);
                } catch (IOException e) {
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
     * Only STATUS_OK does anything. pageIndex goes back to 1 and page one is reloaded; that reload
     * clears the list, so the deleted row drops out. Any other code is ignored here.
     */
    private void handleDeleteResponse(ApiResponse response) {
            if (response.getCode() == AppUtils.STATUS_OK) {
                pageIndex = 1;
                loadPage(pageIndex);
                Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Static nested class, so its only link to the fragment is fragmentRef. When get() returns
     * null, the reply is dropped without touching any view.
     */
    static class ListHandler extends Handler {
        WeakReference<MyDebtsDebtingFragment> fragmentRef;

        ListHandler(MyDebtsDebtingFragment fragment) {
            fragmentRef = new WeakReference<MyDebtsDebtingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsDebtingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                // msg.arg1 is the page number that loadPage put in the message, and msg.obj is
                // always an ApiResponse.
                fragment.handleListResponse((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                // On a parse failure partway through the rows, the adapter is refreshed with the
                // rows added so far and the spinner is stopped.
                e.printStackTrace();
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    static class DeleteHandler extends Handler {
        WeakReference<MyDebtsDebtingFragment> fragmentRef;

        DeleteHandler(MyDebtsDebtingFragment fragment) {
            fragmentRef = new WeakReference<MyDebtsDebtingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsDebtingFragment fragment = fragmentRef.get();
            // getActivity() is also checked because the next line casts it to MyDebtsActivity. A
            // detached fragment skips both hiding the loader and the reload.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyDebtsActivity) fragment.getActivity()).hideLoading();
            fragment.handleDeleteResponse((ApiResponse) msg.obj);
        }
    }

    /**
     * One row of result_list. The text fields hold the server strings as they arrive and are shown
     * unchanged. debtAction chooses the row buttons, and projectType chooses the layout.
     */
    class DebtItem {
        public String projectName;
        public int investId;
        public int projectType;
        public String projectRate;
        public String debtTime;
        public String debtAmount;
        public String debtDuration;
        public String debtStatus;
        /**
         * Action code from the server. DebtAdapter maps the codes 0 to 22 to button text and
         * colors, and handleItemAction acts on code 3 and on rows of type 1.
         */
        public int debtAction;
        /**
         * Shown only for actions 4 and 10, with a suffix added: "500" is shown as "500元不可出让".
         */
        public String noExchangeAmount;

        public String getNoExchangeAmount() {
            return noExchangeAmount;
        }

        public void setNoExchangeAmount(String noExchangeAmount) {
            this.noExchangeAmount = noExchangeAmount;
        }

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

        public int getDebtAction() {
            return debtAction;
        }

        public void setDebtAction(int debtAction) {
            this.debtAction = debtAction;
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
    }

    /**
     * The list passed in is kept by reference, so rows that the fragment adds to or removes from
     * debts appear after notifyDataSetChanged, with no new list handed over.
     */
    class DebtAdapter extends BaseAdapter {
        /**
         * Reassigned on every getView call. It only carries the current row's views during that
         * call.
         */
        ViewHolder holder = null;
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<DebtItem> debts;

        public DebtAdapter(Context c, ArrayList<DebtItem> debt) {
            context = c;
            inflater = LayoutInflater.from(context);
            debts = debt;
        }

        public int getItemViewType(int position) {
            // Project type 1 uses the ordinary layout, and every other type uses the second one. A
            // type of 2, for example, gives typeKalilai, which is 1.
            return debts.get(position).getProjectType() == 1 ? typeOrdinary : typeKalilai;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two codes returned by getItemViewType, so the list hands back only a
            // recycled view that was built for the same type.
            return 2;
        }

        @Override
        public int getCount() {
            return debts.size();
        }

        @Override
        public Object getItem(int position) {
            return debts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // A new row is inflated only when there is no view to recycle. A recycled view already
            // has the right layout because the view type methods are overridden.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == typeOrdinary) {
                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    holder.rightButtonText = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);
                } else if (type == typeKalilai) {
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
                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_kalilai_left_rl);
                }
                // The holder travels with the view in its tag, so a recycled row skips the
                // findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hidden first so that a recycled row that last showed the not-transferable note does
            // not keep it. Only actions 4 and 10 make it visible again.
            holder.rightButtonText.setVisibility(View.GONE);
            holder.debtName.setText(debts.get(position).getProjectName());
            holder.debtRate.setText(debts.get(position).getProjectRate());
            holder.debtTime.setText(debts.get(position).getDebtTime());
            holder.debtAmount.setText(debts.get(position).getDebtAmount());
            holder.debtTerm.setText(debts.get(position).getDebtDuration());
            holder.debtStatus.setText(debts.get(position).getDebtStatus());
            // Copied into finals so that the click listeners below capture this row's values at
            // bind time.
            final int projectType = debts.get(position).getProjectType();
            final int debtAction = debts.get(position).getDebtAction();
            final int investId = debts.get(position).getInvestId();
            // leftLayout is shown for actions 5 to 10, 13, 14 and 19 to 22, and hidden for the
            // other listed codes. A code outside 0 to 22 matches no case, so the row keeps the
            // button look it last had.
            switch (debts.get(position).getDebtAction()) {
                case 0:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    holder.rightButton.setText("查看详情");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("立即支付");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("受让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("删除记录");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("受让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setText(debts.get(position).getNoExchangeAmount() + "元不可出让");
                    holder.rightButtonText.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("项目出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("暂停交易");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 7:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 8:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 10:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setText(debts.get(position).getNoExchangeAmount() + "元不可出让");
                    holder.rightButtonText.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 12:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("项目完成");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 13:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 14:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 15:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 16:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("暂停交易");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 17:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("回购/运回中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 18:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("回购/运回完成");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 19:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("项目出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 20:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 21:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 22:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
            }
            // Both buttons call handleItemAction with the same arguments, so the result depends on
            // debtAction and projectType, not on which button was tapped. The listeners are
            // replaced on every bind.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemAction(debtAction, investId, projectType);
                }
            });
            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemAction(debtAction, investId, projectType);
                }
            });
            return convertView;
        }

        /**
         * The same fields serve both layouts. getView fills them from the ids of whichever layout
         * it inflated.
         */
        class ViewHolder {
            public TextView debtName, debtRate, debtTime, debtAmount, debtTerm, debtStatus;
            public TextView leftButton, rightButton, rightButtonText;
            public RelativeLayout leftLayout;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clamps an index that load-more pushed past the end, so the reload below asks for a page
        // that exists.
        if (pageIndex > pageCount) {
            pageIndex = pageCount;
        }
        // Reloads only after a row button was tapped, and clears the flag so that a later resume
        // does not reload again.
        if (!needsReload)
            return;
        needsReload = false;
        // Page one can simply be reloaded, because handleListResponse clears the list for it.
        if (pageIndex == 1)
            loadPage(pageIndex);
        else {
            // With no rows there is nothing to trim, so no request is made.
            if (debts.size() == 0)
                return;
            // Treats a page as 12 rows and removes the current page and everything after it,
            // walking backward so that a removal does not shift indices still to be visited. With
            // pageIndex 3 and 30 rows, indices 29 down to 24 are removed, leaving 24, and page 3
            // is then appended.
            for (int i = debts.size() - 1;i >= (pageIndex - 1) * 12;i --) {
                if (debts.get(i) != null) {
                    debts.remove(i);
                }
            }
            adapter.notifyDataSetChanged();
            // pageIndex is above one here, so handleListResponse appends the reply instead of
            // clearing the list.
            loadPage(pageIndex);
        }
    }
}
