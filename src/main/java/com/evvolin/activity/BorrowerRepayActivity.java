/*
 * Shows the borrower's current loans, each with its own nested table of installments, and lets the
 * borrower start a balance repayment for a loan. Page loads and the repayment request run on plain
 * background threads. Their results return to the main thread as Message objects through the
 * static LoadHandler and ConfirmHandler, which call handleLoadResult and handleConfirmResult.
 * handleLoadResult writes into the loanItems list that BorrowerLoanAdapter holds by reference and
 * then calls notifyDataSetChanged. pageIndex and pageCount carry paging state across
 * pull-to-refresh, load-more and onResume, and a loan's button leads through showConfirmDialog to
 * confirmRepay.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.activity.success.RepaySuccessActivity;
import com.evvolin.api.LoanApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.PullListView;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借款人-我要还款Activity
 */

public class BorrowerRepayActivity extends BaseActivity {

    /**
     * Tag for the Log.e dump of each parsed server reply.
     */
    private String logTag = "BorrowerRepayActivity";

    /**
     * Static and replaced in each onCreate; loader threads read it when they send, so results
     * reach the activity that made the current handler.
     */
    private static BorrowerRepayActivity.LoadHandler loadHandler;

    /**
     * 页码
     */
    private int pageIndex = 1;

    /**
     * 总页码
     */
    private int pageCount = 1;

    /**
     * 列表集合
     */
    private ArrayList<BorrowerRepayActivity.LoanRepayItem> loanItems;

    /**
     * Built in initList around the same loanItems object, so clearing or adding to that list shows
     * up after notifyDataSetChanged.
     */
    private BorrowerLoanAdapter loanAdapter;

    private LoanRepayItem currentItem;

