/*
 * Drives the registration form: phone, captcha image code, SMS code, password and invite code.
 * Each network call runs on its own thread and posts its result to its own Handler. loadCaptcha
 * goes through captchaHandler to showCaptcha. sendSmsCode goes through handler to handleSmsResult,
 * which starts the 60-second SmsTimer on success. doRegister goes through submitHandler to
 * handleRegisterResult, which opens the success screen. The register button starts disabled and
 * greyed out. It is enabled when the protocol activity returns result code 2 with status 2, or
 * when the risk dialog is confirmed, and unchecking the agreement box disables it again. Focus
 * changes scroll the form so the focused field moves to a fixed offset.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.RegisterAgreementActivity;
import com.evvolin.activity.RegisterProtocolActivity;
import com.evvolin.activity.RegisterSuccessActivity;
import com.evvolin.api.UserApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.PasswordToggleEditText;
import com.evvolin.view.RegisterDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment
		implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Passed to startActivityForResult; onActivityResult reads the status extra only when the
	 * returned request code matches it.
	 */
	private static final int REQUEST_PROTOCOL = 1;
	//页面标记
	private String tag = "RegisterFragment";

	// view
	private ScrollView scrollView; // 主控件
	private EditText phoneEdit;// 注册手机号
	private EditText smsCodeEdit;// 手机验证码输入
	private TextView sendCodeButton; // 获取验证码

	private ImageView picCodeImage;// 验证码图标
	private EditText picCodeEdit;// 验证码输入框
	
	private PasswordToggleEditText passwordEdit;// 登录密码输入框
	private EditText inviteEdit;// 邀请码输入框

	private CheckBox agreeCheck; // 是否同意服务协议
	private TextView agreementLink;// 跳转注册协议
	private TextView riskLink;// 跳转关于页面
	private TextView registerButton; //注册按钮

	private TextView servicePhoneView;// 客服电话

	/**
	 * A static field shared by all instances; setListeners replaces it each time the views are
	 * bound.
	 */
	private static SmsTimer countDownTimer; // 倒计时

	/**
	 * Receives SMS-code results from sendSmsCode. On any exception the thread builds a code-1
	 * response instead, so the user still gets a reply.
	 */
	private Handler handler = new Handler(){// handler建立
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleSmsResult((ApiResponse) msg.obj);
		}			
	};

	/**
	 * Gets the decoded captcha bitmap. BitmapFactory.decodeStream yields null for undecodable
	 * data, and setImageBitmap(null) then clears the image.
	 */
	private Handler captchaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                showCaptcha((Bitmap) msg.obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	};

	/**
	 * Receives register results from doRegister, including the code-1 fallback built on
	 * exceptions.
	 */
	private Handler submitHandler = new Handler() {// handler建立
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleRegisterResult((ApiResponse)msg.obj);
		}			
	};
	

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fra_register_layout, container, false);
		bindViews(rootView);	
		setListeners();
		return rootView;
	}

	/**
	 * Must run before setListeners, which dereferences every field assigned here.
	 */
	private void bindViews(View view) {
		scrollView = (ScrollView) view.findViewById(R.id.fra_register_sv);
		registerButton = (TextView) view.findViewById(R.id.fra_register_tvbtn);
		phoneEdit = (EditText) view.findViewById(R.id.fra_register_register_phone_et);
		picCodeImage = (ImageView) view.findViewById(R.id.fra_register_register_identifying_code_pic_image);
		picCodeEdit = (EditText) view.findViewById(R.id.fra_register_register_identifying_code_pic_et);
		smsCodeEdit = (EditText) view.findViewById(R.id.fra_register_register_identifying_code_et);
		sendCodeButton = (TextView) view.findViewById(R.id.fra_register_register_identifying_code_get);
		passwordEdit = (PasswordToggleEditText) view.findViewById(R.id.fra_register_register_key_et);
		inviteEdit = (EditText) view.findViewById(R.id.fra_register_register_phone_get_et);
		agreeCheck = (CheckBox) view.findViewById(R.id.fra_register_check);
		agreementLink = (TextView) view.findViewById(R.id.fra_register_agreement);
		riskLink = (TextView)view.findViewById(R.id.fra_register_agreement2);
		servicePhoneView = (TextView) view.findViewById(R.id.fra_register_servicephone);
	}
	
	/**
	 * The timer is created and the register button disabled before the first captcha request, and
	 * the captcha fetch starts last, once picCodeImage is bound.
	 */
	private void setListeners() {
		registerButton.setOnClickListener(this);
		agreementLink.setOnClickListener(this);
		riskLink.setOnClickListener(this);
		picCodeImage.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);

		smsCodeEdit.setOnFocusChangeListener(this);
		picCodeEdit.setOnFocusChangeListener(this);
		passwordEdit.setOnFocusChangeListener(this);
		inviteEdit.setOnFocusChangeListener(this);

		servicePhoneView.setOnClickListener(this);
		
		// The countdown runs 60000 ms in 1000 ms steps; onTick shows whole seconds by integer
		// division.
		countDownTimer = new SmsTimer(60000L, 1000L);// 60秒倒计时，每秒更新一次

		// 注册协议checkbox监听
		agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton agree, boolean isChecked) {
				// Checking the box does not enable the button itself; that waits for the protocol
				// activity's result. Unchecking disables it at once.
				if (isChecked) {
					openProtocol();// 打开注册协议页面，并作选择
				} else {
					registerButton.setClickable(false);
					registerButton.setBackgroundResource(R.drawable.button_bolder_grey);// 注册按钮不响应
				}
			}
		});//注册协议checkbox监听结束；
		this.registerButton.setClickable(false);
		this.registerButton.setBackgroundResource(R.drawable.button_bolder_grey);// 注册按钮不响应
		
		loadCaptcha(StringUtils.getDeviceId(getActivity()));
	}

	/**
	 * 打开注册服务协议界面
	 */
	private void openProtocol(){
		startActivityForResult(new Intent(getActivity(), RegisterProtocolActivity.class),REQUEST_PROTOCOL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 is accepted. Any other code, including RESULT_CANCELED (0) from
		// leaving with back, unchecks the box.
		if (resultCode != 2){
			agreeCheck.setChecked(false);
		}else{
			if (requestCode==REQUEST_PROTOCOL){
	            // The status defaults to 0 when the extra is absent, so that case unchecks the box
	            // as status 1 does. Status 2 enables the button, and any other value changes
	            // nothing.
	            int  status= data.getIntExtra("status", 0);
	            if (1==status||0==status){
	            	agreeCheck.setChecked(false);
	            }
	            if (2==status){
	            	registerButton.setClickable(true);// 注册按钮可响应
	            	registerButton.setBackgroundResource(R.drawable.button_bolder_blue);
	            }
			}
		}
	   }//end onActivityResult

	/**
	 * Chains two dialogs. Confirming the protocol opens the risk dialog, and confirming that
	 * enables the register button. Cancelling the protocol unchecks the box, while cancelling the
	 * risk dialog only dismisses it.
	 */
	private void showProtocolDialog() {
		final RegisterDialog dialog = new RegisterDialog(getActivity(),
				"示例平台使用协议", "同意", "不同意");
		dialog.show();
		dialog.setCallback(new RegisterDialog.OnRegisterClickListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();// 关闭对话框
				showRiskDialog();// 打开风险提示对话框
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
				agreeCheck.setChecked(false);
			}
		});
	}

	private void showRiskDialog() {
		final RegisterDialog dialog = new RegisterDialog(getActivity(), "网络借贷风险揭示书样本",
				"已了解", "不同意");
		dialog.show();
		dialog.setCallback(new RegisterDialog.OnRegisterClickListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();// 关闭对话框
				registerButton.setClickable(true);// 注册按钮可响应
				registerButton.setBackgroundResource(R.drawable.button_bolder_blue);
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The stream is closed in finally even if decoding throws. The message is posted whether or
	 * not decoding produced a bitmap.
	 */
	private void loadCaptcha(final String deviceId) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream stream = UserApi.getVerifyImage(deviceId);
					Log.e("createVerifyCode", stream.toString());
					Message msg = new Message();
					try {
						msg.obj = BitmapFactory.decodeStream(stream);
					} finally {
						stream.close();
					}
					captchaHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	private void showCaptcha(Bitmap bitmap) throws IOException{
		picCodeImage.setImageBitmap(bitmap);
	}
	
	/**
	 * No local checks here; the texts are sent exactly as typed, and the server's result_message
	 * reports any error.
	 */
	private void requestSmsCode() {
		String phoneNumber = phoneEdit.getText().toString();
		String identifyingCode = picCodeEdit.getText().toString();
		sendSmsCode(phoneNumber, identifyingCode);
	}
	
	/**
	 * Uses the same StringUtils.getDeviceId value as loadCaptcha, read on the worker thread
	 * through getActivity().
	 */
	private void sendSmsCode(final String phone, final String captcha){
		Thread thread = new Thread(new Runnable() {
	        public void run() {
	            JSONObject smsCodeInfo = null;
	            try {
	                smsCodeInfo = new JSONObject(UserApi.verifyPhoneCode(phone, StringUtils.getDeviceId(getActivity()), captcha));             
	                Log.e(tag, smsCodeInfo.toString());
	                Message msg = new Message();
	                msg.obj = new ApiResponse(smsCodeInfo.getInt("result_code"), smsCodeInfo.getString("result_message"));
	                handler.sendMessage(msg);
	            } catch (UnsupportedEncodingException e) {
	                e.printStackTrace();
	                // Each of the three failure paths posts the same code-1 response. Because
	                // handleRegisterResult switches on both STATUS_OK and 1, the constant cannot
	                // equal 1, so handleSmsResult always shows this message as a failure.
	                handler.sendMessage(handler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
	            } catch (JSONException e) {
	                e.printStackTrace();
	                handler.sendMessage(handler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
	            } catch (IOException e) {
	                e.printStackTrace();
	                handler.sendMessage(handler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
	            }
	        }
	    });
	    thread.start();
	}
	
    private void handleSmsResult(ApiResponse smsResult) {
        // On success the countdown starts and keeps the send button unclickable until onFinish.
        // Any other code shows the server's or the fallback message.
        if(smsResult.getCode() == AppUtils.STATUS_OK) {
            countDownTimer.start();
        } else {
			OneButtonDialog.Builder builder=new OneButtonDialog.Builder(getActivity());
			builder.setMessage(smsResult.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();	        	
        }
    }



	/**
	 * The checks run in order and stop at the first failure, showing one dialog. For example, an
	 * empty phone shows only the enter-phone message even if every other field is empty too. The
	 * invite code is never checked and may be empty.
	 */
	private void submitRegister() {
		String phone = phoneEdit.getText().toString();
		String keyText = passwordEdit.getText().toString();
		String smsCode = smsCodeEdit.getText().toString();
		String inviteCode = inviteEdit.getText().toString();
		final OneButtonDialog.Builder builder=new OneButtonDialog.Builder(getActivity());
		
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	    if (phone.length() == 0) {
	        builder.setMessage("请输入手机号码");
	        builder.create().show();
	        return;
	    } else if (!StringUtils.isValidPhone(phone)) {
			builder.setMessage("手机号码输入错误，请重新输入");
			builder.create().show();
			return;
		} else if (smsCode.length() == 0) {
			builder.setMessage("请输入您收到的短信验证码！");
			builder.create().show();
			return;
		} else if (keyText.length() == 0){
	        builder.setMessage("请输入登录密码，登录密码至少6位");
			builder.create().show();
			return;
	    } else if (!StringUtils.isValidUsername(keyText)){
			builder.setMessage("登录密码为6-16位的字母、数字、下划线的组合");
			builder.create().show();
			return;
		} else {
	    	doRegister(phone, keyText, smsCode, inviteCode);
	    }
	}
	
	/**
	 * Fields are passed as read in submitRegister. The thread posts the parsed code and
	 * result_message, or the code-1 fallback on IOException or JSONException.
	 */
	private void doRegister(final String phone, final String password, final String smsCode, final String inviteCode) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                JSONObject registerInfo = null;
                try {
                    registerInfo = new JSONObject(UserApi.register(phone, password, smsCode, inviteCode));
                        Log.e(tag, registerInfo.toString());
                        Message msg = new Message();
                        msg.obj = new ApiResponse(registerInfo.getInt("result_code"), registerInfo.getString("result_message"));
                        submitHandler.sendMessage(msg);
	            } catch (IOException e) {
	                e.printStackTrace();
	                submitHandler.sendMessage(submitHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
	            } catch (JSONException e) {
	                e.printStackTrace();
	                submitHandler.sendMessage(submitHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
	            }
	        }
	    });
	    thread.start();
	}
	
	private void handleRegisterResult(ApiResponse registerResult) {		
		// The result can arrive after the fragment has left its activity; without this guard,
		// startActivity and finish would run on a missing activity.
		if (getActivity() == null) {
			return;
		}
		// Only STATUS_OK and 1 are handled, and any other code is ignored without feedback. On
		// success the host activity is finished, so back does not return to the form.
		switch (registerResult.getCode()) {
		case AppUtils.STATUS_OK:
			// 注册成功
			startActivity(new Intent(getActivity(),RegisterSuccessActivity.class));
			getActivity().finish();
			break;
		case 1:
			// 注册失败
			final OneButtonDialog.Builder builder=new OneButtonDialog.Builder(getActivity());
			builder.setMessage(registerResult.getMessage());
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fra_register_agreement:// 跳转到 注册协议
			startActivity(new Intent(getActivity(),RegisterAgreementActivity.class));
			break;
		case R.id.fra_register_agreement2:// 跳转到关于界面，通过bundle传递页面索引
			Intent intent=new Intent(getActivity(),AboutEvvolinActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", 4);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.fra_register_register_identifying_code_get: // 获取短信验证码
			requestSmsCode();
			break;
		case R.id.fra_register_register_identifying_code_pic_image: // 更新验证码图像
			loadCaptcha(StringUtils.getDeviceId(getActivity()));
			break;
		case R.id.fra_register_servicephone: // 拨打客服电话
			AppUtils.showCallDialog(getActivity(), servicePhoneView);
			break;			
		case R.id.fra_register_tvbtn: // 注册按钮
			submitRegister();//非空判断
			break;
		}
	}

	/**
	 * Lower fields scroll further, from 45 dp for the captcha input to 180 dp for the invite code.
	 * The phone field has no case and does not scroll.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//输入框获得焦点时滚动到相应位置
		switch(v.getId()){
			case R.id.fra_register_register_phone_get_et:
				if(hasFocus){
					scrollView.scrollTo(0, toPx(180));//实现滚动定位
				}
				break;
			case R.id.fra_register_register_key_et:
				if(hasFocus){
					scrollView.scrollTo(0, toPx(135));//实现滚动定位
				}
				break;
			case R.id.fra_register_register_identifying_code_et:
				if(hasFocus){
					scrollView.scrollTo(0, toPx(90));//实现滚动定位
				}
				break;
			case R.id.fra_register_register_identifying_code_pic_et:
				if(hasFocus){
					scrollView.scrollTo(0, toPx(45));//实现滚动定位
				}
				break;
		}
	}
	
	private int toPx(int value) {
		// Rounds half away from zero. At density 1.5, 45 gives 67.5 + 0.5 = 68 px; at density 2.0
		// it gives 90.5, cut to 90 px.
		return (int)(value * getActivity().getResources().getDisplayMetrics().density + (value >= 0 ? 0.5f : -0.5f));
	}

    /**
     * A non-static inner class, so it can reach sendCodeButton and getActivity() of the fragment
     * that created it.
     */
    class SmsTimer extends CountDownTimerBase {

        public SmsTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once the fragment is detached the timer cancels itself instead of updating the view.
            if (getActivity() == null) {
                cancel();
            } else {
                sendCodeButton.setClickable(false);
                // For example, 42300 ms left gives 42 by integer division, shown as "42秒后重新发送".
                sendCodeButton.setText(millisUntilFinished / 1000L + "秒后重新发送");
            }
        }

        @Override
        public void onFinish() {
            // Re-enables sending once the full countdown has run.
            sendCodeButton.setText("重新获取");
            sendCodeButton.setClickable(true);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Marks the start of page tracking under tag; onPause closes it with onPageEnd, so the two
		// calls stay paired with the lifecycle.
		MobclickAgent.onPageStart(tag); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag);
	}
}
