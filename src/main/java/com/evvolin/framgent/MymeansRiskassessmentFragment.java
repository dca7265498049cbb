/*
 * Shows the user's risk-assessment result inside MyMeansActivity and lets them submit it or start
 * a new assessment. onCreateView binds the views and starts loadRiskQuestion, which fetches the
 * risk info on a worker thread and posts the parsed ApiResponse to the static handler_. That
 * handler runs showRiskInfo, which fills the answered questions, risk traits, quota and
 * authorization row, then calls showOrHideSubmitButton. The score and type pass through fields on
 * the host MyMeansActivity, so the host must be that class. The submit button runs sendAnswer,
 * whose reply reaches submitHandler, which closes the host activity.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.XwAuthorizationActivity;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ListViewForScrollView;
import com.evvolin.view.ReScrollView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资金 - 风险测评
 */
public class MymeansRiskassessmentFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Scroll container whose scroll callback hides and shows the submit button while the
	 * assessment has not been taken.
	 */
	private ReScrollView sv;
	private TextView risk_scores, risk_type;
	private ListViewForScrollView lv;
	private TextView submitButton, risk_again;
	private TextView tv_source_title, tv_source_info;// 信息来源
	private ImageView iv;// 风险特征

	/**
	 * Risk-trait text slots; which ones get filled depends on whether the reply carries a risk
	 * image, and in the layout without an image risk8 and risk9 receive the risk3 and risk4
	 * values.
	 */
	private TextView risk1, risk2, risk3, risk4, risk5, risk6, risk7, risk8,
			risk9;
	/**
	 * risk_l1 is shown when the reply has no risk image and risk_l2 when it has one; showRiskInfo
	 * makes exactly one of them visible.
	 */
	private LinearLayout risk_l1, risk_l2;

	private TextView auth_quota;
	private LinearLayout auth_status;
	/**
	 * Copied from each reply in showRiskInfo: auth_status 0 hides the authorization row, and
	 * risk_status 0 keeps the submit button on screen.
	 */
	private int auth_status_num, risk_status_int;
	/**
	 * Quota strings stored from each reply; only auth_quota_str is put on screen in this class.
	 */
	private String invest_quota_str, project_quota_str, remaining_quota_str,
			auth_quota_str;// 授权额度信息

	private RiskQuestionAdapter riskAdapter;
	private RiskQuestion question;
	private ArrayList<RiskQuestion> questionList;

	private String LOG_TAG = "MymeansRiskassessmentFragment";
	/**
	 * True while the submit button is showing, so each scroll direction toggles the button and
	 * starts its animation only once until the direction changes.
	 */
	private Boolean needScroll = true;// 上拉能否触发悬浮按钮

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fra_mymeans_riskassessment_layout,
				container, false);
		// Assigned before loadRiskQuestion starts its worker, because the worker posts through
		// this static field; a later onCreateView replaces it, so replies then reach the newest
		// fragment.
		handler_ = new Handler_(this);
		findView(v);
		loadRiskQuestion();
		return v;
	}

	// 获取风险详细信息
	private void loadRiskQuestion() {
		// The network call runs off the main thread; the reply becomes an ApiResponse holding
		// result_object on success or result_message otherwise, and goes to handler_ so that views
		// are only touched in handleMessage.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(
							AccountApi.getRiskInfo());
					Log.e(LOG_TAG, jsonObject.toString());
					Message msg = new Message();
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"),
								jsonObject.getJSONObject("result_object"));
					} else {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));
					}
					MymeansRiskassessmentFragment.handler_.sendMessage(msg);
				} catch (IOException e) {
					// On an IO or JSON error no message is posted, so the screen keeps whatever
					// the previous load showed.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 处理风险详细信息
	private void showRiskInfo(ApiResponse response)
			throws JSONException {
		// The score and type text are parked on the activity fields; showOrHideSubmitButton reads
		// them back into risk_scores and risk_type, and sendAnswer submits that displayed text.
		if (response.getCode() == AppUtils.STATUS_OK) {// 成功
			((MyMeansActivity) getActivity()).riskScores = response.getData()
					.getString("risk_scores");
			((MyMeansActivity) getActivity()).riskType = response
					.getData().getString("risk_type");

			// ========回显题目答案========
			if (response.getData().getJSONArray("risk_questions").length() != 0) {
				// The question list is rebuilt from scratch on each successful reply; when
				// risk_questions is empty this branch is skipped and the list view keeps its
				// earlier adapter.
				questionList = new ArrayList<RiskQuestion>();
				for (int i = 0; i < response.getData()
						.getJSONArray("risk_questions").length(); i++) {
					question = new RiskQuestion();
					question.setTitle(response.getData()
							.getJSONArray("risk_questions")
							.getJSONObject(i).getString("question_title"));
					question.setInfo(response.getData()
							.getJSONArray("risk_questions")
							.getJSONObject(i).getString("question_info"));
					question.setAnswer(response.getData()
							.getJSONArray("risk_questions")
							.getJSONObject(i).getString("question_answer"));
					// answer_num is the 1-based index of the chosen option, which getView uses to
					// colour one of options A to E.
					question.setAnswerNum(response.getData()
							.getJSONArray("risk_questions")
							.getJSONObject(i).getInt("answer_num"));
					questionList.add(question);
				}
				riskAdapter = new RiskQuestionAdapter(getActivity(), questionList);
				lv.setAdapter(riskAdapter);
				AppUtils.setListViewHeightByWidth(lv);
				tv_source_title.setText(response.getData().getString(
						"risk_source_title"));
				tv_source_info.setText(response.getData().getString(
						"risk_source_info"));
				// 跳转信息来源页面
				final String URL = response.getData().getString(
						"risk_source_title");
				// Tapping the source text opens XwAuthorizationActivity with URL passed under the
				// url key.
				tv_source_info.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								XwAuthorizationActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", URL);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				tv_source_title.setVisibility(View.VISIBLE);
				tv_source_info.setVisibility(View.VISIBLE);
			} else {
				tv_source_title.setVisibility(View.GONE);
				tv_source_info.setVisibility(View.GONE);
			}

			// 风险特征显示
			risk_status_int = response.getData().getInt("risk_status");
			// These org.json getters throw JSONException when a key is missing, which aborts the
			// rest of showRiskInfo; Handler_ only prints that exception, so the remaining views
			// keep their old state.
			invest_quota_str = response.getData().getString("invest_quota");
			project_quota_str = response.getData().getString("project_quota");
			remaining_quota_str = response.getData().getString("remain_quota");
			// 风险测评授权
			auth_quota_str = response.getData().getString("auth_quota");
			auth_status_num = response.getData().getInt("auth_status");
			// 显示授权额度
			auth_quota.setText(auth_quota_str);

			// An empty risk_image selects the text-only layout risk_l1; otherwise risk_l2 is shown
			// and Picasso loads the image URL into iv asynchronously.
			if (StringUtils.isEmpty(response.getData().getString("risk_image"))) {// 不存在
				risk_l1.setVisibility(View.VISIBLE);
				risk_l2.setVisibility(View.GONE);
				iv.setVisibility(View.GONE);

				// 风险特征显示
				risk1.setText(response.getData().getString("risk1"));
				risk2.setText(response.getData().getString("risk2"));
				risk8.setText(response.getData().getString("risk3"));
				risk9.setText(response.getData().getString("risk4"));
				risk5.setText(response.getData().getString("risk5"));
				risk6.setText(response.getData().getString("risk6"));
				risk7.setText(response.getData().getString("risk7"));
			} else {
				risk_l1.setVisibility(View.GONE);
				risk_l2.setVisibility(View.VISIBLE);

				// 风险特征显示
				risk1.setText(response.getData().getString("risk1"));
				risk2.setText(response.getData().getString("risk2"));
				risk3.setText(response.getData().getString("risk3"));
				risk4.setText(response.getData().getString("risk4"));
				risk5.setText(response.getData().getString("risk5"));
				risk6.setText(response.getData().getString("risk6"));
				risk7.setText(response.getData().getString("risk7"));

				iv.setVisibility(View.VISIBLE);
				Picasso.with(getActivity()).load(response.getData().getString("risk_image"))
						.into(iv);
			}

			// auth_status 0 hides the authorization entry; any other value shows it and makes it
			// open XwAuthorizationActivity with no extras.
			if (auth_status_num == 0) {
				auth_status.setVisibility(View.GONE);
			} else {
				auth_status.setVisibility(View.VISIBLE);
				auth_status.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								XwAuthorizationActivity.class);
						startActivity(intent);
					}
				});
			}

			((MyMeansActivity) getActivity()).isAgreed = false;
			// Must come after the assignments above, since it reads risk_status_int and the
			// activity's riskScores and riskType.
			showOrHideSubmitButton();
		} else {// 测评错误
			// Non-success codes go to handleResponse, and none of the views above are updated.
			handleResponse(response);
		}
	}

	private void findView(View v) {
		sv = (ReScrollView) v.findViewById(R.id.fra_mymeans_riskassessment_sv);
		risk_scores = (TextView) v
				.findViewById(R.id.fra_mymeans_riskassessment_risk_scores);
		risk_type = (TextView) v
				.findViewById(R.id.fra_mymeans_riskassessment_risk_type);
		submitButton = (TextView) v.findViewById(R.id.fra_mymeans_riskassessment_tvbtn);
		risk_again = (TextView) v
				.findViewById(R.id.fra_mymeans_riskassessment_risk_again);
		auth_quota = (TextView) v
				.findViewById(R.id.fra_mymeans_riskassessment_auth_quota);
		auth_status = (LinearLayout) v
				.findViewById(R.id.fra_mymeans_riskassessment_auth_status);
		lv = (ListViewForScrollView) v
				.findViewById(R.id.fra_mymeans_riskassessment_risk_lv);
		tv_source_title = (TextView) v
				.findViewById(R.id.fra_mymeans_riskassessment_source_title);
		tv_source_info = (TextView) v
				.findViewById(R.id.fra_mymeans_riskassessment_source_info);

		// 风险特征
		risk1 = (TextView) v.findViewById(R.id.risk1);
		risk2 = (TextView) v.findViewById(R.id.risk2);
		risk3 = (TextView) v.findViewById(R.id.risk3);
		risk4 = (TextView) v.findViewById(R.id.risk4);
		risk5 = (TextView) v.findViewById(R.id.risk5);
		risk6 = (TextView) v.findViewById(R.id.risk6);
		risk7 = (TextView) v.findViewById(R.id.risk7);
		risk8 = (TextView) v.findViewById(R.id.risk8);
		risk9 = (TextView) v.findViewById(R.id.risk9);

		iv = (ImageView) v.findViewById(R.id.risk_image);
		risk_l1 = (LinearLayout) v.findViewById(R.id.riskl1);
		risk_l2 = (LinearLayout) v.findViewById(R.id.riskl2);
	}

	// 处理按钮显示时间
	private void showOrHideSubmitButton() {
		if (risk_status_int == 0) {// 未测评
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setOnClickListener(this);
			sv.setScrollViewListener(new ReScrollView.OnScrollChangedListener() {
				@Override
				public void onScrollChanged(ReScrollView scrollView, int x,
						int y, int oldX, int oldY) {
					// gap is positive when the content moves up. Example: oldY 100 and y 130 give
					// gap 30, so the button hides and needScroll turns false; then oldY 130 and y
					// 120 give gap -10 and the button returns. Requiring y and oldY above 0 keeps
					// the top edge from hiding it.
					int gap = y - oldY;
					if (gap >= 0 && needScroll && y > 0 && oldY > 0) {// 上划
						submitButton.setVisibility(View.GONE);
						Log.e("oldY+newY", oldY + " " + y);
						needScroll = false;
						// 开启动画
						Animation animation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.bottom_btn_animation);
						submitButton.setAnimation(animation);
					} else if (gap < 0 && !needScroll) {// 下划
						submitButton.setVisibility(View.VISIBLE);
						needScroll = true;
						// 开启动画
						Animation animation = AnimationUtils.loadAnimation(
								getActivity(),
								R.anim.bottom_btn_show_anmation);
						submitButton.setAnimation(animation);
					}
				}
			});
		} else {// 已测评
			submitButton.setVisibility(View.GONE);
		}
		// The retake link is wired in both branches, so it works whatever the assessment status.
		risk_again.setOnClickListener(this);
		// Copies the values parked on the host activity by showRiskInfo into the visible score and
		// type fields.
		risk_scores.setText(((MyMeansActivity) getActivity()).riskScores);
		risk_type.setText(((MyMeansActivity) getActivity()).riskType);
	}

	// 提交答案
	private void sendAnswer() {
		// On a worker thread; on success the ApiResponse carries only the code, otherwise the code
		// and result_message, and either goes to submitHandler. An IO or JSON error posts nothing,
		// so the screen stays open.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads the text currently shown in risk_scores and risk_type, as filled by
					// showOrHideSubmitButton.
					JSONObject jsonObject = new JSONObject(
							AccountApi.submitRiskTesting(
									risk_scores.getText().toString(), risk_type
											.getText().toString()));
					Log.e(LOG_TAG, jsonObject.toString());
					Message msg = new Message();
					if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"));
					} else {
						msg.obj = new ApiResponse(
								jsonObject.getInt("result_code"),
								jsonObject.getString("result_message"));
					}
					submitHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// finishHost closes the host activity for every reply that arrives, whatever its
			// result code.
			finishHost((ApiResponse) msg.obj);
		}
	};

	// 退出
	private void finishHost(ApiResponse response) {
		// Skips the call when the fragment is already detached and getActivity returns null.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The fragment listens for both the submit button and the retake link, set in
		// showOrHideSubmitButton; the view id tells them apart.
		switch (v.getId()) {
		case R.id.fra_mymeans_riskassessment_tvbtn:
			sendAnswer();
			break;
		case R.id.fra_mymeans_riskassessment_risk_again:// 重新测评
			Intent intent = new Intent(getActivity(),
					MymeansRiskassessmentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFirstTime", false);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Static so the handler class holds no implicit fragment reference; the worker in
	 * loadRiskQuestion reads it when it sends.
	 */
	private static Handler_ handler_;

	/**
	 * Holds the fragment weakly so a pending reply cannot keep it alive; a message is dropped once
	 * the fragment is collected or detached, and a JSONException from showRiskInfo is only
	 * printed.
	 */
	static class Handler_ extends Handler {
		WeakReference<MymeansRiskassessmentFragment> fragmentRef;

		Handler_(MymeansRiskassessmentFragment fragment) {
			fragmentRef = new WeakReference<MymeansRiskassessmentFragment>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MymeansRiskassessmentFragment fragment = fragmentRef.get();
			if (fragment == null
					|| fragment.getActivity() == null) {
				return;
			}
			try {
				fragment
						.showRiskInfo((ApiResponse) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches on each resume; with the call in onCreateView the first display starts two
		// requests, and each successful reply rebuilds the views.
		loadRiskQuestion();
	}

	// 风险测评部分
	class RiskQuestionAdapter extends BaseAdapter {
		private Context context;
		private List<RiskQuestion> list;
		private LayoutInflater inflater;
		/**
		 * Shared across getView calls and reassigned on each one, so it only points at the row
		 * currently being bound.
		 */
		ViewHolder holder = null;

		public RiskQuestionAdapter(Context context, List<RiskQuestion> list) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View v, ViewGroup vg) {
			// A new row inflates item_error_risk_layout and caches its seven text views in a
			// ViewHolder tag; a recycled row reuses them.
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.item_error_risk_layout, null);
				holder.infoView = (TextView) v
						.findViewById(R.id.item_error_risk_question_info);
				holder.titleView = (TextView) v
						.findViewById(R.id.item_error_risk_question_title);
				holder.answerAView = (TextView) v
						.findViewById(R.id.item_error_risk_answer_a);
				holder.answerBView = (TextView) v
						.findViewById(R.id.item_error_risk_answer_b);
				holder.answerCView = (TextView) v
						.findViewById(R.id.item_error_risk_answer_c);
				holder.answerDView = (TextView) v
						.findViewById(R.id.item_error_risk_answer_d);
				holder.answerEView = (TextView) v
						.findViewById(R.id.item_error_risk_answer_e);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// 题目标题
			holder.infoView.setText(list.get(i).getInfo());
			holder.titleView.setText(list.get(i).getTitle());
			// All five options are reset to the shadow colour first, because a recycled row still
			// carries the red of the question it showed before.
			holder.answerAView.setTextColor(AppUtils.COLOR_SHADOW);// A
			holder.answerBView.setTextColor(AppUtils.COLOR_SHADOW);
			holder.answerCView.setTextColor(AppUtils.COLOR_SHADOW);
			holder.answerDView.setTextColor(AppUtils.COLOR_SHADOW);
			holder.answerEView.setTextColor(AppUtils.COLOR_SHADOW);
			// answerNum 1 to 5 turns option A to E red; any other value leaves every option in the
			// shadow colour.
			switch (list.get(i).getAnswerNum()) {
			case 1:
				holder.answerAView.setTextColor(AppUtils.COLOR_RED);
				break;
			case 2:
				holder.answerBView.setTextColor(AppUtils.COLOR_RED);
				break;
			case 3:
				holder.answerCView.setTextColor(AppUtils.COLOR_RED);
				break;
			case 4:
				holder.answerDView.setTextColor(AppUtils.COLOR_RED);
				break;
			case 5:
				holder.answerEView.setTextColor(AppUtils.COLOR_RED);
				break;
			default:
				break;
			}
			// The pipe is escaped because split takes a regex. Example: "Low|Mid|High|Top" gives 4
			// parts, so E is hidden and A to D get the texts; 5 parts also show E. Any other count
			// leaves the texts and E's visibility as the recycled row had them.
			String[] answer = list.get(i).getAnswer().split("\\|");
			ArrayList<String> answerList = new ArrayList<>();
			for (int j = 0; j < answer.length; j++) {
				answerList.add(answer[j]);
			}
			switch (answer.length) {
			case 4:
				holder.answerEView.setVisibility(View.GONE);
				holder.answerAView.setText(answerList.get(0));
				holder.answerBView.setText(answerList.get(1));
				holder.answerCView.setText(answerList.get(2));
				holder.answerDView.setText(answerList.get(3));
				break;
			case 5:
				holder.answerEView.setVisibility(View.VISIBLE);
				holder.answerAView.setText(answerList.get(0));
				holder.answerBView.setText(answerList.get(1));
				holder.answerCView.setText(answerList.get(2));
				holder.answerDView.setText(answerList.get(3));
				holder.answerEView.setText(answerList.get(4));
				break;
			default:
				break;
			}
			return v;
		}

		public final class ViewHolder {
			public TextView infoView, titleView, answerAView, answerBView, answerCView, answerDView, answerEView;
		}
	}

	/**
	 * Holder for one answered question filled in showRiskInfo: answer is the pipe-separated option
	 * text and answerNum the 1-based chosen option.
	 */
	class RiskQuestion {
		private String title;
		private String info;
		private String answer;
		private int answerNum;

		public String getInfo() {
			return info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAnswer() {
			return answer;
		}

		public void setAnswer(String answer) {
			this.answer = answer;
		}

		public int getAnswerNum() {
			return answerNum;
		}

		public void setAnswerNum(int answerNum) {
			this.answerNum = answerNum;
		}
	}
}
