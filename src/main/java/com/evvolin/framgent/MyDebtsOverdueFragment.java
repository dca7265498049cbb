/*
 * Shows a paged, pull-to-refresh list of the user's overdue debts and lets each row start a
 * payment, delete a record or open a detail screen. Each network call runs on a new background
 * thread, builds an ApiResponse from the JSON reply and sends it to one of three Handlers. Those
 * Handlers call back into the fragment on the main thread through a weak reference. page and
 * pageCount are shared by the refresh listener, the list handler, the failure path and onResume,
 * so a reply for page 1 replaces the list and later pages append to it. Any row action sets
 * needReload, and the next onResume then trims the list and fetches the current page again when it
 * can.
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

/**
 * 我的债权(逾期)
 */
public class MyDebtsOverdueFragment extends BaseFragment {

    private String TAG = "MyDebtsOverdueFragment";

    private PullListView listView;
    private DebtListAdapter debtAdapter;
    /**
     * Backing list shared with debtAdapter. handleListResult changes it in place and then notifies
     * the adapter, so it must not be replaced after initList.
     */
    private ArrayList<DebtItem> debts;
    /**
     * Scratch field reused for each item parsed in handleListResult. Afterwards it holds the last
     * parsed item.
     */
    private DebtItem currentDebt;
    /**
     * Each instance has its own, created in onCreateView, so results go to the instance that
     * asked. They hold the fragment only weakly.
     */
    private ListHandler listHandler;
    private DeleteHandler deleteHandler;
    private PaymentHandler paymentHandler;
    /**
     * 1-based page most recently requested. onLoadMore raises it before checking pageCount, so it
     * can exceed pageCount until onResume clamps it.
     */
    private int page = 1;
    /**
     * Total pages from the latest successful reply's result_page_count. It starts at 1, so a
     * load-more before the first reply arrives is refused.
     */
    private int pageCount = 1;
    /**
     * View type indices returned by getItemViewType. They must stay within 0..1 because
     * getViewTypeCount returns 2.
     */
    private final int typeOrdinary = 0;
    private final int typeKalilai = 1;
    /**
     * Set by onDebtAction for every row action and consumed once in onResume.
     */
    private Boolean needReload = false;

