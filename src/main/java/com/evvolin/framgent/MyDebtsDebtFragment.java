/*
 * Shows a paged, pull-to-refresh list of debt records fetched with InvestApi.fetchDebts(page, 3),
 * using two row layouts chosen by project type. A background thread parses each reply into an
 * ApiResponse and hands it to WeakHandler on the main thread, which calls handleResponse to
 * replace or extend the shared debts list that DebtAdapter reads. Tapping a row's button goes
 * through openDetail, which sets pendingRefresh before starting the detail screen. When the
 * fragment resumes with pendingRefresh set, onResume removes the current page's rows and requests
 * that page again, so changes made on the detail screen show up. The fields page and pageCount
 * connect load-more, failure recovery and that reload.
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

public class MyDebtsDebtFragment extends BaseFragment {

    private PullListView listView;
    private DebtAdapter adapter;
    private ArrayList<DebtItem> debts;
    private LinearLayout emptyLayout;
    private TextView jumpView, emptyText;
    /**
     * Highest page requested so far, counted from 1; onResume uses it to choose which page to
     * reload.
     */
    private int page = 1;
    /**
     * Page total from the last successful reply; load-more and onResume's clamp both check against
     * it.
     */
    private int pageCount = 1;
    /**
     * Each instance has its own, created in onCreateView, so replies reach the fragment that sent
     * the request.
     */
    private WeakHandler handler;
    /**
     * Scratch reference for the parsing loop; a new DebtItem is created on each pass.
     */
    private DebtItem currentDebt;
    /**
     * Set by openDetail and cleared in onResume, so only a return from the detail screen triggers
     * a reload.
     */
    private Boolean pendingRefresh = false;
    /**
     * View-type ids returned by getItemViewType; they must stay within 0 and getViewTypeCount() -
     * 1, which is why they are 0 and 1.
     */
    private final int TYPE_ORDINARY = 0;
    private final int TYPE_KALILAI = 1;

    public MyDebtsDebtFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mydebts_layout, container, false);
        // Reset because the fragment instance may build its view more than once.
        page = 1;
        // Created on the main thread so replies and failure runnables run there.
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
        // Unlike the sibling list, the jump link stays visible here; handleResponse gives it a
        // click action when the list is empty.
        emptyText = (TextView) view.findViewById(R.id.fra_mydebts_norecord);
    }

    private void setupList()
    {
        debts = new ArrayList<>();
        // Safe before the adapter is created, because the reply is handled on the main thread only
        // after onCreateView has returned.
        requestPage(page);
        adapter = new DebtAdapter(getActivity(), debts);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                requestPage(page);
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the check, so asking past the end leaves page one
                // above pageCount; onResume clamps it back.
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

    private void requestPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, kept off the main thread.
                    String response = InvestApi.fetchDebts(page, 3);
                    JSONObject object = new JSONObject(response);
                    Log.e("MyDebtsDebtFragment", object.toString());
                    Message message = new Message();
                    // The page travels with the message so handleResponse can tell a first page,
                    // which replaces the list, from a later one, which appends.
                    message.arg1 = page;
                    // Only a code equal to AppUtils.STATUS_OK is read with result_list and
                    // result_page_count. On IOException or JSONException postLoadFailed runs.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(object.getInt("result_code"),
                                object.getJSONArray("result_list"), object.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(object.getInt("result_code"),
                                object.getString("result_message"));
                    }
                    // Delivered to WeakHandler on the main thread; if the fragment has been
                    // collected, the reply is dropped.
                    handler.sendMessage(message);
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
     * Stops the refresh indicator and, if the failed page is still the current one and above 1,
     * moves page back so the next load-more retries it; e.g. page 3 fails, so page becomes 2 and
     * the next load-more asks for 3 again.
     */
    private void postLoadFailed(final int p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                if (p > 1 && page == p) page = p - 1;
            }
        });
    }

    /**
     * Successful replies fill the list, not-found replies show the empty state with a jump link,
     * and any other code goes to the base class's one-argument handleResponse after the view is
     * refreshed.
     */
    private void handleResponse(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // pageCount follows each successful reply, which bounds both load-more and onResume's
            // clamp.
            pageCount = response.getPage();
            // Page 1 replaces the rows and later pages append, so a reload in onResume must first
            // remove the rows it is about to fetch again.
            if (page == 1) {
                debts.clear();
            }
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
            // A later page with no results keeps the existing rows, but the empty-state layout is
            // still shown.
            if (page == 1) {
                debts.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is set again on each not-found reply, replacing the previous one; it
            // opens IndexActivity with index 2 and closes the current activity.
            jumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else {
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            // The error code is handled by the base class after the list and indicator are
            // refreshed.
            handleResponse(response);
        }
    }

    /**
     * Static, with a weak reference, so messages still queued after the fragment is gone neither
     * keep it alive nor touch its views.
     */
    static class WeakHandler extends Handler {
        WeakReference<MyDebtsDebtFragment> fragmentRef;

        WeakHandler(MyDebtsDebtFragment fragment) {
            fragmentRef = new WeakReference<MyDebtsDebtFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsDebtFragment fragment = fragmentRef.get();
            // A collected fragment means its views are gone, so the message is ignored.
            if (fragment == null) {
                return;
            }
            try {
                fragment.handleResponse((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                // On a parse error, rows parsed before the failing field stay in the list, and the
                // list is refreshed and the indicator stopped.
                e.printStackTrace();
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Marks the list for a reload on return and opens the debt detail screen with debt_type 2; of
     * the three arguments, only investId is passed on.
     */
    private void openDetail(int debtAction, int investId, int projectType) {
        pendingRefresh = true;
        Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("invest_id", investId);
        bundle.putInt("debt_type", 2);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clamps a page left past the end by load-more; e.g. pageCount 3 and page 4 becomes 3, so
        // a reload asks for a page that exists.
        if (page > pageCount) page = pageCount;
        // On a plain resume, such as the first one, nothing is reloaded.
        if (!pendingRefresh) return;
        pendingRefresh = false;
        // Page 1 needs no trimming because handleResponse clears the list when page 1 arrives.
        if (page == 1) {
            requestPage(page);
            return;
        }
        if (debts.size() != 0) {
            // drop the items of the current page so it can be reloaded
            for (int i = debts.size() - 1; i >= (page - 1) * 12; i--) {
                // Walks from the last index down to (page - 1) * 12, so removing items never
                // shifts an index still to be visited; e.g. page 3 with 30 rows removes indices 29
                // down to 24, leaving 24 rows, and the reloaded page 3 is appended after them.
                if (debts.get(i) != null)
                    debts.remove(i);
            }
            // When the list is empty and page is above 1, nothing is removed and no request is
            // sent.
            adapter.notifyDataSetChanged();
            requestPage(page);
        }
    }

    /**
     * One parsed row; the amounts, rate, time, duration and status are kept as the server's
     * strings and shown as they are.
     */
    class DebtItem {
        public int investId;
        public String projectName;
        public int projectType;
        public String projectRate;
        public String debtTime;
        public String debtAmount;
        public String debtDuration;
        public String debtStatus;
        public String noExchangeAmount;
        public int debtAction;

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
     * Shares the fragment's debts list by reference and uses two row layouts, one for each view
     * type.
     */
    class DebtAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<DebtItem> debts;
        ViewHolder holder = null;
        public int selectedPosition;

        /**
         * The position here counts from 1: position 1 reads item 0, and position 0 would throw an
         * IndexOutOfBoundsException.
         */
        public int getInvestIdAt(int position) {
            return debts.get(position - 1).getInvestId();
        }

        public DebtAdapter(Context context, ArrayList<DebtItem> debts) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.debts = debts;
        }

        class ViewHolder {
            public TextView debtNameView;
            public TextView rateView;
            public TextView timeView;
            public TextView amountView;
            public TextView termView;
            public TextView statusView;
            public TextView leftButton;
            public TextView rightButton;
            public TextView rightButtonText;
            public RelativeLayout leftLayout;
        }

        /**
         * Must match the number of distinct values getItemViewType can return, so the ListView
         * keeps a separate pool of recycled views for each layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return debts.size();
        }

        /**
         * projectType 1 gets the ordinary layout and every other value gets the second one, so any
         * unknown type still has a layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (debts.get(position).getProjectType() == 1) return TYPE_ORDINARY;
            else return TYPE_KALILAI;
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
            // The type is computed before the null check so that a new view is inflated with the
            // layout matching the row; recycled views already match because the ListView pools
            // them by type.
            int type = getItemViewType(i);
            if (view == null) {
                holder = new ViewHolder();
                // Both branches fill the same holder fields from different layouts, so the binding
                // code below works for either type.
                if (type == TYPE_ORDINARY) {
                    view = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    holder.debtNameView = (TextView) view.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.rateView = (TextView) view.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.timeView = (TextView) view.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.amountView = (TextView) view.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                    holder.termView = (TextView) view.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.statusView = (TextView) view.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    holder.rightButtonText = (TextView) view.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    holder.leftButton = (TextView) view.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView) view.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    holder.leftLayout = (RelativeLayout) view.findViewById(R.id.item_mydebts_ordinary_left_rl);
                } else if (type == TYPE_KALILAI) {
                    view = inflater.inflate(R.layout.item_mydebts_kalilai_layout, null);
                    holder.debtNameView = (TextView) view.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    holder.rateView = (TextView) view.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    holder.timeView = (TextView) view.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    holder.amountView = (TextView) view.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    holder.termView = (TextView) view.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    holder.statusView = (TextView) view.findViewById(R.id.item_mydebts_kalilai_debt_status);
                    holder.rightButtonText = (TextView) view.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);
                    holder.leftButton = (TextView) view.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    holder.rightButton = (TextView) view.findViewById(R.id.item_mydebts_kalilai_btn_right);
                    holder.leftLayout = (RelativeLayout) view.findViewById(R.id.item_mydebts_kalilai_left_rl);
                }
                // The holder is stored in the tag so later binds of a recycled view skip the
                // lookups.
                view.setTag(holder);
            } else {
                // The tag always holds a ViewHolder, because every view this adapter creates gets
                // one before it is returned.
                holder = (ViewHolder) view.getTag();
            }

            holder.debtNameView.setText(debts.get(i).getProjectName());
            holder.rateView.setText(debts.get(i).getProjectRate());
            holder.timeView.setText(debts.get(i).getDebtTime());
            holder.amountView.setText(debts.get(i).getDebtAmount());
            holder.termView.setText(debts.get(i).getDebtDuration());
            holder.statusView.setText(debts.get(i).getDebtStatus());

            final int debtAction = debts.get(i).getDebtAction();
            final int investId = debts.get(i).getInvestId();
            final int projectType = debts.get(i).getProjectType();

            // Every row is set to the same finished look, with the left area hidden, a green right
            // button reading "transfer succeeded" and green status text, because recycled views
            // may carry another row's settings.
            holder.leftLayout.setVisibility(View.GONE);
            holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
            holder.rightButton.setText("出让成功");
            holder.statusView.setTextColor(AppUtils.COLOR_GREEN);
            holder.rightButtonText.setVisibility(View.GONE);

            // Both buttons open the same detail screen through openDetail, and the captured finals
            // tie each listener to this row's data.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail(debtAction, investId, projectType);
                }
            });

            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail(debtAction, investId, projectType);
                }
            });
            return view;
        }
    }
}
