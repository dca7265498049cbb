/*
 * Shows a pull-to-refresh list of withdrawal records that grows one page at a time. A pull starts
 * again at page 1 and replaces the rows. Load-more asks for the next page only while it does not
 * pass the page count from the last good reply. loadPage posts each reply, tagged with its page
 * number, to WithdrawHandler, which hands it to handleResult. handleResult fills the records list
 * that WithdrawAdapter also reads, and postLoadFailed moves pageIndex back when a later page
 * cannot be loaded.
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
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists withdrawal records page by page. Each page is fetched on a worker thread, and the reply is
 * handed to handleResult on the main thread through the fragment's own handler.
 */
public class MycapitalWithdrawrecordsFragment extends BaseFragment {
    private PullListView listView;
    private WithdrawAdapter adapter;
    /**
     * The same list instance the adapter reads, so clearing or adding here and then calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<WithdrawRecord> records;
    /**
     * Scratch reference to the entry being parsed in handleResult; each entry gets a new object,
     * so the list never holds one record twice.
     */
    private WithdrawRecord record;
    private String logTag = "WithdrawrecordsFra";
    /**
     * Page last requested: it starts at 1, a pull resets it to 1, load-more raises it, and
     * postLoadFailed can lower it again.
     */
    private int pageIndex = 1;
    /**
     * Total pages reported by the last STATUS_OK reply; it starts at 1, so load-more stops after
     * page 1 until a reply gives a larger count.
     */
    private int pageCount = 1;
    /**
     * Shown only for a STATUS_NOT_FOUND reply and hidden again by the next STATUS_OK reply.
     */
    private LinearLayout emptyView;
    private TextView jumpText;
    private Boolean flag = true;
    /**
     * Each instance has its own handler, which the worker thread posts to. Each onCreateView
     * replaces it.
     */
    private WithdrawHandler handler;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fra_mycapital_withdrawrecords_layout, container, false);
        // Created here on the main thread, so the handler is bound to the main looper and every
        // message it receives is handled there.
        handler = new WithdrawHandler(this);
        bindViews(contentView);
        initList();
        return contentView;
    }

    /**
     * Holds the fragment only weakly, so a message still queued does not keep a discarded fragment
     * in memory. Such a message is dropped, and so is one that arrives while the fragment has no
     * activity.
     */
    static class WithdrawHandler extends Handler {
        WeakReference<MycapitalWithdrawrecordsFragment> fragmentRef;

        WithdrawHandler(MycapitalWithdrawrecordsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MycapitalWithdrawrecordsFragment fragment = this.fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                // msg.obj is the ApiResponse built in loadPage, and arg1 is the page it answers.
                fragment.handleResult((ApiResponse) msg.obj, msg.arg1);
                ((MyCapitalActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyCapitalActivity) fragment.getActivity()).hideLoading();
                // After a parse failure, the rows read before the bad entry are still drawn and
                // the refresh indicator stops.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
                e.printStackTrace();
            }
        }
    }

    private void bindViews(View contentView) {
        this.listView = (PullListView) contentView.findViewById(R.id.fra_my_capital_withdrawrecords_lv);
        this.emptyView = (LinearLayout) contentView.findViewById(R.id.nomessage_list_bg);
        this.jumpText = (TextView) contentView.findViewById(R.id.nomessage_jump);
    }

    private void initList() {
        // Called before records and adapter exist. This works because the reply comes through the
        // main-thread handler, which cannot run until this onCreateView call has returned and both
        // have been set.
        loadPage(this.pageIndex);
        this.records = new ArrayList<>();
        this.adapter = new WithdrawAdapter(getActivity(), this.records);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts at page 1, and the reply for page 1 clears the old rows.
                MycapitalWithdrawrecordsFragment.this.pageIndex = 1;
                MycapitalWithdrawrecordsFragment.this.loadPage(MycapitalWithdrawrecordsFragment.this.pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Example: with pageCount 3 and pageIndex 2, page 3 is loaded. From pageIndex 3
                // the next value, 4, passes the count, so only the no-more-content toast is shown.
                MycapitalWithdrawrecordsFragment.this.pageIndex = MycapitalWithdrawrecordsFragment.this.pageIndex + 1;
                if (MycapitalWithdrawrecordsFragment.this.pageIndex <= MycapitalWithdrawrecordsFragment.this.pageCount) {
                    MycapitalWithdrawrecordsFragment.this.loadPage(MycapitalWithdrawrecordsFragment.this.pageIndex);
                } else {
                    Toast.makeText(MycapitalWithdrawrecordsFragment.this.getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    MycapitalWithdrawrecordsFragment.this.listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Fetches one page on a new thread. The loading indicator shown here is hidden by the handler
     * after a reply, or by postLoadFailed on an IOException or JSONException.
     */
    private void loadPage(final int page) {
        ((MyCapitalActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any IOException or JSONException here goes to postLoadFailed instead of the
                    // handler. That includes a missing result_code, result_list, result_page_count
                    // or result_message key.
                    JSONObject json = new JSONObject(CapitalApi.fetchWithdrawRecords(page));
                    Log.e(MycapitalWithdrawrecordsFragment.this.logTag, json.toString());
                    Message msg = new Message();
                    // The page number travels with the reply so handleResult can tell whether to
                    // clear the list.
                    msg.arg1 = page;
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        // A reply other than STATUS_OK carries only its code and message, which
                        // handleResult passes on.
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    MycapitalWithdrawrecordsFragment.this.handler.sendMessage(msg);
                } catch (IOException e) {
                    MycapitalWithdrawrecordsFragment.this.postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e2) {
                    MycapitalWithdrawrecordsFragment.this.postLoadFailed(page);
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread through the handler. For a page above 1 it moves pageIndex back, so
     * the next load-more asks for the same page again: if page 3 fails while pageIndex is 3,
     * pageIndex becomes 2. This step is skipped if pageIndex has changed in the meantime, for
     * example when a pull reset it to 1.
     */
    private void postLoadFailed(final int page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                listView.onRefreshComplete();
                if (page > 1 && pageIndex == page) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    /**
     * Applies one reply. AppUtils.STATUS_OK fills the list, AppUtils.STATUS_NOT_FOUND shows the
     * empty view, and any other code goes to handleResponse. If a list entry lacks a field, a
     * JSONException is thrown, and entries parsed before it remain in records.
     */
    private void handleResult(ApiResponse response, int page) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            this.emptyView.setVisibility(View.GONE);
            // Every successful reply replaces pageCount, and load-more is limited by it.
            this.pageCount = response.getPage();
            // Page 1 replaces the rows and later pages add to them. For example, page 1 with 10
            // entries and then page 2 with 10 gives 20 rows, and a new pull back to page 1 leaves
            // 10.
            if (page == 1) {
                this.records.clear();
            }
            for (int i = 0; i < response.getList().length(); i++) {
                this.record = new WithdrawRecord();
                this.record.setAmount(response.getList().getJSONObject(i).getString("withdraw_amount"));
                this.record.setCancelStatus(response.getList().getJSONObject(i).getInt("cancel_status"));
                this.record.setOperateTime(response.getList().getJSONObject(i).getString("operate_time"));
                this.record.setRequestNum(response.getList().getJSONObject(i).getString("request_num"));
                this.record.setResult(response.getList().getJSONObject(i).getString("withdraw_result"));
                this.record.setRequestTime(response.getList().getJSONObject(i).getString("request_time"));
                this.records.add(this.record);
            }
            this.adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // Only page 1 clears the list; for a later page the rows already loaded stay in the
            // list while the empty view is shown.
            if (page == 1) {
                this.records.clear();
            }
            this.adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete();
            this.emptyView.setVisibility(View.VISIBLE);
            // The jump text opens IndexActivity with index 1 in its extras and finishes the
            // current activity.
            this.jumpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MycapitalWithdrawrecordsFragment.this.getActivity(), IndexActivity.class);
                    Bundle data = new Bundle();
                    data.putInt("index", 1);
                    intent.putExtras(data);
                    MycapitalWithdrawrecordsFragment.this.startActivity(intent);
                    MycapitalWithdrawrecordsFragment.this.getActivity().finish();
                }
            });
        } else {
            // Any other code still ends the pull, and then handleResponse deals with the response.
            this.adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Draws each WithdrawRecord from the list it was given and recycles row views through a
     * ViewHolder stored as each view's tag.
     */
    class WithdrawAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<WithdrawRecord> records;
        ViewHolder holder = null;

        public WithdrawAdapter(Context context, List<WithdrawRecord> listRecords) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.records = listRecords;
        }

        @Override
        public int getCount() {
            return this.records.size();
        }

        @Override
        public Object getItem(int position) {
            return this.records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the row position.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A new row looks up its five text views once and stores them in its tag; a recycled
            // row takes them from the tag instead.
            if (view == null) {
                this.holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.item_fra_mycapital_withdrawrecords_layout, null);
                this.holder.amountView = (TextView) view.findViewById(R.id.item_fra_mycapital_withdrawrecords_withdraw_amount);
                this.holder.resultView = (TextView) view.findViewById(R.id.item_fra_mycapital_withdrawrecords_withdraw_result);
                this.holder.requestTimeView = (TextView) view.findViewById(R.id.item_fra_mycapital_withdrawrecords_request_time);
                this.holder.operateTimeView = (TextView) view.findViewById(R.id.item_fra_mycapital_withdrawrecords_operate_time);
                this.holder.cancelStatusView = (TextView) view.findViewById(R.id.item_fra_mycapital_withdrawrecords_cancel_status);
                view.setTag(this.holder);
            } else {
                this.holder = (ViewHolder) view.getTag();
            }
            this.holder.amountView.setText(this.records.get(position).getAmount());
            // Hidden on every row, new or recycled. View.INVISIBLE keeps the column's
            // space in the layout.
            this.holder.cancelStatusView.setVisibility(View.INVISIBLE);
            this.holder.resultView.setText(this.records.get(position).getResult());
            this.holder.requestTimeView.setText(this.records.get(position).getRequestTime());
            this.holder.operateTimeView.setText(this.records.get(position).getOperateTime());
            return view;
        }

        public final class ViewHolder {
            public TextView amountView;
            public TextView resultView;
            public TextView requestTimeView;
            public TextView operateTimeView;
            public TextView cancelStatusView;
        }
    }

    /**
     * Values of one list entry, kept as the reply gave them: all are strings except cancelStatus.
     */
    class WithdrawRecord {
        public String amount;
        public int cancelStatus;
        public String operateTime;
        public String requestNum;
        public String requestTime;
        public String result;

        WithdrawRecord() {
        }

        public String getRequestNum() {
            return this.requestNum;
        }

        public void setRequestNum(String requestNum) {
            this.requestNum = requestNum;
        }

        public String getAmount() {
            return this.amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public int getCancelStatus() {
            return this.cancelStatus;
        }

        public void setCancelStatus(int cancelStatus) {
            this.cancelStatus = cancelStatus;
        }

        public String getResult() {
            return this.result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getRequestTime() {
            return this.requestTime;
        }

        public void setRequestTime(String requestTime) {
            this.requestTime = requestTime;
        }

        public String getOperateTime() {
            return this.operateTime;
        }

        public void setOperateTime(String operateTime) {
            this.operateTime = operateTime;
        }
    }
}
