/*
 * Runs a bank-card recharge. onCreate copies the order and card values from the launching Intent's
 * extras, builds the screen and starts loading a bank list for the bank-name picker. When the
 * recharge button is tapped, the card number is encrypted with an RSA public key and sent with the
 * order number on a worker thread. Each network result comes back through a Handler to the main
 * thread. An accepted submit starts polling either the invest status (when an invest_id was
 * passed) or the recharge status about every two seconds. Both polls share retryCount and one
 * loading dialog, and a final status opens a success, pay-finish or index screen.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.success.RechargeSuccessActicity;
import com.evvolin.api.CapitalApi;
import com.evvolin.api.ProjectApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.RsaUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.LoadingDialog;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.SelectOneActivity;
import com.evvolin.view.TwoButtonDialog;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the recharge button through its own onClick. The other views get anonymous listeners.
 */
public class MycapitalRechargeBangKaActivity extends BaseActivity implements OnClickListener {

    /**
     * Tag for the Log.e calls that print each raw JSON reply on the worker threads.
     */
    private String logTag = "MycapitalRechargeBangKaActivity";
    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    private TextView tipsText;

    private LinearLayout newsTipLayout;
    private TextView newsTipText;
    private EditText cardCodeEdit;
    private TextView clearButton;
    private LinearLayout bankCardTipLayout;

    private TextView rechargeButton;
    private TextView bankNameText;

    /**
     * Created only when a status poll starts with retryCount at 0. Later polls in the same run
     * reuse it, and the result handlers or the poll threads' catch blocks dismiss it.
     */
    private LoadingDialog progressDialog;

    private String[] bankArray;

    /**
     * Copied from the launching Intent's extras in onCreate, each under its snake_case key.
     * getString gives null for a key that is absent.
     */
    private String callbackUrl;
    private String oidPartner;
    private String signType;
    private String busiPartner;
    private String onOrder;
    private String nameGoods;
    /**
     * Sent to the server together with the encrypted card code, and also used as the key when
     * polling the recharge status.
     */
    private String infoOrder;
    private String moneyOrder;
    private String riskItem;
    private String userId;
    private String forceBank;
    private String idType;
    private String idNo;
    private String acctName;
    private String signKey;
    /**
     * When this is non-empty, an accepted submit polls the invest status instead of the recharge
     * status.
     */
    private String investId;

