/*
 * Lets the user enter an investment amount for the project whose id and ofc_id arrive in the
 * intent extras, shows the estimated income and repayment schedule for it, and submits the
 * investment. onCreate starts two background PDF downloads, builds the views, attaches listeners
 * and then loads the project detail. Every network call runs on a plain Thread, and its result
 * goes back to the main thread through one of three Handlers. The amount watcher reformats each
 * edit and asks for a fresh preview, and sequence numbers drop stale replies. The submit result is
 * branched by result code into the payment screen, authorization or risk-test prompts, or limit
 * dialogs that can resubmit with force 1.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.ThreeButtonDialog;
import com.evvolin.view.TwoButtonDialog;
import com.evvolin.api.ProjectApi;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields shared by the UI thread and the worker threads. Workers
 * only write the PDF path and ready fields; all view updates come through the Handlers.
 */
public class InputAmountActivity extends BaseActivity {

	// 标题
	private RelativeLayout titleLayout;
	private TextView titleTv;
	private ImageButton titleBackBtn, titleHomeBtn;

	private RelativeLayout blueColumnLayout;
	private TextView blueColumnTv;

	private TextView showContractTv;// 点击浏览协议
	private TextView showContract2Tv;// 点击浏览指示书
	private TextView agreementTv;// 点击浏览协议说明
	private TextView submitButton;

	private EditText investAmountEt;
	private TextView noticeTv;
	private TextView remainAmountTv;
	private TextView minInvestTv;
	private TextView maxKetouTv;
	private TextView rateTv;
	private TextView expectIncomeTv;
	private TextView discountTv;
	private TextView expectNumTv;
	private ListView repayListView;
	private CheckBox agreeCheck;

	private Context context;

	// 本次投资项目的ID
	public int investId;
	/**
	 * Read from the "ofc_id" extra and passed unchanged to confirmInvest and on to
	 * PaymentActivity.
	 */
	public String ofcId = "";
	/**
	 * Empty until applyDetail stores max_ketou_amount. While it is empty, the amount watcher
	 * applies no upper cap.
	 */
	private String maxAmount = "";

	// 根据还款计划添加投资额视图中的还款列表的数据
	private RepayAdapter repayAdapter;
	/**
	 * Scratch reference reused by both repayment-list loops. Each pass creates a new RepayItem, so
	 * no row object is shared between list entries.
	 */
	private RepayItem currentItem;
	private ArrayList<RepayItem> repayItems;

	/**
	 * Written by the download thread and read by the click handlers on the main thread, so
	 * volatile makes the latest write visible to the click handler.
	 */
	private volatile String contractPath = null;
	private volatile Boolean contractReady = false;
	/**
	 * Built once when the activity instance is created, so it carries the token and version held
	 * by AppUtils at that moment. downloadContract appends the project id to it on every attempt.
	 */
	private String contractUrl = AppUtils.BASE_URL + "rest/my/contract/common/4?token=" + AppUtils.token + "&v="
			+ AppUtils.versionName;

	private volatile String agreementPath = null;
	private volatile Boolean agreementReady = false;
	private String agreementUrl = AppUtils.BASE_URL + "rest/my/contract/common/11?token=" + AppUtils.token + "&v="
			+ AppUtils.versionName;