    /**
     * Same pattern as loadHandler, but carries the repayment reply to handleConfirmResult.
     */
    private static BorrowerRepayActivity.ConfirmHandler confirmHandler;

    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.act_borrowerrepay_lv)
    PullListView actBorrowerrepayLv;
    @BindView(R.id.nomessage_list_bg)
    LinearLayout nomessageListBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both handlers are created on the main thread before initList, because loadPage's thread
        // sends through loadHandler. The no-argument Handler constructor ties them to the main
        // looper.
        loadHandler = new BorrowerRepayActivity.LoadHandler(this);
        confirmHandler = new BorrowerRepayActivity.ConfirmHandler(this);
        initViews();
        initList();
    }

    private void initViews() {
        setContentView(R.layout.act_borrowerrepay_layout);
        // Must follow setContentView, or the @BindView ids below are not found in the window.
        ButterKnife.bind(this);
        checkNetwork();
        titleTv.setText("我要还款");
        titleHomeIB.setBackgroundResource(R.mipmap.login);
    }

    private void initList() {

        loanItems = new ArrayList<BorrowerRepayActivity.LoanRepayItem>();

        // Called before the adapter exists. This works because loadHandler handles the reply on
        // the main thread only after onCreate has returned.
        loadPage(pageIndex);

        loanAdapter = new BorrowerLoanAdapter(this, loanItems);

        actBorrowerrepayLv.setAdapter(loanAdapter);

        actBorrowerrepayLv.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh restarts at page 1, whose successful reply clears the list before
                // refilling it.
                pageIndex = 1;
                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore() {
                // The counter is raised before the check. With pageCount 3 and pageIndex 3 it
                // becomes 4, fails the test and only shows the toast; it stays at 4 until a
                // refresh or onResume resets it.
                pageIndex++;
                if (pageIndex <= pageCount) {
                    loadPage(pageIndex);
                } else {
                    Toast.makeText(BorrowerRepayActivity.this, "没有更多内容", Toast.LENGTH_SHORT).show();
                    actBorrowerrepayLv.onRefreshComplete();
                }
            }
        });

    }

    private void loadPage(final int index) {
        // The matching hideLoading is the first step of handleLoadResult, which runs for every
        // outcome.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, which is why it runs on this thread rather than the
                    // main one.
                    String response = LoanApi.getPaymentList(index);
                    JSONObject object = new JSONObject(response);
                    Log.e(logTag, object.toString());
                    Message message = new Message();
                    // A success reply carries the result_list array and result_page_count; any
                    // other code carries only result_message.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(object.getInt("result_code"), object.getJSONArray("result_list"), object.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    }
                    // arg1 tells handleLoadResult which page this reply answers.
                    message.arg1 = index;
                    loadHandler.sendMessage(message);
                } catch (IOException e) {
                    Message message = new Message();
                    message.arg1 = index;
                    // Code 100 is what handleLoadResult treats as a local failure. It covers I/O
                    // errors and unparsable JSON, including a reply without result_code.
                    message.obj = new ApiResponse(100);
                    loadHandler.sendMessage(message);
                    e.printStackTrace();
                } catch (JSONException e) {
                    Message message = new Message();
                    message.arg1 = index;
                    message.obj = new ApiResponse(100);
                    loadHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleLoadResult(ApiResponse response, int page) {
        hideLoading();
        if (response.getCode() == 100) {
            // A failed load says so, ends the pull and steps a load-more page back.
            Toast.makeText(this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            actBorrowerrepayLv.onRefreshComplete();
            // Steps back only for a later page that is still the current one. If pageIndex is 3
            // and page 3 fails, it returns to 2 so the next load-more asks for 3 again; if a
            // refresh has already reset pageIndex to 1, the late failure leaves it alone.
            if (page > 1 && pageIndex == page) {
                pageIndex = page - 1;
            }
        } else if (response.getCode() == AppUtils.STATUS_OK) {
            nomessageListBg.setVisibility(View.GONE);
            // 成功
            pageCount = response.page;
            // Page 1 replaces the list; any later page is appended to what is already shown.
            if (page == 1) {
                // 第一页，清空列表
                loanItems.clear();
            }
            try {
                // An item is added only after all its fields and installments parse. A
                // JSONException ends the loop but keeps the items already added, and the list is
                // still redrawn below.
                for (int i = 0; i < response.getList().length(); i++) {
                    LoanRepayItem item = new LoanRepayItem();
                    item.setBorrowerBalance(response.getList().getJSONObject(i).getString("borrowerBalance"));
                    item.setProjectAllName(response.getList().getJSONObject(i).getString("projectAllName"));
                    item.setProjectName(response.getList().getJSONObject(i).getString("projectName"));
                    item.setProjectNum(response.getList().getJSONObject(i).getString("projectNum"));
                    item.setFinancDeadline(response.getList().getJSONObject(i).getString("financDeadline"));
                    item.setConfirmPaybackInfo(response.getList().getJSONObject(i).getString("confirmPaybackInfo"));
                    item.setBalanceBorrowerFlag(response.getList().getJSONObject(i).getInt("balanceBorrowerFlag"));
                    item.setBorrowerPaybackId(response.getList().getJSONObject(i).getInt("borrowerPaybackId"));
                    item.setBorrowerFlag(response.getList().getJSONObject(i).getInt("borrowerFlag"));
                    // borrowerInterestFinalList becomes the item's installments in server order,
                    // later shown by BorrowerRepayAdapter as the row's nested table.
                    int borrowerInterestFinalListLength = response.getList().getJSONObject(i).getJSONArray("borrowerInterestFinalList").length();
                    List<BorrowerRepayActivity.RepayInstallment> installments = new ArrayList<>();
                    for (int j = 0; j < borrowerInterestFinalListLength; j++) {
                        RepayInstallment installment = new RepayInstallment();
                        installment.setPaybackTime(response.getList().getJSONObject(i).getJSONArray("borrowerInterestFinalList").getJSONObject(j).getString("paybackTime"));
                        installment.setPaybackInterest(response.getList().getJSONObject(i).getJSONArray("borrowerInterestFinalList").getJSONObject(j).getString("paybackInterest"));
                        installment.setPaybackPrincipal(response.getList().getJSONObject(i).getJSONArray("borrowerInterestFinalList").getJSONObject(j).getString("paybackPrincipal"));
                        installment.setPaybackTotal(response.getList().getJSONObject(i).getJSONArray("borrowerInterestFinalList").getJSONObject(j).getString("paybackTotal"));
                        installment.setPaybackStatus(response.getList().getJSONObject(i).getJSONArray("borrowerInterestFinalList").getJSONObject(j).getInt("paybackStatus"));
                        installments.add(installment);
                    }
                    item.setInstallments(installments);
                    loanItems.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loanAdapter.notifyDataSetChanged();
            actBorrowerrepayLv.onRefreshComplete();
        } else if (response.getCode() == AppUtils.STATUS_NOT_FOUND) {
            // Only a page-1 miss empties the list, but the empty-list background is shown for any
            // page.
            if (page == 1) {
                loanItems.clear();
            }
            loanAdapter.notifyDataSetChanged();
            actBorrowerrepayLv.onRefreshComplete();
            nomessageListBg.setVisibility(View.VISIBLE);
        } else {
            // Any other code leaves the list as it was and passes the reply to handleResponse.
            loanAdapter.notifyDataSetChanged();
            actBorrowerrepayLv.onRefreshComplete();
            handleResponse(response);
        }
    }

    private void showConfirmDialog(final int borrowerPaybackId, int balanceBorrowerFlag, String confirmPaybackInfo) {
        // A balanceBorrowerFlag of 0 only shows confirmPaybackInfo with one button and sends no
        // request; any other value offers confirm and cancel.
        if (balanceBorrowerFlag == 0) {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
            builder.setMessage(confirmPaybackInfo);
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
            builder.setMessage(confirmPaybackInfo);
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The dialog is dismissed first, then the repayment request starts with the id
                    // captured when the dialog was built.
                    confirmRepay(borrowerPaybackId);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void confirmRepay(final int paybackId) {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = LoanApi.getPaymentDetail(paybackId);
                    JSONObject object = new JSONObject(response);
                    Log.e(logTag, object.toString());
                    Message message = new Message();
                    // Both result_code and result_message must be present; a missing key ends in
                    // the JSONException branch.
                    message.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    confirmHandler.sendMessage(message);
                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                    // obtainMessage puts the ApiResponse in obj, and the what value 0 is not read
                    // by ConfirmHandler; code 1 carries the network-error text.
                    confirmHandler.sendMessage(confirmHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                    confirmHandler.sendMessage(confirmHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread through ConfirmHandler. It opens the success screen only when the
     * code equals AppUtils.STATUS_OK; every other code goes to handleResponse.
     */
    private void handleConfirmResult(ApiResponse response) {
        hideLoading();
        if (response.getCode() == AppUtils.STATUS_OK) {
            // This screen stays in the stack; returning to it runs onResume, which reloads page 1.
            startActivity(new Intent(this, RepaySuccessActivity.class));
        } else {
            handleResponse(response);
        }
    }

    @OnClick({R.id.title_back_iB, R.id.title_home_iB})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.title_back_iB:
                finish();
                break;
            case R.id.title_home_iB:
                Intent intent = new Intent(this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing IndexActivity in
                // the task instead of stacking a new one on top; the "index" extra is read by
                // IndexActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * Adapter
     */
    class BorrowerLoanAdapter extends BaseAdapter {

        /**
         * The same list object the activity fills in handleLoadResult, not a copy.
         */
        private List<LoanRepayItem> loanItems;

        private LayoutInflater inflater;

        private Context context;

        public BorrowerLoanAdapter(Context context, List<LoanRepayItem> loanItems) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.loanItems = loanItems;
        }

        @Override
        public int getItemViewType(int position) {
            // A borrowerFlag of 2 selects the overdue row type, which hides the repay button;
            // every other value gets the normal type.
            if (loanItems.get(position).getBorrowerFlag() == 2) {
                return TYPE_OVERDUE;
            } else {
                return TYPE_NORMAL;
            }
        }

        @Override
        public int getCount() {
            return loanItems.size();
        }

        @Override
        public Object getItem(int position) {
            return loanItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final int TYPE_NORMAL = 0;

        private final int TYPE_OVERDUE = 1;

        @Override
        public int getViewTypeCount() {
            // Two types make ListView hand back only convertViews of the same type, so button
            // visibility set at inflation stays correct for reused rows.
            return 2;
        }

        /**
         * Scratch field reassigned on each getView call; it holds no state between rows.
         */
        BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder holder = null;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final int type = getItemViewType(position);

            if (convertView == null) {
                switch (type) {
                    case TYPE_NORMAL:
                        convertView = inflater.inflate(R.layout.item_act_borrowerloan_layout, null);
                        holder = new BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder(convertView);
                        holder.itemActBorrowerloanTvbtn.setVisibility(View.VISIBLE);
                        // The button background is chosen only when the row is inflated: flag 0
                        // gives blue, flag 1 gives red, and other values keep the layout's
                        // default.
                        if (loanItems.get(position).getBorrowerFlag() == 0) {
                            holder.itemActBorrowerloanTvbtn.setBackgroundResource(R.drawable.button_bolder_blue);
                        } else if (loanItems.get(position).getBorrowerFlag() == 1) {
                            holder.itemActBorrowerloanTvbtn.setBackgroundResource(R.drawable.button_bolder_red);
                        }
                        convertView.setTag(holder);
                        break;
                    case TYPE_OVERDUE:
                        convertView = inflater.inflate(R.layout.item_act_borrowerloan_layout, null);
                        holder = new BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder(convertView);
                        holder.itemActBorrowerloanTvbtn.setVisibility(View.GONE);
                        convertView.setTag(holder);
                        break;
                }
            } else {
                holder = (BorrowerRepayActivity.BorrowerLoanAdapter.ViewHolder) convertView.getTag();
            }

            // Texts are set on every call, for both fresh and reused rows.
            holder.itemActBorrowerloanProjectname.setText(loanItems.get(position).getProjectName());
            holder.itemActBorrowerloanProjectnum.setText(loanItems.get(position).getProjectNum());
            holder.itemActBorrowerloanFinancdeadline.setText(loanItems.get(position).getFinancDeadline());
            // With a borrowerBalance of "1200.00" the button reads 余额还款（账户余额：1200.00元）.
            holder.itemActBorrowerloanTvbtn.setText("余额还款（账户余额：" + loanItems.get(position).getBorrowerBalance() + "元）");

            // Each bind builds a fresh installment adapter over that item's list.
            BorrowerRepayAdapter adapter = new BorrowerRepayAdapter(BorrowerRepayActivity.this, loanItems.get(position).getInstallments());
            holder.itemActBorrowerloanLv.setAdapter(adapter);

            //重新确定ListView高度
            AppUtils.setListViewHeightByWidth(holder.itemActBorrowerloanLv);

            // The listener is replaced on each bind and reads the item at this position from
            // loanItems when tapped.
            holder.itemActBorrowerloanTvbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(loanItems.get(position).getBorrowerPaybackId(),loanItems.get(position).getBalanceBorrowerFlag(), loanItems.get(position).getConfirmPaybackInfo());
                }
            });

            return convertView;
        }

        public final class ViewHolder {

            @BindView(R.id.item_act_borrowerloan_projectname)
            TextView itemActBorrowerloanProjectname;
            @BindView(R.id.item_act_borrowerloan_projectnum)
            TextView itemActBorrowerloanProjectnum;
            @BindView(R.id.item_act_borrowerloan_financdeadline)
            TextView itemActBorrowerloanFinancdeadline;
            @BindView(R.id.item_act_borrowerloan_tvbtn)
            TextView itemActBorrowerloanTvbtn;
            @BindView(R.id.item_act_borrowerloan_lv)
            ListView itemActBorrowerloanLv;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }

    }

    /**
     * Adapter
     */
    class BorrowerRepayAdapter extends BaseAdapter {

        /**
         * The installments list of one LoanRepayItem, taken by reference.
         */
        private List<BorrowerRepayActivity.RepayInstallment> installments;

        private LayoutInflater inflater;

        private Context context;

        public BorrowerRepayAdapter(Context context, List<BorrowerRepayActivity.RepayInstallment> installments) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.installments = installments;
        }

        @Override
        public int getCount() {
            // One extra row for the header. Three installments give a count of 4, with position 0
            // as the header and positions 1 to 3 as installments.
            return installments.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return installments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position + 1;
        }

        BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderContent holder = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Position 0 gets the header layout with fixed column titles and no data.
                if (position == 0) {
                    convertView = inflater.inflate(R.layout.item_act_borrowerrepay_title_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.item_act_borrowerrepay_content_layout, null);
                }
                if (position != 0) {
                    holder = new BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderContent(convertView);
                    // Content positions are shifted by one for the header, so position 2 shows
                    // installments[1].
                    holder.itemActBorrowerrepayTime.setText(installments.get(position - 1).getPaybackTime());
                    holder.itemActBorrowerrepayPrincipal.setText(installments.get(position - 1).getPaybackPrincipal());
                    holder.itemActBorrowerrepayInterest.setText(installments.get(position - 1).getPaybackInterest());
                    holder.itemActBorrowerrepayTotal.setText(installments.get(position - 1).getPaybackTotal());
                    // Status 0 shows the waiting icon; any other value shows the paid icon.
                    if (installments.get(position - 1).getPaybackStatus() == 0) {
                        holder.itemActBorrowerrepayStatus.setImageResource(R.mipmap.repay_waiting);
                    } else {
                        holder.itemActBorrowerrepayStatus.setImageResource(R.mipmap.repay_gone);
                    }
                }
                convertView.setTag(holder);
            } else {
                holder = (BorrowerRepayActivity.BorrowerRepayAdapter.ViewHolderContent) convertView.getTag();
            }

            return convertView;
        }

        /**
         * Holds the content row widgets, bound through ButterKnife.bind; status is an ImageView
         * here.
         */
        public final class ViewHolderContent {

            @BindView(R.id.item_act_borrowerrepay_content_time)
            TextView itemActBorrowerrepayTime;
            @BindView(R.id.item_act_borrowerrepay_content_principal)
            TextView itemActBorrowerrepayPrincipal;
            @BindView(R.id.item_act_borrowerrepay_content_interest)
            TextView itemActBorrowerrepayInterest;
            @BindView(R.id.item_act_borrowerrepay_content_total)
            TextView itemActBorrowerrepayTotal;
            @BindView(R.id.item_act_borrowerrepay_content_status)
            ImageView itemActBorrowerrepayStatus;

            ViewHolderContent(View view) {
                ButterKnife.bind(this, view);
            }
        }

        /**
         * Holds the header row widgets from the title layout, all five as TextViews.
         */
        public final class ViewHolderTitle {

            @BindView(R.id.item_act_borrowerrepay_title_time)
            TextView itemActBorrowerrepayTime;
            @BindView(R.id.item_act_borrowerrepay_title_principal)
            TextView itemActBorrowerrepayPrincipal;
            @BindView(R.id.item_act_borrowerrepay_title_interest)
            TextView itemActBorrowerrepayInterest;
            @BindView(R.id.item_act_borrowerrepay_title_total)
            TextView itemActBorrowerrepayTotal;
            @BindView(R.id.item_act_borrowerrepay_title_status)
            TextView itemActBorrowerrepayStatus;

            ViewHolderTitle(View view) {
                ButterKnife.bind(this, view);
            }
        }

    }

    /**
     * 当前在借
     */
    class LoanRepayItem {

        /**
         * The amount and text fields keep the server strings as received and are shown verbatim.
         */
        private String borrowerBalance;
        private String projectAllName;
        private String projectName;
        private String projectNum;
        private String financDeadline;
        private String confirmPaybackInfo;
        /**
         * 0 makes showConfirmDialog show an info-only dialog; other values allow confirming a
         * repayment.
         */
        private int balanceBorrowerFlag;
        /**
         * Sent to LoanApi.getPaymentDetail when the borrower confirms.
         */
        private int borrowerPaybackId;
        /**
         * 0 and 1 choose a blue or red button, and 2 marks the row as overdue with no button.
         */
        private int borrowerFlag;
        private List<RepayInstallment> installments;

        public String getBorrowerBalance() {
            return borrowerBalance;
        }

        public void setBorrowerBalance(String borrowerBalance) {
            this.borrowerBalance = borrowerBalance;
        }

        public String getProjectAllName() {
            return projectAllName;
        }

        public void setProjectAllName(String projectAllName) {
            this.projectAllName = projectAllName;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getProjectNum() {
            return projectNum;
        }

        public void setProjectNum(String projectNum) {
            this.projectNum = projectNum;
        }

        public String getFinancDeadline() {
            return financDeadline;
        }

        public void setFinancDeadline(String financDeadline) {
            this.financDeadline = financDeadline;
        }

        public String getConfirmPaybackInfo() {
            return confirmPaybackInfo;
        }

        public void setConfirmPaybackInfo(String confirmPaybackInfo) {
            this.confirmPaybackInfo = confirmPaybackInfo;
        }

        public int getBalanceBorrowerFlag() {
            return balanceBorrowerFlag;
        }

        public void setBalanceBorrowerFlag(int balanceBorrowerFlag) {
            this.balanceBorrowerFlag = balanceBorrowerFlag;
        }

        public int getBorrowerPaybackId() {
            return borrowerPaybackId;
        }

        public void setBorrowerPaybackId(int borrowerPaybackId) {
            this.borrowerPaybackId = borrowerPaybackId;
        }

        public int getBorrowerFlag() {
            return borrowerFlag;
        }

        public void setBorrowerFlag(int borrowerFlag) {
            this.borrowerFlag = borrowerFlag;
        }

        public List<RepayInstallment> getInstallments() {
            return installments;
        }

        public void setInstallments(List<RepayInstallment> installments) {
            this.installments = installments;
        }

    }

    /**
     * One installment row parsed from borrowerInterestFinalList; amounts stay strings, as
     * received.
     */
    class RepayInstallment {
        private String paybackTime;
        private String paybackInterest;
        private String paybackPrincipal;
        private String paybackTotal;
        /**
         * 0 means waiting, shown with the repay_waiting icon; any other value shows repay_gone.
         */
        private int paybackStatus;

        public String getPaybackTime() {
            return paybackTime;
        }

        public void setPaybackTime(String paybackTime) {
            this.paybackTime = paybackTime;
        }

        public String getPaybackInterest() {
            return paybackInterest;
        }

        public void setPaybackInterest(String paybackInterest) {
            this.paybackInterest = paybackInterest;
        }

        public String getPaybackPrincipal() {
            return paybackPrincipal;
        }

        public void setPaybackPrincipal(String paybackPrincipal) {
            this.paybackPrincipal = paybackPrincipal;
        }

        public String getPaybackTotal() {
            return paybackTotal;
        }

        public void setPaybackTotal(String paybackTotal) {
            this.paybackTotal = paybackTotal;
        }

        public int getPaybackStatus() {
            return paybackStatus;
        }

        public void setPaybackStatus(int paybackStatus) {
            this.paybackStatus = paybackStatus;
        }
    }

    /**
     * Reloads from page 1, which replaces the list, every time the screen comes to the
     * foreground, including right after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pageIndex = 1;
        loadPage(pageIndex);
        MobclickAgent.onResume(this);    //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call so the analytics session is timed between
        // them.
        MobclickAgent.onPause(this);
    }

    /**
     * Holds the activity only weakly, so a queued reply does not keep a finished activity alive;
     * if it has been collected, the reply is dropped.
     */
    private static class LoadHandler extends Handler {
        WeakReference<BorrowerRepayActivity> activityRef;

        LoadHandler(BorrowerRepayActivity activity) {
            activityRef = new WeakReference<BorrowerRepayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BorrowerRepayActivity activity = activityRef.get();
            if (activity != null) {
                // arg1 is the page number that loadPage put on the message.
                activity.handleLoadResult((ApiResponse) msg.obj, msg.arg1);
            }
        }
    }

    private static class ConfirmHandler extends Handler {
        WeakReference<BorrowerRepayActivity> activityRef;

        ConfirmHandler(BorrowerRepayActivity activity) {
            activityRef = new WeakReference<BorrowerRepayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BorrowerRepayActivity activity = activityRef.get();
            if (activity != null) {
                // Same weak-reference check as LoadHandler before passing the reply on.
                activity.handleConfirmResult((ApiResponse) msg.obj);
            }
        }
    }

}
