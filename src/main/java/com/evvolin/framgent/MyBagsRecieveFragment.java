/*
 * Shows a paged, pull-to-refresh list of received red-bag records with a total text, inside a
 * MyBagsActivity whose loading view it shows and hides. loadPage fetches a page on a new thread
 * and sends an ApiResponse, with the page in arg1, to handler. On the main thread, handler fills
 * records through bindResponse and refreshes the adapter. Failed loads go to postLoadFailed
 * instead. currentPage and totalPages are shared by the refresh and load-more listeners and by
 * both reply paths.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.MyBagsActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.PullListView;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBagsRecieveFragment extends Fragment{

    /**
     * Shared with the adapter as its backing list. It is cleared only for page 1 and is appended
     * to otherwise.
     */
    private ArrayList<ReceivedBag> records;
    private String tag = "MyBagsRecieveFragment";
    /**
     * Reused by bindResponse for each row it builds. Each row is a new object, so rows already
     * added are not altered.
     */
    private ReceivedBag currentRecord;

    private PullListView listView;
    private ReceivedBagAdapter adapter;

    /**
     * Shows the message text of every reply, whether the code is OK or not.
     */
    private TextView bonusAmountView;

    private int currentPage = 1;//当前页码
    private int totalPages = 1;//总页数

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mybags_recieve_layout, container, false);
        initViews(view);
        setupList();
        return view;
    }

    private void initViews(View view){
        listView = (PullListView) view.findViewById(R.id.fra_mybags_recieve_lv);
        bonusAmountView = (TextView) view.findViewById(R.id.fra_mybags_recieve_bonus_amount);
    }

    private void setupList(){
        // The fetch starts before records and adapter exist. The reply is handled on the main
        // thread after this method returns, so both are ready by then.
        loadPage(currentPage);
        records = new ArrayList<ReceivedBag>();
        adapter = new ReceivedBagAdapter(getActivity(), records);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                loadPage(currentPage);
            }

            @Override
            public void onLoadMore() {
                // With totalPages 2 and currentPage 2, a load-more makes currentPage 3, which
                // fails the check, so only the toast shows and the indicator stops.
                currentPage++;
                if(currentPage<=totalPages){
                    loadPage(currentPage);
                }else{
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Shows the host's loading view, then fetches on a new thread. The host must be a
     * MyBagsActivity, or the cast throws ClassCastException.
     */
    private void loadPage(final int page){
        ((MyBagsActivity)this.getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InvestApi.fetchReceivedRedBags(page));
                    Log.e(tag,jsonObject.toString());
                    Message msg = new Message();
                    msg.arg1 = page;
                    // OK replies carry the message, the list and the page count. Others carry only
                    // the code and message, which bindResponse still shows.
                    if(jsonObject.getInt("result_code") == AppUtils.STATUS_OK){
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"),jsonObject.getJSONArray("result_list"),jsonObject.getInt("result_page_count"));
                    }else{
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    handler.sendMessage(msg);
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
     * Posts the failure handling to the handler's thread, because it touches views. It hides the
     * loading view, ends the refresh indicator and steps currentPage back.
     */
    private void postLoadFailed(final int page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the UI work when the fragment is no longer attached to an activity.
                if (getActivity() == null) {
                    return;
                }
                ((MyBagsActivity)MyBagsRecieveFragment.this.getActivity()).hideLoading();
                listView.onRefreshComplete();
                // Rolls back only if no other load has moved currentPage since. A failed page 3
                // with currentPage still 3 goes back to 2, but if a refresh has meanwhile reset it
                // to 1, it stays 1.
                if (page > 1 && currentPage == page) {
                    currentPage = page - 1;
                }
            }
        });
    }

    private void bindResponse(ApiResponse response, int page) throws JSONException {
        // The total text comes from result_message and is set before the code check, so error
        // messages appear there too.
        bonusAmountView.setText(response.getMessage());
        if (response.getCode() == AppUtils.STATUS_OK) {
            totalPages = response.getPage();
            if(page==1){
                records.clear();
            }
            // Each element of result_list becomes one ReceivedBag built from its send_amount,
            // send_name and send_time strings. A missing key throws and ends the loop.
            for (int i = 0; i < response.getList().length(); ++i) {
                currentRecord = new ReceivedBag();
                currentRecord.setAmount(response.getList().getJSONObject(i).getString("send_amount"));
                currentRecord.setSenderName(response.getList().getJSONObject(i).getString("send_name"));
                currentRecord.setTime(response.getList().getJSONObject(i).getString("send_time"));
                records.add(currentRecord);
            }
        }
    }

    /**
     * Holds the display strings for one row.
     */
    class ReceivedBag{
        private String amount;//领取的金额
        private String senderName;//送红包的好友姓名
        private String time;//领取的时间

        public String getSenderName() {
            return senderName;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    /**
     * Reads the same list object that bindResponse fills, so notifyDataSetChanged is enough to
     * show new rows.
     */
    class ReceivedBagAdapter extends BaseAdapter {
        private List<ReceivedBag> records;
        private LayoutInflater inflater;
        private Context context;
        public final class ViewHolder{
            public TextView amountView;
            public TextView nameView;
            public TextView timeView;
        }

        public ReceivedBagAdapter(Context context, List<ReceivedBag> records) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.records = records;
        }
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since rows carry no id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when no recycled view is given. Its TextViews are kept in a
            // ViewHolder tag, so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_fra_mybags_recieve_layout, null);
                holder.amountView = (TextView) convertView.findViewById(R.id.item_fra_mybags_recieve_send_amount);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_fra_mybags_recieve_send_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.item_fra_mybags_recieve_send_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Amounts are shown with a leading plus sign and a space.
            holder.amountView.setText("+ "+records.get(position).getAmount() );
            holder.nameView.setText(records.get(position).getSenderName());
            holder.timeView.setText(records.get(position).getTime());
            return convertView;
        }
    }

    /**
     * A field initializer, so the handler is bound to the looper of the thread that creates the
     * fragment. Replies from loadPage and postLoadFailed run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops replies that arrive after the fragment has left its activity.
            if (getActivity() == null) {
                return;
            }
            try {
                bindResponse((ApiResponse) msg.obj,msg.arg1);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                ((MyBagsActivity)MyBagsRecieveFragment.this.getActivity()).hideLoading();
            } catch (JSONException e) {
                // A parse error still refreshes the rows added so far and clears both the refresh
                // indicator and the loading view.
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                ((MyBagsActivity)MyBagsRecieveFragment.this.getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    };
}
