/*
 * Lets the user edit contact details, prefilled from intent extras: email, address, post code,
 * emergency contact and emergency phone. Real name and phone are shown for display only. The
 * change button runs validateAndSubmit, which shows one dialog for the first failing field or else
 * calls submitInfo. submitInfo sends the five values on a new thread and posts an ApiResponse to
 * messageHandler, which runs handleResult on the main thread. A success code closes the screen and
 * other codes go to the inherited handleResponse; the "isXw" extra decides whether the real-name
 * field is greyed or becomes an orange link to XwWebActivity.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfomationChangeActivity extends BaseActivity implements View.OnClickListener{

	private TextView changeButton;
	private TextView realNameView;
	private TextView phoneView;
	private EditText emailInput;
	private EditText addressInput;
	private EditText postCodeInput;
	private EditText emergencyContactInput;
	private EditText emergencyPhoneInput;
	private ImageButton backButton;
	private ImageButton homeButton;
	
	private TextView registerAgreementLink;
	private TextView aboutLink;
	
	private String realName;
	private String phone;
	private String email;
	private String address;
	private String postCode;
	private String emergencyContact;
	private String emergencyPhone;
	/**
	 * Read from the "isXw" extra; a missing key gives false.
	 */
	private Boolean xwFlag;
	
	private String logTag = "MyInformationActivity";
	
	/**
	 * Created with no Looper argument while the activity is constructed, so it binds to the main
	 * thread's looper, and handleResult can call finish() and open dialogs.
	 */
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// The cast holds because submitInfo is the only sender, and it always puts an
				// ApiResponse in msg.obj.
				handleResult((ApiResponse)msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// A missing key gives null here, and setText later shows null as empty text.
		realName = extras.getString("real_name");
		phone = extras.getString("phone");
		email = extras.getString("email");
		address = extras.getString("address");
		postCode = extras.getString("post_code");
		emergencyContact = extras.getString("emergency_contact");
		emergencyPhone = extras.getString("emergency_phone");
		// xwFlag must be set before initView, which reads it.
		xwFlag = extras.getBoolean("isXw");
		
		initView();
		initListeners();
	}

	private void initView() {
		setContentView(R.layout.act_information_change_layout);
		
		backButton = (ImageButton) findViewById(R.id.act_information_title_back);
		homeButton = (ImageButton) findViewById(R.id.act_information_title_home);
		
		changeButton = (TextView) findViewById(R.id.fra_mymeans_personalinformation_change_tv_btn);
		realNameView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_change_real_name);
		phoneView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_change_phone);
		emailInput = (EditText) findViewById(R.id.fra_mymeans_personalinformation_change_email);
		addressInput = (EditText) findViewById(R.id.fra_mymeans_personalinformation_change_address);
		postCodeInput = (EditText) findViewById(R.id.fra_mymeans_personalinformation_change_post_code);
		emergencyContactInput = (EditText) findViewById(R.id.fra_mymeans_personalinformation_change_emergency_contact);
		emergencyPhoneInput = (EditText) findViewById(R.id.fra_mymeans_personalinformation_change_emergency_phone);
		registerAgreementLink = (TextView) findViewById(R.id.fra_mymeans_personalinformation_change_agreement);
		aboutLink = (TextView) findViewById(R.id.fra_mymeans_personalinformation_change_agreement2);
		
		if (xwFlag) {
			setXwState(true);
		} else {
			setXwState(false);
		}
	}
	
	private void initListeners(){
		// This activity is the single click listener for all five views, and onClick branches on
		// the view id.
		backButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		registerAgreementLink.setOnClickListener(this);
		aboutLink.setOnClickListener(this);
		
		realNameView.setText(realName);
		phoneView.setText(phone);
		emailInput.setText(email);
		addressInput.setText(address);
		postCodeInput.setText(postCode);
		emergencyContactInput.setText(emergencyContact);
		emergencyPhoneInput.setText(emergencyPhone);
	}
	
	/**
	 * Parameters are final so the Runnable can capture them; they shadow the fields of the same
	 * name, which keep the values from the extras.
	 */
	private void submitInfo(final String email, final String address, final String post_code, final String emergency_contact, final String emergency_phone){
		// The network call runs off the main thread, and its result comes back only through
		// messageHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String strResult = AccountApi.updateProfile(email, address, post_code, emergency_contact, emergency_phone);
					JSONObject result = new JSONObject(strResult);
					Log.e(logTag, result.toString());
					Message msg = new Message();
					// The response JSON must hold an integer result_code and a string
					// result_message; if either is missing, a JSONException is thrown and nothing
					// is posted.
					msg.obj = new ApiResponse(result.getInt("result_code"), result.getString("result_message"));
					messageHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void handleResult(ApiResponse resp) throws JSONException{
		// Success closes this screen without a message; the edited values are not stored in this
		// activity.
		if(resp.getCode() == AppUtils.STATUS_OK){
			finish();
		}
		else{
			handleResponse(resp);
		}
	}
	
	/**
	 * true greys the real name and leaves it without a click handler; false colors it orange, and
	 * a tap opens XwWebActivity with input 0 and closes this screen.
	 */
	private void setXwState(Boolean xw) {
		if (xw) {
			realNameView.setTextColor(AppUtils.COLOR_SHADOW);
		} else {
			realNameView.setTextColor(AppUtils.COLOR_ORANGE);
			realNameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(MyInfomationChangeActivity.this, XwWebActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("input", 0);
					it.putExtras(bundle);
					MyInfomationChangeActivity.this.startActivity(it);
					// Because this screen is finished, leaving XwWebActivity does not return to
					// this form.
					MyInfomationChangeActivity.this.finish();
				}
			});
		}
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_information_title_back:
			MyInfomationChangeActivity.this.finish();
			break;
			
		case R.id.act_information_title_home:
			Intent it = new Intent(this, IndexActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", 4);
			it.putExtras(bundle);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(it);
			break;
			
		case R.id.fra_mymeans_personalinformation_change_agreement:
			Intent intent1 = new Intent(this, RegisterAgreementActivity.class);
			this.startActivity(intent1);
			break;
		
		// Passes index 4 to the about screen, under the same extra key the home intent uses.
		case R.id.fra_mymeans_personalinformation_change_agreement2:
			Intent intent4 = new Intent(this, AboutEvvolinActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putInt("index", 4);
			intent4.putExtras(bundle1);
			this.startActivity(intent4);
			break;
		
		case R.id.fra_mymeans_personalinformation_change_tv_btn: // 修改按钮点击
			validateAndSubmit();
			break;
		
		default:
			break;
		}
	}

	private void validateAndSubmit(){
		// Values are read as typed, without trimming, at the moment the button is pressed.
		String email = emailInput.getText().toString();
		String address = addressInput.getText().toString();
		String postCode = postCodeInput.getText().toString();
		String emergencyContact = emergencyContactInput.getText().toString();
		String emergencyPhone = emergencyPhoneInput.getText().toString();
		
		// One builder serves every check: the title and the dismiss-only button are set once, and
		// each branch only sets its message before showing.
		OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// Checks run in field order and stop at the first failure, so at most one dialog appears;
		// for example, a valid email and address with post code "12345" (5 characters) fail the
		// length-6 test and nothing is sent.
		if(StringUtils.isEmpty(email)){
			builder.setMessage("请输入邮箱");
			builder.create().show();
		}
		else if(email.length() > 30){
			builder.setMessage("邮箱输入有误，请重新输入");
			builder.create().show();
		}
		else if(StringUtils.isEmpty(address)){
			builder.setMessage("请输入联系地址");
			builder.create().show();
		}
		else if(address.length() > 100){
			builder.setMessage("联系地址不能多于100字");
			builder.create().show();
		}
		else if(StringUtils.isEmpty(postCode)){
			builder.setMessage("请输入邮政编码");
			builder.create().show();
		}
		else if(postCode.length() != 6){
			builder.setMessage("邮政编码输入有误，请重新输入");
			builder.create().show();
		}
		else if(StringUtils.isEmpty(emergencyContact)){
			builder.setMessage("请输入紧急联系人");
			builder.create().show();
		}
		else if(emergencyContact.length() > 10){
			builder.setMessage("紧急联系人不能多于10字");
			builder.create().show();
		}
		else if(StringUtils.isEmpty(emergencyPhone)){
			builder.setMessage("请输入紧急联系人手机");
			builder.create().show();
		}
		else if(!StringUtils.isValidPhone(emergencyPhone)){
			builder.setMessage("紧急联系人手机输入有误，请重新输入");
			builder.create().show();
		}
		else{
			// Reached only when all ten checks pass.
			submitInfo(email,address,postCode,emergencyContact,emergencyPhone);
		}
	}
}
