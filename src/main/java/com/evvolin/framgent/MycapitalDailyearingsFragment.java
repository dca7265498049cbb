/*
 * Shows daily interest records fetched from CapitalApi as a paged pull-to-refresh list.
 * onCreateView creates the handler, finds the views and starts loading page 1. Pull-down reloads
 * page 1, and load-more asks for the next page while pageIndex stays within pageCount. loadData
 * fetches and parses each page on a new thread, then sends the ApiResponse, with its page number
 * in arg1, to the handler. The handler calls showResult on the main thread and hides the loading
 * indicator. showResult replaces the list for page 1, appends later pages, shows the empty layout
 * when nothing is found and passes other codes to handleResponse, while fetch or parse failures go
 * through postLoadFailed.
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
import com.evvolin.activity.MyCapitalActivity;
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

public class MycapitalDailyearingsFragment extends BaseFragment {
    private PullListView listView;
    private DailyEarningsAdapter adapter;
    /**
     * Backing list shared with the adapter, which keeps this same instance; showResult changes it
     * on the main thread and then calls notifyDataSetChanged.
     */
    private ArrayList<DailyEarningsItem> items;
    private DailyEarningsItem item;
    private String logTag = "每日收益Fra";
    /**
     * Page the list has loaded or is loading: load-more increments it before fetching, refresh
     * resets it to 1, and postLoadFailed steps it back after a later page fails.
     */
    private int pageIndex = 1;
    /**
     * Total pages from the last successful reply; it starts at 1, so a load-more before any reply
     * goes from pageIndex 1 to 2, finds 2 > 1 and shows the no-more toast.
     */
    private int pageCount = 1;
    private LinearLayout emptyLayout;
    private TextView emptyJumpView;

    /**
     * Each instance has its own, created in onCreateView, so worker threads post to the handler of
     * the instance that started them.
     */
    private DailyEarningsHandler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_mycapital_dailyearings_layout, container, false);

        // Built on the main thread, so its messages run there; it must exist before initList
        // starts a load because the worker thread sends to this field.
        handler = new DailyEarningsHandler(this);

        initViews(rootView);

        initList();
        return rootView;
    }

    private void initViews(View rootView) {
        listView = (PullListView) rootView.findViewById(R.id.fra_mycapital_dailyearings_lv);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.nomessage_list_bg);
        emptyJumpView = (TextView) rootView.findViewById(R.id.nomessage_jump);
    }

    private void initList() {
        // The fetch starts before items and adapter exist; this works because the reply is handled
        // through the main-thread handler, which cannot run until onCreateView has returned and
        // both are set.
        loadData(pageIndex);

        items = new ArrayList<>();

        adapter = new DailyEarningsAdapter(getActivity(), items);

        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts from page 1; showResult clears the list when that page
                // arrives.
                pageIndex = 1;
                loadData(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Incremented before the check: with pageCount 2 and pageIndex 2 it becomes 3, the
                // toast shows and it stays at 3, so later load-more calls keep landing in the else
                // branch until a refresh resets it.
                pageIndex++;
                if(pageIndex <= pageCount){
                    loadData(pageIndex);
                }else{
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request is made on this path, so the load-more spinner has to be ended
                    // here.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Runs on the main thread and casts the host to MyCapitalActivity to show loading, so any
     * other host throws ClassCastException; pageNumber is final because the worker thread captures
     * it and hands it back to the handler.
     */
    private void loadData(final int pageNumber){
        ((MyCapitalActivity)getActivity()).showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, which is why it runs off the main thread; an
                    // IOException here or unparsable JSON goes to postLoadFailed instead of the
                    // handler.
                    String result = CapitalApi.fetchDailyInterest(pageNumber);
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e(logTag, jsonObject.toString());

                    Message msg = new Message();

                    // Carries the page number so showResult can tell page 1, which replaces the
                    // list, from a later page, which appends.
                    msg.arg1 = pageNumber;

                    // A success reply must contain result_list and result_page_count, and any
                    // other code must contain result_message; a missing key throws JSONException
                    // and takes the failure path.
                    if(jsonObject.getInt("result_code") == AppUtils.STATUS_OK){
                        msg.obj=(new ApiResponse(jsonObject.getInt("result_code"),jsonObject.getJSONArray("result_list"),jsonObject.getInt("result_page_count")));
                    }else{
                        msg.obj=(new ApiResponse(jsonObject.getInt("result_code"),jsonObject.getString("result_message")));
                    }

                    // Hands the response to the main thread, where all view changes happen.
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
        // Posted to the handler instead of run on the worker thread, because the views may only be
        // touched on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                // Only a later page is rolled back, and only if no newer load has moved pageIndex:
                // if page 3 fails while pageIndex is still 3, it becomes 2 and the next load-more
                // asks for page 3 again; after a refresh pageIndex is 1 and stays.
                if (page > 1 && pageIndex == page) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    /**
     * Called from the handler on the main thread; it throws JSONException when a list entry lacks
     * source, interest_date or interest_amount, in which case entries added before the bad one
     * stay in items.
     */
    private void showResult(ApiResponse response,int pageNumber) throws JSONException {

        if(response.getCode() == AppUtils.STATUS_OK){

            emptyLayout.setVisibility(View.GONE);
            // Updated on each successful page so load-more stops at the latest count.
            pageCount = response.getPage();

            if(pageNumber == 1){
                items.clear();
            }

            for(int i=0;i<response.getList().length();i++){

                item = new DailyEarningsItem();
                item.setSource(response.getList().getJSONObject(i).getString("source"));
                item.setInterestDate(response.getList().getJSONObject(i).getString("interest_date"));
                item.setInterestAmount(response.getList().getJSONObject(i).getString("interest_amount"));
                items.add(item);
            }

            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        }else if(response.getCode() == AppUtils.STATUS_NOT_FOUND){
            //没有记录
            if(pageNumber == 1){
                // Page 1 here means a first load or refresh with no records, so earlier entries
                // are dropped.
                items.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is set again on each not-found reply; a click opens IndexActivity with
            // index 1 in its extras and finishes the host activity.
            emptyJumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), IndexActivity.class);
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
            // Every other code, carrying result_message, goes to handleResponse after the list
            // stops refreshing.
            handleResponse(response);
        }
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive;
     * replies that arrive after it is collected or detached are dropped.
     */
    static class DailyEarningsHandler extends Handler {
        WeakReference<MycapitalDailyearingsFragment> fragmentRef;

        DailyEarningsHandler(MycapitalDailyearingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MycapitalDailyearingsFragment fra = fragmentRef.get();
            if (fra == null || fra.getActivity() == null) {
                return;
            }

            try {
                // hideLoading comes after showResult so the indicator stays up until the list is
                // updated; on JSONException the catch hides it and finishes the refresh that
                // showResult did not reach.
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
     * Reads the fragment's items list directly; getItemId returns the position because records
     * carry no id.
     */
    class DailyEarningsAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<DailyEarningsItem> items;
        /**
         * Reused across getView calls: each call either fills a new holder and tags the new row
         * view with it, or takes it back from the recycled view's tag.
         */
        DailyEarningsViewHolder holder = null;

        public DailyEarningsAdapter(Context context, List<DailyEarningsItem> items){
            this.context = context;
            inflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new DailyEarningsViewHolder();
                // Inflated with a null parent, so the layout_ attributes on the item layout's root
                // are not applied.
                convertView = inflater.inflate(R.layout.item_fra_mycapital_dailyearings_layout, null);
                holder.amountView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_dailyearings_interest_amount);
                holder.dateView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_dailyearings_interest_date);
                holder.sourceView = (TextView) convertView.findViewById(R.id.item_fra_mycapital_dailyearings_source);

                convertView.setTag(holder);
            }else{
                holder = (DailyEarningsViewHolder) convertView.getTag();
            }

            holder.amountView.setText(items.get(position).getInterestAmount());

            holder.dateView.setText(items.get(position).getInterestDate());

            // When StringUtils.isEmpty reports the source empty, an empty string is written so a
            // recycled row does not keep the previous row's source.
            if(!StringUtils.isEmpty(items.get(position).getSource()))
                holder.sourceView.setText(items.get(position).getSource());
            else
                holder.sourceView.setText("");

            return convertView;
        }

        public final class DailyEarningsViewHolder {
            public TextView amountView;
            public TextView dateView;
            public TextView sourceView;
        }
    }


    /**
     * Holds one record's three strings, copied as read from its JSON entry.
     */
    class DailyEarningsItem {
        public String source;
        public String interestDate;
        public String interestAmount;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getInterestDate() {
            return interestDate;
        }

        public void setInterestDate(String interestDate) {
            this.interestDate = interestDate;
        }

        public String getInterestAmount() {
            return interestAmount;
        }

        public void setInterestAmount(String interestAmount) {
            this.interestAmount = interestAmount;
        }
    }

}
