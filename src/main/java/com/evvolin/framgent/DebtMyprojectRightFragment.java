/*
 * Lets the user put a held project or debt up for transfer in two steps. A worker thread fetches
 * the transferable range by `source`, and `showLimits` stores the max and min that the amount
 * watcher reads. The watcher formats what is typed and clamps it, and it asks the server for the
 * transfer rate for each amount in range. "Next" loads the confirm details into the second panel,
 * and `showInvestInfo` stores the warning texts that the confirm dialogs later show. After the SMS
 * code and one or two dialogs, `submitInvest` sends the transfer. Every network call runs on a raw
 * Thread and posts an `ApiResponse` to a Handler, which updates views on the UI looper.
 */
package com.evvolin.framgent;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.DebtMyprojectActivity;
import com.evvolin.activity.DebtSuccessActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.util.StringUtils;
import com.evvolin.view.EditDialog;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.WebDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DebtMyprojectRightFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * First-step panel with the amount field; `showInvestInfo` hides it once the details load.
	 */
	private LinearLayout rightPanel1;
	private TextView transferableAmountText; // 剩余可转让金额
	private TextView convertRateText; // 转让费率
	private EditText amountInput; // 输入转让金额
	private TextView nextButton;// 下一步

	/**
	 * The timer is static, so one timer is shared by all instances; each instance has its own
	 * handler, created in onCreateView.
	 */
	private static CountdownTimer countdownTimer;
	private WeakFragmentHandler weakHandler;

	/**
	 * Second-step panel with the details, SMS code and confirm button; `showInvestInfo` makes it
	 * visible.
	 */
	private LinearLayout rightPanel2;

	private TextView projectNameText; // 项目名称
	private TextView amountText; // 项目本金
	private TextView exchangeAmountText; // 你拟转让的金额
	private TextView originalDebtConvertText; // 原债转让,该项加隐藏layout (
												// originalHideLayout )
	private TextView originalDebtConvertRateText; // 原债转让
	private TextView debtConvertText; // 债转让,该项加隐藏layout ( convertHideLayout )
	private TextView debtConvertRateText; // 债转让
	private TextView debtIncomeText; // 债转收益
	private TextView noExchangeAmountText; // 未到期金额
	private TextView rateText; // 年化收益率
	private TextView remainDurationText; // 剩余期限
	private TextView remainInterestText; // 剩余利息
	private TextView exchangeFeeText; // 转让手续费
	private TextView exchangeWayText; // 交易方式
	private TextView valueDateText; // 计息日
	private TextView debtCancelFeeText; // 出让方挂牌服务费
	private TextView ruleText; // 转让规则

	private LinearLayout originalHideLayout; // 原债转让 隐藏的layout
	private LinearLayout convertHideLayout; // 债转让 隐藏的layout
	private LinearLayout remainInterestLayout; // 剩余利息 layout

	private EditText smsCodeInput; // 验证码
	private TextView smsCodeView; // 获取验证码
	private TextView confirmButton; // 确认债转让

	// 服务器返回信息
	private String debtConfirmWarn; // 债权转让初次确认提示信息
	private String debtConfirmWarnAgain; // 债权转让再次确认提示信息
	private String debtRange; // 债权转让范围
	private String rate; // 年利率
	private String valueDate; // 债权起息日
	private String remainDuration; // 项目剩余期限
	private String exchangeWay; // 交易转让方式
	private String exchangeFee; // 债权转让手续费
	private String originalDebtConvert; // 原债权待收本息
	private String originalDebtConvertRate; // 原债权最低可转让
	private String debtConvert; // 债权价值
	private String debtConvertRate; // 债权最低可转让
	private String debtIncome; // 债转收益
	private String noExchangeAmount; // 未到期金额

	private String remainInterest; // 项目剩余利息
	private String exchangeAmount; // 债权拟转让金额
	private String totalAmount; // 债权拟转让总金额
	private String projectName; // 项目名称
	private String debtCancelFee; // 出让方加入费用

	/**
	 * Log tag used when each raw JSON reply is written to the log.
	 */
	private String tag = "DebtMyprojectRightFragment";
	/**
	 * Holds the text "" until `showLimits` stores the server's `exchange_amount`; the watcher
	 * parses it for the upper bound and writes it back into the field when clamping.
	 */
	private String maxAmountText = "";
	/**
	 * Holds the text "" until `showLimits` stores `debt_min_amount`; it is the lower bound for
	 * rate queries and for showing the dash.
	 */
	private String minAmountText = "";

	/**
	 * Copied from the host activity's `investId` and sent with every request that is about this
	 * holding.
	 */
	private String projectId;

	private int projectType;

	/**
	 * Either PROJECTTYPE or DEBTTYPE; it picks the limit and submit endpoints and is passed on to
	 * the success screen.
	 */
	private String source;

	private static final String PROJECTTYPE = "project";
	private static final String DEBTTYPE = "debt";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// `attachToRoot` is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fra_debt_myproject_right_layout,
				container, false);

		// Casts the host, so this fragment only works inside `DebtMyprojectActivity`, whose fields
		// must be set before the view is created.
		projectType = ((DebtMyprojectActivity) getActivity()).projectType;
		projectId = ((DebtMyprojectActivity) getActivity()).investId;
		source = ((DebtMyprojectActivity) getActivity()).source;

		// This instance's own handler, so SMS replies reach the instance that asked.
		weakHandler = new WeakFragmentHandler(this);

		// Views must be bound first, because `bindEvents` registers listeners on them and starts a
		// request whose reply writes into them.
		bindViews(v);

		bindEvents();

		return v;
	}

	/**
	 * Wires the four clickable views and the amount watcher, then starts the limits request, so
	 * loading begins as soon as the view exists.
	 */
	private void bindEvents() {
		confirmButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		ruleText.setOnClickListener(this);
		smsCodeView.setOnClickListener(this);

		amountInput.addTextChangedListener(amountWatcher);
		loadLimits();
	}

	/**
	 * Fetches the allowed transfer range on a worker thread. The endpoint depends on `source`, a
	 * success reply carries `result_object` and any other reply carries `result_message`, and the
	 * result goes to `detailHandler`.
	 */
	private void loadLimits() {

		// Copied into a final local so the anonymous Runnable can read it.
		final String id = projectId;

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonData = null;
				try {
					if (source.equals(PROJECTTYPE)) {
						jsonData = new JSONObject(
								InvestApi.fetchProjectExchange(id));
					}

					if (source.equals(DEBTTYPE)) {
						jsonData = new JSONObject(
								InvestApi.fetchDebtExchange(id));
					}

					Log.e(tag, jsonData.toString());

					Message message = new Message();

					if (jsonData.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(
								jsonData.getInt("result_code"),
								jsonData.getJSONObject("result_object"));
					} else {
						message.obj = new ApiResponse(
								jsonData.getInt("result_code"),
								jsonData.getString("result_message"));
					}
					// Hands the response to the UI thread, since only that thread may touch the
					// views in `showLimits`.
					detailHandler.sendMessage(message);

				} catch (IOException e) {
					// On a network or parse failure only the loading state is cleared; no message
					// is posted, so the limits stay empty.
					hideLoading();
					e.printStackTrace();
				} catch (JSONException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 获取可转让金额范围
	private Handler detailHandler = new Handler() {
		// Runs on the looper of the thread that built the fragment; a JSONException from a missing
		// key is logged and the panel keeps its old values.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				showLimits((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * STATUS_OK stores and shows the range and the max. Code 1 shows the server message and closes
	 * the activity, because no transfer is possible. Any other code goes to `handleResponse` in
	 * `BaseFragment`.
	 */
	private void showLimits(final ApiResponse result) throws JSONException {
		// 0： 返回成功
		if (result.getCode() == AppUtils.STATUS_OK) {

			// Debt_range 该项目债转范围 debt_min_amount 转让的最低金额
			// Exchange_amount 该项目能够转让的最大金额

			debtRange = result.getData().getString("debt_range");
			exchangeAmount = result.getData().getString(
					"exchange_amount");
			transferableAmountText.setText(exchangeAmount);
			// The max shown to the user is the same string the watcher clamps to, so both always
			// agree.
			maxAmountText = exchangeAmount;
			minAmountText = result.getData().getString(
					"debt_min_amount");
			// The server's range text becomes the input hint, not a value the code parses.
			amountInput.setHint(debtRange);

		} else if (result.getCode() == 1) {
			Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else
			handleResponse(result);
	};

	/**
	 * Loads the confirm details for the amount on a worker thread and posts the result to
	 * `investInfoHandler`.
	 */
	private void loadInvestInfo() {

		final String id = projectId;
		// The field is read on the UI thread before the thread starts, as the text appears after
		// the watcher's formatting.
		final String amountString = amountInput.getText().toString();

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonData = null;
				try {
					jsonData = new JSONObject(
							InvestApi.confirmDebtExchange(id, amountString));
					Log.e(tag, jsonData.toString());

					Message message = new Message();

					if (jsonData.getInt("result_code") == AppUtils.STATUS_OK) {
						message.obj = new ApiResponse(
								jsonData.getInt("result_code"),
								jsonData.getJSONObject("result_object"));
					} else {
						message.obj = new ApiResponse(
								jsonData.getInt("result_code"),
								jsonData.getString("result_message"));
					}
					investInfoHandler.sendMessage(message);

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

	// 获取项目详情
	private Handler investInfoHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				showInvestInfo((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * On STATUS_OK it switches from panel 1 to panel 2 and fills every detail row. The required
	 * keys are read with `getString`, which throws if a key is missing, so a reply without one
	 * stops partway, after the panels have already switched.
	 */
	private void showInvestInfo(final ApiResponse result) throws JSONException {
		// 0： 返回成功
		if (result.getCode() == AppUtils.STATUS_OK) {
			rightPanel1.setVisibility(View.GONE);
			rightPanel2.setVisibility(View.VISIBLE);

			projectName = result.getData().getString(
					"project_name");
			totalAmount = result.getData().getString("amount");
			exchangeAmount = result.getData().getString(
					"exchange_amount");
			originalDebtConvert = result.getData().getString(
					"original_debt_convert");
			originalDebtConvertRate = result.getData().getString(
					"original_debt_convertrate");
			debtConvertRate = result.getData().getString(
					"debt_convertrate");
			debtConvert = result.getData().getString("debt_convert");
			debtIncome = result.getData().getString("debt_income");
			noExchangeAmount = result.getData().getString(
					"no_exchange_amount");
			rate = result.getData().getString("rate");
			remainDuration = result.getData().getString(
					"remain_duration");
			remainInterest = result.getData().getString(
					"remain_interest");
			exchangeFee = result.getData().getString("exchange_fee");
			valueDate = result.getData().getString("value_date");
			exchangeWay = result.getData().getString("exchange_way");
			debtCancelFee = result.getData().getString(
					"debt_cancel_fee");

			// `optString` gives "" when the key is absent; `confirmDebt` then skips the matching
			// dialog or submits with an empty confirm text.
			debtConfirmWarn = result.getData().optString(
					"debt_confirm_warn");
			debtConfirmWarnAgain = result.getData().optString(
					"debt_confirm_warn_again");

			projectNameText.setText(projectName);
			amountText.setText(totalAmount + "元");
			exchangeAmountText.setText(exchangeAmount + "元");

			// Each optional row is shown only when both its amount and its rate are non-empty;
			// otherwise its whole layout is hidden.
			if (StringUtils.isEmpty(originalDebtConvert)
					|| StringUtils.isEmpty(originalDebtConvertRate)) {
				originalHideLayout.setVisibility(View.GONE);
			} else {
				originalDebtConvertText.setText(originalDebtConvert + "元");
				originalDebtConvertRateText.setText(originalDebtConvertRate);
				originalHideLayout.setVisibility(View.VISIBLE);
			}
			if (StringUtils.isEmpty(debtConvert) || StringUtils.isEmpty(debtConvertRate)) {
				convertHideLayout.setVisibility(View.GONE);
			} else {

				debtConvertText.setText(debtConvert + "元");
				debtConvertRateText.setText(debtConvertRate);
				convertHideLayout.setVisibility(View.VISIBLE);
			}
			debtIncomeText.setText(debtIncome + "元");
			noExchangeAmountText.setText(noExchangeAmount + "元");
			rateText.setText(rate);
			remainDurationText.setText(remainDuration);
			remainInterestText.setText(remainInterest + "元");
			exchangeFeeText.setText(exchangeFee);
			valueDateText.setText(valueDate);
			exchangeWayText.setText(exchangeWay);
			debtCancelFeeText.setText(debtCancelFee);

		} else
			handleResponse(result);
	};

	/**
	 * Inner, non-static class, so each tick writes to the `smsCodeView` of the fragment that
	 * created the timer, even though the timer sits in a static field.
	 */
	class CountdownTimer extends CountDownTimerBase {
		public CountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Stops touching views once the fragment has been detached from its activity.
			if (getActivity() == null)
				return;
			if (getActivity().isFinishing()) {
				countdownTimer.cancel();
			} else {
				smsCodeView.setClickable(false);
				// Integer division drops the part of a second: 59999 ms left shows as 59.
				smsCodeView.setText(millisUntilFinished / 1000 + "秒后重新发送");
			}
		}

		/**
		 * Gives the button back its active look and lets it be clicked again after the full
		 * minute.
		 */
		@Override
		public void onFinish() {
			smsCodeView.setBackgroundResource(R.color.blue_common);
			smsCodeView.setText("重新获取");
			smsCodeView.setClickable(true);
		}
	}

	/**
	 * Asks the server to send an SMS code. Every outcome, including network and parse failures,
	 * reaches `startCountdown` through `weakHandler`, so the button always gets a reply to act on.
	 */
	private void requestSmsCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonData = null;
				try {
					jsonData = new JSONObject(InvestApi.sendVerifyMessage());
					Log.e(tag, jsonData.toString());

					Message message = new Message();
					message.obj = new ApiResponse(
							jsonData.getInt("result_code"),
							jsonData.getString("result_message"));
					// Goes through the weak handler, so a reply that arrives late does not
					// hold the fragment in memory.
					weakHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
					// Failures are wrapped as code 1 with a fixed network message, which
					// `startCountdown` routes to `handleResponse` without starting the countdown.
					weakHandler.sendMessage(weakHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
				} catch (IOException e) {
					e.printStackTrace();
					weakHandler.sendMessage(weakHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
				}
			}
		}).start();
	}

	/**
	 * The countdown starts only when the code equals AppUtils.STATUS_OK. Every other code goes to
	 * handleResponse and the button stays active.
	 */
	private void startCountdown(ApiResponse result) {
		if (result.getCode() == AppUtils.STATUS_OK) {
			smsCodeView.setBackgroundResource(R.color.grey);
			// Cancels and replaces the shared timer.
			if (countdownTimer != null)
				countdownTimer.cancel();
			// 60000 ms with a tick every 1000 ms gives about 60 updates of the button label.
			countdownTimer = new CountdownTimer(60000, 1000);
			countdownTimer.start();
		} else {
			handleResponse(result);
		}
	}

	/**
	 * Static, so it holds no hidden reference to the fragment; a message that arrives after the
	 * fragment has been collected is dropped.
	 */
	static class WeakFragmentHandler extends Handler {

		WeakReference<DebtMyprojectRightFragment> reference;

		WeakFragmentHandler(DebtMyprojectRightFragment fragment) {
			reference = new WeakReference<DebtMyprojectRightFragment>(fragment);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DebtMyprojectRightFragment fragment = reference.get();
			if (fragment != null)
				fragment.startCountdown((ApiResponse) msg.obj);
		}

	}

	/**
	 * `inputText` is the text typed in the second confirm dialog, or "" when there is no second
	 * warning. `convert` is the debt value row with its "元" suffix removed.
	 */
	private void submitInvest(final String inputText) {
		final String id = projectId;
		final String convert = debtConvertText.getText().toString().replace("元", "");

		final String sms = smsCodeInput.getText().toString();
		// Repeats the empty-code check from `confirmDebt`, and stops with the same hint dialog
		// instead of sending a request.
		if (StringUtils.isEmpty(sms)) {
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
					getActivity());
			builder.setMessage("请输入您收到的短信验证码！");
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonData = null;
					try {
						if (source.equals(PROJECTTYPE)) {
							jsonData = new JSONObject(InvestApi
									.exchangeProject(id, convert, sms, inputText));
						}

						if (source.equals(DEBTTYPE)) {
							jsonData = new JSONObject(InvestApi.exchangeDebt(
									id, convert, sms, inputText));
						}

						Log.e(tag, jsonData.toString());

						Message message = new Message();
						// `optString` is used because this reply's message may be absent, and the
						// message is later handed to the success screen.
						message.obj = new ApiResponse(
								jsonData.getInt("result_code"),
								jsonData.optString("result_message"));
						submitHandler.sendMessage(message);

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
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			onSubmitSuccess((ApiResponse) msg.obj);
		};
	};

	/**
	 * Receives every submit reply, not only successes. Only STATUS_OK opens `DebtSuccessActivity`,
	 * passing the source under the key "sourse" and the server message under "show", then closes
	 * this screen. Other codes go to `handleResponse`.
	 */
	private void onSubmitSuccess(ApiResponse result) {
		if (result.getCode() == AppUtils.STATUS_OK) {
			Intent intent = new Intent(getActivity(), DebtSuccessActivity.class);
			Bundle b = new Bundle();
			b.putString("sourse", source);
			b.putString("show", result.getMessage());
			intent.putExtras(b);
			startActivity(intent);
			getActivity().finish();
		} else
			handleResponse(result);
	}

	// 转让利率
	private void queryConvertRate(final String id, final String amount) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonData = null;

				try {
					jsonData = new JSONObject(
							InvestApi.fetchDebtExchangeRate(id, amount));
					Log.e(tag, jsonData.toString());

					Message message = new Message();
					message.obj = new ApiResponse(
							jsonData.getInt("result_code"),
							jsonData.getString("result_message"));
					convertRateHandler.sendMessage(message);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private Handler convertRateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				showConvertRate((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	private void showConvertRate(final ApiResponse result) throws JSONException {
		if (result.getCode() == AppUtils.STATUS_OK) {

			// The server message is shown as the rate text as it was sent.
			convertRateText.setText(result.getMessage());
		} else
			handleResponse(result);
	}

	/**
	 * Last text the watcher accepted and wrote. It is restored when input is unparsable or has
	 * more than two decimals, and rate queries are skipped when the field equals it.
	 */
	private String lastAmount = "";

	private TextWatcher amountWatcher = new TextWatcher() {
		// `setText` inside `afterTextChanged` fires the watcher again; this flag makes that nested
		// call return at once.
		private boolean formatting = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Queries the rate only when the text is non-empty, differs from `lastAmount`, and
			// lies within the min and max, both ends included. With min 100 and max 5000, both 100
			// and 5000 query, but 99 does not.
			String amountString = amountInput.getText().toString();

			if (!StringUtils.isEmpty(amountString)
					&& !amountString.equals(lastAmount)
					&& AppUtils.parseDecimal(amountString).compareTo(
							AppUtils.parseDecimal(maxAmountText)) != 1
					&& AppUtils.parseDecimal(minAmountText).compareTo(
							AppUtils.parseDecimal(amountString)) != 1) {
				Log.e("TAG", "onTextChanged--------------->" + amountString);
				queryConvertRate(projectId, amountString);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("TAG", "beforeTextChanged--------------->");
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (formatting)
				return;

			// Separators are removed first so the value can be parsed and formatted again from
			// scratch.
			String amountString = StringUtils.removeCommas(amountInput.getText().toString());

			formatting = true;

			// Clearing the field still goes through setText, which is why formatting is set first.
			if (StringUtils.isEmpty(amountString)) {
				amountInput.setText("");
				Log.e("TAG", "空" + amountString);
				formatting = false;
				return;
			}

			// Unparsable input is replaced by the last accepted text, with the cursor put at its
			// end.
			if (AppUtils.parseDecimal(amountString) == null) {
				Log.e("TAG", "不是正常数字" + amountString);
				amountInput.setText(lastAmount);
				amountInput.setSelection(lastAmount.length());
				formatting = false;
				return;
			}

			// An amount above the maximum is clamped to maxAmountText as the server sent it. The
			// nested watcher call returns because formatting is still true, so the clamped text is not
			// reformatted and lastAmount keeps its old value.
			if (AppUtils.parseDecimal(amountString).compareTo(
					AppUtils.parseDecimal(maxAmountText)) == 1) {
				amountInput.setText(maxAmountText);
				amountInput.setSelection(maxAmountText.length());
				formatting = false;
				return;
			}

			// Below the minimum the rate shows a dash, but formatting still goes on so the user
			// can keep typing.
			if (AppUtils.parseDecimal(minAmountText).compareTo(
					AppUtils.parseDecimal(amountString)) == 1) {
				convertRateText.setText("——");
			}

			// Four cases: no dot formats the whole number, and a trailing dot is kept after the
			// formatted integer. More than two decimals reverts to `lastAmount`, so "12.345" is
			// refused. Otherwise the integer part is formatted and up to two decimals are kept, so
			// "12345.6" becomes the formatted "12345" plus ".6".
			int length = amountString.length();
			int index = amountString.indexOf('.');
			String resultText = "";
			if (index == -1) {
				resultText = AppUtils.formatThousands(amountString);
			} else if (index == length - 1) {
				resultText = AppUtils.formatThousands(amountString.replace(".",
						""))
						+ ".";
			} else if (amountString.substring(index + 1, length).length() > 2) {
				resultText = lastAmount;
			} else {
				resultText = AppUtils.formatThousands(amountString
						.substring(0, index))
						+ "."
						+ amountString.substring(index + 1, length);
			}

			amountInput.setText(resultText);
			// Moves the cursor to the end, since `setText` would otherwise reset it.
			amountInput.setSelection(resultText.length());

			lastAmount = resultText;

			formatting = false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fra_debt_myproject_mext_tvbtn: // 下一步
			loadInvestInfo();
			break;

		case R.id.fra_debt_myproject_tvbtn: // 确认债转让
			
			// A repeat click that `StringUtils.isFastClick` reports returns early, so one tap
			// cannot open two confirm chains.
			if ( StringUtils.isFastClick(9) ) {
				  return;
				 }
			confirmDebt();
			break;

		case R.id.fra_debt_myproject_sms_code_tv: // 获取短信验证码
			requestSmsCode();
			break;

		case R.id.fra_debt_myproject_rule: // 转让规则
			// Opens `AboutEvvolinActivity` with `index` 2 in its extras.
			Intent intent = new Intent(getActivity(), AboutEvvolinActivity.class);
			Bundle b = new Bundle();
			b.putInt("index", 2);
			intent.putExtras(b);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Without an SMS code it shows only a hint. Otherwise it shows `debtConfirmWarn` as HTML.
	 * Confirming either submits at once, when there is no second warning, or opens
	 * `showConfirmDialog`.
	 */
	private void confirmDebt() {
		// The second warning is captured when the dialog opens, and that captured value decides
		// the branch when the user confirms.
		final String warn = debtConfirmWarnAgain;

		String sms = smsCodeInput.getText().toString();
		if (StringUtils.isEmpty(sms)) {
			OneButtonDialog.Builder builder = new OneButtonDialog.Builder(
					getActivity());
			builder.setMessage("请输入您收到的短信验证码！");
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			WebDialog.Builder builder = new WebDialog.Builder(getActivity());
			builder.setHtmlContent(debtConfirmWarn);
			builder.setTitle("温馨提示");
			builder.setPositiveButton("再次确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (StringUtils.isEmpty(warn)) {
						submitInvest("");
					} else {
						showConfirmDialog();
					}
				}
			});

			builder.setNegativeButton("取消出让", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Shows the second warning in an input dialog; the typed text is sent as `inputText` with the
	 * submit.
	 */
	private void showConfirmDialog() {
		final EditDialog.Builder builder = new EditDialog.Builder(
				getActivity());
		builder.setMessage(debtConfirmWarnAgain);
		builder.setTitle("温馨提示");
		builder.setPositiveButton("再次确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				submitInvest(builder.getText());
			}
		});

		builder.setNegativeButton("取消出让", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onDestroy() {
		// The timer is static, so destroying this instance stops and clears the countdown for any
		// instance that shares it.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Looks up every view by ID in the inflated layout; this must run before any listener or reply
	 * handler uses the fields.
	 */
	private void bindViews(View v) {

		rightPanel1 = (LinearLayout) v
				.findViewById(R.id.fra_debt_myproject_right1); // 右侧1
		transferableAmountText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_mext_amount); // 转让金额
		convertRateText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_mext_convertrate); // 转让利率
		amountInput = (EditText) v
				.findViewById(R.id.fra_debt_myproject_mext_amount_et); // 转让金额 输入框
		nextButton = (TextView) v.findViewById(R.id.fra_debt_myproject_mext_tvbtn);

		rightPanel2 = (LinearLayout) v
				.findViewById(R.id.fra_debt_myproject_right2); // 右侧2
		projectNameText = (TextView) v.findViewById(R.id.fra_debt_myproject_name);
		amountText = (TextView) v.findViewById(R.id.fra_debt_myproject_amount);
		exchangeAmountText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_exchange_amount);
		originalDebtConvertText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_original_debt_convert);
		originalDebtConvertRateText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_original_debt_convertrate);
		debtConvertText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_debt_convert);
		debtConvertRateText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_debt_convertrate);
		debtIncomeText = (TextView) v.findViewById(R.id.fra_debt_myproject_debt_income);
		noExchangeAmountText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_no_exchange_amount);
		rateText = (TextView) v.findViewById(R.id.fra_debt_myproject_rate);
		remainDurationText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_remain_duration);
		remainInterestText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_remain_interest);
		exchangeWayText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_exchange_way);
		valueDateText = (TextView) v.findViewById(R.id.fra_debt_myproject_value_date);
		exchangeFeeText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_exchange_fee);
		debtCancelFeeText = (TextView) v
				.findViewById(R.id.fra_debt_myproject_debt_cancel_fee);
		ruleText = (TextView) v.findViewById(R.id.fra_debt_myproject_rule);

		originalHideLayout = (LinearLayout) v
				.findViewById(R.id.fra_debt_myproject_original_hide);
		convertHideLayout = (LinearLayout) v
				.findViewById(R.id.fra_debt_myproject_convert_hide);
		remainInterestLayout = (LinearLayout) v
				.findViewById(R.id.fra_debt_myproject_remain_interest_ll);

		confirmButton = (TextView) v.findViewById(R.id.fra_debt_myproject_tvbtn);
		smsCodeView = (TextView) v.findViewById(R.id.fra_debt_myproject_sms_code_tv);
		smsCodeInput = (EditText) v.findViewById(R.id.fra_debt_myproject_sms_code);
	}

}
