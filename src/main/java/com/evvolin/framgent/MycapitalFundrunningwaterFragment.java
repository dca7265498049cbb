/*
 * Lists cash-flow records from CapitalApi as a paged pull-to-refresh list whose rows can open
 * investment detail pages. A worker thread fetches and parses one page and sends the ApiResponse,
 * with its page number in arg1, to a main-thread handler, which calls showResult and hides the
 * loading indicator. Page 1 replaces the items and later pages append; fetch or parse failures go
 * through postLoadFailed, which ends the refresh and steps pageIndex back. RunningWaterAdapter
 * draws each record as one of three row types chosen from show_info and amount_detail. Its source
 * text calls openDetail with the record's invest_id and invest_flag.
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
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalFundrunningwaterFragment extends BaseFragment {
    private PullListView listView;
    private RunningWaterAdapter adapter;
    /**
     * Shared with the adapter, which keeps this same list; showResult changes it on the main
     * thread before notifying the adapter.
     */
    private ArrayList<RunningWaterItem> items;
    private RunningWaterItem item;
    private String logTag = "MycapitalFundrunningwaterFragment";
    /**
     * Current page: load-more increments it before fetching, refresh sets it to 1, and
     * postLoadFailed rolls it back when a later page fails.
     */
    private int pageIndex = 1;
    /**
     * Page total from the last successful reply; the initial 1 makes load-more before any reply
     * show the no-more toast.
     */
    private int pageCount = 1;
    private LinearLayout emptyLayout;
    private TextView emptyJumpView;

    /**
     * Each instance creates its own in onCreateView, so worker threads post to the handler of the
     * fragment that started them.
     */
    private RunningWaterHandler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_mycapital_fundrunningwater_layout, container, false);

        // Created on the main thread before initList starts a load, because the worker thread
        // sends its result or failure through this field.
        handler = new RunningWaterHandler(this);

        initViews(rootView);

        initList();
        return rootView;
    }

    private void initViews(View rootView) {
        listView = (PullListView) rootView.findViewById(R.id.fra_my_capital_fundrunningwater_lv);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.nomessage_list_bg);
        emptyJumpView = (TextView) rootView.findViewById(R.id.nomessage_jump);
    }

    private void initList() {

        // Loading starts before items and adapter are created; the reply can only be handled on
        // the main thread after onCreateView returns, by which time both exist.
        loadData(pageIndex);

        items = new ArrayList<>();

        adapter = new RunningWaterAdapter(getActivity(), items);

        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1, and showResult clears the list when that page
                // arrives.
                pageIndex = 1;
                loadData(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Incremented before the check, so past the last page it stays above pageCount;
                // every later load-more then shows the toast until a refresh resets it.
                pageIndex++;
                if(pageIndex <= pageCount){
                    loadData(pageIndex);
                }else{
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No fetch happens here, so the load-more spinner is ended directly.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Main-thread entry: the cast to MyCapitalActivity means any other host throws
     * ClassCastException; pageNumber is final so the worker thread can capture it.
     */
    private void loadData(final int pageNumber){
        ((MyCapitalActivity)getActivity()).showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking call made on the worker thread; an IOException or unparsable reply
                    // goes to postLoadFailed.
                    String result = CapitalApi.fetchCashFlow(pageNumber);
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e(logTag, jsonObject.toString());

                    Message msg = new Message();

                    // Lets showResult decide between replacing the list for page 1 and appending a
                    // later page.
                    msg.arg1 = pageNumber;

                    // Success replies need result_list and result_page_count, any other code
                    // result_message; a missing key raises JSONException and takes the failure
                    // path.
                    if(jsonObject.getInt("result_code") == AppUtils.STATUS_OK){
                        msg.obj=(new ApiResponse(jsonObject.getInt("result_code"),jsonObject.getJSONArray("result_list"),jsonObject.getInt("result_page_count")));
                    }else{
                        msg.obj=(new ApiResponse(jsonObject.getInt("result_code"),jsonObject.getString("result_message")));
                    }

                    // Moves the response to the main thread, the only place the views are changed.
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    postLoadFailed(pageNumber);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(pageNumber);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void postLoadFailed(final int page) {
        // Run through the handler because the list and loading views belong to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                // Rolls back only a failed later page that is still current: page 4 failing with
                // pageIndex 4 leaves 3, so the next load-more retries page 4, while a refresh in
                // between leaves pageIndex at 1.
                if (page > 1 && pageIndex == page) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    /**
     * Called from the handler on the main thread; a JSONException from a bad entry propagates
     * there with earlier entries already added.
     */
    private void showResult(ApiResponse response,int pageNumber) throws JSONException {

        if(response.getCode() == AppUtils.STATUS_OK){

            emptyLayout.setVisibility(View.GONE);
            // Refreshed on every successful page so the load-more limit follows the server's
            // count.
            pageCount = response.getPage();

            if(pageNumber == 1){
                items.clear();
            }

            // Every entry must have all ten keys, with type and invest_flag as integers. Otherwise
            // getString or getInt throws JSONException, which ends the loop, and the handler
            // hides loading and ends the refresh.
            for(int i=0;i<response.getList().length();i++){

                item = new RunningWaterItem();
                item.setSource(response.getList().getJSONObject(i).getString("source"));
                item.setAmount(response.getList().getJSONObject(i).getString("amount"));
                item.setFinishTime(response.getList().getJSONObject(i).getString("finish_time"));
                item.setPayType(response.getList().getJSONObject(i).getString("pay_type"));
                item.setType(response.getList().getJSONObject(i).getInt("type"));
                item.setBalance(response.getList().getJSONObject(i).getString("user_balance"));
                item.setAmountDetail(response.getList().getJSONObject(i).getString("amount_detail"));
                item.setInvestId(response.getList().getJSONObject(i).getString("invest_id"));
                item.setShowInfo(response.getList().getJSONObject(i).getString("show_info"));
                item.setInvestFlag(response.getList().getJSONObject(i).getInt("invest_flag"));
                items.add(item);
            }

            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        }else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
            //没有记录
            if(pageNumber == 1){
                // With no records on page 1, any earlier list is emptied.
                items.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // Set again on each not-found reply; a click opens MyCapitalActivity with index 1 in
            // its extras and finishes the current host activity.
            emptyJumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MyCapitalActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        }else{
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            // Other codes with their result_message go to handleResponse once the list has stopped
            // refreshing.
            handleResponse(response);
        }
    }

    /**
     * Static with a weak reference so pending messages do not keep the fragment alive; a reply is
     * dropped if the fragment is collected or no longer attached.
     */
    static class RunningWaterHandler extends Handler {
        WeakReference<MycapitalFundrunningwaterFragment> fragmentRef;

        RunningWaterHandler(MycapitalFundrunningwaterFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MycapitalFundrunningwaterFragment fra = fragmentRef.get();
            if (fra == null || fra.getActivity() == null) {
                return;
            }

            try {
                // hideLoading follows showResult so loading stays visible until the list updates;
                // the catch hides it and finishes the adapter update and refresh when parsing
                // fails partway.
                fra.showResult((ApiResponse)msg.obj,msg.arg1);
                ((MyCapitalActivity)fra.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyCapitalActivity)fra.getActivity()).hideLoading();
                fra.adapter.notifyDataSetChanged();
                fra.listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开详情页
     *
     * @param investId
     */
    private void openDetail(String investId,int investFlag) {

        // An empty investId means the record has no detail page, so the click does nothing.
        if (StringUtils.isEmpty(investId)){
            return;
        }

        // invest_flag chooses the target: 1 opens MyProjectInformationActivity with the id as a
        // String, 2 opens MyDebtInformationActivity with it as an int, and any other value does
        // nothing.
        switch (investFlag) {
            case  1:
                Intent p_intent = new Intent(getActivity(), MyProjectInformationActivity.class);
                Bundle p_bundle = new Bundle();
                p_bundle.putString("invest_id", investId);
                p_intent.putExtras(p_bundle);
                startActivity(p_intent);
                break;
            case 2:
                Intent d_intent = new Intent(getActivity(), MyDebtInformationActivity.class);
                Bundle d_bundle = new Bundle();
                // Here investId must be a decimal integer such as "42"; otherwise Integer.parseInt
                // throws NumberFormatException on the main thread.
                d_bundle.putInt("invest_id", Integer.parseInt(investId));
                d_intent.putExtras(d_bundle);
                startActivity(d_intent);
                break;
        }
    }



    class RunningWaterAdapter extends BaseAdapter {
        /**
         * Row types returned by getItemViewType; they must stay between 0 and 2 because
         * getViewTypeCount reports 3 and ListView keeps one recycle pool per type.
         */
        private final int TYPE_DETAIL = 0;
        private final int TYPE_NO_DETAIL = 1;
        private final int TYPE_TEXT = 2;

        private Context context;
        private LayoutInflater inflater;
        private List<RunningWaterItem> items;
        RunningWaterViewHolder holder = null;

        public RunningWaterAdapter(Context context, List<RunningWaterItem> items){
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType can return; ListView
            // requires every type to be below this count.
            return 3;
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
        public int getItemViewType(int position) {
            // A non-empty show_info makes a text-only row whatever the other fields hold;
            // otherwise amount_detail decides, so show_info "" with amount_detail "x" gives
            // TYPE_DETAIL and with amount_detail "" gives TYPE_NO_DETAIL.
            if(!StringUtils.isEmpty(items.get(position).getShowInfo())){
                return TYPE_TEXT;
            }else{
                if(StringUtils.isEmpty(items.get(position).getAmountDetail())){
                    return TYPE_NO_DETAIL;
                }
                return TYPE_DETAIL;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Computed once up front because both the inflate choice and the binding below depend
            // on it.
            int type = getItemViewType(position);

            // ListView hands back only views of the same type, so a recycled view's tagged holder
            // has the fields this type needs.
            if (convertView == null) {

                switch (type){
                    // DETAIL and NO_DETAIL share one layout and differ only in detailAmountView
                    // visibility, set once at inflation; separate types keep a view with hidden
                    // detail from being reused for a row that needs it.
                    case TYPE_DETAIL:
                        holder = new RunningWaterViewHolder();
                        convertView = inflater.inflate(R.layout.item_fra_mycapital_fundrunningwater_layout, null);
                        holder.amountView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_amount);
                        holder.finishTimeView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_finish_time);
                        holder.payTypeView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_pay_type);
                        holder.sourceView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_source);
                        holder.balanceView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_balance);
                        holder.detailAmountView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_detailamount);
                        holder.detailAmountView.setVisibility(View.VISIBLE);

                        convertView.setTag(holder);
                        break;
                    case TYPE_NO_DETAIL:
                        holder = new RunningWaterViewHolder();
                        convertView = inflater.inflate(R.layout.item_fra_mycapital_fundrunningwater_layout, null);
                        holder.amountView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_amount);
                        holder.finishTimeView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_finish_time);
                        holder.payTypeView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_pay_type);
                        holder.sourceView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_source);
                        holder.balanceView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_balance);
                        holder.detailAmountView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_fundrunningwater_detailamount);
                        holder.detailAmountView.setVisibility(View.GONE);

                        convertView.setTag(holder);
                        break;
                    case TYPE_TEXT:
                        holder = new RunningWaterViewHolder();
                        // Text rows fill only textView, leaving the other holder fields null, so
                        // the binding below must not touch them for this type.
                        convertView = inflater.inflate(R.layout.item_tv_layout, null);
                        holder.textView = (TextView) convertView.findViewById(R.id.item_tv);

                        convertView.setTag(holder);
                        break;

                }

            }else{
                holder = (RunningWaterViewHolder) convertView.getTag();
            }

            if(type == TYPE_TEXT){
                holder.textView.setText(items.get(position).getShowInfo());
            }else{

                // Only DETAIL rows receive detail text; NO_DETAIL rows keep the view hidden from
                // inflation.
                if(type == TYPE_DETAIL){
                    holder.detailAmountView.setText(items.get(position).getAmountDetail());
                }

                // Copied to finals for the click listener, so a recycled row opens the record it
                // currently shows.
                final String investId = items.get(position).getInvestId();
                final int investFlag = items.get(position).getInvestFlag();

                // Optional fields are hidden when empty and made visible again when present,
                // because a recycled view may carry the previous row's visibility.
                if(!StringUtils.isEmpty(items.get(position).getBalance())){
                    holder.balanceView.setVisibility(View.VISIBLE);
                    holder.balanceView.setText(items.get(position).getBalance());
                }else{
                    holder.balanceView.setVisibility(View.GONE);
                }

                holder.finishTimeView.setText(items.get(position).getFinishTime());


                if(!StringUtils.isEmpty(items.get(position).getSource())){
                    holder.sourceView.setVisibility(View.VISIBLE);
                    holder.sourceView.setText(items.get(position).getSource());
                }else{
                    holder.sourceView.setVisibility(View.GONE);
                }

                // The source colour shows whether the record links to a detail page:
                // COLOR_DARK_GREEN with an investId, COLOR_TRANSLUCENT_DARK without.
                if(StringUtils.isEmpty(investId)){
                    holder.sourceView.setTextColor(AppUtils.COLOR_TRANSLUCENT_DARK);
                }else{
                    holder.sourceView.setTextColor(AppUtils.COLOR_DARK_GREEN);
                }

                if(!StringUtils.isEmpty(items.get(position).getPayType())){
                    holder.payTypeView.setVisibility(View.VISIBLE);
                    holder.payTypeView.setText(items.get(position).getPayType());
                }else{
                    holder.payTypeView.setVisibility(View.GONE);
                }


                // type sets the amount's sign and colour: 0 gives "- " in COLOR_RED, 1 "- " in
                // COLOR_SHADOW and 2 "+ " in COLOR_GREEN, so amount "100" with type 2 shows "+
                // 100".
                if(items.get(position).getType() == 0){
                    holder.amountView.setText("- "+items.get(position).getAmount());
                    holder.amountView.setTextColor(AppUtils.COLOR_RED);
                }else if(items.get(position).getType() == 1){
                    holder.amountView.setText("- "+items.get(position).getAmount());
                    holder.amountView.setTextColor(AppUtils.COLOR_SHADOW);
                }else if(items.get(position).getType() == 2){
                    holder.amountView.setText("+ "+items.get(position).getAmount());
                    holder.amountView.setTextColor(AppUtils.COLOR_GREEN);
                }

                // A new listener on every bind replaces the one left by a recycled row; openDetail
                // ignores records without an investId.
                holder.sourceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(investId,investFlag);
                    }
                });
            }

            return convertView;
        }

        /**
         * One holder for all three row types; only the fields of the row's own type are set.
         */
        public class RunningWaterViewHolder {
            public TextView amountView;
            public TextView finishTimeView;
            public TextView payTypeView;
            public TextView sourceView;
            public TextView balanceView;
            public TextView detailAmountView;
            public TextView textView;
        }
    }

    /**
     * One record; type and investFlag are read as JSON integers and every other field as a string.
     */
    class RunningWaterItem {
        private String payType;
        private String finishTime;
        private String source;
        private int type;
        private String amount;
        private String balance;
        private String amountDetail;
        private String investId;
        private String showInfo;
        private int investFlag;

        public String getPayType() {
            return payType;
        }

        public void setPayType(String payType) {
            this.payType = payType;
        }

        public String getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(String finishTime) {
            this.finishTime = finishTime;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getBalance() {
            return balance;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public String getAmountDetail() {
            return amountDetail;
        }

        public void setAmountDetail(String amountDetail) {
            this.amountDetail = amountDetail;
        }

        public String getInvestId() {
            return investId;
        }

        public void setInvestId(String investId) {
            this.investId = investId;
        }

        public int getInvestFlag() {
            return investFlag;
        }

        public void setInvestFlag(int investFlag) {
            this.investFlag = investFlag;
        }

        public String getShowInfo() {
            return showInfo;
        }

        public void setShowInfo(String showInfo) {
            this.showInfo = showInfo;
        }

    }
}
