/*
 * Shows a paged list of a borrower's fund flow records fetched from the server. loadPage shows a
 * loading indicator and requests one page on a background thread. The parsed result, tagged with
 * its page number, returns through ActivityHandler to the main thread, where handleResult clears
 * the list for page 1, appends the rows and updates the pull list. pageIndex and pageCount,
 * changed only on the main thread, decide whether a pull-up loads the next page. The records list
 * is shared by reference with the adapter that draws each row.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.api.LoanApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.PullListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowerWaterActivity extends BaseActivity {
    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;
    @BindView(R.id.act_borrower_water_lv)
    PullListView actBorrowerWaterLv;
    @BindView(R.id.nomessage_list_bg)
    LinearLayout nomessageListBg;

    /**
     * The same list object is handed to the adapter, so rows are updated by clearing or adding
     * here and then calling notifyDataSetChanged.
     */
    private ArrayList<RunningWater> records;
    private BorrowerWaterAdapter adapter;

    /**
     * pageIndex is the last page requested, starting at 1. pageCount is the total reported by the
     * last successful response.
     */
    private int pageIndex = 1;
    private int pageCount = 1;

    private RunningWater selectedRecord;

    /**
     * Each instance has its own, created in onCreate. It holds the activity only through a weak
     * reference.
     */
    private ActivityHandler handler;
    private String TAG = "BorrowerRepayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initData because loadPage's thread posts to it. It is built on the main
        // thread, so its messages and runnables run there.
        handler = new ActivityHandler(this);
        initViews();
        initData();
    }

    private void initViews() {
        setContentView(R.layout.act_borrower_water_layout);
        ButterKnife.bind(this);

        checkNetwork();

        titleTv.setText("资金流水");
        titleHomeIB.setBackgroundResource(R.mipmap.login);
    }

    private void initData() {
        records = new ArrayList<RunningWater>();
        // The request starts before the adapter exists. The result arrives as a main-thread
        // message, which cannot be handled until onCreate returns, so the adapter is set by then.
        loadPage(pageIndex);
        adapter = new BorrowerWaterAdapter(BorrowerWaterActivity.this, records);
        actBorrowerWaterLv.setAdapter(adapter);
        actBorrowerWaterLv.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                pageIndex = 1;// reset
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Example: with pageCount 3 and pageIndex 3 this gives 4, which fails the check,
                // so a toast is shown and the pull indicator stops without a request.
                pageIndex++;
                if (pageIndex <= pageCount) {
                    loadPage(pageIndex);
                } else {
                    Toast.makeText(BorrowerWaterActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
                    actBorrowerWaterLv.onRefreshComplete();
                }
            }
        });
    }

    private void loadPage(final int page) {
        // The matching hideLoading runs in handleResult on a parsed response, or in postLoadFailed
        // on an IO or JSON error.
        this.showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs off the main thread, so the result reaches the views only through
                    // the handler.
                    JSONObject obj = new JSONObject(LoanApi.getBorrowerFlow(page));
                    Log.e(TAG, obj.toString());

                    Message msg = new Message();
                    // A successful response carries the row array and the page count. Any other
                    // code carries only the code and a message.
                    if (obj.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(obj.getInt("result_code"), obj.getJSONArray("result_list"), obj.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(obj.getInt("result_code"), obj.getString("result_message"));
                    }
                    // arg1 carries the requested page so handleResult knows whether to replace or
                    // append.
                    msg.arg1 = page;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // On failure the handler hides the loading indicator and ends the pull.
                    postLoadFailed(page);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(page);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void postLoadFailed(final int page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                actBorrowerWaterLv.onRefreshComplete();
                // Rolls back a failed load-more so the next pull-up retries the same page.
                // Example: pageIndex 3 failing gives 2, and the next onLoadMore asks for 3 again.
                // A failed page 1, or a page already superseded by a newer request, leaves
                // pageIndex alone.
                if (pageIndex == page && page > 1) {
                    pageIndex = page - 1;
                }
            }
        });
    }

    private void handleResult(ApiResponse res, int page) {
        hideLoading();

        if (res.getCode() == AppUtils.STATUS_OK) {

            nomessageListBg.setVisibility(View.GONE);

            // pageCount is refreshed from each successful page, so the load-more limit follows the
            // server's latest count.
            pageCount = res.page;
            // Page 1 replaces the list; later pages append to it.
            if (page == 1) {
                records.clear();
            }

            try {
                // A JSON error in one row stops the loop. Rows parsed before it stay in the list
                // and are still shown.
                for (int i = 0; i < res.getList().length(); i++) {
                    RunningWater record = new RunningWater();
                    record.setSource(res.getList().getJSONObject(i).getString("source"));
                    record.setAmount(res.getList().getJSONObject(i).getString("amount"));
                    record.setFinishTime(res.getList().getJSONObject(i).getString("finish_time"));
                    record.setPayType(res.getList().getJSONObject(i).getString("pay_type"));
                    record.setType(res.getList().getJSONObject(i).getInt("type"));
                    records.add(record);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
            actBorrowerWaterLv.onRefreshComplete();
        } else if (res.getCode() == AppUtils.STATUS_NOT_FOUND) {
            nomessageListBg.setVisibility(View.VISIBLE);
            if (page == 1) {
                records.clear();
            }
            adapter.notifyDataSetChanged();
            actBorrowerWaterLv.onRefreshComplete();
        } else {
            adapter.notifyDataSetChanged();
            actBorrowerWaterLv.onRefreshComplete();
            // Other codes go to handleResponse in the base activity after the list and pull
            // indicator are reset.
            handleResponse(res);
        }
    }


    @OnClick({R.id.title_back_iB, R.id.title_home_iB})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.title_back_iB:
                finish();
                break;
            case R.id.title_home_iB:
                // Home opens IndexActivity with index 4. CLEAR_TOP closes the activities above an
                // existing IndexActivity in the back stack.
                Intent intent = new Intent(BorrowerWaterActivity.this, IndexActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * Static, so it keeps no implicit reference to the activity.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<BorrowerWaterActivity> activityRef;

        ActivityHandler(BorrowerWaterActivity activity) {
            activityRef = new WeakReference<BorrowerWaterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BorrowerWaterActivity activity = activityRef.get();
            // the activity may already have been collected
            if (activity != null) {
                // Every message sent to this handler comes from loadPage, so obj is an ApiResponse
                // and arg1 is the page number.
                activity.handleResult((ApiResponse) msg.obj, msg.arg1);
            }
        }
    }

    /**
     * Holds one parsed row. Its type selects the sign and colour of the amount in getView.
     */
    class RunningWater {
        private String source;
        private String amount;
        private String finishTime;
        private String payType;

        private int type;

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
    }

    class BorrowerWaterAdapter extends BaseAdapter {
        private Context context;
        private List<RunningWater> records;
        private LayoutInflater inflater;

        /**
         * Holds the holder of the row last drawn. It is reassigned at the start of every getView
         * call.
         */
        ViewHolder holder = null;

        public BorrowerWaterAdapter(Context context, List<RunningWater> records) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view stores its holder as the tag, and a recycled view reuses it, so view
            // lookups happen once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_fra_mycapital_fundrunningwater_layout, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.itemFraMycapitalFundrunningwaterFinishTime.setText(records.get(position).getFinishTime());

            // The source line is hidden when empty. Visibility is set both ways because a recycled
            // row may arrive with it hidden.
            if (!StringUtils.isEmpty(records.get(position).getSource())) {
                holder.itemFraMycapitalFundrunningwaterSource.setText(records.get(position).getSource());
                holder.itemFraMycapitalFundrunningwaterSource.setVisibility(View.VISIBLE);
            } else {
                holder.itemFraMycapitalFundrunningwaterSource.setVisibility(View.GONE);
            }

            if (!StringUtils.isEmpty(records.get(position).getPayType())) {
                holder.itemFraMycapitalFundrunningwaterPayType.setText(records.get(position).getPayType());
            } else {
                // Cleared rather than skipped, so a recycled row does not keep another record's
                // pay type.
                holder.itemFraMycapitalFundrunningwaterPayType.setText("");
            }

            // Types 0 and 1 show the amount with a minus sign, in red or in the shadow colour.
            // Type 2 shows a plus sign in green.
            if (records.get(position).getType() == 0) {
                holder.itemFraMycapitalFundrunningwaterAmount.setText("- " + records.get(position).getAmount());
                holder.itemFraMycapitalFundrunningwaterAmount.setTextColor(AppUtils.COLOR_RED);
            }
            else if (records.get(position).getType() == 1) {
                holder.itemFraMycapitalFundrunningwaterAmount.setText("- " + records.get(position).getAmount());
                holder.itemFraMycapitalFundrunningwaterAmount.setTextColor(AppUtils.COLOR_SHADOW);
            }
            else if (records.get(position).getType() == 2) {
                holder.itemFraMycapitalFundrunningwaterAmount.setText("+ " + records.get(position).getAmount());
                holder.itemFraMycapitalFundrunningwaterAmount.setTextColor(AppUtils.COLOR_GREEN);
            }

            return convertView;
        }

        public final class ViewHolder {
            @BindView(R.id.item_fra_mycapital_fundrunningwater_amount)
            TextView itemFraMycapitalFundrunningwaterAmount;
            @BindView(R.id.item_fra_mycapital_fundrunningwater_pay_type)
            TextView itemFraMycapitalFundrunningwaterPayType;
            @BindView(R.id.item_fra_mycapital_fundrunningwater_finish_time)
            TextView itemFraMycapitalFundrunningwaterFinishTime;
            @BindView(R.id.item_fra_mycapital_fundrunningwater_source)
            TextView itemFraMycapitalFundrunningwaterSource;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts again from page 1, which replaces the list. This also runs after onCreate, so the
        // first start requests page 1 twice.
        pageIndex = 1;
        loadPage(pageIndex);
        // Umeng session tracking, paired with the onPause call.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