    private LinearLayout emptyLayout;
    private TextView jumpButton;
    private TextView emptyTextView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mydebts_layout, container, false);
        // Resets paging each time the view is created, so a recreated view starts again from page
        // 1.
        page = 1;

        // The Handlers are built here on the main thread, so their messages run on the main
        // looper, where views may be touched.
        listHandler = new ListHandler(this);
        paymentHandler = new PaymentHandler(this);
        deleteHandler = new DeleteHandler(this);

        initViews(view);
        // initList must run after initViews because it uses listView.
        initList();

        return view;
    }

    private void initViews(View view) {
        listView = (PullListView) view.findViewById(R.id.fra_mydebts_lv);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nomessage_list_bg);
        jumpButton = (TextView) view.findViewById(R.id.nomessage_jump);
        emptyTextView = (TextView) view.findViewById(R.id.fra_mydebts_norecord);
    }

    private void initList() {
        debts = new ArrayList<>();
        // The fetch starts before the adapter exists. This works because the result arrives as a
        // message on the main thread, which cannot run until onCreateView has returned and
        // debtAdapter is set.
        loadDebts(page);
        debtAdapter = new DebtListAdapter(getActivity(), debts);
        listView.setAdapter(debtAdapter);
        listView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh restarts from page 1, and handleListResult clears the list when
                // the reply for page 1 arrives.
                page = 1;
                loadDebts(page);
            }

            @Override
            public void onLoadMore() {
                // page is advanced before the check and stays advanced when the load is refused.
                // With pageCount 2 and page 2, a pull sets page to 3, shows the no-more toast and
                // leaves page at 3 until onResume clamps it.
                page++;
                if (page <= pageCount) {
                    loadDebts(page);
                } else {
                    Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
                    // Ends the pull animation here because no load will report back.
                    listView.onRefreshComplete();
                }
            }
        });

    }

    /**
     * Fetches one page off the main thread and posts an ApiResponse to listHandler. On IOException
     * or JSONException postLoadFailed ends the refresh.
     */
    private void loadDebts(final int pageNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requests page pageNo with 6 items per page. The reply is parsed here, off
                    // the main thread.
                    JSONObject json = new JSONObject(InvestApi.fetchDebts(pageNo, 6));
                    Log.e(TAG, json.toString());

                    Message msg = new Message();
                    // arg1 carries the requested page, so the handler can decide between replacing
                    // and appending without relying on page, which may have changed in the
                    // meantime.
                    msg.arg1 = pageNo;
                    // Only a success reply is read for result_list and result_page_count. Other
                    // codes keep just the code.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK)
                        msg.obj = new ApiResponse(
                                json.getInt("result_code"),
                                json.getJSONArray("result_list"),
                                json.getInt("result_page_count"));
                    else
                        msg.obj = new ApiResponse(json.getInt("result_code"));
                    listHandler.sendMessage(msg);
                } catch (IOException e) {
                    postLoadFailed(pageNo);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postLoadFailed(pageNo);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread through listHandler, stops the refresh and rolls back a failed
     * load-more. If page 3 fails while page is still 3, page returns to 2, so the next pull asks
     * for 3 again. A failed page 1, or a page already superseded by another request, leaves page
     * unchanged.
     */
    private void postLoadFailed(final int pageNo) {
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
                if (pageNo > 1 && page == pageNo) page = pageNo - 1;
            }
        });
    }

    /**
     * Applies one list reply on the main thread: responsePage 1 replaces the list and later pages
     * append to it. Success updates pageCount and hides the empty layout. STATUS_NOT_FOUND shows
     * the empty layout. Any other code ends the refresh and passes the response to handleResponse.
     */
    private void handleListResult(ApiResponse response, int responsePage) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            emptyLayout.setVisibility(View.GONE);
            // Taken from whichever page's reply succeeded last.
            pageCount = response.getPage();

            if (responsePage == 1)
                debts.clear();
            // Items are added one at a time. If getString or getInt throws for item i, the items
            // before it stay in debts and ListHandler ends the refresh.
            for (int i = 0; i < response.getList().length(); i++) {
                currentDebt = new DebtItem();
                currentDebt.setProjectName(
                        response.getList().getJSONObject(i).getString("project_name"));
                currentDebt.setProjectRate(
                        response.getList().getJSONObject(i).getString("project_rate"));
                currentDebt.setDebtAmount(
                        response.getList().getJSONObject(i).getString("debt_amount"));
                currentDebt.setDebtStatus(
                        response.getList().getJSONObject(i).getString("debt_status"));
                currentDebt.setDebtDuration(
                        response.getList().getJSONObject(i).getString("debt_duration"));
                currentDebt.setDebtTime(
                        response.getList().getJSONObject(i).getString("debt_time"));
                currentDebt.setDebtAction(
                        response.getList().getJSONObject(i).getInt("debt_action"));
                currentDebt.setProjectType(
                        response.getList().getJSONObject(i).getInt("project_type"));
                currentDebt.setInvestId(
                        response.getList().getJSONObject(i).getInt("invest_id"));
                currentDebt.setNoExchangeAmount(
                        response.getList().getJSONObject(i).getString("no_exchange_amount"));
                debts.add(currentDebt);
            }
            debtAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // For a later page, not-found keeps the rows already loaded but still makes the empty
            // layout visible.
            if (responsePage == 1)
                debts.clear();
            debtAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            emptyLayout.setVisibility(View.VISIBLE);
            // The listener is attached again on every not-found reply. A click opens IndexActivity
            // with index 2 and finishes the current activity.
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
            // Other codes leave debts as they were.
            debtAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            handleResponse(response);
        }
    }

    /**
     * Maps a row's debt_action. 1 requests the payment preview, 3 deletes the record, and 6 and 16
     * do nothing. Any other action opens MyDebtInformationActivity, but only for projectType 1.
     * needReload is set first in every case, so the next onResume may refetch even when nothing
     * changed.
     */
    private void onDebtAction(int action, int investId, int projectType) {
        needReload = true;
        if (action == 1) {
            requestPaymentInfo(String.valueOf(investId));

        } else if (action == 3) {
            requestDelete(investId);
        } else if (action == 16 || action == 6) {
            // do nothing
        } else {
            if (projectType == 1) {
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
     * Requests the payment preview for the given invest id and posts the result to paymentHandler.
     * result_object is read only when the code matches AppUtils.STATUS_OK.
     */
    private void requestPaymentInfo(final String debtId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(DebtApi.fetchPreview(debtId));
                    Log.e(TAG, json.toString());

                    Message msg = new Message();
                    if (json.getInt("result_code") == AppUtils.STATUS_OK)
                        msg.obj = new ApiResponse(
                                json.getInt("result_code"),
                                json.getString("result_message"),
                                json.getJSONObject("result_object"));
                    else
                        msg.obj = new ApiResponse(
                                json.getInt("result_code"),
                                json.getString("result_message"));
                    paymentHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On either failure the thread still sends paymentHandler a response, with
                    // code 1 and a network-error message, unlike the list and delete paths.
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    paymentHandler.sendMessage(paymentHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * On success, copies the preview fields from result_object into a Bundle for
     * PaymentDebtActivity and passes the reply's result_message as callback. Other codes go to
     * handleResponse. Any missing field throws JSONException, which PaymentHandler logs without
     * starting the activity.
     */
    private void handlePaymentResult(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            String amount = response.getData().getString("amount");
            String withdrawAmount = response.getData().getString("withdraw_amount");
            String cardAmount = response.getData().getString("card_amount");
            String bonusAmount = response.getData().getString("bonus_amount");
            String investingAmount = response.getData().getString("investing_amount");
            String investId = response.getData().getString("invest_id");
            String remainAmount = response.getData().getString("remain_amount");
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
            // index is 0 only when remain_amount is exactly the text "0". Values such as "0.00" or
            // "10" give 1, because this compares strings.
            if (remainAmount.equals("0"))
                bundle.putInt("index", 0);
            else
                bundle.putInt("index", 1);
            bundle.putString("remain_amount", remainAmount);
            intent.putExtras(bundle);
            startActivity(intent);
        } else
            handleResponse(response);
    }

    /**
     * Shows the host's loading indicator, then deletes the record off the main thread and sends
     * only the result code to deleteHandler. The cast requires the host activity to be
     * MyDebtsActivity.
     */
    private void requestDelete(final int debtId) {
        ((MyDebtsActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(InvestApi.deleteDebt(String.valueOf(debtId)));
                    Log.e(TAG, json.toString());

                    Message msg = new Message();
                    msg.obj = new ApiResponse(
                            json.getInt("result_code"));
                    deleteHandler.sendMessage(msg);
                } catch (IOException e) {
                    // On failure no message reaches deleteHandler. hideLoading is called directly
                    // from this background thread instead, and no result is shown.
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
     * A successful delete reloads from page 1 so the removed record drops out of the list. Other
     * codes change nothing. DeleteHandler has already hidden the loading indicator before this
     * runs.
     */
    private void handleDeleteResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            page = 1;
            loadDebts(page);
            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds DebtItem rows to one of two layouts chosen by project type. It holds the fragment's
     * own debts list, so changes show after notifyDataSetChanged.
     */
    class DebtListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<DebtItem> items;
        private Context context;
        /**
         * Shared holder reference that every getView call reassigns. It is only meaningful within
         * one call.
         */
        ViewHolder viewHolder = null;

        public DebtListAdapter(Context context, ArrayList<DebtItem> items) {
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
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // projectType 1 selects the ordinary layout. Any other value, including 0, selects the
            // other one.
            return items.get(position).getProjectType() == 1 ? typeOrdinary : typeKalilai;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // A new row inflates the layout for its type and caches its views in a holder stored
            // as the tag. Because getViewTypeCount is 2, the list only recycles a row for a
            // position of the same view type, so the cached holder always matches the layout.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                if (type == typeOrdinary) {
                    convertView = inflater.inflate(R.layout.item_mydebts_ordinary_layout, null);
                    viewHolder.btnRightTv = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right_tv);
                    viewHolder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_name);
                    viewHolder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_rate);
                    viewHolder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_time);
                    viewHolder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_amount);
                    viewHolder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_term);
                    viewHolder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_debt_status);
                    viewHolder.btnLeft = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_left);
                    viewHolder.btnRight = (TextView) convertView.findViewById(R.id.item_mydebts_ordinary_btn_right);
                    viewHolder.leftLayout = (RelativeLayout) convertView
                            .findViewById(R.id.item_mydebts_ordinary_left_rl);
                } else if (type == typeKalilai) {
                    convertView = inflater.inflate(R.layout.item_mydebts_kalilai_layout, null);
                    viewHolder.debtName = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_name);
                    viewHolder.debtRate = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_rate);
                    viewHolder.debtTime = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_time);
                    viewHolder.debtAmount = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_amount);
                    viewHolder.debtTerm = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_term);
                    viewHolder.debtStatus = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_debt_status);
                    viewHolder.btnRightTv = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right_tv);
                    viewHolder.btnLeft = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_left);
                    viewHolder.btnRight = (TextView) convertView.findViewById(R.id.item_mydebts_kalilai_btn_right);
                    viewHolder.leftLayout = (RelativeLayout) convertView
                            .findViewById(R.id.item_mydebts_kalilai_left_rl);
                }

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            // Text fields are set on every call because the row may have been recycled from
            // another position.
            viewHolder.btnRightTv.setVisibility(View.GONE);
            viewHolder.debtName.setText(items.get(position).getProjectName());
            viewHolder.debtRate.setText(items.get(position).getProjectRate());
            viewHolder.debtTime.setText(items.get(position).getDebtTime());
            viewHolder.debtAmount.setText(items.get(position).getDebtAmount());
            viewHolder.debtTerm.setText(items.get(position).getDebtDuration());
            viewHolder.debtStatus.setText(items.get(position).getDebtStatus());

            // Values are copied into finals so each click listener acts on the item bound now, not
            // on whatever the row shows later.
            final int projectType = items.get(position).getProjectType();
            final int debtAction = items.get(position).getDebtAction();
            final int investId = items.get(position).getInvestId();

            // Only actions 0, 1, -2, 3, 11 and 15 restyle the row. For other actions a recycled
            // row keeps the styling of whatever it showed before.
            switch (items.get(position).getDebtAction()) {
                case 0:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.btnRight.setBackgroundResource(R.drawable.button_bolder_blue);
                    viewHolder.btnRight.setText("查看详情");
                    viewHolder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.btnRightTv.setVisibility(View.GONE);
                    break;
                case 1:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.btnRight.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.btnRight.setText("立即支付");
                    viewHolder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    viewHolder.btnRightTv.setVisibility(View.GONE);
                    break;
                case -2:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.btnRight.setBackgroundResource(R.drawable.button_bolder_green);
                    viewHolder.btnRight.setText("展期中");
                    viewHolder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.btnRightTv.setVisibility(View.GONE);
                    break;
                case 3:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.btnRight.setBackgroundResource(R.drawable.button_bolder_orange);
                    viewHolder.btnRight.setText("删除记录");
                    viewHolder.debtStatus.setTextColor(AppUtils.COLOR_ORANGE);
                    viewHolder.btnRightTv.setVisibility(View.GONE);
                    break;
                case 11:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.btnRight.setBackgroundResource(R.drawable.button_bolder_grey);
                    viewHolder.btnRight.setText("逾期处理");
                    viewHolder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.btnRightTv.setVisibility(View.GONE);
                    break;
                case 15:
                    viewHolder.leftLayout.setVisibility(View.GONE);
                    viewHolder.btnRight.setBackgroundResource(R.drawable.button_bolder_grey);
                    viewHolder.btnRight.setText("逾期处理，部分还款");
                    viewHolder.debtStatus.setTextColor(AppUtils.COLOR_SHADOW);
                    viewHolder.btnRightTv.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // Both buttons get fresh listeners on every bind, replacing those of a recycled row.
            // Both call onDebtAction with the same arguments.
            viewHolder.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDebtAction(debtAction, investId, projectType);
                }
            });

            viewHolder.btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDebtAction(debtAction, investId, projectType);
                }
            });
            return convertView;
        }

        /**
         * Caches the views of one inflated row so findViewById runs only when the row is created.
         */
        class ViewHolder {
            public TextView debtName;
            public TextView debtRate;
            public TextView debtTime;
            public TextView debtAmount;
            public TextView debtTerm;
            public TextView debtStatus;
            public TextView btnLeft;
            public TextView btnRight;
            public TextView btnRightTv;
            public RelativeLayout leftLayout;
        }
    }

    /**
     * One parsed entry of result_list. Amounts, rates, times and status stay as the server's
     * strings and are shown as they are. debtAction, projectType and investId drive the row's
     * styling and buttons.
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
        public String noExchangeAmount;
        public int investId;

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

        public void setProjectType(int projectType) {
            this.projectType = projectType;
        }

        public String getProjectRate() {
            return projectRate;
        }

        public void setProjectRate(String projectRate) {
            this.projectRate = projectRate;
        }

        public void setDebtAction(int debtAction) {
            this.debtAction = debtAction;
        }

        public int getProjectType() {
            return projectType;
        }

        public void setDebtTime(String debtTime) {
            this.debtTime = debtTime;
        }

        public String getDebtTime() {
            return debtTime;
        }

        public void setDebtAmount(String debtAmount) {
            this.debtAmount = debtAmount;
        }

        public String getDebtAmount() {
            return debtAmount;
        }

        public void setDebtDuration(String debtDuration) {
            this.debtDuration = debtDuration;
        }

        public void setDebtStatus(String debtStatus) {
            this.debtStatus = debtStatus;
        }

        public String getDebtDuration() {
            return debtDuration;
        }

        public String getDebtStatus() {
            return debtStatus;
        }

        public int getDebtAction() {
            return debtAction;
        }
    }

    /**
     * Delivers list replies to the fragment on the main thread and drops them once the fragment
     * has been garbage-collected.
     */
    static class ListHandler extends Handler {
        WeakReference<MyDebtsOverdueFragment> fragmentRef;

        ListHandler(MyDebtsOverdueFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsOverdueFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            try {
                // msg.arg1 is the page the reply belongs to, as set by loadDebts.
                fragment.handleListResult((ApiResponse) msg.obj, msg.arg1);
            } catch (JSONException e) {
                e.printStackTrace();
                fragment.debtAdapter.notifyDataSetChanged();
                fragment.listView.onRefreshComplete();
            }
        }
    }

    static class PaymentHandler extends Handler {
        WeakReference<MyDebtsOverdueFragment> fragmentRef;

        PaymentHandler(MyDebtsOverdueFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsOverdueFragment fragment = fragmentRef.get();
            // Requiring an attached activity keeps the getActivity calls further down the payment
            // path from running after the fragment is detached.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                fragment.handlePaymentResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                // A malformed success payload is only logged, and no screen opens.
                e.printStackTrace();
            }
        }
    }

    static class DeleteHandler extends Handler {
        WeakReference<MyDebtsOverdueFragment> fragmentRef;

        DeleteHandler(MyDebtsOverdueFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDebtsOverdueFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            ((MyDebtsActivity) fragment.getActivity()).hideLoading();
            fragment.handleDeleteResult((ApiResponse) msg.obj);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clamps page back into range after a refused load-more. Then, if a row action happened, it
     * fetches the current page again. On page 1 the whole list reloads. On a later page, rows from
     * index (page - 1) * 12 onward are removed before that page is requested. With page 3 and 40
     * rows, indices 39 down to 24 are removed and page 3 is appended to the remaining 24. If debts
     * is empty and page is above 1, needReload is cleared and nothing is fetched.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (page > pageCount) {
            page = pageCount;
        }
        if (!needReload)
            return;

        needReload = false;

        if (page == 1) {
            loadDebts(page);
        } else {
            if (debts.size() != 0) {
                for (int i = debts.size() - 1; i >= (page - 1) * 12; i--) {
                    if (debts.get(i) != null)
                        debts.remove(i); // 移除最后一页数据
                }
                debtAdapter.notifyDataSetChanged();
                loadDebts(page);
            }
        }


    }
}
