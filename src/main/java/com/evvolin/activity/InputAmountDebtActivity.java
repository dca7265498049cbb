/*
 * Lets the user pick an amount for the debt transfer named by the intent's id extra, see its repay
 * schedule and submit it. onCreate starts a background contract download, binds the views, then
 * setListeners attaches the amount watcher before loadDetail fetches the estimate. Each network
 * call runs on a new thread and posts an ApiResponse to a Handler that updates views on the main
 * thread. Loading the estimate sets maxAmount and then the amount text, which fires the watcher,
 * so that first write and each later edit request a fresh schedule that applyRepayList writes into
 * the list shared with RepayAdapter. The submit result code chooses the payment screen, a dialog
 * or handleResponse.
 */
package com.evvolin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.DebtApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ListViewForScrollView;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.ThreeButtonDialog;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering an amount to invest in a debt transfer. It loads an estimate for debtId,
 * re-estimates the repay schedule as the amount is edited, and submits the investment. Each result
 * code becomes the matching dialog or screen.
 */
public class InputAmountDebtActivity extends BaseActivity {
	private TextView contractTv,submitBtn,agreementTv;//协议,投资,会员协议
	private RelativeLayout titleBar,blueColumnLayout;
	private TextView titleTv,blueColumnTv;
	private ImageButton backBtn,homeBtn;
	private ListViewForScrollView repayListView;
	private CheckBox agreeCheck;
	private Context context;
	private EditText investAmountEt;
	private TextView noticeTv,realInvestAmountTv,remainAmountTv,remainTipTv,realRemainAmountTv,minInvestAmountTv,maxKetouAmountTv,convertRateTv,expectIncomeTv,expectNumTv;
	/**
	 * Read from the intent's "id" extra in onCreate and sent with each estimate and invest
	 * request.
	 */
	public int debtId;
	/**
	 * Built by showDetail and handed to RepayAdapter; applyRepayList clears and refills this same
	 * list, so the adapter sees new rows without being replaced.
	 */
	private ArrayList<RepayItem> repayItems;
	private RepayItem currentItem;
	/**
	 * Null until the first successful detail load; applyRepayList checks this before refreshing.
	 */
	private RepayAdapter repayAdapter;
	/**
	 * Written by the download thread in loadContract and read by the contract click handler on the
	 * main thread, hence volatile; pdfPath is set even for an empty file, but pdfReady becomes
	 * true only for a non-empty one.
	 */
	private volatile String pdfPath = null;
	private volatile Boolean pdfReady = false;
	private String tag = InputAmountDebtActivity.class.getSimpleName();
	/**
	 * Upper bound taken from real_max_amount; while it is still empty, amountWatcher does not
	 * clamp.
	 */
	private String maxAmount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// getExtras() is dereferenced directly, so the launching intent must carry extras; getInt
		// returns 0 when "id" is absent.
		debtId = getIntent().getExtras().getInt("id");
		// The contract download touches no views, so it can start before the layout is set.
		// initViews must run before setListeners, which uses the views it finds.
		loadContract();
		initViews();
		setListeners();			
	}


	/**
	 * Inflates the layout and binds views and click handlers; amountWatcher and the agree-box
	 * listener are attached later in setListeners.
	 */
	private void initViews() {
		setContentView(R.layout.act_input_amount_debt_layout);
		checkNetwork();//网络连接判断
		//Init Resources
		contractTv = (TextView)findViewById(R.id.act_input_amount_contract);
		contractTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap while the file is not ready shows a toast and starts another download
				// thread, and nothing stops an earlier one, so several downloads can run at once.
				if(pdfReady){
					Intent it = new Intent(getApplicationContext(),ShowPdfActivity.class);
					Bundle b = new Bundle();
					b.putString("pdf", pdfPath);
					Log.e("filePath",pdfPath);
					it.putExtras(b);
					startActivity(it);
				}
				else{
					Toast.makeText(getApplicationContext(),"协议正在生成中...", Toast.LENGTH_SHORT).show();
					loadContract();//刷新
				}

			}
		});
		agreementTv = (TextView)findViewById(R.id.act_input_amount_debt_agreement2);
		agreementTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(InputAmountDebtActivity.this,AboutEvvolinActivity.class);
				Bundle b = new Bundle();
				b.putInt("index", 4);
				it.putExtras(b);
				startActivity(it);

			}
		});
		titleBar = (RelativeLayout)findViewById(R.id.act_input_amount_debt_title);
		titleTv = (TextView)titleBar.findViewById(R.id.title_tv);
		backBtn = (ImageButton)titleBar.findViewById(R.id.title_back_iB);
		homeBtn = (ImageButton)titleBar.findViewById(R.id.title_home_iB);
		titleTv.setText("输入金额");
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		homeBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InputAmountDebtActivity.this,IndexActivity.class);
				// If IndexActivity is already in the task, CLEAR_TOP closes the activities above
				// it, this screen included, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent);
			}

		});
		homeBtn.setVisibility(View.VISIBLE);	  
		blueColumnLayout = (RelativeLayout)findViewById(R.id.act_input_amount_debt_blue_column);
		blueColumnTv = (TextView)blueColumnLayout.findViewById(R.id.item_blue_column_tv);
		blueColumnTv.setText("出借收益");    
		submitBtn = (TextView)findViewById(R.id.act_input_amount_debt_tvbtn);
		submitBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Submission happens only with the box checked and always with isConversion 0; the
				// limit dialogs in handleInvestResult are the only callers that resubmit with 1.
				if(agreeCheck.isChecked()){//同意授权
					//发起网络请求
					submitInvest(investAmountEt.getText().toString(),debtId,0);
				}else{
					TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(InputAmountDebtActivity.this);
					builder.setMessage("我确认并同意以《示例项目权益出让及服务协议》生成合同，同时充分了解《网络借贷风险揭示书》中提示的网贷风险。");
					builder.setTitle("温馨提示");
					builder.setPositiveButton("同意",
							new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Checking the box fires the listener from setListeners, which turns
							// the button blue; the user still has to tap submit again.
							agreeCheck.setChecked(true);//勾选阅读协议
						}
					});
					builder.setNegativeButton("不同意", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});
		//Input Amount
		investAmountEt = (EditText)findViewById(R.id.act_input_amount_debt_investamount_et);
		noticeTv = (TextView)findViewById(R.id.act_input_amount_debt_notice);
		realInvestAmountTv = (TextView)findViewById(R.id.act_input_amount_debt_realinvestamount_et);
		remainAmountTv = (TextView)findViewById(R.id.act_input_amount_debt_remain_amount);
		realRemainAmountTv = (TextView)findViewById(R.id.act_input_amount_debt_real_remain_amount);
		minInvestAmountTv = (TextView)findViewById(R.id.act_input_amount_debt_min_invest_amount);
		maxKetouAmountTv = (TextView)findViewById(R.id.act_input_amount_debt_max_ketou_amount);
		convertRateTv = (TextView)findViewById(R.id.act_input_amount_debt_convertrate);
		expectIncomeTv = (TextView)findViewById(R.id.act_input_amount_debt_expect_income);
		expectNumTv = (TextView)findViewById(R.id.act_input_amount_debt_expect_num);
		repayListView = (ListViewForScrollView)findViewById(R.id.act_input_amount_debt_lv);
		agreeCheck = (CheckBox)findViewById(R.id.act_input_amount_debt_check);

	}

	//下载合同文件
	private void loadContract(){
		// The token and app version travel as query parameters; the log line below prints the URL
		// without them.
		final String url = AppUtils.BASE_URL + "rest/my/contract/common/5?token="+AppUtils.token+"&v="+AppUtils.versionName;
		Log.e(tag,AppUtils.BASE_URL + "rest/my/contract/common/5");
		Thread contractThread = new Thread()
		{
			@Override
			public void run() {
				try {
					// Any exception, including a failed download, is only printed, leaving
					// pdfReady as it was.
					File f = AppUtils.downloadFile(url,"5.pdf");
					Log.e(tag,f.length()+"=======" +f.getAbsolutePath());
					pdfPath = f.getAbsolutePath();
					if(f.length() != 0){
						pdfReady = true ;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		contractThread.start();
	}
	/**
	 * Must run after initViews because it uses the bound views; the watcher is attached before
	 * loadDetail so the amount showDetail writes fires it and loads the matching repay list.
	 */
	private void setListeners() {
		investAmountEt.addTextChangedListener(amountWatcher);
		agreeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					submitBtn.setBackgroundResource(R.drawable.button_bolder_blue);//蓝色
				}else{
					submitBtn.setBackgroundResource(R.drawable.button_bolder_grey);//灰色
				}

			}
		});
		// setChecked(false) calls the listener only if the box was checked, so the grey background
		// is also set directly for the usual unchecked start.
		agreeCheck.setChecked(false);
		submitBtn.setBackgroundResource(R.drawable.button_bolder_grey);
		loadDetail(debtId);
	}

	/**************************************
	 *  下面是网络异步加载
	 * ************************************
	 */
	private void loadDetail(final int id){
		// The matching hideLoading is in detailHandler after showDetail, or in the catch blocks
		// below when the request or parsing fails.
		showLoading();
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					// fetchEstimate runs synchronously on this worker thread; parsing here lets
					// the handler receive a ready ApiResponse.
					JSONObject json = new JSONObject(DebtApi.fetchEstimate(id));
					Log.e(tag, json.toString());					
					Message message = new Message();
					// result_object is read only for code 0. Other codes carry just code and
					// message, and showDetail passes them to handleResponse.
					if(json.getInt("result_code") == AppUtils.STATUS_OK){
						message.obj = new ApiResponse(json.getInt("result_code"),json.getString("result_message"),json.getJSONObject("result_object"));
					}else{
						message.obj = new ApiResponse(json.getInt("result_code"),json.getString("result_message"));
					}
					detailHandler.sendMessage(message);
				}catch(IOException e){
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
	 * Runs on the main thread via detailHandler. A missing key throws JSONException, which
	 * detailHandler catches after the views set so far have already been updated.
	 */
	private void showDetail(ApiResponse response) throws JSONException{
		if(response.getCode() == AppUtils.STATUS_OK){
			//填充数据
			maxAmount = response.getData().getString("real_max_amount");
			noticeTv.setText(response.getData().getString("settle_tip"));
			investAmountEt.setText(response.getData().getString("invest_amount"));
			realInvestAmountTv.setText(response.getData().getString("real_investamount"));
			remainAmountTv.setText(response.getData().getString("remain_amount"));
			realRemainAmountTv.setText(response.getData().getString("real_remain_amount"));
			minInvestAmountTv.setText(response.getData().getString("min_invest_amount"));
			maxKetouAmountTv.setText(response.getData().getString("max_ketou_amount"));
			convertRateTv.setText(response.getData().getString("debt_convertrate"));
			expectIncomeTv.setText(response.getData().getString("expect_income"));
			// The period count comes from this first load; applyRepayList later changes the rows
			// but not this count.
			expectNumTv.setText(""+response.getData().getJSONArray("repay_list").length());//期数

			repayItems = new ArrayList<RepayItem>();
			for(int i=0;i<response.getData().getJSONArray("repay_list").length();i++){
				currentItem = new RepayItem();
				currentItem.setRepayAmount(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_amount"));
				currentItem.setRepayCapital(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
				currentItem.setRepayIncome(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
				currentItem.setRepayTime(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
				repayItems.add(currentItem);
			}
			repayAdapter = new RepayAdapter(InputAmountDebtActivity.this, repayItems);
			repayListView.setAdapter(repayAdapter);

		}
		else{
			handleResponse(response);
		}
	}
	//进行投资
	private void submitInvest(final String amount,final int id,final int isConversion){
		// The matching hideLoading is in handleInvestResult, or in confirmHandler and the catch
		// blocks below on errors.
		showLoading();
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(DebtApi.confirmInvest(amount, id, isConversion));
					Log.e(tag,json.toString());
					Message message = new Message();
					if(json.getInt("result_code") == AppUtils.STATUS_OK ){
						message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"),json.getJSONObject("result_object"));
					}else if(json.getInt("result_code") == AppUtils.CODE_OWN_DEBT||json.getInt("result_code")==AppUtils.CODE_AUTHORIZATION_REQUIRED || json.getInt("result_code")==AppUtils.CODE_AUTHORIZATION_OFFERED){
						message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"),json.getJSONObject("result_object"));
					}else{
						message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
					}
					confirmHandler.sendMessage(message);
				}catch (IOException e) {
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
	 * Called on the main thread by confirmHandler; it hides the loading indicator first because
	 * each branch either leaves the screen or shows a dialog.
	 */
	private void handleInvestResult(ApiResponse response) throws JSONException{
		hideLoading();
		if(response.getCode() == AppUtils.STATUS_OK){
			String amount = response.getData().getString("amount");
			String withdrawAmount = response.getData().getString("withdraw_amount");
			String cardAmount = response.getData().getString("card_amount");
			String bonusAmount = response.getData().getString("bonus_amount");
			String realInvestamount = response.getData().getString("real_investamount");

			String investAmount = response.getData().getString("investing_amount");
			String investId = response.getData().getString("invest_id");
			String remainAmount = response.getData().getString("remain_amount");
			// The result message is forwarded as the callback extra rather than shown here.
			String callback = response.getMessage();

			Intent intent = new Intent(InputAmountDebtActivity.this , PaymentDebtActivity.class);
			Bundle b = new Bundle();
			b.putString("amount", amount);
			b.putString("withdraw_amount", withdrawAmount);
			b.putString("card_amount", cardAmount);
			b.putString("bonus_amount", bonusAmount);
			b.putString("real_investamount", realInvestamount);
			b.putString("investing_amount", investAmount);
			b.putString("invest_id", investId);

			b.putString("callback", callback);
			// remain_amount is compared as text, so only the exact string "0" selects index 0; for
			// example "0.00" selects index 1.
			if(remainAmount.equals("0")){
				b.putInt("index", 0);
			}else{
				b.putInt("index", 1);
			}
			b.putString("remain_amount",remainAmount);
			intent.putExtras(b);
			startActivity(intent);
			return;
		}else if(response.getCode() == AppUtils.CODE_OWN_DEBT){

			// Both ids are read before the dialog is built, so a response without them throws here
			// and confirmHandler only hides the loading indicator.
			final int originInvestId = response.getData().getInt("origin_invest_id");
			final int toUrl = response.getData().getInt("to_url");
			TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(InputAmountDebtActivity.this);
			builder.setMessage(response.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("返回",
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountDebtActivity.this,IndexActivity.class);
					Bundle b = new Bundle();
					b.putInt("index", 2);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(b);
					startActivity(intent);
					// finish() removes this screen once IndexActivity has been asked to show page
					// 2.
					finish();
				}
			});
			builder.setNegativeButton("撤单", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent ;
					Bundle b = new Bundle();
					// to_url 1 passes invest_id as a String and to_url 0 passes it as an int, so
					// each target reads its own type; any other value only closes the dialog.
					if(toUrl == 1){//项目详情页面
						intent = new Intent(InputAmountDebtActivity.this,MyProjectInformationActivity.class);
						b.putString("invest_id", String.valueOf(originInvestId));
					}else if(toUrl == 0){
						intent = new Intent(InputAmountDebtActivity.this,MyDebtInformationActivity.class);
						b.putInt("debt_type", 1);
						b.putInt("invest_id", originInvestId);
					}else{
						intent = null;
					}
					if(intent != null){
						intent.putExtras(b);
						startActivity(intent);
					}
				}
			});
			builder.create().show();
			return;
		}else if(response.getCode() == AppUtils.CODE_AUTHORIZATION_REQUIRED){
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountDebtActivity.this);
			// The dialog text and button label come from result_object, so authorization_text and
			// authorization_btn1 must be present.
			builder.setMessage(response.getData().getString("authorization_text"));
			builder.setTitle("温馨提示");
			builder.setPositiveButton(response.getData().getString("authorization_btn1"),
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountDebtActivity.this,XwAuthorizationActivity.class);
					startActivity(intent);
				}
			});
			builder.create().show();
			return;
		}else if(response.getCode() == AppUtils.CODE_AUTHORIZATION_OFFERED){
			TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(InputAmountDebtActivity.this);
			builder.setMessage(response.getData().getString("authorization_text"));
			builder.setTitle("温馨提示");
			builder.setPositiveButton(response.getData().getString("authorization_btn1"),
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountDebtActivity.this,XwAuthorizationActivity.class);
					startActivity(intent);
				}
			});
			// The second label also comes from the server; that button only closes the dialog.
			builder.setNegativeButton(response.getData().getString("authorization_btn2"),
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			return;
		}
		else if(response.getCode() == AppUtils.CODE_NO_RISK_TEST){
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountDebtActivity.this);
			builder.setMessage(response.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("立即评测",
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					// A first evaluation opens the assessment screen directly, while the retake
					// case below goes through MyMeansActivity with index 2.
					Intent intent = new Intent(InputAmountDebtActivity.this,MymeansRiskassessmentActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("isFirstTime", true);//首次评测
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			builder.create().show();
			return;
		}else if(response.getCode() == AppUtils.CODE_RETAKE_RISK_TEST){
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountDebtActivity.this);
			builder.setMessage(response.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("重新评测",
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountDebtActivity.this,MyMeansActivity.class);
					Bundle b = new Bundle();
					b.putInt("index", 2);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			builder.create().show();
			return;
		}else if(response.getCode() == AppUtils.CODE_OVER_SINGLE_LIMIT){
			// 消息格式: 提示内容|限额说明
			String[] errMsg = response.getMessage().split("\\|");
			final ArrayList<String> tmpList = new ArrayList<String>();
			for(int n=0 ; n< errMsg.length;n++){
				tmpList.add(errMsg[n]);
			}
			String message = tmpList.get(0);
			final String limitText = tmpList.get(1);
			ThreeButtonDialog.Builder builder = new ThreeButtonDialog.Builder(InputAmountDebtActivity.this);
			builder.setMessage(message);
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					// Resubmits the current field text with isConversion 1, which shows the
					// loading indicator again and routes the new result back through this method.
					submitInvest(investAmountEt.getText().toString(),debtId,1);
				}
			});
			builder.setNegativeButton("查看限额",
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					// This inner builder shadows the outer one and shows the second part of the
					// message in its own one-button dialog.
					OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountDebtActivity.this);
					builder.setMessage(limitText);
					builder.setTitle("温馨提示");
					builder.setPositiveButton("確定",
							new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
			// Same destination as the retake-test case: MyMeansActivity with index 2.
			builder.setNeutralButton("重新测评", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountDebtActivity.this,MyMeansActivity.class);
					Bundle b = new Bundle();
					b.putInt("index", 2);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			builder.create().show();
			return;
		}
		else if(response.getCode() == AppUtils.CODE_OVER_TOTAL_LIMIT){
			// Same message|limit format as CODE_OVER_SINGLE_LIMIT, with at least one '|' required. Here
			// the negative button resubmits and the positive one shows the limit text.
			String[] errMsg = response.getMessage().split("\\|");
			final ArrayList<String> tmpList = new ArrayList<String>();
			for(int n=0 ; n< errMsg.length;n++){
				tmpList.add(errMsg[n]);
			}
			String message = tmpList.get(0);
			final String limitText = tmpList.get(1);
			TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(InputAmountDebtActivity.this);
			builder.setMessage(message);
			builder.setTitle("温馨提示");
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					submitInvest(investAmountEt.getText().toString(),debtId,1);
				}
			});
			builder.setPositiveButton("查看限额", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountDebtActivity.this);
					builder.setMessage(limitText);
					builder.setTitle("温馨提示");
					builder.setPositiveButton("确认",
							new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
			builder.create().show();
			return;
		}
		else{
			// Codes not handled above go to handleResponse from BaseActivity.
			handleResponse(response);
		}
	}

	//Handler
	private Handler detailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				showDetail((ApiResponse)msg.obj);
				// Runs after showDetail in both the success path and the handleResponse path.
				hideLoading();
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}
		}
	};

	/*投资数目算法*/
	private String lastAmount = "";
	private TextWatcher amountWatcher = new TextWatcher(){
		// Set while afterTextChanged calls setText, which re-enters the watcher; the early return
		// on that nested call stops it from reformatting its own output.
		private boolean updating = false;
		@Override
		public void afterTextChanged(Editable s) {
			if(updating) return;
			String amount = investAmountEt.getText().toString();
			amount = StringUtils.removeCommas(amount);//获取数字形式字符串
			updating = true;
			// Writing the empty text re-enters the watcher, but updating makes that nested call
			// return at once.
			if(StringUtils.isEmpty(amount)) {
				investAmountEt.setText("");
				updating = false;
				return;
			}
			// Text that removeCommas keeps but parseDecimal rejects brings back the last
			// accepted value.
			if(AppUtils.parseDecimal(amount) == null){
				investAmountEt.setText(lastAmount);
				updating = false;
				return;
			}
			// Only a compareTo result of exactly 1 counts as over the maximum; the field is then
			// replaced by maxAmount with the cursor at its end.
			if(!StringUtils.isEmpty(maxAmount) && AppUtils.parseDecimal(amount).compareTo(AppUtils.parseDecimal(maxAmount)) == 1){
				investAmountEt.setText(maxAmount);
				investAmountEt.setSelection(maxAmount.length());
				updating = false;
				return;
			}
			// Formats by the position of '.': "1234" becomes formatThousands("1234"), "1234."
			// becomes formatThousands("1234") + ".", "1234.5" becomes formatThousands("1234") +
			// ".5", and "12.345" falls back to lastAmount for having three decimals.
			int index = 0;
			int length = amount.length();
			String result = amount;
			if(0 > (index = amount.indexOf('.'))){
				result = AppUtils.formatThousands(result);
			}
			else if(index == length-1){
				result = AppUtils.formatThousands(amount.replace(".", ""));
				result += ".";
			}
			else if(amount.substring(index + 1, length).length() > 2){
				result = lastAmount;
			}
			else {
				String left = amount.substring(0, index);
				left = AppUtils.formatThousands(left);
				String right = amount.substring(index + 1, length);
				result = left + "." + right;
			}
			investAmountEt.setText(result);
			// The cursor goes to the end because the formatted text can differ in length from what
			// was typed.
			investAmountEt.setSelection(result.length());
			lastAmount = result;
			updating = false;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("TAG","beforeTextChanged--------------->");
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// onTextChanged is not guarded by updating, so a keystroke usually sends two estimate
			// requests: one for the typed text and one for the text afterTextChanged writes back,
			// separators included.
			String string = investAmountEt.getText().toString();
			Log.e("TAG", "onTextChanged--------------->"+string);
			requestRepayList(string,debtId);
		}
	};
	/**
	 * Runs on a new thread with no loading indicator; errors are only printed, so the list keeps
	 * its previous rows. Responses are applied in the order they arrive, which need not match the
	 * order of edits.
	 */
	private void requestRepayList(final String amount, final int id){
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					JSONObject json = new JSONObject(DebtApi.fetchEstimateByAmount(amount,id));
					Log.e(tag, json.toString());
					Message message = new Message();
					if(json.getInt("result_code") == AppUtils.STATUS_OK){
						message.obj = new ApiResponse(json.getInt("result_code"),json.getString("result_message"),json.getJSONObject("result_object"));
					}else{
						message.obj = new ApiResponse(json.getInt("result_code"),json.getString("result_message"));
					}
					repayHandler.sendMessage(message);
				}catch(IOException e){
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Unlike showDetail, non-zero codes are ignored here rather than passed to handleResponse, and
	 * only the notice, real amount and income views are refreshed.
	 */
	private void applyRepayList(ApiResponse response) throws JSONException{//数据改变
		// 还款列表尚未加载时无法刷新
		if(response.getCode() == AppUtils.STATUS_OK && repayAdapter != null){
			noticeTv.setText(response.getData().getString("settle_tip"));
			realInvestAmountTv.setText(response.getData().getString("real_investamount"));
			expectIncomeTv.setText(response.getData().getString("expect_income"));
			// Clearing and refilling in place works because the adapter holds this same list.
			repayItems.clear();
			for(int i=0;i<response.getData().getJSONArray("repay_list").length();i++){
				currentItem = new RepayItem();
				currentItem.setRepayAmount(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_amount"));
				currentItem.setRepayCapital(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
				currentItem.setRepayIncome(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
				currentItem.setRepayTime(response.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
				repayItems.add(currentItem);
			}
			repayAdapter.notifyDataSetChanged();
			repayListView.setAdapter(repayAdapter);
		}

	}
	/**
	 * Bound to the main looper like detailHandler; a JSONException from a malformed estimate is
	 * only printed.
	 */
	private Handler repayHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				applyRepayList((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On a JSONException from a missing field, only the loading indicator is hidden and no dialog
	 * appears.
	 */
	private Handler confirmHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				handleInvestResult((ApiResponse) msg.obj);
			}catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}
		}
	};

	//Repay Adapter
	class RepayAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		private List<RepayItem> items;
		/**
		 * Scratch field reused by each getView call; it ends up holding the holder of whichever
		 * row was bound last.
		 */
		ViewHolder holder = null;
		public RepayAdapter(Context context,List<RepayItem> items){
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}
		@Override
		public int getCount() {
			// One extra row for the header: three items give a count of four, with position 0 the
			// header and position k showing items[k-1].
			return items.size()+1;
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
		public View getView(int position, View view, ViewGroup parent) {
			// Only new rows are inflated and configured; recycled rows reuse the holder stored as
			// the view's tag.
			if(view == null){
				holder = new ViewHolder();		
				view = inflater.inflate(R.layout.item_4bisection_layout, null);
				holder.timeTv  = (TextView)view.findViewById(R.id.item_4bisection1);
				holder.incomeTv  = (TextView)view.findViewById(R.id.item_4bisection2);
				holder.capitalTv  = (TextView)view.findViewById(R.id.item_4bisection3);
				holder.amountTv  = (TextView)view.findViewById(R.id.item_4bisection4);
				holder.imageView  = (ImageView)view.findViewById(R.id.item_4bisection_image);		
				holder.imageView.setVisibility(View.GONE);
				holder.amountTv.setVisibility(View.VISIBLE);
				holder.amountTv.setTextColor(getResources().getColor(R.color.black80));
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			// Both branches set all four texts, so a recycled view never keeps the header or
			// another row's values.
			if(position == 0){
				holder.timeTv.setText("还款时间");
				holder.incomeTv.setText("还款利息");
				holder.capitalTv.setText("还款本金");
				holder.amountTv.setText("还款总额");				
			}else{
				holder.timeTv.setText(items.get(position - 1).getRepayTime());
				holder.incomeTv.setText(items.get(position - 1).getRepayIncome());
				holder.capitalTv.setText(items.get(position - 1).getRepayCapital());
				holder.amountTv.setText(items.get(position - 1).getRepayAmount());
			}				
			return view;
		}
		/**
		 * Caches a row's child views so getView skips findViewById on recycled rows.
		 */
		public final class ViewHolder
		{
			public TextView timeTv,incomeTv,amountTv,capitalTv;
			public ImageView imageView;
		}
	}
	/**
	 * One period of the repay schedule, holding the server's strings unchanged for display.
	 */
	class RepayItem{
		public String repayTime;
		public String repayIncome;
		public String repayCapital;
		public String repayAmount;
		public String getRepayTime() {
			return repayTime;
		}
		public void setRepayTime(String repayTime) {
			this.repayTime = repayTime;
		}
		public String getRepayIncome() {
			return repayIncome;
		}
		public void setRepayIncome(String repayIncome) {
			this.repayIncome = repayIncome;
		}
		public String getRepayCapital() {
			return repayCapital;
		}
		public void setRepayCapital(String repayCapital) {
			this.repayCapital = repayCapital;
		}
		public String getRepayAmount() {
			return repayAmount;
		}
		public void setRepayAmount(String repayAmount) {
			this.repayAmount = repayAmount;
		}
	}

	/**
	 * Analytics page and session tracking keyed by tag; these calls pair with onPageEnd and
	 * onPause in onPause below.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(tag);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag);
		MobclickAgent.onPause(this);
	}

}
