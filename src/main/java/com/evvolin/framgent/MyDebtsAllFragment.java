/*
 * Shows a paged, pull-to-refresh list of debt records fetched with InvestApi.fetchDebts, and lets
 * each row's buttons start a payment preview, a deletion or a detail screen depending on the row's
 * action code. Each network call runs on a new background thread and sends its reply to one of
 * three static Handler subclasses, which hold the fragment weakly and run the matching handle
 * method on the UI thread. The fragment, its adapter and the handlers share the debts list,
 * currentPage and totalPages: a page-1 reply replaces the list and a later page appends to it. Any
 * row action sets needsReload, so onResume refetches the current page when the user comes back.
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
import com.evvolin.activity.PaymentDebtActivity;
import com.evvolin.api.DebtApi;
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

public class MyDebtsAllFragment extends BaseFragment {

    /**
     * Tag for the Log.e calls that print each raw JSON reply.
     */
    private String logTag = "MyDebtsAllFragment";

    /**
     * Pull-to-refresh list whose onRefresh and onLoadMore callbacks drive paging; every load path
     * has to end in onRefreshComplete to stop its indicator.
     */
    private PullListView listView;
    /**
     * Background shown when the server answers STATUS_NOT_FOUND, and hidden again by the next OK
     * reply.
     */
    private LinearLayout emptyLayout;

    /**
     * 1-based page last asked for. onLoadMore raises it before checking totalPages, so it can sit
     * one past totalPages until onResume clamps it; postLoadFailed lowers it again after a failed
     * load-more if that page is still current.
     */
    private int currentPage = 1;
    /**
     * Page count from the last OK reply's result_page_count. It starts at 1, so a pull-up before
     * any reply shows the no-more toast.
     */
    private int totalPages = 1;

    /**
     * The same list object the adapter reads, so it is only changed on the UI thread and each
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<DebtItem> debts;
    private DebtsAdapter adapter;
    /**
     * Scratch slot reused by handleListResult for each row it builds; nothing else reads it.
     */
    private DebtItem currentDebt;

    private TextView emptyText, jumpButton;

    /**
     * Receives page results, with the page number in arg1; postLoadFailed also uses it to run its
     * rollback on the UI thread.
     */
    private ListHandler listHandler;

    /**
     * Receives the payment preview reply and opens the payment screen on success.
     */
    private PaymentHandler paymentHandler;

    /**
     * Receives the delete reply and hides the host's loading view before acting on it.
     */
    private DeleteHandler deleteHandler;

    /**
     * Set by onItemAction for any row action and cleared by onResume, so only a return after a row
     * action refetches.
     */
    private Boolean needsReload = false;

    /**
     * Passed as the second argument of InvestApi.fetchDebts on every list request.
     */
    private final int debtTag = 0;
    private final int secondValue = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_mydebts_layout, parent, false);

        // The fragment's fields survive a rebuild of its view, so the page is reset here for the
        // new view to start from page 1.
        currentPage = 1;

        // Each instance has its own handlers, replaced on every view creation, and the worker
        // threads read them at send time, so results go to the fragment that asked. Each handler
        // is made here on the main thread, so its handleMessage runs on the UI thread and may
        // touch views and the adapter.
        listHandler = new ListHandler(this);
        paymentHandler = new PaymentHandler(this);
        deleteHandler = new DeleteHandler(this);

        // bindViews has to run first, because setupList sets the adapter and the listener on
        // listView.
        bindViews(rootView);
        setupList();
        return rootView;
    }

    private void bindViews(View rootView) {
        listView = (PullListView) rootView.findViewById(R.id.fra_mydebts_lv);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) rootView.findViewById(R.id.nomessage_jump);
        emptyText = (TextView) rootView.findViewById(R.id.fra_mydebts_norecord);
    }

    /**
     * Creates the shared list, starts the first page fetch and attaches the adapter and pull
     * callbacks. Starting the fetch before the adapter exists works because the reply reaches
     * listHandler on the main thread, which is busy in onCreateView, so handleListResult cannot
     * run until setupList has set adapter.
     */
    private void setupList() {
        debts = new ArrayList<>();
        loadDebts(currentPage);
        adapter = new DebtsAdapter(getActivity(), debts);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Pull-down restarts at page 1; handleListResult clears the list only when that
                // reply arrives, so the old rows stay visible until then.
                currentPage = 1;
                loadDebts(currentPage);
            }

            @Override
            public void onLoadMore() {

                // Example: with totalPages 3 and currentPage 3 it becomes 4, fails the check,
                // shows the no-more toast and stops the indicator, leaving currentPage at 4 until
                // onResume clamps it.
                currentPage = currentPage + 1;
                if (currentPage <= totalPages) {

                    loadDebts(currentPage);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request is made on this branch, so without this call the load-more
                    // indicator would keep spinning.
                    listView.onRefreshComplete();
                }
            }
        });


    }

    /**
     * Fetches one page on a new thread and sends an ApiResponse to listHandler with the page in
     * arg1; handleListResult uses arg1 to choose between replacing and appending. Replies from
     * overlapping calls are handled in the order they are sent.
     */
    private void loadDebts(final int requestPage) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = InvestApi.fetchDebts(requestPage, debtTag);
                    JSONObject jsonResult = new JSONObject(result);
                    Log.e(logTag, jsonResult.toString());

                    Message listMessage = new Message();
                    // Keeps the requested page with the reply, because currentPage may have
                    // changed by the time the reply is handled.
                    listMessage.arg1 = requestPage;
                    // Only an OK reply is read for result_list and result_page_count; a missing
                    // key throws JSONException and goes to postLoadFailed the same way a network
                    // error does.
                    if (jsonResult.getInt("result_code") == AppUtils.STATUS_OK) {
                        listMessage.obj = new ApiResponse(
                                jsonResult.getInt("result_code"), jsonResult.getJSONArray("result_list"),
                                jsonResult.getInt("result_page_count"));
                    } else {
                        listMessage.obj = new ApiResponse(
                                jsonResult.getInt("result_code"));
                    }
                    // listHandler was made on the main thread, so handling moves to the UI thread
                    // here.
                    listHandler.sendMessage(listMessage);
                } catch (IOException e) {
                    // Failures never reach handleListResult, so the list keeps its rows and only
                    // the indicator and the page number are fixed up.
                    postLoadFailed(requestPage);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(requestPage);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread through listHandler. Stops the refresh indicator and, if a later page
     * failed while it is still current, steps currentPage back by one. Example: load-more moved
     * currentPage to 3 and page 3 failed, so currentPage returns to 2 and the next pull-up asks
     * for page 3 again. A failed page 1 leaves it at 1.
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
     * Applies a page reply on the UI thread in three cases: OK fills the list, STATUS_NOT_FOUND
     * shows the empty layout, and any other code goes to handleResponse. For OK and not-found
     * replies, page 1 replaces the list and a later page keeps the earlier rows.
     */
    private void handleListResult(ApiResponse response, int requestPage) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {

            // 列表空背景移除
            emptyLayout.setVisibility(View.GONE);
            // 解析数据，刷新列表
            totalPages = response.getPage();

            // Cleared when the reply arrives rather than when the refresh starts, so the list is
            // not shown empty while a reload is pending.
            if (requestPage == 1) {
                debts.clear();
            }
            // Each row needs all ten keys. A missing or mistyped one throws JSONException out of
            // the loop, leaving the rows added so far in the list, and ListHandler then refreshes
            // the adapter and stops the indicator.
            for (int i = 0; i < response.getList()
                    .length(); i++) {

                currentDebt = new DebtItem();
                currentDebt.setProjectName(response.getList().getJSONObject(i)
                        .getString("project_name"));
                currentDebt.setRate(response.getList().getJSONObject(i)
                        .getString("project_rate"));
                currentDebt.setAmount(response.getList().getJSONObject(i)
                        .getString("debt_amount"));
                currentDebt.setStatus(response.getList().getJSONObject(i)
                        .getString("debt_status"));
                currentDebt.setDuration(response.getList().getJSONObject(i)
                        .getString("debt_duration"));
                currentDebt.setTime(response.getList().getJSONObject(i)
                        .getString("debt_time"));
                currentDebt.setAction(response.getList().getJSONObject(i)
                        .getInt("debt_action"));
                currentDebt.setProjectType(response.getList().getJSONObject(i)
                        .getInt("project_type"));
                currentDebt.setInvestId(response.getList().getJSONObject(i)
                        .getInt("invest_id"));
                currentDebt.setNoExchangeAmount(response.getList().getJSONObject(i)
                        .getString("no_exchange_amount"));
                // project_type picks the row layout in the adapter, and debt_action picks the
                // row's buttons and what a tap on them does.
                debts.add(currentDebt);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            if (requestPage == 1) {
                debts.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is set again on each not-found reply, replacing the earlier one. It
            // opens IndexActivity with index 2 and finishes the host activity.
            jumpButton.setOnClickListener(new View.OnClickListener() {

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
            // Other codes leave the list as it was and hand the code to handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }

    }

    /**
     * Runs for a tap on either row button, with the row's values captured at bind time.
     * needsReload is set first for every action, including the ones that do nothing, so the next
     * onResume refetches. Action 1 asks for a payment preview, 3 deletes the record, 16 and 6 do
     * nothing, and any other action opens the detail screen only when type is 1.
     */
    private void onItemAction(int action, int investId, int type) {
        needsReload = true;
        if (action == 1) {
            // 支付逻辑
            requestPaymentInfo(String.valueOf(investId));
        } else if (action == 3) {
            requestDelete(investId);
        } else if (action == 16 || action == 6) {

            // do nothing
        } else {
            // Rows of any other project type open nothing, so the tap only marks the list for
            // reload.
            if (type == 1) {
                // 普通项目
                Intent investDebt = new Intent(getActivity(), MyDebtInformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("invest_id", investId);
                bundle.putInt("debt_type", 1);
                investDebt.putExtras(bundle);
                startActivity(investDebt);
            }
        }
    }

    /**
     * Fetches the payment preview for one investment on a new thread. Network and JSON errors
     * become a response with code 1 and a fixed message, so paymentHandler gets a message in every
     * case.
     */
    private void requestPaymentInfo(final String investId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = DebtApi.fetchPreview(investId);
                    JSONObject jsonResult = new JSONObject(result);
                    Log.e(logTag, jsonResult.toString());

                    Message paymentMsg = new Message();
                    // An OK reply must carry result_object, and either kind must carry
                    // result_message; a missing key throws JSONException and takes the error path.
                    if (jsonResult.getInt("result_code") == AppUtils.STATUS_OK) {
                        paymentMsg.obj = new ApiResponse(
                                jsonResult.getInt("result_code"),
                                jsonResult.getString("result_message"),
                                jsonResult.getJSONObject("result_object"));
                    } else {
                        paymentMsg.obj = new ApiResponse(
                                jsonResult.getInt("result_code"), jsonResult.getString("result_message"));
                    }
                    paymentHandler.sendMessage(paymentMsg);

                } catch (IOException e) {
                    e.printStackTrace();
                    // obtainMessage(0, obj) sets what to 0 and obj to the response; the handler
                    // reads only obj.
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * On OK, copies eight fields of result_object into string extras and opens
     * PaymentDebtActivity; otherwise handleResponse deals with the code. Each getString here
     * throws JSONException if its key is missing, and PaymentHandler then drops the reply without
     * opening anything.
     */
    private void handlePaymentResult(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            String amount = response.getData().getString("amount");
            String withdrawAmount = response.getData().getString("withdraw_amount");
            String cardAmount = response.getData().getString("card_amount");
            String bonusAmount = response.getData().getString("bonus_amount");
            String investingAmount = response.getData().getString("investing_amount");
            String realAmount = response.getData().getString("real_investamount");
            String investId = response.getData().getString("invest_id");
            String remainAmount = response.getData().getString("remain_amount");
            String message = response.getMessage();

            Intent paymentIntent = new Intent(getActivity(),
                    PaymentDebtActivity.class);
            Bundle paymentBundle = new Bundle();
            paymentBundle.putString("amount", amount);
            paymentBundle.putString("withdraw_amount", withdrawAmount);
            paymentBundle.putString("card_amount", cardAmount);
            paymentBundle.putString("bonus_amount", bonusAmount);
            paymentBundle.putString("investing_amount", investingAmount);
            paymentBundle.putString("real_investamount", realAmount);
            paymentBundle.putString("invest_id", investId);
            // The reply's result_message travels under the key callback.
            paymentBundle.putString("callback", message);

            // A plain string match: only exactly "0" gives index 0, so "0.00" or "0.0" gives index
            // 1.
            if (remainAmount.equals("0")) {

                paymentBundle.putInt("index", 0);
            } else {
                paymentBundle.putInt("index", 1);
            }
            paymentBundle.putString("remain_amount", remainAmount);

            paymentIntent.putExtras(paymentBundle);
            startActivity(paymentIntent);
        } else {
            handleResponse(response);
        }
    }

    /**
     * Shows the host's loading view, then deletes on a new thread and passes only result_code to
     * deleteHandler. The cast requires the host to be a MyDebtsActivity; any other host throws
     * ClassCastException.
     */
    private void requestDelete(final int investId) {
        ((MyDebtsActivity) getActivity()).showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = InvestApi.deleteDebt(String.valueOf(investId));
                    JSONObject jsonResult = new JSONObject(result);

                    Log.e(logTag, jsonResult.toString());

                    Message deleteMessage = new Message();

                    deleteMessage.obj = new ApiResponse(
                            jsonResult.getInt("result_code"));

                    deleteHandler.sendMessage(deleteMessage);
                } catch (IOException e) {
                    // On failure deleteHandler gets no message, so no reload and no toast follow.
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
     * Deleting shifts the rows after the deleted one, so the list reloads from page 1 instead of
     * patching the current page. Non-OK codes show nothing here; DeleteHandler has already called
     * hideLoading.
     */
    private void handleDeleteResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            currentPage = 1;
            loadDebts(currentPage);
            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, with a weak reference, so a queued reply does not keep a destroyed fragment alive; a
     * reply for a collected fragment is dropped.
     */
    static class ListHandler extends Handler {

        WeakReference<MyDebtsAllFragment> fragmentRef;

        ListHandler(MyDebtsAllFragment fragment) {

            this.fragmentRef = new WeakReference<MyDebtsAllFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MyDebtsAllFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // A JSONException while parsing rows still refreshes the adapter for the rows already
            // added and stops the indicator.
            try {
                fragment.handleListResult((ApiResponse) msg.obj,
                        msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Same weak-reference scheme as ListHandler; it also drops the reply when the fragment has no
     * activity, since handling it may start one.
     */
    static class PaymentHandler extends Handler {

        WeakReference<MyDebtsAllFragment> fragmentRef;

        PaymentHandler(MyDebtsAllFragment fragment) {

            this.fragmentRef = new WeakReference<MyDebtsAllFragment>(fragment);
        }

        @Override
        public void handleMessage(Message paymentMsg) {
            super.handleMessage(paymentMsg);
            MyDebtsAllFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            try {
                fragment.handlePaymentResult((ApiResponse) paymentMsg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Like PaymentHandler it drops replies when the fragment has no activity, because it casts
     * that activity to MyDebtsActivity to hide the loading view before handling the result.
     */
    static class DeleteHandler extends Handler {

        WeakReference<MyDebtsAllFragment> fragmentRef;

        DeleteHandler(MyDebtsAllFragment fragment) {

            this.fragmentRef = new WeakReference<MyDebtsAllFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsAllFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            ((MyDebtsActivity) fragment.getActivity()).hideLoading();
            fragment.handleDeleteResult((ApiResponse) msg.obj);
        }
    }

    /**
     * Inner adapter over the fragment's debts list. It holds that same list, so changes made by
     * the fragment show after notifyDataSetChanged, and its click listeners call the fragment's
     * onItemAction.
     */
    class DebtsAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<DebtItem> debts;
        private LayoutInflater inflater;
        /**
         * Reused by every getView call; it only holds the holder of the row being bound at that
         * moment.
         */
        DebtsAdapter.ViewHolder holder = null;

        public DebtsAdapter(Context context, ArrayList<DebtItem> debts) {

            this.context = context;
            inflater = LayoutInflater.from(context);
            this.debts = debts;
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
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns, so the ListView recycles a row
            // only into a row with the same layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // projectType 1 uses the ordinary layout as type 0; every other projectType uses the
            // second layout as type 1.
            if (debts.get(position).getProjectType() == 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because getItemViewType splits by projectType, a recycled convertView already has
            // the layout for this type, and its tag holds a matching ViewHolder.
            int type = getItemViewType(position);// 当前类型
            // 注意convertView需要想明白了再进行重用
            if (convertView == null) {
                // Both layouts fill the same ViewHolder fields, so the binding code below works
                // for either type.
                holder = new ViewHolder();
                if (type == 0) {  // 普通项目

                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    holder.rightButtonText = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);

                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);

                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);

                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);

                } else if (type == 1) { // 卡利来
                    convertView = inflater.inflate(R.layout.item_mydebts_kalilai_layout, null);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_status);

                    holder.rightButtonText = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right);

                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_kalilai_left_rl);
                }
                // Storing the holder in the tag lets a recycled row skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (DebtsAdapter.ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so every view touched by the switch has to be set again. The note
            // under the right button is hidden first and shown only for case 10.
            holder.rightButtonText.setVisibility(View.GONE);

            holder.debtName.setText(debts.get(position).getProjectName());
            holder.debtRate.setText(debts.get(position).getRate());
            holder.debtTime.setText(debts.get(position).getTime());
            holder.debtAmount.setText(debts.get(position).getAmount());
            holder.debtTerm.setText(debts.get(position).getDuration());
            holder.debtStatus.setText(debts.get(position).getStatus());

            // Copied into finals so each listener keeps this row's values even after the row view
            // is rebound to another position.
            final int projectType = debts.get(position).getProjectType();
            final int action = debts.get(position).getAction();
            final int investId = debts.get(position).getInvestId();

            // The action code picks the button labels, backgrounds and status color. Cases 4 to
            // 10, 13 and 14 show the left layout with two buttons; the other listed cases hide it
            // and use only the right button.
            switch (debts.get(position).getAction()) {
                case -2:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("展期中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case -1:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_warning_red);
                    holder.rightButton.setText("风险预警");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_LIGHT_GRAY);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 0:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    holder.rightButton.setText("查看详情");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 1:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("立即支付");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 2:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("受让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 3:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("删除记录");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 4:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("审核中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 5:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("项目出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 6:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("暂停交易");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 7:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 8:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 9:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 10:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    // Only this case shows the note, built from no_exchange_amount followed by a
                    // fixed suffix.
                    holder.rightButtonText.setText(debts.get(position).getNoExchangeAmount() + "元不可出让");
                    holder.rightButtonText.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 12:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("项目完成");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;

                case 13:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 14:
                    // 按钮
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 15:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                case 16:
                    // 按钮
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("暂停交易");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightButtonText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }


            // Both buttons call onItemAction with the same values, so which button is tapped does
            // not change the outcome. The listeners are set on every bind to replace those left
            // from the row's previous position.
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
         * Views of one row, found once per inflated row and reused while that row is recycled.
         */
        class ViewHolder {
            public TextView debtName;
            public TextView debtRate;
            public TextView debtTime;
            public TextView debtAmount;
            public TextView debtTerm;
            public TextView debtStatus;
            public TextView rightButtonText;
            public TextView leftButton;
            public TextView rightButton;
            public RelativeLayout leftLayout;
        }

    }

    /**
     * One list row, filled from a result_list entry in handleListResult. String fields are shown
     * as received; action, projectType and investId drive the layout choice, the buttons and the
     * request a tap makes.
     */
    class DebtItem {
        private int investId;
        private String projectName;
        private int projectType;
        private String rate;
        private String time;
        private String amount;
        private String duration;
        private String status;
        private String noExchangeAmount;
        private int action;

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

        public String getRate() {
            return rate;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On return, first clamps currentPage back into range, since onLoadMore may have pushed it one
     * past totalPages. A refetch happens only after a row action.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 处理当前页数大于总页数的情况，
        if (currentPage > totalPages) {
            currentPage = totalPages;
        }

        if (!needsReload) {
            return;
        }
        // Cleared before loading, so one row action causes at most one refetch.
        needsReload = false;
        // 当前页为第一页时，重新加载第一页
        if (currentPage == 1) {

            // A page-1 reply replaces the whole list when it arrives, so nothing needs removing
            // first.
            loadDebts(currentPage);
        } else {
            // 清理已经加载的内容，重新加载
            if (debts.size() != 0) {
                // Assumes 12 rows per page: removes every row from index (currentPage-1)*12 to the
                // end, then reloads currentPage, whose reply is appended. Example: currentPage 3
                // with 30 rows removes indices 29 down to 24, keeping the 24 rows of pages 1 and
                // 2. If the list is empty, nothing is removed or fetched.
                for (int i = debts.size() - 1; i >= (currentPage - 1) * 12; i--) {
                    if (debts.get(i) != null) {
                        debts.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                loadDebts(currentPage);
            }
        }
    }
}
