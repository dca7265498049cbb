/*
 * Shows a paged, pull-to-refresh list of debt records. Each page is fetched on a worker thread and
 * the JSON result is handed back to the main thread through ListHandler. onDebtsLoaded turns each
 * row into a DebtItem in the shared debts list, and DebtAdapter draws it with one of two layouts
 * and a button setup chosen by the row's debt_action. A button tap goes to onItemAction, which may
 * open the detail screen or start a delete; the delete result comes back through DeleteHandler and
 * triggers a reload from page 1. page, pageCount and needReload are shared by the refresh
 * listener, both handlers and onResume, which reloads the current page after returning from
 * another screen.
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

public class MyDebtsCandebtFragment extends BaseFragment {

    /**
     * Log tag for the raw JSON responses logged by both worker threads.
     */
    private String TAG = "MyDebtsCandebtFragment";
    private LinearLayout noMessageLayout;
    private PullListView listView;
    private TextView jumpButton;
    private TextView noRecordView;
    private DebtAdapter adapter;
    /**
     * Only used inside onDebtsLoaded's loop as the row being filled; each iteration makes a new
     * object, so the list never holds the same instance twice.
     */
    private DebtItem currentDebt;
    /**
     * Created once in initListView and only cleared or edited after that, never replaced. The same
     * instance is handed to DebtAdapter, so edits here show once notifyDataSetChanged runs.
     */
    private ArrayList<DebtItem> debts;
    /**
     * The page last requested. onLoadMore raises it before checking pageCount, so it can end up
     * above pageCount until a refresh resets it or onResume clamps it.
     */
    private int page = 1;                           //页码
    /**
     * Taken from result_page_count of the latest successful response. It stays 1 until then, so a
     * load-more before any success moves page to 2, which is above 1, and only shows the toast.
     */
    private int pageCount = 1;                      //页面总和
    /**
     * Also used as adapter view-type indices, so they must stay within 0 to getViewTypeCount() -
     * 1; the constructor sets 0 and 1.
     */
    private final int TYPE_ORDINARY;           //普通标类型
    private final int TYPE_KALILAI;            //卡利来标类型
    /**
     * Set by every button tap in onItemAction and consumed once in onResume, so coming back to
     * this screen reloads only after a tap.
     */
    private Boolean needReload = false;
    /**
     * Each instance has its own, created in onCreateView, so a result goes to the fragment
     * instance that made the request.
     */
    private ListHandler listHandler;
    /**
     * Like listHandler, one per instance; it carries delete results to the main thread.
     */
    private DeleteHandler deleteHandler;

    public MyDebtsCandebtFragment() {
        TYPE_ORDINARY = 0;
        TYPE_KALILAI = 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on the main thread, so a result queued by the first load is only handled after this
        // method returns, by which time the adapter and listView are set.
        View view = inflater.inflate(R.layout.fra_mydebts_layout, container, false);
        // A fragment instance can keep its fields while its view is recreated, so paging starts
        // over with each new view.
        page = 1;
        // Both handlers must exist before initListView, because loadDebts's worker thread sends
        // its result to listHandler.
        listHandler = new ListHandler(this);
        deleteHandler = new DeleteHandler(this);
        initViews(view);
        initListView();
        return view;
    }

    private void initViews(View view) {
        listView = (PullListView) view.findViewById(R.id.fra_mydebts_lv);
        noMessageLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) view.findViewById(R.id.nomessage_jump);
        noRecordView=(TextView) view.findViewById(R.id.fra_mydebts_norecord);
    }

    private void initListView() {
        // The first load starts before the adapter is attached; this ordering relies on the result
        // being handled later on the main thread.
        debts = new ArrayList<>();
        //获取该界面的标数据
        loadDebts(page);
        adapter = new DebtAdapter(getActivity(), debts);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at page 1 makes onDebtsLoaded clear the list before adding rows, so a
                // refresh replaces the content instead of appending.
                page = 1;
                loadDebts(page);
            }

            @Override
            public void onLoadMore() {
                // page is raised before the check. Example: pageCount 3 and page 3 gives page 4,
                // which is above 3, so only the toast shows and page stays 4 until onResume clamps
                // it back to 3.
                page++;
                if (page <= pageCount) {
                    loadDebts(page);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // No load was started, so the refresh is ended here; otherwise the list would
                    // keep its loading indicator.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Fetches one page on a worker thread and posts it to listHandler with the page number in
     * arg1. An IOException or JSONException ends the refresh and steps page back instead, so
     * onDebtsLoaded does not run for that request.
     */
    private void loadDebts(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response string is parsed here; a body that is not JSON or lacks one of
                    // the keys read below throws JSONException, caught further down.
                    JSONObject data = new JSONObject(InvestApi.fetchDebts(page, 1));
                    Log.e(TAG, data.toString());
                    Message msg = new Message();
                    // The requested page travels with the message because the page field may
                    // change before the result is handled.
                    msg.arg1 = page;
                    // Only a successful code reads result_list and result_page_count. Other codes
                    // carry just the code, and onDebtsLoaded reads the list only for the
                    // successful code.
                    if (data.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(data.getInt("result_code"), data.getJSONArray("result_list"), data.getInt("result_page_count"));
                    } else {
                        msg.obj = new ApiResponse(data.getInt("result_code"));
                    }
                    // Queues the result on the handler's thread, which is where onDebtsLoaded
                    // touches the views.
                    listHandler.sendMessage(msg);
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
     * Posted to listHandler so the view call and the page change run on the main thread. page
     * steps back only if p > 1 and page still equals p. Example: page 3 fails, page becomes 2, and
     * the next load-more asks for 3 again. If a refresh has already set page to 1, page is not 3
     * and stays as it is. A failed page 1 leaves page at 1.
     */
    private void postLoadFailed(final int p) {
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                if (p > 1 && page == p) page = p - 1;
            }
        });
    }

    /**
     * Called on the main thread by ListHandler; the page parameter is the page that was requested
     * and hides the page field.
     */
    private void onDebtsLoaded(ApiResponse apiResponse, int page) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            noMessageLayout.setVisibility(View.GONE);
            // pageCount follows every successful response, so onLoadMore's limit tracks the latest
            // count the server reports.
            pageCount = apiResponse.getPage();
            // Page 1 replaces the list; any other page appends to what is already there.
            if (page == 1) {
                debts.clear();
            }
            // Each row reads ten keys. A missing key throws JSONException partway through; rows
            // added before it stay in the list, and ListHandler then ends the refresh.
            for (int i = 0; i < apiResponse.getList().length(); i++) {
                currentDebt = new DebtItem();
                currentDebt.setProjectName(apiResponse.getList().getJSONObject(i).getString("project_name"));
                currentDebt.setProjectRate(apiResponse.getList().getJSONObject(i).getString("project_rate"));
                currentDebt.setDebtAmount(apiResponse.getList().getJSONObject(i).getString("debt_amount"));
                currentDebt.setDebtStatus(apiResponse.getList().getJSONObject(i).getString("debt_status"));
                currentDebt.setDebtDuration(apiResponse.getList().getJSONObject(i).getString("debt_duration"));
                currentDebt.setDebtTime(apiResponse.getList().getJSONObject(i).getString("debt_time"));
                currentDebt.setDebtAction(apiResponse.getList().getJSONObject(i).getInt("debt_action"));
                currentDebt.setProjectType(apiResponse.getList().getJSONObject(i).getInt("project_type"));
                currentDebt.setInvestId(apiResponse.getList().getJSONObject(i).getInt("invest_id"));
                currentDebt.setNoExchangeAmount(apiResponse.getList().getJSONObject(i).getString("no_exchange_amount"));
                debts.add(currentDebt);
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (apiResponse.getCode() == AppUtils.STATUS_NOT_FOUND) {
            if (page == 1) {
                debts.clear();
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            noMessageLayout.setVisibility(View.VISIBLE);
            // The jump button opens IndexActivity with "index" set to 2 and finishes the host
            // activity. Each not-found result sets a new listener, which replaces the old one.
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
            // Any other code leaves the list as it is, ends the refresh and passes the response to
            // handleResponse from BaseFragment.
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(apiResponse);
        }

    }

    /**
     * Reads from the same list object as the fragment, so the fragment's edits show after
     * notifyDataSetChanged. It picks a layout and button setup for each row from its project_type
     * and debt_action.
     */
    class DebtAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<DebtItem> debts;
        private LayoutInflater inflater;
        /**
         * A field rather than a local; it is overwritten at the start of each getView and only has
         * meaning within one call.
         */
        ViewHolder holder = null;

        public DebtAdapter(Context context, ArrayList<DebtItem> debts) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.debts = debts;
        }

        @Override
        public int getCount() {
            return this.debts.size();
        }

        @Override
        public Object getItem(int position) {
            return debts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types make ListView hand back only a convertView inflated for the same type, so
         * the holder stored in its tag matches that layout's views.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // projectType 1 maps to TYPE_ORDINARY (0); any other value maps to TYPE_KALILAI (1).
            if (debts.get(position).getProjectType() == 1) {
                return TYPE_ORDINARY;
            } else {
                return TYPE_KALILAI;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // A new view inflates the layout for its type, looks up the ten views into a fresh
            // holder and stores it as the tag. A recycled view reads its holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // Both layouts fill the same ViewHolder fields, so all the binding code below is
                // shared between the two types.
                if (type == TYPE_ORDINARY) {
                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    holder.rightTextView = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_ordinary_left_rl);
                } else if (type == TYPE_KALILAI) {
                    convertView = inflater.inflate(R.layout.item_mydebts_kalilai_layout, null);
                    holder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    holder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    holder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    holder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    holder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    holder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_status);
                    holder.rightTextView = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);
                    holder.leftButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    holder.rightButton = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right);
                    holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_mydebts_kalilai_left_rl);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Hidden up front; among the cases below, only action 10 shows it.
            holder.rightTextView.setVisibility(View.GONE);
            holder.debtName.setText(debts.get(position).getProjectName());
            holder.debtRate.setText(debts.get(position).getProjectRate());
            holder.debtTime.setText(debts.get(position).getDebtTime());
            holder.debtAmount.setText(debts.get(position).getDebtAmount());
            holder.debtTerm.setText(debts.get(position).getDebtDuration());
            holder.debtStatus.setText(debts.get(position).getDebtStatus());

            // Copied into final locals so each listener keeps this row's values even after
            // ListView reuses the view for another position.
            final int projectType = debts.get(position).getProjectType();
            final int debtAction = debts.get(position).getDebtAction();
            final int investId = debts.get(position).getInvestId();
            // debt_action picks whether the left block shows, the button texts and backgrounds,
            // and the status color. Actions 4 to 10, 13, 14 and 19 to 22 show the left button; 0
            // to 3, 11, 12 and 15 to 18 hide it.
            switch (debts.get(position).getDebtAction()) {
                case 0:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_blue);
                    holder.rightButton.setText("查看详情");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("立即支付");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("受让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("删除记录");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("审核中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("项目出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("暂停交易");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 7:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 8:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 10:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("受让成功");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    // Only case 10 fills rightTextView, with no_exchange_amount followed by a
                    // fixed suffix.
                    holder.rightTextView.setText(debts.get(position).getNoExchangeAmount()+"元不可出让");
                    holder.rightTextView.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 12:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("项目完成");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 13:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 14:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("项目完成");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 15:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("逾期处理，部分还款");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 16:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_grey);
                    holder.rightButton.setText("暂停交易");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 17:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.rightButton.setText("回购/运回中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 18:
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setText("回购/运回完成");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 19:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("项目出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 20:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_orange);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让中");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 21:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("部分出让");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
                case 22:
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.leftButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.rightButton.setBackgroundResource(R.drawable.button_bolder_green);
                    holder.leftButton.setText("部分回购/运回");
                    holder.rightButton.setText("出让成功");
                    holder.debtStatus.setTextColor(AppUtils.COLOR_GREEN);
                    holder.rightTextView.setVisibility(View.GONE);
                    break;
            }

            // Both buttons call onItemAction with the same three values, so it does not matter
            // which one is tapped. Setting the listener on every bind replaces the one left from
            // the view's previous row.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(debtAction, investId, projectType);
                }
            });

            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(debtAction, investId, projectType);
                }
            });

            return convertView;
        }

        class ViewHolder {
            public TextView debtName;
            public TextView debtRate;
            public TextView debtTime;
            public TextView debtAmount;
            public TextView debtTerm;
            public TextView debtStatus;
            public TextView leftButton;
            public TextView rightButton;
            public RelativeLayout leftLayout;
            public TextView rightTextView;
        }
    }

    /**
     * 列表按钮点击：1和16无操作，3删除记录，普通标进入详情
     **/
    private void onItemAction(int debtAction, int investId, int projectType) {
        // Set before any early return, so even the actions that do nothing here make the next
        // onResume reload the list.
        needReload = true;
        if (debtAction == 1) {
            return;
        } else if (debtAction == 3) {
            deleteDebt(investId);
            return;
        } else if (debtAction == 16) {
            return;
        }
        // The detail screen opens only for projectType 1, with invest_id and debt_type 1 as
        // extras; any other type ends here without action.
        if (projectType == 1) {
            Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("invest_id", investId);
            bundle.putInt("debt_type", 1);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 删除标
     **/
    private void deleteDebt(final int investId) {
        ((MyDebtsActivity) getActivity()).showLoading();
        // The cast above requires the host to be MyDebtsActivity. Loading stays visible until
        // DeleteHandler or one of the catch blocks below hides it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is sent as its decimal string; the reply carries only result_code,
                    // which goes into the ApiResponse below.
                    JSONObject data = new JSONObject(InvestApi.deleteDebt(String.valueOf(investId)));
                    Log.e(TAG, data.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(data.getInt("result_code"));
                    deleteHandler.sendMessage(msg);

                } catch (IOException e) {
                    // A failed request sends no message, so onDeleteResult does not run and the
                    // list is not reloaded.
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
     * handle the delete result
     **/

    private void onDeleteResult(ApiResponse apiResponse) {
        // Only a successful delete reloads. Removing a row shifts later rows between pages, so the
        // list is fetched again from page 1 and replaced. Other codes leave the list as it is, and
        // DeleteHandler has already hidden the loading view.
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            page = 1;
            loadDebts(page);
            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One parsed row. Fields are filled only by onDebtsLoaded and read by DebtAdapter. debtAction
     * drives the button setup, projectType picks the layout and whether the detail screen opens,
     * and investId is passed to the detail screen and to the delete request.
     */
    class DebtItem {
        public String projectName;
        public int projectType;
        public String projectRate;
        public String debtTime;
        public String debtAmount;
        public String debtDuration;
        public String debtStatus;
        public int debtAction;
        public int investId;
        public String noExchangeAmount;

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
    }

    @Override
    public void onPause() {
        // Only calls super; all reload handling happens in onResume.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls page back after load-more ran past the last page. Example: pageCount 2 and page 4
        // gives page 2, so the reload below fetches a page that exists.
        if (page > pageCount) {
            page = pageCount;
        }
        // Without a tap since the last resume there is nothing to refresh.
        if (!needReload) {
            return;
        }
        needReload = false;
        // On page 1 the reload alone is enough, because onDebtsLoaded clears the list for page 1.
        if (page == 1) {
            loadDebts(page);
        } else {
            // An empty list with page above 1 starts no reload at all.
            if (debts.size() != 0) {
                // Removes the rows from index (page - 1) * 12 to the end, which takes 12 rows per
                // page as given, then fetches that page again to append it. Example: page 3 with
                // 30 rows removes indexes 29 down to 24, keeps 24 rows and appends a fresh page 3.
                for (int i = debts.size() - 1; i >= (page - 1) * 12; i--) {
                    if (debts.get(i) != null) {
                        debts.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                loadDebts(page);
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so a queued result does not keep the fragment from
     * being collected; a collected fragment drops the result.
     */
    static class ListHandler extends Handler {
        WeakReference<MyDebtsCandebtFragment> fragmentRef;

        ListHandler(MyDebtsCandebtFragment fragment) {
            this.fragmentRef = new WeakReference<MyDebtsCandebtFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsCandebtFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                // arg1 is the page that was requested, set in loadDebts.
                fragment.onDebtsLoaded((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure still updates the adapter and ends the refresh, so rows added
                // before the failure show and the loading indicator stops.
                fragment.adapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    /**
     * Same WeakReference pattern as ListHandler, for delete results.
     */
    static class DeleteHandler extends Handler {
        WeakReference<MyDebtsCandebtFragment> fragmentRef;

        DeleteHandler(MyDebtsCandebtFragment fragment) {
            this.fragmentRef = new WeakReference<MyDebtsCandebtFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsCandebtFragment fragment = fragmentRef.get();
            // Also needs the activity, because it casts it to MyDebtsActivity to hide the loading
            // view before reading the result.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyDebtsActivity) fragment.getActivity()).hideLoading();
            fragment.onDeleteResult((ApiResponse) msg.obj);
        }
    }

}
