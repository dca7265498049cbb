/*
 * Shows a paged, pull-to-refresh list of debt records and opens a detail screen from each row.
 * requestPage fetches one page on a background thread with InvestApi.fetchDebts(page, 4), wraps
 * the JSON reply in an ApiResponse and sends it to WeakHandler on the main thread, with the page
 * number in arg1. handleResponse turns each row into a DebtItem and either replaces or extends the
 * debts list. DebtAdapter holds that same list object and reads it directly, so every change must
 * be followed by notifyDataSetChanged. The fields page and pageCount are shared by the refresh
 * listener, the reply handler and the failure path, and decide which page loads next.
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
import com.evvolin.activity.MyDebtInformationActivity;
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

public class MyDebtsChechanFragment extends BaseFragment {

    private String tag = "MyDebtsChechanFragment";
    private PullListView listView;
    private DebtAdapter adapter;
    private ArrayList<DebtItem> debts;
    private LinearLayout emptyLayout;
    private TextView jumpView, emptyText;
    /**
     * Highest page requested so far, counted from 1; load-more raises it before asking, and a
     * failed load may lower it again.
     */
    private int page = 1;
    /**
     * Page total taken from the last successful reply; it starts at 1, so load-more is refused
     * until a reply has set it.
     */
    private int pageCount = 1;
    /**
     * Each instance has its own handler, created in onCreateView, so any reply still in flight
     * is delivered to the fragment that sent the request.
     */
    private WeakHandler handler;
    /**
     * Scratch reference reused by the parsing loop; each pass creates a fresh DebtItem, so items
     * already added are not overwritten.
     */
    private DebtItem currentDebt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mydebts_layout, container, false);
        // Reset here because a fragment instance can build its view more than once and must start
        // again from the first page.
        page = 1;
        // Built on the main thread, so its messages and posted runnables run there, where views
        // may be touched.
        handler = new WeakHandler(this);
        initViews(view);
        setupList();
        return view;
    }

    private void initViews(View view)
    {
        listView = (PullListView) view.findViewById(R.id.fra_mydebts_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        jumpView = (TextView) view.findViewById(R.id.nomessage_jump);
        jumpView.setVisibility(View.GONE);
        emptyText = (TextView) view.findViewById(R.id.fra_mydebts_norecord);
        // The fixed empty-state text reads "no withdrawal records yet"; the jump link above is
        // hidden, so the empty state offers no action.
        emptyText.setText("暂无撤单记录");
    }

    private void setupList()
    {
        debts = new ArrayList<>();
        // Called before the adapter exists, which works because the reply is delivered through the
        // main-thread handler and cannot run until onCreateView has returned and the adapter is
        // set.
        requestPage(page);
        adapter = new DebtAdapter(getActivity(), debts);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down always restarts at page 1; handleResponse clears the list when page
                // 1 arrives.
                page = 1;
                requestPage(page);
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the check: with pageCount 3 and page 3 it becomes 4,
                // the toast ("no more content") is shown, and page stays at 4 until the next
                // refresh.
                page += 1;
                if (page <= pageCount) {
                    requestPage(page);
                } else {
                    listView.onRefreshComplete();
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * The parameter hides the page field, so the thread and the failure path use the value passed
     * in, not whatever the field holds when the reply arrives.
     */
    private void requestPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, which is why it runs on its own thread instead of the
                    // main thread.
                    String response = InvestApi.fetchDebts(page, 4);
                    JSONObject object = new JSONObject(response);
                    Log.e(tag, object.toString());
                    Message message = new Message();
                    // arg1 carries the requested page to handleResponse, which uses it to decide
                    // between replacing and appending.
                    message.arg1 = page;
                    // Only a code equal to AppUtils.STATUS_OK is read with result_list and
                    // result_page_count. Any other code is read as a message-only reply.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(object.getInt("result_code"),
                                object.getJSONArray("result_list"), object.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(object.getInt("result_code"),
                                object.getString("result_message"));
                    }
                    // On IOException or JSONException the list stays as it was, and
                    // postLoadFailed ends the refresh.
                    handler.sendMessage(message);
                } catch (IOException e) {
                    // The failure path goes through the handler as well, so the refresh indicator
                    // is stopped on the main thread.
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
     * Ends the refresh and moves page back to the last page that loaded, so the next load-more
     * asks again for the one that failed.
     */
    private void postLoadFailed(final int p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                // Example: page 2 fails while page is still 2, so page becomes 1 and the next
                // load-more asks for 2 again; a failure on page 1, or after page has already moved
                // on, leaves page alone.
                if (p > 1 && page == p) page = p - 1;
            }
        });
    }

    /**
     * Runs on the main thread and handles three cases: a successful reply fills the list, a
     * not-found reply shows the empty state, and any other code is passed to the base class's
     * one-argument handleResponse.
     */
    private void handleResponse(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // pageCount is updated on every successful reply, so the limit load-more checks
            // against follows the server.
            pageCount = response.getPage();
            // Page 1 replaces the list and any later page appends to it, so the rows stay in page
            // order only if replies arrive in request order.
            if (page == 1) {
                debts.clear();
            }
            // A JSONException from a missing or mistyped field stops the loop there; rows added
            // before it stay in the list, and WeakHandler then refreshes the view.
            for (int i = 0; i < response.getList().length(); i++) {
                currentDebt = new DebtItem();
                currentDebt.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
                currentDebt.setProjectRate(response.getList().getJSONObject(i).getString("project_rate"));
                currentDebt.setDebtAmount(response.getList().getJSONObject(i).getString("debt_amount"));
                currentDebt.setDebtExchangeRate(response.getList().getJSONObject(i).getString("debt_exchange_rate"));
                currentDebt.setDebtRemainAmount(response.getList().getJSONObject(i).getString("debt_remain_amount"));
                currentDebt.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                currentDebt.setProjectProperty(response.getList().getJSONObject(i).getInt("project_property"));
                currentDebt.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                currentDebt.setInvestId(response.getList().getJSONObject(i).getInt("invest_id"));
                currentDebt.setIsDebt(response.getList().getJSONObject(i).getInt("isDebt"));
                debts.add(currentDebt);
            }
            // The adapter holds this same list object, so notifying it is enough for the ListView
            // to show the new rows.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // For a later page, a not-found reply keeps the rows already shown, but the
            // empty-state layout is still made visible.
            if (page == 1) {
                debts.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // Any other code still refreshes the list and stops the indicator before the base
            // class handles the message.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Static, with a weak reference to the fragment, so a pending message does not keep a
     * destroyed fragment in memory; once the fragment is collected, messages are dropped.
     */
    static class WeakHandler extends Handler {
        WeakReference<MyDebtsChechanFragment> fragmentRef;

        WeakHandler(MyDebtsChechanFragment fragment) {
            fragmentRef = new WeakReference<MyDebtsChechanFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsChechanFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // msg.obj is always an ApiResponse here, because requestPage is the only sender of
            // messages and postLoadFailed only posts runnables.
            try {
                fragment.handleResponse((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                // After a parse error, the rows parsed so far are shown and the pull indicator is
                // released, so the list does not stay stuck in a loading state.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Holds one parsed row as read from the reply; the amount and rate fields are kept as the
     * server's strings and shown without formatting.
     */
    class DebtItem {
        private String projectName;
        private String projectRate;
        private int projectProperty;
        private int projectType;
        private int investId;
        private String debtAmount;
        private String debtRemainAmount;
        private String debtExchangeRate;
        private int isDebt;

        public int getIsDebt() {
            return isDebt;
        }

        public void setIsDebt(int isDebt) {
            this.isDebt = isDebt;
        }

        public int getInvestId() {
            return investId;
        }

        public void setInvestId(int investId) {
            this.investId = investId;
        }

        public int getProjectProperty() {
            return projectProperty;
        }

        public void setProjectProperty(int projectProperty) {
            this.projectProperty = projectProperty;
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

        public String getDebtAmount() {
            return debtAmount;
        }

        public void setDebtAmount(String debtAmount) {
            this.debtAmount = debtAmount;
        }

        public String getDebtRemainAmount() {
            return debtRemainAmount;
        }

        public void setDebtRemainAmount(String debtRemainAmount) {
            this.debtRemainAmount = debtRemainAmount;
        }

        public String getDebtExchangeRate() {
            return debtExchangeRate;
        }

        public void setDebtExchangeRate(String debtExchangeRate) {
            this.debtExchangeRate = debtExchangeRate;
        }
    }

    /**
     * Reads the fragment's debts list by reference, so it never copies the data and shows the
     * list's current contents at all times.
     */
    class DebtAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<DebtItem> debts;
        /**
         * One holder field is reused across getView calls; it only points at the holder of the row
         * being bound at that moment.
         */
        ViewHolder holder = null;

        public DebtAdapter(Context context, ArrayList<DebtItem> debts) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.debts = debts;
        }

        public final class ViewHolder {
            public TextView propertyView;
            public TextView nameView;
            public TextView rateView;
            public TextView amountView;
            public TextView remainAmountView;
            public TextView exchangeRateView;
            public TextView leftButton;
            public TextView rightButton;
            public TextView detailButton;
        }

        @Override
        public int getCount() {
            return debts.size();
        }

        @Override
        public Object getItem(int i) {
            return debts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated only when the ListView has no view to recycle; its holder is
            // stored in the tag so later binds skip the findViewById calls.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_fra_mydebts_chechen_layout, null);
                holder.propertyView = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_project_property);
                holder.nameView = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_project_name);
                holder.rateView = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_project_ratey);
                holder.amountView = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_debt_amount);
                holder.remainAmountView = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_debt_remain_amount);
                holder.exchangeRateView = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_debt_exchange_rate);
                holder.leftButton = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_btn_left);
                holder.rightButton = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_btn_right);
                holder.detailButton = (TextView) view.findViewById(R.id.item_fra_mydebts_chechan_btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nameView.setText(debts.get(i).getProjectName());
            holder.rateView.setText(debts.get(i).getProjectRate());
            holder.amountView.setText(debts.get(i).getDebtAmount());
            holder.remainAmountView.setText(debts.get(i).getDebtRemainAmount());
            holder.exchangeRateView.setText(debts.get(i).getDebtExchangeRate());

            // Maps projectProperty values 1 to 8 to a single-character label; any other value sets
            // no text, so the label keeps what it had.
            switch (debts.get(i).getProjectProperty()) {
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

            // These values are copied into finals so the click listener captures this row's data
            // and not the holder's current row.
            final int investId = debts.get(i).getInvestId();
            final int projectType = debts.get(i).getProjectType();
            final int isDebt = debts.get(i).getIsDebt();

            // Every row is reset to the same state, with both side buttons hidden and only the
            // detail button ("view details") shown, because recycled views may carry state from
            // another row.
            holder.leftButton.setVisibility(View.GONE);
            holder.rightButton.setVisibility(View.GONE);
            holder.detailButton.setVisibility(View.VISIBLE);
            holder.detailButton.setBackgroundResource(R.drawable.button_bolder_blue);
            holder.detailButton.setText("查看详情");

            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // projectType 1 with isDebt 1 opens the debt detail screen with an int
                    // invest_id; the combinations handled here are the only ones that start an
                    // activity.
                    if (projectType == 1 && isDebt == 1) {
                        Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("invest_id", investId);
                        bundle.putInt("debt_type", 3);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    if (projectType == 3 && isDebt == 1) {
                    }
                    // projectType 1 with isDebt 0 opens the project detail screen instead, and
                    // there invest_id is passed as a String rather than an int.
                    if (projectType == 1 && isDebt == 0) {
                        Intent intent = new Intent(getActivity(), MyProjectInformationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("invest_id", String.valueOf(investId));
                        bundle.putInt("debt_type", 3);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    if (projectType == 3 && isDebt == 1) {
                    }
                }
            });
            return view;
        }
    }
}
