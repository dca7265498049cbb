/*
 * Shows a risk-assessment questionnaire that is fetched from the server, records one lettered
 * choice per question, and submits the choices. requestQuestions and submitAnswers each run a
 * network call on a worker thread and pass an ApiResponse to a Handler, so list parsing, adapter
 * setup and navigation happen back on the main thread. The questions list and the adapter's
 * answers array both hold the state for a question and are updated together by the radio listener.
 * Some questions carry a flag that, on a choice other than the letter at the end of the analysis
 * text, pops up a dialog showing that analysis and the remark option.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be launched with an intent whose extras bundle exists, because onCreate reads isFirstTime
 * from it directly.
 */
public class MymeansRiskassessmentActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = "MymeansRiskassessmentActivity";
    private TextView submitButton;
    private ListView listView;
    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    /**
     * Filled in onQuestionsLoaded and read by the adapter and its listeners; it stays null until
     * the first successful load.
     */
    private ArrayList<RadioCheck> questions;
    /**
     * Only a loop variable for onQuestionsLoaded, reassigned once per parsed question.
     */
    private RadioCheck currentQuestion;
    private QuestionAdapter answerAdapter;
    /**
     * Chooses the submit outcome: true opens MyMeansActivity, false only closes this screen; a
     * missing extra reads as false.
     */
    private Boolean isFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must exist before the title bar and listeners are wired, and
        // setListeners also starts the question request.
        super.onCreate(savedInstanceState);
        isFirstTime = getIntent().getExtras().getBoolean("isFirstTime");
        initViews();
        initTitleBar();
        setListeners();
    }

    private void initViews() {
        setContentView(R.layout.act_mymeans_riskassessment_layout);
        // The check runs once, before the list is built; its outcome is not used here.
        checkNetwork();
        listView = (ListView) findViewById(R.id.act_mymeans_riskassessment_lv);
        View headerView = View.inflate(this, R.layout.item_act_mymeans_riskassessment_headviewlayout, null);
        // Header and footer are added before any adapter is set, and the ListView keeps them out
        // of the adapter positions, so position 0 in getView is the first question.
        listView.addHeaderView(headerView);
        View footerView = View.inflate(this, R.layout.item_act_mymeans_riskassessment_footerviewlayout, null);
        listView.addFooterView(footerView);
        // The submit button lives in the footer, so it is looked up on footerView rather than on
        // the activity layout.
        submitButton = (TextView) footerView.findViewById(R.id.act_mymeans_riskassessment_tvbtn);
    }

    private void setListeners() {
        submitButton.setOnClickListener(this);
        // Called only after initViews, so listView exists by the time loadHandler sets the
        // adapter.
        requestQuestions();
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler delivers to the
     * main looper and onQuestionsLoaded can touch views.
     */
    private Handler loadHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                onQuestionsLoaded((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void requestQuestions() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs off the main thread, since Android forbids network calls on it.
                    JSONObject object = new JSONObject(AccountApi.getRiskTesting());
                    Log.e(logTag, object.toString());
                    Message message = new Message();
                    // getInt and getJSONArray throw JSONException on a missing key; the catch
                    // below then drops the whole response and no message is sent, so the list
                    // stays empty.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        ApiResponse response = new ApiResponse(object.getInt("result_code"), object.getJSONArray("result_list"),
                                object.getInt("result_page_count"));
                        message.obj = response;
                    } else {
                        ApiResponse response = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                        message.obj = response;
                    }
                    loadHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds one RadioCheck per question object from the server array, then replaces the adapter
     * so getView reads the new list.
     */
    private void onQuestionsLoaded(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            questions = new ArrayList<RadioCheck>();
            for (int i = 0; i < response.getList().length(); i++) {
                currentQuestion = new RadioCheck();
                currentQuestion.setContent(response.getList().getJSONObject(i).getString("problem"));
                // 解析后台返回的answer（以|分隔），每一个对应一个选项
                String[] optionTexts = response.getList().getJSONObject(i).getString("answer").split("\\|");
                ArrayList<String> items = new ArrayList<String>();
                for (int j = 0; j < optionTexts.length; j++) {
                    items.add(optionTexts[j]);
                }
                currentQuestion.setOptions(items);// 设置选项
                currentQuestion.setAnalysis(response.getList().getJSONObject(i).getString("answer_desc"));// 设置解析
                currentQuestion.setAnswerFlag(response.getList().getJSONObject(i).getInt("answer_flag"));// 设置Flag
                // Flag不为0时，按解析末尾的字母（A、B、C、D、E）把对应的选项设置为备注remark
                if (currentQuestion.getAnswerFlag() != 0) {
                    if (currentQuestion.getAnalysis().substring(currentQuestion.getAnalysis().length() - 1).equals("A")) {
                        currentQuestion.setRemark(currentQuestion.getOptions().get(0));// 设置备注
                    } else if (currentQuestion.getAnalysis().substring(currentQuestion.getAnalysis().length() - 1).equals("B")) {
                        currentQuestion.setRemark(currentQuestion.getOptions().get(1));
                    } else if (currentQuestion.getAnalysis().substring(currentQuestion.getAnalysis().length() - 1).equals("C")) {
                        currentQuestion.setRemark(currentQuestion.getOptions().get(2));
                    } else if (currentQuestion.getAnalysis().substring(currentQuestion.getAnalysis().length() - 1).equals("D")) {
                        currentQuestion.setRemark(currentQuestion.getOptions().get(3));
                    } else if (currentQuestion.getAnalysis().substring(currentQuestion.getAnalysis().length() - 1).equals("E")) {
                        currentQuestion.setRemark(currentQuestion.getOptions().get(4));
                    }
                }
                questions.add(currentQuestion);
            }
            // A fresh adapter also resets its answers array, so choices from an earlier load are
            // not kept.
            answerAdapter = new QuestionAdapter();
            listView.setAdapter(answerAdapter);
        } else {
            // A non-OK code skips the list, so the adapter is not created here.
            handleResponse(response);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_mymeans_riskassessment_tvbtn:
                submitAnswers();// 提交信息
                break;
        }
    }

    /**
     * Checks every slot of the adapter's array for 0 and stops with a toast on the first
     * unanswered one; otherwise sends the array to the server on a worker thread.
     */
    private void submitAnswers() {
        int[] answers = answerAdapter.getAnswers();
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] == 0) {
                Toast.makeText(this, "请把题做完！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // answers is captured by the anonymous Runnable, which Java allows only
                    // because the local is never reassigned.
                    JSONObject object = new JSONObject(AccountApi.submitRiskInfo(answers));
                    Log.e(logTag, object.toString());
                    Message message = new Message();
                    // Unlike the load path, optInt and optJSONObject return 0 or null on missing
                    // keys instead of throwing, so a reply without result_code simply fails the OK
                    // check.
                    if (object.optInt("result_code") == AppUtils.STATUS_OK) {
                        ApiResponse response = new ApiResponse(object.optInt("result_code"), object.optJSONObject("result_object"));
                        message.obj = response;
                    } else {
                        ApiResponse response = new ApiResponse(object.optInt("result_code"), object.optString("result_message"));
                        message.obj = response;
                    }
                    submitHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same main-thread pattern as loadHandler, delivering the submit result to onSubmitResult.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                onSubmitResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void onSubmitResult(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // isFirstTime is a Boolean and is unboxed here; on a first run the next screen opens
            // with index 2 before this one closes.
            if (isFirstTime) {
                Intent intent = new Intent(this, MyMeansActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        } else {
            handleResponse(response);
        }
    }

    /**
     * risk assessment list adapter
     */
    class QuestionAdapter extends BaseAdapter {

        /**
         * The array has a fixed 20 slots indexed by list position; a position of 20 or more would
         * throw ArrayIndexOutOfBoundsException when a choice is stored.
         */
        public QuestionAdapter() {
            answers = new int[20];
        }

        /**
         * Holds the value chosen for each question position, mirrored in RadioCheck.answer; slots
         * start at 0 until a choice writes a RadioCheck.levels value.
         */
        public int[] answers;

        public int[] getAnswers() {
            return answers;
        }

        @Override
        public int getCount() {
            // questions must be set before the adapter is attached, which onQuestionsLoaded
            // ensures.
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            final RadioCheck item = questions.get(position);
            View view = View.inflate(getApplicationContext(), R.layout.item_act_mymeans_riskassessment_layout, null);
            holder.questionText = (TextView) view.findViewById(R.id.item_act_mymeans_riskassessment_question);
            holder.optionGroup = (RadioGroup) view.findViewById(R.id.radio_group);
            holder.optionA = (RadioButton) view.findViewById(R.id.item_act_mymeans_riskassessment_answer_a);
            holder.optionB = (RadioButton) view.findViewById(R.id.item_act_mymeans_riskassessment_answer_b);
            holder.optionC = (RadioButton) view.findViewById(R.id.item_act_mymeans_riskassessment_answer_c);
            holder.optionD = (RadioButton) view.findViewById(R.id.item_act_mymeans_riskassessment_answer_d);
            holder.optionE = (RadioButton) view.findViewById(R.id.item_act_mymeans_riskassessment_answer_e);
            // 每道题目的显示
            holder.questionText.setText(position + 1 + "、" + questions.get(position).getContent());// 显示题号以及问题内容
            // A B C D选项显示
            holder.optionA.setText(item.getOptions().get(0));
            holder.optionB.setText(item.getOptions().get(1));
            holder.optionC.setText(item.getOptions().get(2));
            holder.optionD.setText(item.getOptions().get(3));
            // The listener reads the position back from this tag to find its RadioCheck.
            holder.optionGroup.setTag(position);// 把item的position存放到RadioGroup中！
            // Exactly four options hides E; five fills it; more than five are ignored.
            if (questions.get(position).getOptions().size() == 4) {
                holder.optionE.setVisibility(View.GONE);// 如果只有ABCD四个选项的话，设置E选项不显示
            } else {
                holder.optionE.setText(item.getOptions().get(4));
            }
            // 设置每个item的选项！,然后记录选择的每个item的选项！
            if (RadioCheck.levels[0] == item.getAnswer()) {
                holder.optionGroup.check(holder.optionA.getId());
            } else if (RadioCheck.levels[1] == item.getAnswer()) {
                holder.optionGroup.check(holder.optionB.getId());
            } else if (RadioCheck.levels[2] == item.getAnswer()) {
                holder.optionGroup.check(holder.optionC.getId());
            } else if (RadioCheck.levels[3] == item.getAnswer()) {
                holder.optionGroup.check(holder.optionD.getId());
            } else if (RadioCheck.levels[4] == item.getAnswer()) {
                holder.optionGroup.check(holder.optionE.getId());
            } else {
                holder.optionGroup.clearCheck();
            }
            // Kept so the listener can confirm the callback comes from this row's own group.
            final RadioGroup optionGroupRef = holder.optionGroup;

            // 点击每一个选项时，都把选项值保存在answers数组中
            holder.optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioCheck item = questions.get((Integer) group.getTag());
                    if (group == optionGroupRef) {
                        switch (checkedId) {
                            // The ids are compared in a switch, so they must be constant values.
                            case R.id.item_act_mymeans_riskassessment_answer_a:
                                item.setAnswer(RadioCheck.levels[0]);
                                answers[position] = RadioCheck.levels[0];// 把选项values记录在数组中！
                                // 所选字母与解析末尾字母不同时弹出提示
                                if (questions.get(position).getAnswerFlag() == 1)
                                    if (!questions.get(position).getAnalysis().substring(questions.get(position).getAnalysis().length() - 1)
                                            .equals("A")) {
                                        showMessageDialog(questions.get(position).getAnalysis(), questions.get(position).getRemark());
                                    }
                                break;
                            case R.id.item_act_mymeans_riskassessment_answer_b:
                                item.setAnswer(RadioCheck.levels[1]);
                                answers[position] = RadioCheck.levels[1];// 把选项values记录在数组中！
                                if (questions.get(position).getAnswerFlag() == 1)
                                    if (!questions.get(position).getAnalysis().substring(questions.get(position).getAnalysis().length() - 1)
                                            .equals("B")) {
                                        showMessageDialog(questions.get(position).getAnalysis(), questions.get(position).getRemark());
                                    }
                                break;
                            case R.id.item_act_mymeans_riskassessment_answer_c:
                                item.setAnswer(RadioCheck.levels[2]);
                                answers[position] = RadioCheck.levels[2];// 把选项values记录在数组中！
                                if (questions.get(position).getAnswerFlag() == 1)
                                    if (!questions.get(position).getAnalysis().substring(questions.get(position).getAnalysis().length() - 1)
                                            .equals("C")) {
                                        showMessageDialog(questions.get(position).getAnalysis(), questions.get(position).getRemark());
                                    }
                                break;
                            case R.id.item_act_mymeans_riskassessment_answer_d:
                                item.setAnswer(RadioCheck.levels[3]);
                                answers[position] = RadioCheck.levels[3];// 把选项values记录在数组中！
                                if (questions.get(position).getAnswerFlag() == 1)
                                    if (!questions.get(position).getAnalysis().substring(questions.get(position).getAnalysis().length() - 1)
                                            .equals("D")) {
                                        showMessageDialog(questions.get(position).getAnalysis(), questions.get(position).getRemark());
                                    }
                                break;
                            case R.id.item_act_mymeans_riskassessment_answer_e:
                                item.setAnswer(RadioCheck.levels[4]);
                                answers[position] = RadioCheck.levels[4];// 把选项values记录在数组中！
                                if (questions.get(position).getAnswerFlag() == 1)
                                    if (!questions.get(position).getAnalysis().substring(questions.get(position).getAnalysis().length() - 1)
                                            .equals("E")) {
                                        showMessageDialog(questions.get(position).getAnalysis(), questions.get(position).getRemark());
                                    }
                                break;
                        }
                    }
                }
            });
            // The view is returned with its listener already attached, so later taps update the
            // shared state.
            return view;
        }

        /**
         * Created fresh in every getView call and not stored on the row, so it only groups the
         * lookups of one call.
         */
        class ViewHolder {
            TextView questionText;
            RadioGroup optionGroup;
            RadioButton optionA;
            RadioButton optionB;
            RadioButton optionC;
            RadioButton optionD;
            RadioButton optionE;
        }
    }

    /**
     * Shows a one-button dialog whose button only dismisses it; nothing else depends on its
     * result.
     */
    private void showMessageDialog(String title, String message) {
        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The title bar is part of the activity layout, so its children are found through titleBar;
     * the back button only closes this screen.
     */
    private void initTitleBar() {
        titleBar = (RelativeLayout) findViewById(R.id.act_mymeans_riskassessment_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        titleText.setText("风险测评");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setBackgroundResource(R.mipmap.login);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MymeansRiskassessmentActivity.this.finish();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MymeansRiskassessmentActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing IndexActivity,
                // which gets index 4, and this screen also finishes itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics agent needs matching onResume and onPause calls from each activity so it
        // can time page sessions.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
