/*
 * Lets the user pick three different security questions from a list supplied by the server, answer
 * each one and save them. One worker-thread body serves both requests: LOAD_QUESTIONS fetches the
 * list and SAVE_QUESTIONS sends the three pairs. Each reply returns through resultHandler to
 * handleResult, keyed by message.what. Picking a question opens SelectOneActivity with the row
 * index as request code, so onActivityResult knows which row to fill. After a successful save, the
 * chosen questions and answers go on to the success screen.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MysafecenterSetQuestionSuccessActivity;
import com.evvolin.api.SecurityApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.SelectOneActivity;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设置安全问题：从问题列表中选三个问题并填写答案
 */
public class MysafecenterSetQuestionFragment extends Fragment {

    /**
     * Message codes that tell handleResult which request a reply belongs to; request also uses
     * them to choose the API call.
     */
    private static final int LOAD_QUESTIONS = 0, SAVE_QUESTIONS = 1;
    private TextView[] questionViews = new TextView[3];
    private EditText[] answerInputs = new EditText[3];
    private TextView submitView;
    /**
     * Filled by the first load and empty until then, which keeps pickQuestion from opening the
     * picker.
     */
    private ArrayList<String> allQuestions = new ArrayList<String>();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * worker-thread replies are handled on that thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A reply that comes after the fragment was detached is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                handleResult(message.what, (ApiResponse) message.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same form as the confirm step: three questions, three answers and a save button.
        View view = inflater.inflate(R.layout.fra_mysafecenter_set_question_again_layout, container, false);
        int[] questionIds = {R.id.fra_mysafecenter_set_question_again_question1,
                R.id.fra_mysafecenter_set_question_again_question2, R.id.fra_mysafecenter_set_question_again_question3};
        int[] answerIds = {R.id.fra_mysafecenter_set_question_again_answer1,
                R.id.fra_mysafecenter_set_question_again_answer2, R.id.fra_mysafecenter_set_question_again_answer3};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            questionViews[i] = (TextView) view.findViewById(questionIds[i]);
            answerInputs[i] = (EditText) view.findViewById(answerIds[i]);
            // The hint is not text, so an unpicked question reads as empty in submit.
            questionViews[i].setHint("请选择问题");
            questionViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickQuestion(index);
                }
            });
        }
        submitView = (TextView) view.findViewById(R.id.act_mysafecenter_set_question_again_tvbtn);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // The list is requested at once; until it arrives, tapping a question does nothing.
        request(LOAD_QUESTIONS, null, null);
        return view;
    }

    private void pickQuestion(int index) {
        if (allQuestions.isEmpty()) {
            return;
        }
        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("selectlist", allQuestions);
        // The row index serves as the request code in both the extras and startActivityForResult,
        // so onActivityResult can index questionViews with it.
        bundle.putInt("requestCode", index);
        bundle.putString("title", "请选择问题");
        intent.putExtras(bundle);
        startActivityForResult(intent, index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns "" when closed without choosing.
        if (data != null && !"".equals(data.getStringExtra("content"))) {
            // Only a non-empty choice replaces the row's text; resultCode is not consulted.
            questionViews[requestCode].setText(data.getStringExtra("content"));
        }
    }

    private void submit() {
        String[] questions = new String[3];
        String[] answers = new String[3];
        for (int i = 0; i < 3; i++) {
            questions[i] = questionViews[i].getText().toString();
            answers[i] = answerInputs[i].getText().toString();
            // The first row with an empty question or answer stops the save, so no request is sent
            // until all six fields are filled.
            if (questions[i].isEmpty() || answers[i].isEmpty()) {
                showMessage("请选择三个问题并填写答案");
                return;
            }
        }
        // Three pairwise checks cover every possible duplicate among three rows: A, B, A fails on
        // the second comparison.
        if (questions[0].equals(questions[1]) || questions[0].equals(questions[2]) || questions[1].equals(questions[2])) {
            showMessage("请选择三个不同的问题");
            return;
        }
        // The texts are read once here and passed to the worker; the success screen later reads
        // them again from the views.
        request(SAVE_QUESTIONS, questions, answers);
    }

    private void request(final int what, final String[] q, final String[] a) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only SAVE reads q and a, so LOAD can pass null for both.
                    JSONObject json = new JSONObject(what == LOAD_QUESTIONS ? SecurityApi.getAllSecurityQuestions()
                            : SecurityApi.setSecurityQuestions(q[0], q[1], q[2], a[0], a[1], a[2]));
                    Message message = new Message();
                    message.what = what;
                    // Only a successful load carries a list, with a fixed page count of 1. A save
                    // reply, whether success or error, is read as a code plus result_message, and
                    // without result_message it falls into the JSONException branch below.
                    if (what == LOAD_QUESTIONS && json.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(0, json.getJSONArray("result_list"), 1);
                    } else {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    resultHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    // obtainMessage sets what, so a network or parse failure reaches handleResult
                    // as a reply to the same request, with code 1 and a fixed message.
                    resultHandler.sendMessage(resultHandler.obtainMessage(what, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultHandler.sendMessage(resultHandler.obtainMessage(what, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    private void handleResult(int what, ApiResponse response) throws JSONException {
        // A non-OK code, whether from the server or from a failure branch, only shows its message;
        // the form keeps its entries so the user can try again.
        if (response.getCode() != AppUtils.STATUS_OK) {
            showMessage(response.getMessage());
        } else if (what == LOAD_QUESTIONS) {
            // Clearing first means a second load never duplicates questions.
            allQuestions.clear();
            for (int i = 0; i < response.getList().length(); i++) {
                allQuestions.add(response.getList().getJSONObject(i).getString("question"));
            }
        } else {
            Intent intent = new Intent(getActivity(), MysafecenterSetQuestionSuccessActivity.class);
            Bundle bundle = new Bundle();
            for (int i = 0; i < 3; i++) {
                // Extras Q1 to Q3 and A1 to A3 are read from the views when the reply arrives, in
                // row order.
                bundle.putString("Q" + (i + 1), questionViews[i].getText().toString());
                bundle.putString("A" + (i + 1), answerInputs[i].getText().toString());
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void showMessage(String message) {
        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
