/*
 * Shows a paged, pull-to-refresh list of the user's debt records, with a warning-styled action
 * button on each row, and sends button taps to a payment preview, a delete request or a detail
 * screen. Each network call runs on a new background Thread and hands its parsed ApiResponse to
 * one of three Handlers, which call handleListResult, handlePaymentResult or handleDeleteResult.
 * Those Handlers are created in onCreateView on the main thread. The fields page, pageCount and
 * items are shared by the refresh listener, the handlers and onResume, and are changed only on the
 * main thread. Any row action sets needsReload, so onResume refreshes the current page when the
 * user comes back.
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

public class MyDebtsWarningFragment
        extends BaseFragment {

    /**
     * Tag for the Log.e calls that print each raw server response.
     */
    private String TAG = "MyDebtsWarningFragment";
    private PullListView listView;
    private LinearLayout emptyLayout;
    private TextView emptyJumpText;
    private TextView emptyText;

    /**
     * Backing list shared by reference with DebtsAdapter. Rows change by clearing or appending
     * here and then calling notifyDataSetChanged. A new list is assigned only in setupList.
     */
    private ArrayList<DebtItem> items;
    /**
     * Scratch reference reused while parsing rows in handleListResult; each parsed row still gets
     * its own new DebtItem.
     */
    private DebtItem currentItem;
    private DebtsAdapter adapter;
    /**
     * Page most recently requested, starting at 1. onLoadMore raises it before checking it against
     * pageCount, postLoadFailed lowers it again when a later page fails, and onResume clamps it
     * back into range.
     */
    private int page = 1;
    /**
     * Total pages reported by the last successful list response. It starts at 1, so onLoadMore
     * refuses page 2 until a response has arrived.
     */
    private int pageCount = 1;
    /**
     * Set by every row action and cleared by onResume, which then reloads the current page.
     */
    private Boolean needsReload = false;

    /**
     * Each instance has its own, created in onCreateView and bound to that instance.
     */
    private ListHandler listHandler;
    /**
     * Like listHandler, created per view in onCreateView; it delivers payment preview results to
     * handlePaymentResult.
     */
    private PaymentHandler paymentHandler;
    /**
     * Delivers delete results to handleDeleteResult after hiding the loading indicator.
     */
    private DeleteHandler deleteHandler;

    /**
     * Returned by the adapter for rows whose projectType is 1; every other project type gets the
     * second value. Both must stay distinct and below getViewTypeCount.
     */
    final private int ordinaryViewType = 0;
    final private int kalilaiViewType = 1;

    public MyDebtsWarningFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_mydebts_layout, container, false);

        // Resets paging whenever the view is rebuilt, so a recreated view starts from the first
        // page rather than from a page left by the previous view.
        page = 1;

        // The handlers are created here on the main thread, so their messages run on the main
        // thread where views can be touched. They must exist before setupList starts the first
        // load.
        listHandler = new ListHandler(this);
        paymentHandler = new PaymentHandler(this);
        deleteHandler = new DeleteHandler(this);

        initViews(rootView);
        setupList();

        return rootView;
    }

    private void initViews(View rootView){
        listView = (PullListView) rootView.findViewById(R.id.fra_mydebts_lv);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.nomessage_list_bg);
        emptyJumpText = (TextView) rootView.findViewById(R.id.nomessage_jump);
        emptyText = (TextView)rootView.findViewById(R.id.fra_mydebts_norecord);
    }

    private void setupList(){
        items = new ArrayList<DebtItem>();
        // The first load starts before the adapter is attached. Its result reaches
        // handleListResult through listHandler's queue, which runs only after onCreateView has
        // returned, so adapter is set by then.
        loadPage(page);

        adapter = new DebtsAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from the first page, and handleListResult clears
                // items when pageIndex is 1.
                page = 1;
                loadPage(page);
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the bound check. Example: with pageCount 3 and page
                // 3, page becomes 4, a toast is shown, and page stays 4 until onResume clamps it
                // back to 3.
                page += 1;
                if (page <= pageCount) {
                    loadPage(page);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // Ends the pull indicator here because no load will run to end it.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * The page number travels in arg1 so the handler knows whether to replace or append. An
     * IOException or JSONException is logged, and postLoadFailed ends the refresh.
     */
    private void loadPage(final int pageIndex){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(InvestApi.fetchDebts(pageIndex, 7));
                    // Dumps the whole parsed response to the error log on every page load.
                    Log.e(TAG, object.toString());

                    Message message = new Message();
                    message.arg1 = pageIndex;
                    // Only a success code carries the list and the page count; any other code
                    // yields a response holding the code alone, and handleListResult branches on
                    // it.
                    if(object.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(object.getInt("result_code"), object.getJSONArray("result_list"), object.getInt("result_page_count"));
                    }else {
                        message.obj = new ApiResponse(object.getInt("result_code"));
                    }
                    // Queues the response for the main thread. arg1 carries the page, so a late
                    // reply for an older request still knows whether to replace or append.
                    listHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    postLoadFailed(pageIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoadFailed(pageIndex);
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread through listHandler, so it may touch listView and page.
     */
    private void postLoadFailed(final int pageIndex){
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                // Undoes onLoadMore's advance only when the failed page is still the latest
                // request. Example: page 2 fails while page is 2, so page goes back to 1 and the
                // next load-more asks for 2 again. If a refresh has since set page to 1, or page 1
                // itself failed, page is left alone.
                if(pageIndex > 1 && page == pageIndex) page = pageIndex - 1;
            }
        });
    }

    /**
     * Runs on the main thread from ListHandler. A JSONException from a malformed row stops parsing
     * partway and keeps the rows already added; ListHandler then redraws the adapter and ends the
     * refresh.
     */
    private void handleListResult(ApiResponse response, int pageIndex) throws JSONException {
        // Three outcomes. A code equal to AppUtils.STATUS_OK fills the list, STATUS_NOT_FOUND shows
        // the empty layout, and any other code goes to handleResponse.
        if(response.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // Takes pageCount from each successful page, so the bound used by onLoadMore follows
            // the server.
            pageCount = response.getPage();
            // Page 1 replaces the list and any later page appends. Example: with 7 rows shown, a
            // page 2 of 7 rows leaves 14 in items.
            if(pageIndex == 1) {
                items.clear();
            }
            for (int i = 0; i < response.getList().length(); i++) {
                currentItem = new DebtItem();

                // A missing key in any row makes org.json throw JSONException, which ends the loop
                // at that row.
                currentItem.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
                currentItem.setProjectRate(response.getList().getJSONObject(i).getString("project_rate"));
                currentItem.setDebtAmount(response.getList().getJSONObject(i).getString("debt_amount"));
                currentItem.setDebtStatus(response.getList().getJSONObject(i).getString("debt_status"));
                currentItem.setDebtDuration(response.getList().getJSONObject(i).getString("debt_duration"));
                currentItem.setDebtTime(response.getList().getJSONObject(i).getString("debt_time"));
                currentItem.setDebtAction(response.getList().getJSONObject(i).getInt("debt_action"));
                currentItem.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                currentItem.setInvestId(response.getList().getJSONObject(i).getInt("invest_id"));
                currentItem.setNoExchangeAmount(response.getList().getJSONObject(i).getString("no_exchange_amount"));

                items.add(currentItem);
            }

            adapter.notifyDataSetChanged();

            listView.onRefreshComplete();
        }else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
            // A not-found code on page 1 empties the list. On a later page the rows already shown
            // are kept, while the empty layout is still made visible.
            if(pageIndex == 1) {
                items.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // Opens IndexActivity with "index" 2 in its extras, then finishes the host activity.
            emptyJumpText.setOnClickListener(new View.OnClickListener() {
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

        }else{
            adapter.notifyDataSetChanged();

            listView.onRefreshComplete();

            // Other codes go to handleResponse, inherited from BaseFragment, after the list is
            // redrawn and the refresh is ended.
            handleResponse(response);
        }
    }

    /**
     * Called from both row buttons with the row's action code, invest id and project type.
     * needsReload is set before branching, so even codes that do nothing here make the next
     * onResume reload. Code 1 opens the payment preview, 3 deletes, 6 and 16 do nothing, and any
     * other code opens the detail screen with debt_type 1, but only when projectType is 1.
     */
    private void onItemAction(int action, int investId, int projectType) {
        needsReload = true;
        if(action == 1){
            loadPaymentPreview(String.valueOf(investId));
        }else if(action == 3){
            requestDelete(investId);
        }else if(action == 16 || action == 6){

        }else{

            if(projectType == 1) {
                Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("invest_id", investId);
                bundle.putInt("debt_type", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Uses the same threading pattern as loadPage. On an IO or JSON failure it sends a response
     * with code 1 and a network-error message instead, so the failure still reaches
     * handlePaymentResult rather than ending silently.
     */
    private void loadPaymentPreview(final String investId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(DebtApi.fetchPreview(investId));
                    Log.e(TAG, object.toString());

                    Message message = new Message();
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        // On success the server's message string travels with the data object and
                        // becomes the "callback" extra in handlePaymentResult.
                        message.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"), object.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    }
                    paymentHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * Copies the preview fields from result_object into extras for PaymentDebtActivity. A missing
     * key throws JSONException, which PaymentHandler logs, and then no screen opens.
     */
    private void handlePaymentResult(ApiResponse response) throws JSONException {
        if(response.getCode() == AppUtils.STATUS_OK){



            String amount = response.getData().getString("amount");
            String withdrawAmount = response.getData().getString("withdraw_amount");
            String cardAmount = response.getData().getString("card_amount");
            String bonusAmount = response.getData().getString("bonus_amount");
            String investingAmount = response.getData().getString("investing_amount");
            String investId = response.getData().getString("invest_id");
            String restAmount = response.getData().getString("remain_amount");
            String callback = response.getMessage();

            Intent intent = new Intent(getActivity(), PaymentDebtActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("amount", amount);
            bundle.putString("withdraw_amount", withdrawAmount);
            bundle.putString("card_amount", cardAmount);
            bundle.putString("bonus_amount", bonusAmount);
            bundle.putString("investing_amount", investingAmount);
            bundle.putString("invest_id", investId);
            bundle.putString("callback", callback);


            // "index" is 0 only when remain_amount is exactly the string "0". This is a string
            // comparison, so a value such as "0.00" gives 1.
            if(restAmount.equals("0")){
                bundle.putInt("index",0);
            }else{
                bundle.putInt("index",1);
            }

            bundle.putString("remain_amount", restAmount);

            intent.putExtras(bundle);
            startActivity(intent);
        }else{
            handleResponse(response);
        }
    }

    /**
     * Requires the host to be MyDebtsActivity for the loading-indicator cast. The server reply is
     * reduced to its code. On an IO or JSON failure hideLoading is called and no message is sent,
     * so handleDeleteResult does not run.
     */
    private void requestDelete(final int investId){
        ((MyDebtsActivity)getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(InvestApi.deleteDebt(String.valueOf(investId)));
                    Log.e(TAG, object.toString());

                    Message message = new Message();
                    message.obj = new ApiResponse(object.getInt("result_code"));
                    deleteHandler.sendMessage(message);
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
     * Only a success code does anything: page goes back to 1 and the list reloads from the start,
     * followed by a toast. Other codes are dropped without feedback. DeleteHandler has already
     * hidden the loading indicator.
     */
    private void handleDeleteResult(ApiResponse response){
        if(response.getCode() == AppUtils.STATUS_OK) {
            page = 1;
            loadPage(page);

            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings back into range a page that onLoadMore pushed past pageCount.
        if(page > pageCount) {
            page = pageCount;
        }

        // needsReload is consumed here, so each row action causes at most one reload.
        if(!needsReload){
            return;
        }else{
            needsReload = false;
        }

        if(page == 1){
            loadPage(page);
        }else {
            if(items.size() != 0){
                // Removes rows from the end down to index (page-1)*12, then reloads the current
                // page to append fresh rows. Example: page 3 with 30 rows removes indices 29 down
                // to 24, leaving 24. When items is empty, nothing is reloaded at all.
                for(int i = items.size()-1;i >= (page-1)*12;i--){
                    if(items.get(i) != null){
                        items.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                loadPage(page);
            }
        }
    }

    /**
     * Holds the fragment's items list by reference, so changes made in handleListResult and
     * onResume appear after notifyDataSetChanged. Each row uses one of two layouts, chosen by
     * project type.
     */
    class DebtsAdapter extends BaseAdapter{

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<DebtItem> items;
        /**
         * A single shared field, reassigned on every getView call either to a new ViewHolder or to
         * the recycled view's tag.
         */
        ViewHolder holder = null;

        public DebtsAdapter(Context context, ArrayList<DebtItem> items){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Must match the number of distinct values getItemViewType can return, so ListView hands
         * back a recycled row only for a position with the same layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if(items.get(position).getProjectType() == 1){
                return ordinaryViewType;
            }

            return kalilaiViewType;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            // A recycled convertView comes from the same view type, so its tag holds a ViewHolder
            // filled from the matching layout.
            if(null == convertView){
                holder = new ViewHolder();
                if(type == ordinaryViewType){
                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    holder.rightButtonText = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    holder.debtName = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.debtRate = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.debtTime = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.debtAmount = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                    holder.debtTerm = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.debtStatus = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    holder.leftButton = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView)convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);
                }else if(type == kalilaiViewType){
                    convertView = inflater.inflate(R.layout.item_mydebts_kalilai_layout, null);
                    holder.debtName = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    holder.debtRate = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    holder.debtTime = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    holder.debtAmount = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    holder.debtTerm = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    holder.debtStatus = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_debt_status);
                    holder.rightButtonText = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);
                    holder.leftButton = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    holder.rightButton = (TextView)convertView.findViewById(R.id.item_mydebts_kalilai_btn_right);
                    holder.leftLayout = (RelativeLayout)convertView.findViewById(R.id.item_mydebts_kalilai_left_rl);
                }
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            // Each bind resets the row, because a recycled view keeps whatever the previous row
            // set. Whatever the action code, the right button always gets the warning background
            // and the fixed label, and the left layout is always hidden.
            holder.rightButtonText.setVisibility(View.GONE);

            holder.debtName.setText(items.get(position).getProjectName());
            holder.debtRate.setText(items.get(position).getProjectRate());
            holder.debtTime.setText(items.get(position).getDebtTime());
            holder.debtAmount.setText(items.get(position).getDebtAmount());
            holder.debtTerm.setText(items.get(position).getDebtDuration());
            holder.debtStatus.setText(items.get(position).getDebtStatus());

            //set debt action
            final int projectType = items.get(position).getProjectType();
            // The row's values are copied into finals, so each click listener keeps the row it was
            // bound to until the view is bound again.
            final int action = items.get(position).getDebtAction();
            final int investId = items.get(position).getInvestId();

            holder.leftLayout.setVisibility(View.GONE);
            holder.rightButton.setBackgroundResource(R.drawable.button_bolder_warning_red);
            holder.rightButton.setText("风险预警");
            holder.debtStatus.setTextColor(AppUtils.COLOR_LIGHT_GRAY);
            holder.rightButtonText.setVisibility(View.GONE);
            
            // Both buttons send the same arguments to onItemAction.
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

        class ViewHolder{
            public TextView debtName;
            public TextView debtRate;
            public TextView debtTime;
            public TextView debtAmount;
            public TextView debtTerm;
            public TextView debtStatus;
            public TextView leftButton;
            public TextView rightButtonText;
            public TextView rightButton;
            public RelativeLayout leftLayout;
        }
    }

    /**
     * Holds one parsed row. Its fields are public and are also reached through the getters and
     * setters used by handleListResult and the adapter.
     */
    class DebtItem{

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

        public String projectName;
        public int investId;
        public int projectType;
        public String projectRate;
        public String debtTime;
        public String debtAmount;
        public String debtDuration;
        public String debtStatus;
        public int debtAction;
        public String noExchangeAmount;
    }

    /**
     * Holds the fragment weakly, so queued messages don't keep a destroyed fragment alive. Results
     * are dropped when the fragment is gone or detached, because handlePaymentResult needs an
     * activity to start.
     */
    static class PaymentHandler extends Handler {
        WeakReference<MyDebtsWarningFragment> fragmentRef;

        PaymentHandler(MyDebtsWarningFragment fragment) {
            this.fragmentRef = new WeakReference<MyDebtsWarningFragment>(fragment);
        }
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MyDebtsWarningFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            try {
                fragment.handlePaymentResult((ApiResponse) message.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only that the fragment still exists, not that it is attached. On a JSONException it
     * still redraws and ends the refresh, so the pull indicator does not keep spinning.
     */
    static class ListHandler extends Handler {
        WeakReference<MyDebtsWarningFragment> fragmentRef;

        ListHandler(MyDebtsWarningFragment fragment) {
            this.fragmentRef = new WeakReference<MyDebtsWarningFragment>(fragment);
        }
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MyDebtsWarningFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            try {
                fragment.handleListResult((ApiResponse) message.obj, message.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Hides the loading indicator shown by requestDelete before handling the result, so it is
     * hidden whatever the code is.
     */
    static class DeleteHandler extends Handler {
        WeakReference<MyDebtsWarningFragment> fragmentRef;

        DeleteHandler(MyDebtsWarningFragment fragment) {
            this.fragmentRef = new WeakReference<MyDebtsWarningFragment>(fragment);
        }
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MyDebtsWarningFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyDebtsActivity)fragment.getActivity()).hideLoading();
            fragment.handleDeleteResult((ApiResponse) message.obj);
        }
    }

}