	private String logTag = "InputAmountActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the extras "id" and "ofc_id". A missing "id" reads as 0 through getInt.
		Bundle bundle = getIntent().getExtras();
		investId = bundle.getInt("id");
		ofcId = bundle.getString("ofc_id");
		// The downloads do not touch any view, so they start before the layout is built and run in
		// parallel with the rest of setup.
		downloadContract(investId);
		downloadAgreement();
		initView();
		bindListeners();

	}

	private void initView() {
		setContentView(R.layout.act_input_amount_layout);

		// 判断网络
		checkNetwork();

		titleLayout = (RelativeLayout) findViewById(R.id.act_input_amount_title);
		titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
		titleBackBtn = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
		titleHomeBtn = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);

		titleTv.setText("输入金额");
		titleBackBtn.setVisibility(View.VISIBLE);
		titleBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleHomeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InputAmountActivity.this, IndexActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		titleHomeBtn.setVisibility(View.VISIBLE);

		blueColumnLayout = (RelativeLayout) findViewById(R.id.act_input_amount_blue_column);
		blueColumnTv = (TextView) blueColumnLayout.findViewById(R.id.item_blue_column_tv);

		blueColumnTv.setText("出借收益");

		showContractTv = (TextView) findViewById(R.id.act_input_show_contract);
		showContract2Tv = (TextView) findViewById(R.id.act_input_show_contract2);

		showContractTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转显示PDF
				if (contractReady) {
					Intent intent = new Intent(InputAmountActivity.this, ShowPdfActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("pdf", contractPath);
					Log.e("filePath", contractPath);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(InputAmountActivity.this, "协议正在生成中...", Toast.LENGTH_SHORT).show();
					downloadContract(investId);
				}

			}
		});

		showContract2Tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转显示PDF
				if (agreementReady) {
					Intent intent = new Intent(InputAmountActivity.this, ShowPdfActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("pdf", agreementPath);
					Log.e("filePath", agreementPath);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(InputAmountActivity.this, "指示书正在生成中...", Toast.LENGTH_SHORT).show();
					downloadAgreement();
				}

			}
		});

		agreementTv = (TextView) findViewById(R.id.act_input_amount_agreement2);
		agreementTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InputAmountActivity.this, AboutEvvolinActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 4);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		submitButton = (TextView) findViewById(R.id.act_input_amount_tvbtn);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submitting needs the box to be checked. The dialog's agree button only checks
				// the box, which turns the button blue through the listener in bindListeners; the
				// user must tap submit again to actually send.
				if (agreeCheck.isChecked()) {
					//立即请求服务器确认投资接口
					submitInvest(investAmountEt.getText().toString(), investId, ofcId,0);
				} else {
					TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(InputAmountActivity.this);
					builder.setMessage("我确认并同意以《示例借款及担保服务协议样本》、《付款指示书样本》生成合同，同时充分了解《网络借贷风险揭示书》中提示的网贷风险。");
					builder.setTitle("温馨提示");
					builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							agreeCheck.setChecked(true);
						}
					});

					builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}

			}
		});

		investAmountEt = (EditText) findViewById(R.id.act_input_amount_investamount_et);
		noticeTv = (TextView) findViewById(R.id.act_input_amount_notice);
		remainAmountTv = (TextView) findViewById(R.id.act_input_amount_remain_amount);
		minInvestTv = (TextView) findViewById(R.id.act_input_amount_min_invest_amount);
		maxKetouTv = (TextView) findViewById(R.id.act_input_amount_max_ketou_amount);
		rateTv = (TextView) findViewById(R.id.act_input_amount_rate);
		expectIncomeTv = (TextView) findViewById(R.id.act_input_amount_expect_income);
		discountTv = (TextView) findViewById(R.id.act_input_amount_discount_amount);
		expectNumTv = (TextView) findViewById(R.id.act_input_amount_expect_num);
		repayListView = (ListView) findViewById(R.id.act_input_amount_lv);
		agreeCheck = (CheckBox) findViewById(R.id.act_input_amount_check);
	}

	/**
	 * Saves the contract PDF for this project as "4.pdf". The path is stored even when the file is
	 * empty, but contractReady becomes true only for a non-empty file. Any exception leaves the
	 * flag unchanged, so the link keeps offering a retry.
	 */
	private void downloadContract(final int investId) {
		new Thread() {
			@Override
			public void run() {
				File mFile = null;
				try {
					mFile = AppUtils.downloadFile(contractUrl+"&id="+investId, "4.pdf");
					Log.e(logTag, mFile.length() + "=======" + mFile.getAbsolutePath());
					contractPath = mFile.getAbsolutePath();
					if (mFile.length() != 0) {
						contractReady = true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Same as downloadContract but saves "11.pdf" from a URL that carries no project id.
	 */
	private void downloadAgreement() {
		new Thread() {
			@Override
			public void run() {
				File mFile = null;
				try {
					mFile = AppUtils.downloadFile(agreementUrl, "11.pdf");
					Log.e(logTag, mFile.length() + "=======" + mFile.getAbsolutePath());
					agreementPath = mFile.getAbsolutePath();
					if (mFile.length() != 0) {
						agreementReady = true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Attaches the watcher before loadDetail is called, so the amount that applyDetail writes into
	 * the field is formatted and previewed like a typed one.
	 */
	private void bindListeners() {
		// 投资额输入框TextWatcher事件
		investAmountEt.addTextChangedListener(amountWatcher);

		agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					submitButton.setBackgroundResource(R.drawable.button_bolder_blue);
				} else {
					submitButton.setBackgroundResource(R.drawable.button_bolder_grey);
				}
			}
		});
		// The change listener fires only on a real state change. If the box was already unchecked,
		// nothing fires, so the grey background is also set directly.
		agreeCheck.setChecked(false);
		submitButton.setBackgroundResource(R.drawable.button_bolder_grey);

		loadDetail(investId);

	}

	/**
	 * Fetches the project estimate with no amount and posts the parsed result to detailHandler.
	 * The loading spinner shown here is hidden either by the handler or by the catch blocks.
	 */
	private void loadDetail(final int id) {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject object;
				try {
					object = new JSONObject(ProjectApi.getEstimate(id));
					Log.e(logTag, object.toString());
					Message msg = new Message();
					// result_object is read only for result_code 0. Any other code goes to
					// handleResponse in applyDetail.
					if (object.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"),
								object.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
					}
					detailHandler.sendMessage(msg);
				} catch (IOException e) {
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
	 * Created when the activity is constructed on the main thread, so this handler and the two
	 * below it run their callbacks there and can touch views.
	 */
	private Handler detailHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				hideLoading();
				applyDetail((ApiResponse) msg.obj);
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}

		}
	};

	/**
	 * maxAmount is set before investAmountEt.setText, because that setText triggers the watcher,
	 * which caps the amount against maxAmount. If the order were swapped, the first value would be
	 * checked with no cap.
	 */
	private void applyDetail(ApiResponse r) throws JSONException {
		if (r.getCode() == AppUtils.STATUS_OK) {
			maxAmount = r.getData().getString("max_ketou_amount");
			noticeTv.setText(r.getData().getString("settle_tip"));
			investAmountEt.setText(r.getData().getString("invest_amount"));
			remainAmountTv.setText(r.getData().getString("remain_amount"));
			minInvestTv.setText(r.getData().getString("min_invest_amount"));
			maxKetouTv.setText(r.getData().getString("max_ketou_amount"));
			rateTv.setText(r.getData().getString("rate"));
			expectIncomeTv.setText(r.getData().getString("expect_income"));
			discountTv.setText(r.getData().getString("discount_amount"));
			// The period count shown is the number of entries in repay_list; for example, three
			// entries shows "3".
			expectNumTv.setText(r.getData().getJSONArray("repay_list").length() + "");

			// Each detail load builds a new list and a new adapter. applyPreview later refills
			// this same list object.
			repayItems = new ArrayList<RepayItem>();
			for (int i = 0; i < r.getData().getJSONArray("repay_list").length(); i++) {
				currentItem = new RepayItem();
				currentItem.setRepayAmount(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_amount"));
				currentItem.setRepayCapital(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
				currentItem.setRepayIncome(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
				currentItem.setRepayTime(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
				repayItems.add(currentItem);
			}
			repayAdapter = new RepayAdapter(this, repayItems);
			repayListView.setAdapter(repayAdapter);
			AppUtils.setListViewHeightByChildren(repayListView);
		} else {
			handleResponse(r);
		}
	}

	/**
	 * force is 0 for a normal submit and 1 when the user confirms past a limit warning in one of
	 * the limit dialogs.
	 */
	private void submitInvest(final String amount, final int id, final String ofc_id, final int force) {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject object;
				try {
					object = new JSONObject(ProjectApi.confirmInvest(amount, id, ofc_id,force));
					Log.e(logTag, object.toString());
					Message msg = new Message();
					// result_object is parsed only for these codes. handleSubmitResult reads
					// getData() for 0, CODE_AUTHORIZATION_REQUIRED and CODE_AUTHORIZATION_OFFERED, and uses only the
					// message for the other codes.
					if (object.getInt("result_code") == AppUtils.STATUS_OK || object.getInt("result_code") == AppUtils.CODE_AUTHORIZATION_OFFERED || object.getInt("result_code") == AppUtils.CODE_AUTHORIZATION_REQUIRED ) {
						msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"),
								object.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
					}
					submitHandler.sendMessage(msg);
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	private Handler submitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				handleSubmitResult((ApiResponse) msg.obj);
			} catch (JSONException e) {
				hideLoading();
				e.printStackTrace();
			}

		}
	};

	/**
	 * The spinner is hidden first, so every branch below starts with it gone, including the
	 * handleResponse fallback.
	 */
	private void handleSubmitResult(ApiResponse r) throws JSONException {
		hideLoading();
		if (r.getCode() == AppUtils.STATUS_OK) {
			// 跳转支付页面
			String amount = r.getData().getString("amount");
			String withdraw_amount = r.getData().getString("withdraw_amount");
			String card_amount = r.getData().getString("card_amount");
			String bonus_amount = r.getData().getString("bonus_amount");
			String investing_amount = r.getData().getString("investing_amount");
			String invest_id = r.getData().getString("invest_id");
			String remain_amount = r.getData().getString("remain_amount");
			int is_coupon = r.getData().getInt("is_coupon");
			int coupon_id = r.getData().getInt("coupon_id");
			String coupon_text = r.getData().getString("coupon_text");
			// The payment screen receives the server's result_message under the key "callback".
			String callback = r.getMessage();
			
			Intent intent = new Intent(InputAmountActivity.this, PaymentActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("amount", amount);
			bundle.putString("withdraw_amount", withdraw_amount);//提现余额
			bundle.putString("card_amount", card_amount);
			bundle.putString("bonus_amount", bonus_amount);
			bundle.putString("investing_amount", investing_amount);// 投资中金额
			bundle.putString("invest_id", invest_id);
			
			bundle.putInt("id", investId);
			bundle.putString("ofc_id",ofcId);
			
			bundle.putInt("is_coupon", is_coupon);
			bundle.putInt("coupon_id", coupon_id);
			bundle.putString("coupon_text", coupon_text);
			bundle.putString("callback", callback);
			
			// This is an exact string match, so "0" selects index 0, while "0.00" or "10" select
			// index 1.
			if(remain_amount.equals("0")) {
				bundle.putInt("index", 0);
			}else {
				bundle.putInt("index", 1);
			}
			bundle.putString("remain_amount", remain_amount);
			
			intent.putExtras(bundle);

			startActivity(intent);
						
		} else if(r.getCode() == AppUtils.CODE_AUTHORIZATION_REQUIRED)
		{
			// Authorization is required here, so the only button leads to the authorization
			// screen.
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
			builder.setMessage(r.getData().getString("authorization_text"));

			builder.setTitle("温馨提示");
			builder.setPositiveButton(r.getData().getString("authorization_btn1"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountActivity.this, XwAuthorizationActivity.class);
					startActivity(intent);
				}
			});
			builder.create().show();
		}else if(r.getCode() == AppUtils.CODE_AUTHORIZATION_OFFERED)
		{
			// Authorization is only offered here. The second button just closes the dialog, and
			// the user stays on this screen.
			TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
			builder.setMessage(r.getData().getString("authorization_text"));

			builder.setTitle("温馨提示");
			builder.setPositiveButton(r.getData().getString("authorization_btn1"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountActivity.this, XwAuthorizationActivity.class);
					startActivity(intent);
				}
			});
			
			builder.setNegativeButton(r.getData().getString("authorization_btn2"), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
		else if(r.getCode() == AppUtils.CODE_NO_RISK_TEST)
		{
			// A first-time assessment opens the assessment screen with isFirstTime set to true.
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
			builder.setMessage(r.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("立即评测", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountActivity.this, MymeansRiskassessmentActivity.class);
					Bundle b= new Bundle();
					b.putBoolean("isFirstTime", true);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			builder.create().show();
		}
		else if(r.getCode() == AppUtils.CODE_RETAKE_RISK_TEST)
		{
			// A retake opens MyMeansActivity at index 2, the same target as the neutral button in
			// the single-limit dialog.
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
			builder.setMessage(r.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("重新评测", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountActivity.this, MyMeansActivity.class);
					Bundle b = new Bundle();
					b.putInt("index", 2);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			builder.create().show();
		}
		else if(r.getCode() == AppUtils.CODE_OVER_SINGLE_LIMIT)
		{
			// The message must have the form "tip|limit". For example, "Over limit|Limit is 5000"
			// gives the dialog text "Over limit" and the detail text "Limit is 5000". Any pieces
			// after the second one are ignored.
			String[] strs = r.getMessage().split("\\|"); // 注意转义
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < strs.length; i++) {
				list.add(strs[i]);
			}
			
			String tip = list.get(0);
			final String limit = list.get(1); // 限额说明

			ThreeButtonDialog.Builder builder = new ThreeButtonDialog.Builder(this);
			builder.setMessage(tip);
			builder.setTitle("温馨提示");
			// Resubmits with the field's current text and force 1, so the server skips this limit
			// check.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//强制提交
					submitInvest(investAmountEt.getText().toString(), investId, ofcId,1);
				}
			});
			
			
			builder.setNegativeButton("查看限额", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountActivity.this);
					builder.setMessage(limit);
					builder.setTitle("温馨提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
			
			builder.setNeutralButton("重新测评", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(InputAmountActivity.this, MyMeansActivity.class);
					Bundle b = new Bundle();
					b.putInt("index", 2);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			
			builder.create().show();
		}
		else if(r.getCode() == AppUtils.CODE_OVER_TOTAL_LIMIT)
		{
			// Parsed the same way as the single-limit message; the part after the first bar
			// becomes the text shown by the limit button.
			String[] strs = r.getMessage().split("\\|"); // 注意转义
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < strs.length; i++) {
				list.add(strs[i]);
			}
			
			String tip = list.get(0);
			final String limit = list.get(1);

			TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(InputAmountActivity.this);
			builder.setMessage(tip);
			builder.setTitle("温馨提示");
			
			// The roles are the reverse of the CODE_OVER_SINGLE_LIMIT dialog: here the negative button
			// resubmits with force 1, and the positive one shows the limit text.
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//强制提交
					submitInvest(investAmountEt.getText().toString(), investId, ofcId,1);
				}
			});
			
			
			builder.setPositiveButton("查看限额", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					OneButtonDialog.Builder builder = new OneButtonDialog.Builder(InputAmountActivity.this);
					builder.setMessage(limit);
					builder.setTitle("温馨提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
			
			builder.create().show();
		}
		else {
			handleResponse(r);
		}
		
	}
	
	/**
	 * The last text the watcher itself wrote into the field. It is restored when the input does
	 * not parse or has more than two decimals. The cap branch does not update it.
	 */
	private String lastValidAmount = "";

	private TextWatcher amountWatcher = new TextWatcher() {
		// Re-entry guard. Each setText inside afterTextChanged calls afterTextChanged again, and
		// this flag makes that nested call return at once. Every branch below resets it before
		// returning.
		private boolean editing = false;

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("TAG", "afterTextChanged--------------->");
			if (editing)
				return;

			Log.d("TAG", "afterTextChanged--------------->");

			// Commas are stripped first, so "12,3456" is reformatted from "123456" and the
			// existing separators never compound.
			String str = StringUtils.removeCommas(investAmountEt.getText().toString());

			editing = true;

			// A field holding only commas, for example, becomes empty here.
			if (StringUtils.isEmpty(str)) {
				investAmountEt.setText("");
				Log.e("TAG", "空" + str);
				editing = false;
				return;
			}

			// If the text does not parse as a number, the field is rolled back to the last value
			// the watcher accepted.
			if (AppUtils.parseDecimal(str) == null) {
				Log.e("TAG", "不是正常数字" + str);
				investAmountEt.setText(lastValidAmount);
				editing = false;
				return;
			}

			// 比最大投资限额还要大,取最大投资限额
			if (!StringUtils.isEmpty(maxAmount)) {
				if (AppUtils.parseDecimal(str).compareTo(AppUtils.parseDecimal(maxAmount)) == 1) {
					investAmountEt.setText(maxAmount);
					// 设置光标位置
					investAmountEt.setSelection(maxAmount.length());
					editing = false;
					return;
				}
			}

			// Three cases follow: "12345" formats the whole string; "1234." formats "1234" and
			// keeps the trailing dot; "1234.5" formats "1234" and appends ".5".
			String formatted = "";
			int strLength = str.length();
			int index = str.indexOf('.');

			if (index == -1) {// 这是整数
				formatted = AppUtils.formatThousands(str);
			} else {
				// 是小数
				if (index == strLength - 1) {
					// 以.结尾
					formatted = AppUtils.formatThousands(str.replace(".", "")) + ".";
				} else {
					// 以.做分隔
					// 后面的字符串
					String after = str.substring(index + 1, strLength);
					// Example: "12.345" has three digits after the dot, so the field reverts to
					// lastValidAmount, such as "12.34" from the previous edit.
					if (after.length() > 2) {
						// 已经输入超过2位
						formatted = lastValidAmount;
					} else {
						formatted = AppUtils.formatThousands(str.substring(0, index)) + "." + str.substring(index + 1, strLength);
					}

				}
			}

			// The cursor is moved to the end because setText would otherwise leave it at the
			// start.
			investAmountEt.setText(formatted);
			// 设置光标位置
			investAmountEt.setSelection(formatted.length());
			lastValidAmount = formatted;
			editing = false;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d("TAG", "beforeTextChanged--------------->");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String str = investAmountEt.getText().toString();

			// onTextChanged runs before afterTextChanged, so the preview is asked for with the raw
			// text, not the formatted one. Each change starts its own request thread, including
			// the watcher's own setText calls, and previewHandler applies only the reply to the
			// latest request.
			Log.e("TAG", "onTextChanged--------------->" + str);

			requestPreview(str, investId);
		}

	};

	/**
	 * Both the increment in requestPreview and the check in previewHandler run on the main thread,
	 * so each reply can be matched against the newest request.
	 */
	private int previewSeq = 0;

	private Handler previewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Example: requests 1, 2 and 3 start as the user types. When reply 2 arrives,
				// previewSeq is already 3, so it is dropped even if it arrives last.
				if (msg.arg1 != previewSeq) {
					return;
				}
				applyPreview((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Non-OK preview replies are ignored, so the previous estimate stays on screen.
	 */
	private void applyPreview(ApiResponse r) throws JSONException {
		if (r.getCode() == AppUtils.STATUS_OK) {
			noticeTv.setText(r.getData().getString("settle_tip"));
			expectIncomeTv.setText(r.getData().getString("expect_income"));
			discountTv.setText(r.getData().getString("discount_amount"));
			// repayItems and repayAdapter are normally created in applyDetail. Clearing and refilling the
			// same list keeps the adapter pointing at the current schedule.
			if (repayItems == null) {
				repayItems = new ArrayList<RepayItem>();
				repayAdapter = new RepayAdapter(this, repayItems);
			}
			repayItems.clear();
			for (int i = 0; i < r.getData().getJSONArray("repay_list").length(); i++) {
				currentItem = new RepayItem();
				currentItem.setRepayAmount(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_amount"));
				currentItem.setRepayCapital(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_capital"));
				currentItem.setRepayIncome(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_income"));
				currentItem.setRepayTime(r.getData().getJSONArray("repay_list").getJSONObject(i).getString("repay_time"));
				repayItems.add(currentItem);
			}
			repayAdapter.notifyDataSetChanged();
			repayListView.setAdapter(repayAdapter);
		}
	}

	/**
	 * The sequence number is taken on the calling thread before the worker starts. That way it
	 * matches the order of the text changes, not the order in which the replies come back.
	 */
	private void requestPreview(final String investAmount, final int id) {
		final int seq = ++previewSeq;
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject object;
				try {
					object = new JSONObject(ProjectApi.getEstimateByAmount(investAmount, id));
					Log.e(logTag, object.toString());
					Message msg = new Message();
					if (object.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"),
								object.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
					}
					// The reply carries its request's number so previewHandler can compare it with
					// previewSeq.
					msg.arg1 = seq;
					previewHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * One repayment period, with every value kept as the string the server sent.
	 */
	class RepayItem {
		public String repayTime;
		public String repayIncome;
		public String repayCapital;
		public String repayAmount;

		public String getRepayTime() {
			return repayTime;
		}

		public void setRepayTime(String time) {
			this.repayTime = time;
		}

		public String getRepayIncome() {
			return repayIncome;
		}

		public void setRepayIncome(String income) {
			this.repayIncome = income;
		}

		public String getRepayCapital() {
			return repayCapital;
		}

		public void setRepayCapital(String capital) {
			this.repayCapital = capital;
		}

		public String getRepayAmount() {
			return repayAmount;
		}

		public void setRepayAmount(String amount) {
			this.repayAmount = amount;
		}

	}

	/**
	 * Shows the schedule as a table whose first row is a fixed header, so list position n shows
	 * entry n-1.
	 */
	class RepayAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<RepayItem> mInfos;

		/**
		 * A single field reused by all getView calls. It is reassigned on every call before use,
		 * so only the current row's holder is ever read.
		 */
		ViewHolder holder = null;

		public RepayAdapter(Context context, List<RepayItem> infos) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			mInfos = infos;
		}

		@Override
		public int getCount() {
			// One extra row for the header; for example, three entries give four rows.
			return mInfos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflation and the one-time view setup happen only for a new row. Recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_4bisection_layout, null);
				holder.timeView = (TextView) convertView.findViewById(R.id.item_4bisection1);
				holder.incomeView = (TextView) convertView.findViewById(R.id.item_4bisection2);
				holder.capitalView = (TextView) convertView.findViewById(R.id.item_4bisection3);
				holder.amountView = (TextView) convertView.findViewById(R.id.item_4bisection4);
				holder.imageView = (ImageView) convertView.findViewById(R.id.item_4bisection_image);
				holder.imageView.setVisibility(View.GONE);
				holder.amountView.setVisibility(View.VISIBLE);
				holder.amountView.setTextColor(getResources().getColor(R.color.black80));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 第一行为表头
			if (position == 0) {
				holder.timeView.setText("还款时间");
				holder.incomeView.setText("还款利息");
				holder.capitalView.setText("还款本金");
				holder.amountView.setText("还款总额");
			} else {
				// Example: position 2 shows the second entry, index 1.
				holder.timeView.setText(mInfos.get(position - 1).getRepayTime());
				holder.incomeView.setText(mInfos.get(position - 1).getRepayIncome());
				holder.capitalView.setText(mInfos.get(position - 1).getRepayCapital());
				holder.amountView.setText(mInfos.get(position - 1).getRepayAmount());
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView timeView;
			public TextView incomeView;
			public TextView capitalView;
			public TextView amountView;
			public ImageView imageView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(logTag);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(logTag);
		MobclickAgent.onPause(this);
	}
}