    // Recharge data
    private String bankCardCode;
    /**
     * Starts as the bound card's bank from the extras. The picker result in onActivityResult
     * replaces it, and the toggle in initBankCardView shows whatever it holds at that moment.
     */
    private String bankName;
    private String bankPicUrl;
    /**
     * Sent as "_id" to the news detail screen. Bundle.getInt gives 0 when the extra is absent.
     */
    private int bankNewsId;
    private String bankNewsDesc;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and can
     * touch views. It receives the bank list sent by loadBankList.
     */
    private Handler bankListHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                handleBankList((ApiResponse) message.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the server's answer to the card submit from submitRecharge.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                handleSubmitResult((ApiResponse) message.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives recharge status replies. pollInvestStatus also posts pollFailed through it, which
     * works because both Handlers use the main looper.
     */
    private Handler rechargeStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            handleRechargeResult((ApiResponse) message.obj);
        }
    };

    /**
     * Receives invest status replies from pollInvestStatus.
     */
    private Handler investStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                handlePayResult((ApiResponse) message.obj);
            } catch (JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    };

    /**
     * Counts the code-1 (pending) replies in the current polling run. At 0 it also tells the poll
     * methods to open a new loading dialog.
     */
    private int retryCount = 0;

    /**
     * Maps the invest-status result_code to the next screen. 0, 2 and 3 open PayFinishActivity
     * with "index" 1, 0 and 2. 4 shows the server message and returns to IndexActivity. 1 means
     * the status is still pending, and any other code goes to handleResponse.
     */
    private void handlePayResult(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            progressDialog.dismiss();
            Intent intent = new Intent(MycapitalRechargeBangKaActivity.this,
                    PayFinishActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 1);
            bundle.putString("invest_id", investId);
            intent.putExtras(bundle);
            // The finish call after startActivity removes this screen, so pressing back on the
            // finish screen does not return to the recharge form.
            startActivity(intent);
            finish();
        } else if (apiResponse.getCode() == 2) {
            progressDialog.dismiss();
            Intent intent = new Intent(MycapitalRechargeBangKaActivity.this,
                    PayFinishActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 0);
            bundle.putString("invest_id", investId);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (apiResponse.getCode() == 3) {
            progressDialog.dismiss();
            Intent intent = new Intent(MycapitalRechargeBangKaActivity.this,
                    PayFinishActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 2);
            bundle.putString("invest_id", investId);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (apiResponse.getCode() == 4) {
            progressDialog.dismiss();
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(MycapitalRechargeBangKaActivity.this);
            builder.setMessage(apiResponse.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // This screen finishes first. FLAG_ACTIVITY_CLEAR_TOP then removes any
                    // activities above an existing IndexActivity in the task, and "index" 4 goes
                    // with the Intent.
                    MycapitalRechargeBangKaActivity.this.finish();
                    Intent intent = new Intent(MycapitalRechargeBangKaActivity.this,
                            IndexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", 4);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MycapitalRechargeBangKaActivity.this.startActivity(intent);
                }
            });
            builder.create().show();
        } else if (apiResponse.getCode() == 1) {
            // Continue waiting
            retryCount++;
            // Example: the first poll runs at count 0, and each pending reply adds one. The 20th
            // pending reply brings the count to 20 and shows the timeout dialog, so a run makes 20
            // polls and spends about 40 seconds in the two-second sleeps alone.
            if (retryCount < 20) {
                // continue retry
                pollInvestStatus();
            } else {
                // Request timeout. The count starts again, so a retry polls 20 more times under a
                // new loading dialog.
                progressDialog.dismiss();
                retryCount = 0;
                TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(MycapitalRechargeBangKaActivity.this);
                builder.setMessage(apiResponse.getMessage());
                builder.setTitle("温馨提示");
                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pollInvestStatus();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel only closes this screen. Polling is not resumed.
                        MycapitalRechargeBangKaActivity.this.finish();
                    }
                });
                builder.create().show();
            }
        } else {
            progressDialog.dismiss();
            handleResponse(apiResponse);
        }
    }

    /**
     * Same polling rule as handlePayResult, for the recharge order. 0 opens the success screen, 1
     * keeps polling up to 20 times, and any other code goes to handleResponse.
     */
    private void handleRechargeResult(ApiResponse apiResponse) {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            progressDialog.dismiss();
            Intent intent = new Intent(MycapitalRechargeBangKaActivity.this, RechargeSuccessActicity.class);
            startActivity(intent);
            // This screen finishes so the success screen replaces it on the back stack.
            finish();
        } else if (apiResponse.getCode() == 1) {
            // Continue waiting
            retryCount++;
            // retryCount is shared with pollInvestStatus. A timeout and each new submit reset it.
            if (retryCount < 20) {
                // continue retry
                pollRechargeStatus();
            } else {
                // Request timeout
                progressDialog.dismiss();
                retryCount = 0;
                TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(MycapitalRechargeBangKaActivity.this);
                builder.setMessage(apiResponse.getMessage());
                builder.setTitle("温馨提示");
                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // retryCount was set to 0 just before the dialog was shown, so this poll
                        // opens a fresh loading dialog.
                        pollRechargeStatus();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MycapitalRechargeBangKaActivity.this.finish();
                    }
                });
                builder.create().show();
            }
        } else {
            progressDialog.dismiss();
            handleResponse(apiResponse);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All order and card values must be present before the views are built, because initViews
        // reads bankNewsDesc and initBankCardView reads the card fields.
        Bundle bundle = getIntent().getExtras();
        callbackUrl = bundle.getString("callback");
        oidPartner = bundle.getString("oid_partner");
        signType = bundle.getString("sign_type");
        busiPartner = bundle.getString("busi_partner");
        onOrder = bundle.getString("on_order");
        nameGoods = bundle.getString("name_goods");
        infoOrder = bundle.getString("info_order");
        moneyOrder = bundle.getString("money_order");
        riskItem = bundle.getString("risk_item");
        userId = bundle.getString("user_id");
        forceBank = bundle.getString("force_bank");
        idType = bundle.getString("id_type");
        idNo = bundle.getString("id_no");
        acctName = bundle.getString("acct_name");
        signKey = bundle.getString("sign_key");
        investId = bundle.getString("invest_id");

        bankCardCode = bundle.getString("bank_card_code");
        bankName = bundle.getString("bank_name");
        bankPicUrl = bundle.getString("bank_pic_url");
        bankNewsId = bundle.getInt("bank_news_id");
        bankNewsDesc = bundle.getString("bank_news_desc");

        // initViews must run first because it calls setContentView. The findViewById calls in
        // initTitle and initBankCardView depend on the layout being set.
        initViews();
        initTitle();
        initBankCardView();
    }

    /**
     * 点击事件绑定
     */
    private void initTitle() {
        // The title bar is an included layout, so its child views are looked up inside it rather
        // than in the whole window.
        titleBar = (RelativeLayout) findViewById(R.id.act_mycapital_recharge_bangka_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

        titleText.setText("立即充值");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.INVISIBLE);
        // Back closes only this screen. No order or status call is made.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MycapitalRechargeBangKaActivity.this.finish();
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.act_mycapital_recharge_bangka_layout);
        checkNetwork();
        tipsText = (TextView) findViewById(R.id.act_mycapital_recharge_bangka_title_tips);
        clearButton = (TextView) findViewById(R.id.act_mycapital_recharge_bangka_clear_tv);
        bankNameText = (TextView) findViewById(R.id.act_mycapital_recharge_bangka_bank_name);
        cardCodeEdit = (EditText) findViewById(R.id.act_mycapital_recharge_bangka_bank_card_code);
        rechargeButton = (TextView) findViewById(R.id.act_mycapital_recharge_bangka_tvbtn);
        newsTipLayout = (LinearLayout) findViewById(R.id.act_mycapital_recharge_bangka_tip);
        bankCardTipLayout = (LinearLayout) findViewById(R.id.act_mycapital_recharge_bangka_tip);
        // The tip text is looked up inside the tip layout rather than in the whole window.
        newsTipText = (TextView) bankCardTipLayout.findViewById(R.id.dialog_full_bankcard_tv);

        // bankNewsDesc was already read in onCreate, so the tip can be filled before the card view
        // is set up.
        showNewsTip(bankNewsDesc);
    }

    private void initBankCardView() {
        // When a bound card number is passed in, the card is shown read-only. clearButton then
        // switches between that card and manual entry, and cardLocked records which of the two is
        // showing.
        if(!StringUtils.isEmpty(bankCardCode)){
            bankNameText.setText(bankName);
            cardCodeEdit.setText(bankCardCode);
            bankNameText.setEnabled(false);
            cardCodeEdit.setEnabled(false);
            tipsText.setText("您将使用您在易融绑定的提现银行卡进行充值，如您选择更换充值银行卡，您的提现银行卡也将在充值完成后同步变更，敬请注意！");
            clearButton.setVisibility(View.VISIBLE);
            cardLocked = true;
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap clears and enables both inputs for a new card. The next tap
                    // restores the bound card and locks the inputs again.
                    if (cardLocked) {
                        bankNameText.setText("");
                        cardCodeEdit.setText("");
                        bankNameText.setEnabled(true);
                        cardCodeEdit.setEnabled(true);
                        clearButton.setText("选择默认提现卡");
                        tipsText.setText("重要提示：尊敬的用户，成功充值后，自动绑定该卡为您在易融平台的默认提现银行卡；如您此前在易融平台绑定过其他提现银行卡，前卡将作为您的备用提现银行卡。");
                        cardLocked = false;
                    } else {
                        // This restores the current bankName, which the picker may have changed.
                        // Example: bound bank A, unlock, pick B, lock again: the field shows B
                        // next to the bound card number.
                        bankNameText.setText(bankName);
                        cardCodeEdit.setText(bankCardCode);
                        bankNameText.setEnabled(false);
                        cardCodeEdit.setEnabled(false);
                        clearButton.setText("更换银行卡");
                        tipsText.setText("您将使用您在易融绑定的提现银行卡进行充值，如您选择更换充值银行卡，您的提现银行卡也将在充值完成后同步变更，敬请注意！");
                        cardLocked = true;
                    }
                }
            });
        } else {
            // Without a bound card the inputs stay enabled, and clearButton keeps whatever
            // visibility the layout gives it.
            tipsText.setText("重要提示：尊敬的用户，成功充值后，自动绑定该卡为您在易融平台的默认提现银行卡；如您此前在易融平台绑定过其他提现银行卡，前卡将作为您的备用提现银行卡。");
        }
        rechargeButton.setOnClickListener(this);
        // The bank list is requested in both cases. The bank-name field gets its click listener
        // only after the list arrives.
        loadBankList();
    }

    /**
     * Shows a tappable banner for the bank news item when a description was passed. Otherwise it
     * hides and disables the banner.
     */
    private void showNewsTip(String tip) {
        if (!StringUtils.isEmpty(tip)) {
            newsTipLayout.setVisibility(View.VISIBLE);
            newsTipText.setText(tip);
            newsTipLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MycapitalRechargeBangKaActivity.this, NewsOrMediaDetailsActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("_id", bankNewsId);
                    bundle2.putBoolean("NewsOrMedias", true);
                    intent.putExtras(bundle2);
                    startActivity(intent);
                    // This screen closes after the news screen opens, so going back from the news
                    // does not return to this form.
                    MycapitalRechargeBangKaActivity.this.finish();
                }
            });
            newsTipLayout.setEnabled(true);
        } else {
            newsTipLayout.setEnabled(false);
            // INVISIBLE hides the banner but keeps its space in the layout, unlike GONE.
            newsTipLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void loadBankList() {
        // The request runs on a worker thread because Android does not allow network calls on the
        // main thread. The result goes back through bankListHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(CapitalApi.fetchLlBankList());
                    Message message = new Message();
                    Log.e(logTag, jsonObject.toString());

                    // A success reply carries result_list and result_page_count. Any other code
                    // carries only result_message.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getJSONArray("result_list"),
                                jsonObject.getInt("result_page_count"));
                    } else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message"));
                    }

                    bankListHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleBankList(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            // Collects the names in the order the server returned them. The picker receives the
            // whole list together with the current bankName.
            final ArrayList bankNames = new ArrayList<String >();
            for(int i = 0; i < apiResponse.getList().length(); i++){
                bankNames.add(apiResponse.getList().getJSONObject(i).getString("bank_name"));
            }

            bankNameText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MycapitalRechargeBangKaActivity.this, SelectOneActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bankname",bankName);
                    bundle.putStringArrayList("selectlist",bankNames);
                    intent.putExtras(bundle);
                    // Request code 204 is matched in onActivityResult to read the chosen bank.
                    startActivityForResult(intent,204);
                }
            });
        } else {
            handleResponse(apiResponse);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择银行
        if (requestCode == 204) {
            // The picker returns its choice in the "content" extra. An empty choice sets only a
            // hint, which is visible only while the field's text is empty.
            bankName = data.getStringExtra("content");
            if (bankName.equals("")) {
                bankNameText.setHint("请输入银行名称");
            } else {
                bankNameText.setText(bankName);
            }
        }
    }

    /**
     * Boxed Boolean. It is true while the bound card is shown with both inputs disabled, and only
     * initBankCardView and its clearButton listener change it.
     */
    private Boolean cardLocked = false;

    private void submitCardInfo() {
        // Encrypt card code with the RSA public key
        String cardCode = "";
        try {
            // The key text is fixed in the code and parsed again on every submit.
            String publicKeyString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
            PublicKey publicKey = RsaUtils.parsePublicKey(publicKeyString);
            // Encrypts whatever the card field holds: either the locked bound card or a number the
            // user typed.
            cardCode = RsaUtils.encryptWithPublicKey(cardCodeEdit.getText().toString(),
                    publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The onOrder field from the extras is passed in and captured by the worker thread.
        submitRecharge(cardCode, onOrder);
    }

    private void submitRecharge(final String cardCode, final String onOrder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every reply, success or not, is read as result_code plus result_message and
                    // handed to submitHandler.
                    JSONObject jsonObject = new JSONObject(ProjectApi.checkBankCardCode(cardCode, onOrder));
                    Message message = new Message();

                    Log.e(logTag, jsonObject.toString());

                    message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                            jsonObject.getString("result_message"));

                    submitHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Code 0 polls the order's status: the invest order when there is an invest_id, else the
     * recharge. Any other code goes to handleResponse.
     */
    private void handleSubmitResult(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            // Resetting the count gives the new run a fresh loading dialog and the full 20 polls.
            retryCount = 0;
            if (StringUtils.isEmpty(investId)) {
                pollRechargeStatus();
            } else {
                pollInvestStatus();
            }
            return;
        }
        handleResponse(apiResponse);
    }

    private void pollRechargeStatus() {
        // Only the first poll of a run creates and shows the dialog. The repeated calls from
        // handleRechargeResult reuse it.
        if (retryCount == 0) {
            progressDialog = LoadingDialog.show(this);
            progressDialog.onWindowFocusChanged(true);
            progressDialog.setMessage("正在支付，请稍后...");
            progressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(CapitalApi.fetchChargeStatus(onOrder));
                    Message message = new Message();

                    Log.e(logTag, jsonObject.toString());
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                            jsonObject.getString("result_message"));

                    // The pause comes after the reply arrives and before it is delivered, which
                    // spaces polls about two seconds apart plus request time. It runs off the main
                    // thread, so the UI does not freeze.
                    Thread.sleep(2000);
                    rechargeStatusHandler.sendMessage(message);
                } catch (IOException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    // post runs pollFailed on the main thread, because handleResponse may update
                    // views.
                    rechargeStatusHandler.post(pollFailed);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    rechargeStatusHandler.post(pollFailed);
                } catch (InterruptedException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Tells the user that a status poll failed, as the shared code-1 message. */
    private final Runnable pollFailed = new Runnable() {
        @Override
        public void run() {
            // Builds a code-1 response with a network-error message and passes it to
            // handleResponse.
            handleResponse(new ApiResponse(1, "网络异常，请稍后重试"));
        }
    };

    /**
     * Same flow as pollRechargeStatus, but it asks for the invest order's status by investId and
     * delivers replies to investStatusHandler.
     */
    private void pollInvestStatus() {
        if (retryCount == 0) {
            progressDialog = LoadingDialog.show(this);
            progressDialog.onWindowFocusChanged(true);
            progressDialog.setMessage("正在支付，请稍后。。。");
            progressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(CapitalApi.fetchInvestStatus(investId));
                    Message message = new Message();

                    Log.e(logTag, jsonObject.toString());
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                            jsonObject.getString("result_message"));

                    Thread.sleep(2000);
                    investStatusHandler.sendMessage(message);
                } catch (IOException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    // A failed invest poll reports through the same pollFailed runnable as the
                    // recharge poll.
                    rechargeStatusHandler.post(pollFailed);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    rechargeStatusHandler.post(pollFailed);
                } catch (InterruptedException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // 立即充值
        if(view.getId() == R.id.act_mycapital_recharge_bangka_tvbtn){
            // 提交充值信息
            if(StringUtils.isFastClick(4)){
                return;
            }

            submitCardInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Umeng analytics onResume and onPause calls are made in pairs so the library can
        // track each time this screen is shown.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
