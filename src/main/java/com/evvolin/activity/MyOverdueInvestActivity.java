/*
 * Shows the user's overdue investments in a pull-to-refresh list with a totals header, loading one
 * page at a time from InvestApi. loadData fetches and parses on a background thread and hands an
 * ApiResponse, tagged with its page number, to ResultHandler, which calls handleResult on the main
 * thread; page 1 replaces the list and later pages append to it. pageNumber and pageCount are
 * shared by the refresh listener, postLoadFailed, handleResult and onResume, and together decide
 * which page is asked for next. Tapping a row's button goes through openDetail, which sets
 * needRefresh so onResume reloads the current page when the user comes back.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOverdueInvestActivity extends BaseActivity {
    private RelativeLayout titleBar;
    private TextView titleView;
    private ImageButton backButton;
    private ImageButton homeButton;
    private PullListView listView;
    private TextView totalView, paymentView, unpaymentView, penaltyView;
    /**
     * Backs the adapter. InvestAdapter keeps this same list object, so handleResult and onResume
     * change it in place and then call notifyDataSetChanged instead of replacing it.
     */
    private ArrayList<InvestItem> investItems;
    private InvestAdapter adapter;
    /**
     * Scratch reference for the parsing loop in handleResult; each iteration assigns a new item
     * before adding it, so nothing else depends on its value.
     */
    private InvestItem currentItem;

    private String logTag = "MyOverdueInvestActivity";

    /**
     * ordinaryType is passed as the second argument of InvestApi.fetchOverdueOrWarnList on every
     * page request; debtType goes into the debt_type extra when a debt row is opened.
     */
    private final int ordinaryType = 0;
    private final int debtType = 1;
    /**
     * pageNumber is the page last asked for; pageCount is set from result_page_count on each
     * successful load and caps onLoadMore. Both start at 1, so a load-more before the first
     * response arrives is refused.
     */
    private int pageNumber = 1;
    private int pageCount = 1;

    /**
     * Each instance has its own, created in onCreate. It holds the activity only weakly, so a
     * pending result does not keep a finished screen alive; such a result is dropped.
     */
    private ResultHandler overdueHandler;
    /**
     * Set by openDetail before leaving for a detail screen; onResume checks and clears it, so the
     * list is reloaded only after such a visit and not on every resume.
     */
    private Boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initList because initList starts the first load, whose result is sent to
        // this handler. It is built on the main thread, so it delivers on the main looper.
        overdueHandler = new ResultHandler(this);

        initViews();
        initList();
    }

    private void initViews() {
        setContentView(R.layout.act_myoverdue_layout);

        checkNetwork();

        titleBar = (RelativeLayout) this.findViewById(R.id.act_myoverdue_title);
        titleView = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        listView = (PullListView) this.findViewById(R.id.act_myoverdue_lv);

        titleView.setText("逾期处理");
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setVisibility(View.INVISIBLE);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initList() {
        investItems = new ArrayList<InvestItem>();
        // The first request starts before the adapter and header views exist. This works because
        // the result goes through the main looper, which cannot handle it until onCreate has
        // returned; by then the adapter is set and the header TextViews are found.
        loadData(pageNumber);
        adapter = new InvestAdapter(this, investItems);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down always restarts at page 1; handleResult clears the list when a page 1
                // result arrives.
                pageNumber = 1;
                loadData(pageNumber);
            }

            @Override
            public void onLoadMore() {
                // pageNumber is incremented before the check and is not stepped back when the
                // request is refused. Example with pageCount 2: from page 2 a load-more makes it
                // 3, shows the toast and loads nothing; onResume later caps it back to 2.
                pageNumber++;
                if (pageNumber <= pageCount) {
                    loadData(pageNumber);
                } else {
                    Toast.makeText(MyOverdueInvestActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No request is made here, so no handleResult will arrive to end the load-more
                    // indicator; it is ended directly.
                    listView.onRefreshComplete();
                }
            }
        });

        // Header views are filled from result_object on every successful load that carries it,
        // including later pages.
        View headerView = View.inflate(this, R.layout.overdueinvest_total_layout, null);
        totalView = (TextView) headerView.findViewById(R.id.item_4bisection1);
        paymentView = (TextView) headerView.findViewById(R.id.item_4bisection2);
        unpaymentView = (TextView) headerView.findViewById(R.id.item_4bisection3);
        penaltyView = (TextView) headerView.findViewById(R.id.item_4bisection4);

        listView.addHeaderView(headerView);
    }

    /**
     * Fetches and parses on a new thread, off the main thread, and posts the ApiResponse with the
     * page number in arg1. On IOException or JSONException handleResult does not run for that
     * page; the refresh is ended and pageNumber stepped back instead.
     */
    private void loadData(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(InvestApi.fetchOverdueOrWarnList(page, ordinaryType));
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    // arg1 carries the requested page so handleResult can decide between clearing
                    // and appending without reading pageNumber, which may have changed by the time
                    // the reply is handled.
                    msg.arg1 = page;
                    // On success, result_list and result_page_count are required, since their
                    // getters throw JSONException when absent, while result_object is optional:
                    // optJSONObject yields null and handleResult then leaves the header as it is.
                    // Any other code only needs result_message.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.optJSONObject("result_object"), json.getJSONArray("result_list"), json.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // Hands the response to the main looper; ResultHandler unpacks obj and arg1
                    // there.
                    overdueHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    postLoadFailed(page);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoadFailed(page);
                }
            }
        }).start();
    }

    /**
     * Ends the refresh on the main thread after a failed load and steps pageNumber back so the
     * same page is requested again by the next load-more.
     */
    private void postLoadFailed(final int page) {
        // Uses post rather than sendMessage: the Runnable is run by the handler directly and never
        // reaches handleMessage, so the ApiResponse cast there only sees messages sent from
        // loadData.
        overdueHandler.post(new Runnable() {
            @Override
            public void run() {
                // Steps back only if no newer request has moved pageNumber since this one started.
                // Example: a failed page 3 load with pageNumber still 3 sets it to 2, so the next
                // load-more asks for 3 again; a failed page 1 load leaves pageNumber at 1.
                if (page > 1 && pageNumber == page) {
                    pageNumber = page - 1;
                }
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Runs on the main thread via ResultHandler. The data branch is taken only when the code
     * equals AppUtils.STATUS_OK.
     */
    private void handleResult(ApiResponse response, int page) throws JSONException {

        if (response.getCode() == AppUtils.STATUS_OK) {

            // When result_object is present, each header field uses optString, so a missing key
            // shows as an empty string; the total keeps its text prefix.
            if (response.getData() != null) {
                totalView.setText("历史逾期本金：" + response.getData().optString("overdue_total_amount"));
                paymentView.setText(response.getData().optString("overdue_payment_amount"));
                unpaymentView.setText(response.getData().optString("overdue_unpayment_amount"));
                penaltyView.setText(response.getData().optString("overdue_payment_penalty"));
            }

            // Updated on every successful page, not only page 1, so onLoadMore always compares
            // against the latest count the server returned.
            pageCount = response.getPage();

            // Clearing happens only after a successful reply, so a failed refresh keeps the old
            // rows on screen.
            if (page == 1) {
                investItems.clear();
            }

            // Every key except overdue_remain_amount is read with a throwing getter. If one row
            // lacks a key, the JSONException escapes to ResultHandler; rows parsed before it stay
            // in the list, and the notify and refresh-complete calls below are skipped.
            for (int i = 0; i < response.getList().length(); i++) {
                currentItem = new InvestItem();
                currentItem.setProjectType(response.getList().getJSONObject(i).getInt("project_type"));
                currentItem.setInvestId(response.getList().getJSONObject(i).getString("invest_id"));
                currentItem.setProjectName(response.getList().getJSONObject(i).getString("project_name"));
                currentItem.setProperty(response.getList().getJSONObject(i).getInt("project_property"));
                currentItem.setCategory(response.getList().getJSONObject(i).getInt("project_category"));
                currentItem.setRate(response.getList().getJSONObject(i).getString("project_rate"));
                currentItem.setDuration(response.getList().getJSONObject(i).getString("project_duration"));
                currentItem.setInvestAmount(response.getList().getJSONObject(i).getString("invest_amount"));
                currentItem.setInvestTime(response.getList().getJSONObject(i).getString("invest_time"));
                currentItem.setInvestResult(response.getList().getJSONObject(i).getString("invest_result"));
                currentItem.setAction(response.getList().getJSONObject(i).getInt("invest_action"));
                currentItem.setNoExchangeAmount(response.getList().getJSONObject(i).getString("invest_no_exchange_amount"));
                currentItem.setIsDebt(response.getList().getJSONObject(i).getInt("isDebt"));
                currentItem.setOverdueRemainAmount(response.getList().getJSONObject(i).optString("overdue_remain_amount"));
                investItems.add(currentItem);
            }

            // Needed after the in-place change so the list re-reads the adapter's size and rows;
            // the refresh indicator is ended only after that.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else {
            // The non-OK branch still refreshes the list and ends the indicator, then passes the
            // response on to BaseActivity's handleResponse.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Chooses the detail screen from isDebt: 0 sends invest_id as a String to
     * MyProjectInformationActivity, and 1 sends it as an int together with debt_type to
     * MyDebtInformationActivity. needRefresh is set first, whatever the value of isDebt, so
     * onResume reloads the list on return.
     */
    private void openDetail(int action, String investId, int isDebt) {
        needRefresh = true;
        if (isDebt == 0) {
            Intent intent = new Intent(this, MyProjectInformationActivity.class);
            Bundle data = new Bundle();
            data.putString("invest_id", investId);
            intent.putExtras(data);
            startActivity(intent);
        }
        if (isDebt == 1) {
            Intent intent = new Intent(this, MyDebtInformationActivity.class);
            Bundle data = new Bundle();
            // For debt rows invest_id must be a decimal integer string; otherwise Integer.parseInt
            // throws NumberFormatException, and nothing here catches it.
            data.putInt("invest_id", Integer.parseInt(investId));
            data.putInt("debt_type", debtType);
            intent.putExtras(data);
            startActivity(intent);
        }
    }

    /**
     * Static nested class, so unlike an inner class it carries no hidden pointer to
     * MyOverdueInvestActivity; activityRef is its only link to the screen.
     */
    static class ResultHandler extends Handler {
        WeakReference<MyOverdueInvestActivity> activityRef;

        ResultHandler(MyOverdueInvestActivity activity) {
            activityRef = new WeakReference<MyOverdueInvestActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            MyOverdueInvestActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // A JSONException thrown by handleResult stops here and is only printed; the list
                // keeps whatever rows were parsed before it.
                activity.handleResult((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //  更新直接页面
    @Override
    public void onResume() {
        super.onResume();
        // A load-more past the last page leaves pageNumber above pageCount; capping it here makes
        // the reload below ask for the last page that exists.
        if (pageNumber > pageCount) {
            pageNumber = pageCount;
        }
        // On the first resume after onCreate, needRefresh is still false, so only the cap above
        // runs and the load from initList is not repeated.
        if (!needRefresh)
            return;
        else
            needRefresh = false;
        // Page 1 needs no trimming, because handleResult clears the whole list when the page 1
        // reply arrives.
        if (pageNumber == 1) {
            loadData(pageNumber);
            return;
        }
        // Removes every row from index (pageNumber - 1) * 12 to the end, then reloads pageNumber,
        // whose rows handleResult appends. Example: pageNumber 3 with 30 rows removes indices 29
        // down to 24, keeps 24 rows and appends the fresh page 3. With an empty list, nothing is
        // reloaded.
        if (investItems.size() != 0) {
            for (int i = investItems.size() - 1; i >= (pageNumber - 1) * 12; i--) {
                if (investItems.get(i) != null) {
                    investItems.remove(i);
                }
            }
            adapter.notifyDataSetChanged();
            loadData(pageNumber);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One row of result_list, filled field by field in handleResult. isDebt picks both the row
     * layout in InvestAdapter and the detail screen in openDetail; action picks the right button's
     * text and style; property and category are codes turned into labels for ordinary rows only.
     */
    class InvestItem {
        private int projectType;
        private String investId;
        private String projectName;
        private int property;
        private int category;
        private String rate;
        private String duration;
        private String investAmount;
        private String investTime;
        private String investResult;
        private int action;
        private String noExchangeAmount;
        private int isDebt;
        /**
         * The only field read with optString, so it holds an empty string when the server omits
         * the key.
         */
        private String overdueRemainAmount;

        public String getNoExchangeAmount() {
            return noExchangeAmount;
        }

        public void setNoExchangeAmount(String noExchangeAmount) {
            this.noExchangeAmount = noExchangeAmount;
        }

        public int getProjectType() {
            return projectType;
        }

        public void setProjectType(int projectType) {
            this.projectType = projectType;
        }

        public int getProperty() {
            return property;
        }

        public void setProperty(int property) {
            this.property = property;
        }

        public int getCategory() {
            return category;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public String getInvestId() {
            return investId;
        }

        public void setInvestId(String investId) {
            this.investId = investId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getRate() {
            return rate;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getInvestAmount() {
            return investAmount;
        }

        public void setInvestAmount(String investAmount) {
            this.investAmount = investAmount;
        }

        public String getInvestTime() {
            return investTime;
        }

        public void setInvestTime(String investTime) {
            this.investTime = investTime;
        }

        public String getInvestResult() {
            return investResult;
        }

        public void setInvestResult(String investResult) {
            this.investResult = investResult;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public int getIsDebt() {
            return isDebt;
        }

        public void setIsDebt(int isDebt) {
            this.isDebt = isDebt;
        }

        public String getOverdueRemainAmount() {
            return overdueRemainAmount;
        }

        public void setOverdueRemainAmount(String overdueRemainAmount) {
            this.overdueRemainAmount = overdueRemainAmount;
        }
    }

    /**
     * Renders investItems in two row layouts keyed by isDebt and wires both row buttons to
     * openDetail. It reads the same list instance the activity changes, so it shows changes only
     * after notifyDataSetChanged.
     */
    class InvestAdapter extends BaseAdapter {
        /**
         * Kept as a field, but reassigned from the view's tag on every getView call, so its value
         * never carries over from one row to the next.
         */
        ViewHolder holder = null;
        public String label;
        private Context context;
        private List<InvestItem> items;
        private LayoutInflater inflater;

        public InvestAdapter(Context context, List<InvestItem> items) {
            this.context = context.getApplicationContext();
            inflater = LayoutInflater.from(this.context);
            this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the values getItemViewType can return, 0 and 1, so that the list recycles
            // each layout only into rows of the same kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // isDebt 0 gives type 0, the ordinary layout; every other value, not just 1, gives
            // type 1, the debt layout.
            if (items.get(position).getIsDebt() == 0) {
                type = 0;
            } else {
                type = 1;
            }
            return type;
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
            int type = getItemViewType(position);
            // A view is inflated only when the list has none to recycle. A recycled convertView
            // already carries a ViewHolder for the right layout in its tag, because
            // getItemViewType keeps the two kinds apart.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(R.layout.item_myproject_ordinary_layout, null);
                        holder.rightTextView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right_tv);
                        holder.propertyView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_property);
                        holder.categoryView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_category);
                        holder.nameView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_name);
                        holder.rateView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_rate);
                        holder.amountView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_amount);
                        holder.durationView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_project_duration);
                        holder.timeView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_time);
                        holder.statusView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_invest_result);
                        holder.remainView = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_overdue_remain_amount);
                        holder.leftButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_left);
                        holder.rightButton = (TextView) convertView.findViewById(R.id.item_myproject_ordinary_btn_right);
                        holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_left_rl);
                        holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_myproject_ordinary_right_rl);

                        convertView.setTag(holder);
                        break;
                    case 1:
                        // The debt layout binds no propertyView, categoryView or rightLayout, and
                        // those stay null in this holder; this is why the property and category
                        // switches below run only for type 0.
                        convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                        holder.rightTextView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                        holder.nameView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                        holder.rateView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                        holder.timeView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                        holder.amountView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                        holder.durationView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                        holder.statusView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                        holder.remainView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_overdue_remain_amount);
                        holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                        holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                        holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);

                        convertView.setTag(holder);
                        break;
                    default:
                        break;
                }
            }
            holder = (ViewHolder) convertView.getTag();
            if (type == 0) {
                // Property codes 1 to 8 each map to a one-character label.
                switch (items.get(position).getProperty()) {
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
                    default:
                        break;
                }
                // Category codes 1 to 15 each set a label and a matching background drawable; any
                // other code blanks the label text.
                switch (items.get(position).getCategory()) {
                    case 1:
                        holder.categoryView.setText("乐农业");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_geoponics);
                        break;
                    case 2:
                        holder.categoryView.setText("乐建材");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_building);
                        break;
                    case 3:
                        holder.categoryView.setText("乐文创");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_winchance);
                        break;
                    case 4:
                        holder.categoryView.setText("乐房产");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_house);
                        break;
                    case 5:
                        holder.categoryView.setText("乐能源");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_energy);
                        break;
                    case 6:
                        holder.categoryView.setText("乐餐饮");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_food);
                        break;
                    case 7:
                        holder.categoryView.setText("乐金融");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_banking);
                        break;
                    case 8:
                        holder.categoryView.setText("乐商业");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_business);
                        break;
                    case 9:
                        holder.categoryView.setText("乐保理");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_factoring);
                        break;
                    case 10:
                        holder.categoryView.setText("乐众筹");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_allchips);
                        break;
                    case 11:
                        holder.categoryView.setText("乐工贸");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_industryandtrade);
                        break;
                    case 12:
                        holder.categoryView.setText("乐融租");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_financial_lease);
                        break;
                    case 13:
                        holder.categoryView.setText("新乐贷");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_credit);
                        break;
                    case 14:
                        holder.categoryView.setText("乐消费");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_consumption);
                        break;
                    case 15:
                        holder.categoryView.setText("乐汽车");
                        holder.categoryView.setBackgroundResource(R.drawable.item_textview_car);
                        break;
                    default:
                        holder.categoryView.setText("");
                        break;
                }
            }
            // rightTextView is hidden for every row; each action case below hides it again.
            holder.rightTextView.setVisibility(View.GONE);

            holder.nameView.setText(items.get(position).getProjectName());
            holder.rateView.setText(items.get(position).getRate());
            holder.amountView.setText(items.get(position).getInvestAmount());
            holder.durationView.setText(items.get(position).getDuration());
            holder.timeView.setText(items.get(position).getInvestTime());
            holder.statusView.setText(items.get(position).getInvestResult());
            holder.remainView.setText(items.get(position).getOverdueRemainAmount());

            // Copied into finals so the click listeners capture this row's values instead of
            // reading the list when clicked.
            final int action = items.get(position).getAction();
            final String investId = items.get(position).getInvestId();
            final int isDebt = items.get(position).getIsDebt();

            // Each handled action code from -2 to 2 hides leftLayout, leaving only the right
            // button to tap, and sets the right button's text and background and the status text
            // color.
            switch (items.get(position).getAction()) {
                case -2:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("展期中");
                    holder.statusView.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case -1:  // 风险预警
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_warning_red);
                    holder.rightButton.setText("风险预警");
                    holder.statusView.setTextColor(AppUtils.COLOR_LIGHT_GRAY);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 0:  //  查看详情
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    holder.rightButton.setText("查看详情");
                    holder.statusView.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 1:  //  逾期处理
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理");
                    holder.statusView.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 2:  // 逾期处理，部分还款
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.statusView.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // Listeners are set again on every bind, so a recycled row opens the item now at this
            // position, not the one it showed before.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(action, investId, isDebt);
                }
            });
            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(action, investId, isDebt);
                }
            });

            return convertView;
        }

        /**
         * Caches a row's child views so getView skips findViewById on recycled rows; which fields
         * are set depends on the layout inflated for that row.
         */
        public final class ViewHolder {
            public TextView categoryView;
            public TextView propertyView;
            public TextView nameView;
            public TextView rateView;
            public TextView amountView;
            public TextView durationView;
            public TextView timeView;
            public TextView statusView;
            public TextView remainView;
            public TextView leftButton;
            public TextView rightButton;
            public TextView rightTextView;
            public RelativeLayout leftLayout;
            public RelativeLayout rightLayout;
        }
    }
}
